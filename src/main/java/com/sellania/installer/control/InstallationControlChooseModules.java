/*
 * Builds the module-choice page as a tree of module groups and modules. setDefaultData creates the
 * description panel first, because loadSoftware passes its label to a new ModuleLoader.
 * showModules then builds the tree from that loader. The tree model stores no nodes of its own: it
 * reads children live from the loader's groups and module lists. Clicks change choices through
 * moduleLoader.setChosen, and Next is enabled only while the loader reports selected modules.
 * Hovering writes a group's or module's description into the panel.
 */
package com.sellania.installer.control;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;
import com.sellania.installer.util.module.Module;
import com.sellania.installer.util.module.ModuleGroup;
import com.sellania.installer.util.module.ModuleLoader;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Class to control the corresponding GUI elements
 */

public class InstallationControlChooseModules extends AbstractControl {
	/**
	 * Linked object handler
	 */
	private GuiMain gm;
	/*
	 * Instance to load own gui elements
	 */
	private GuiBanner gb;
	private GuiInstallContent gbod;
	private GuiTail gt;
	/**
	 * object variables of the class
	 */
	private JLabel descLabel;
	private JPanel descPanel;
	private InstallerValues userValues;
	private JTree mtree;
	/**
	 * Stays null until loadSoftware runs, so showModules and restoreData must come after
	 * setDefaultData has created it.
	 */
	private ModuleLoader moduleLoader = null;

	private void setHeaderData() {
		gb.getDescriptionHead().setText(
				Language.getString("ControlChooseModules.descripton.head"));
		gb.getDescriptionbody().setText(
				Language.getString("ControlChooseModules.description.body"));
	}

	private void setDescriptionPanel() {
		descLabel = new JLabel();
		descPanel = new JPanel(new FormLayout("fill:20px,fill:200px,fill:10px",
				"fill:10px,fill:pref,fill:10px"));
		descPanel.setBorder(ConstantsGui.getContentBorder(Language
				.getString("ControlChooseModules.descriptionborder.text")));
		descPanel.add(descLabel, CC.xy(2, 2, "fill,fill"));
	}

	private void showModules() {
		mtree = new JTree();
		mtree.setCellRenderer(new DefaultTreeCellRenderer() {

			private static final long serialVersionUID = 6746724385281608896L;

			// Picks one of six icons from two things: whether the group is fully checked, half
			// checked or empty, and whether it is locked.
			private String getGroupIcon(ModuleGroup group) {
				if (group.fullChecked()) {
					return (group.locked()) ? "images/app/group_checked_disabled.png"
							: "images/app/group_checked.png";
				} else if (group.halfChecked()) {
					return (group.locked()) ? "images/app/group_halfchecked_disabled.png"
							: "images/app/group_halfchecked.png";
				} else {
					return (group.locked()) ? "images/app/group_empty_disabled.png"
							: "images/app/group_empty.png";
				}
			}

			@Override
			public Component getTreeCellRendererComponent(JTree tree,
					Object value, boolean isSelected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				// A fresh panel is built on every call, a checkbox and label for a module or an
				// icon and label for a group.
				JPanel content = new JPanel(new FormLayout(
						"fill:pref,fill:pref:grow", "fill:pref"));
				content.setOpaque(false);
				if (value instanceof DefaultMutableTreeNode) {
					String nodeText = (String) ((DefaultMutableTreeNode) value).getUserObject();
					// The root is recognised by its text matching the localized root label; any
					// other plain node gets the default rendering.
					if (!(Language.getString("ControlChooseModules.module.tree.root").equals(nodeText))) {
						return super.getTreeCellRendererComponent(tree, value,
								isSelected, expanded, leaf, row, hasFocus);
					} else {
						JLabel icon = new JLabel(Utils
								.loadImage("images/app/icon_16px.png"));
						content.add(icon, CC.xy(1, 1));
						content.add(new JLabel(nodeText), CC.xy(2, 1));
					}
				} else if (value instanceof ModuleGroup) {
					ModuleGroup modgrp = (ModuleGroup) value;
					JLabel icon = new JLabel(Utils
							.loadImage(getGroupIcon(modgrp)));
					content.add(icon, CC.xy(1, 1));
					content.add(new JLabel(modgrp.groupname()), CC.xy(2, 1));
				} else if (value instanceof Module) {
					Module mod = (Module) value;
					JCheckBox check = new JCheckBox();
					if (mod.isChosen())
						check.setSelected(true);
					if (mod.isLocked())
						check.setEnabled(false);
					content.add(check, CC.xy(1, 1));
					content.add(new JLabel(mod.getModuleName()), CC.xy(2, 1));
					content.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseEntered(MouseEvent e) {
							moduleLoader.setModuleDescription(mod);
						}
					});
				} else {
					return super.getTreeCellRendererComponent(tree, value,
							isSelected, expanded, leaf, row, hasFocus);
				}
				return content;
			}
		});
		TreeNode root = new DefaultMutableTreeNode(
				Language.getString("ControlChooseModules.module.tree.root"));
		// The root is the only stored node; its children are the loader's groups, a group's
		// children are its modules, and nothing else has children.
		mtree.setModel(new DefaultTreeModel(root) {

			private static final long serialVersionUID = 1L;

			@Override
			public int getChildCount(Object parent) {
				if (parent.equals(getRoot())) {
					return moduleLoader.getModuleGroupList().size();
				}
				if (parent instanceof ModuleGroup) {
					return ((ModuleGroup) parent).moduleList().size();
				}
				return 0;
			}

			@Override
			public Object getChild(Object parent, int index) {
				if (parent.equals(getRoot())) {
					// An index past the end yields null instead of an exception; the root-click
					// loop checks for that null.
					if (index >= moduleLoader.getModuleGroupList().size()) {
						return null;
					}
					// Copies the map values on each call, so child order follows the map's
					// iteration order and each lookup costs a copy.
					return (new ArrayList<ModuleGroup>(moduleLoader
							.getModuleGroupList().values())).get(index);
				} else if (parent instanceof ModuleGroup) {
					if (index >= ((ModuleGroup) parent).moduleList().size()) {
						return null;
					}
					return (new ArrayList<Module>(((ModuleGroup) parent)
							.moduleList())).get(index);
				}
				return null;
			}

			@Override
			public int getIndexOfChild(Object parent, Object child) {
				if (parent.equals(getRoot())) {
					return (new ArrayList<ModuleGroup>(moduleLoader
							.getModuleGroupList().values())).indexOf(child);
				} else if (parent instanceof ModuleGroup) {
					return (new ArrayList<Module>(((ModuleGroup) parent)
							.moduleList())).indexOf(child);
				}
				return -1;
			}

			@Override
			public boolean isLeaf(Object node) {
				// Only modules are leaves, so a group with no modules still shows as an expandable
				// folder.
				if (node instanceof Module) {
					return true;
				}
				return false;
			}
		});

		mtree.addMouseListener(new MouseAdapter() {
			// Flips on each root click, starting false, so the first root click chooses all groups
			// and the next one clears them, whatever was ticked in between.
			private boolean allSelectState = false;

			@Override
			public void mouseReleased(MouseEvent e) {
				JTree theTree = (JTree) e.getSource();
				int selRow = theTree.getRowForLocation(e.getX(), e.getY());
				if (selRow != -1) {
					TreePath selPath = theTree.getPathForLocation(e.getX(), e
							.getY());
					Object value = selPath.getLastPathComponent();
					if (value instanceof ModuleGroup) {
						ModuleGroup clickedModuleGroup = (ModuleGroup) value;
						// A fully checked group is cleared; a half-checked or empty one is fully
						// chosen.
						boolean chosen = !clickedModuleGroup.fullChecked();
						moduleLoader.setChosen(clickedModuleGroup, chosen, false);
					}

					else if (value instanceof Module) {
						Module clickedModule = (Module) value;
						// Clicks on locked modules are ignored.
						if (!clickedModule.isLocked()) {
							moduleLoader.setChosen(clickedModule, !(clickedModule
									.isChosen()), false);
						}
					}

					else if (mtree.getModel().getRoot().equals(value)) {
						allSelectState = !allSelectState;
						for (int i = 0; i < mtree.getModel().getChildCount(
								value); i++) {
							if (mtree.getModel().getChild(value, i) != null) {
								if (mtree.getModel().getChild(value, i) instanceof ModuleGroup) {
									ModuleGroup group = (ModuleGroup) mtree
											.getModel().getChild(value, i);
									moduleLoader.setChosen(group, allSelectState, false);
								}
							}
						}
					}

					// Recomputed after every click, so Next follows whether any module at all
					// remains selected.
					if (moduleLoader.getSelectedModules().size() > 0) {
						gt.getNext().setEnabled(true);
					} else {
						gt.getNext().setEnabled(false);
					}
					// Redraws so the renderer shows the changed checkboxes and group icons.
					theTree.doLayout();
					theTree.repaint();
				}
			}
		});

		mtree.addMouseMotionListener(new MouseMotionAdapter() {
			// Remembers the last hovered node so the description is rewritten only when the
			// pointer moves to a different one.
			private Object lastObject;

			@Override
			public void mouseMoved(MouseEvent e) {
				// Takes the nearest row, so moving the pointer below the last row still shows that
				// row's description.
				TreePath tp1 = mtree.getClosestPathForLocation(e.getX(), e
						.getY());
				if (tp1 != null) {
					if (!tp1.getLastPathComponent().equals(lastObject)) {
						lastObject = tp1.getLastPathComponent();
						if (lastObject instanceof Module) {
							moduleLoader.setModuleDescription((Module) lastObject);
						} else if (lastObject instanceof ModuleGroup) {
							moduleLoader.setModuleDescription((ModuleGroup) lastObject);
						}
					}
				}
			}
		});
		mtree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Stops mouse clicks from expanding or collapsing nodes, because mouseReleased already
		// uses a click to toggle choices.
		mtree.setToggleClickCount(-1);
		mtree.setOpaque(false);
		mtree.setFocusable(false);
		expandTree();
		JScrollPane treeView = new JScrollPane(mtree);
		treeView.getVerticalScrollBar().setBlockIncrement(50);
		treeView.setBorder(ConstantsGui
				.getContentBorder(Language
						.getString("ControlChooseModules.module.tree.border")));
		treeView.setOpaque(false);
		gbod.add(treeView, CC.xy(2, 4, "fill,fill"));
	}

	private void expandTree() {
		// getRowCount is read on every pass, so rows shown by an expansion are also visited; only
		// groups whose expand() is true are opened.
		for (int row = 0; row < mtree.getRowCount(); row++) {
			TreePath tp = mtree.getPathForRow(row);
			if (tp != null) {
				if (tp.getLastPathComponent() != null) {
					if (tp.getLastPathComponent() instanceof ModuleGroup) {
						ModuleGroup mg = (ModuleGroup) tp
								.getLastPathComponent();
						if (mg.expand()) {
							mtree.expandRow(row);
						}
					}
				}
			}
		}
	}

	@Override
	public void setDefaultData() {
		// The tree sits in column 2 and the description panel in column 4 of row 4; the header and
		// footer span columns 2 to 4.
		gbod.setLayout(new FormLayout(
				"fill:40px,fill:230px:grow,fill:5px:grow,fill:230px:grow,fill:10px:grow",
				"fill:30px,fill:20px,fill:20,fill:300px,fill:15px,fill:pref"));
		// Next starts off and is turned on below only if the loader already has selected modules.
		gt.getNext().setEnabled(false);
		setHeaderData();
		setDescriptionPanel();
		loadSoftware();
		showModules();
		InstallType installType = userValues.getInstallType();
		// Upgrades and updates load the pre-installed modules after the tree exists.
		if ((installType == InstallType.UPGRADE)
				|| (installType == InstallType.UPDATE))
			moduleLoader.loadPreInstalledModules();
		JLabel header = new JLabel(Language
				.getString("ControlChooseModules.header"));
		header.setFont(header.getFont().deriveFont(Font.BOLD, 17));
		JLabel footer = new JLabel(Language
				.getString("ControlChooseModules.footer"));
		gbod.add(header, CC.xyw(2, 2, 3, "left,top"));
		gbod.add(descPanel, CC.xy(4, 4, "fill,fill"));
		gbod.add(footer, CC.xyw(2, 6, 3, "left,top"));
		if (moduleLoader.getSelectedModules().size() > 0) {
			gt.getNext().setEnabled(true);
		}
	}

	private void loadSoftware() {
		moduleLoader = new ModuleLoader(userValues, descLabel);
		// Passes true only when no module selection is stored yet.
		moduleLoader.load(userValues.getSelectedModules().size() == 0);
	}

	public void setSelectedModules() {
		moduleLoader.setSelectedModules();
	}

	// /////////////////////////////////////////////////////////
	// Constructors and so on.. //
	// /////////////////////////////////////////////////////////

	/**
	 * Constructor of Class InstallationControlChooseModules
	 */
	public InstallationControlChooseModules(GuiMain guimain,
			InstallerValues aIV) {
		gm = guimain;
		gb = gm.getGuiHead();
		gbod = gm.getGuiBody();
		gt = gm.getGuiTail();
		userValues = aIV;
	}

	public void setFocus() {
		mtree.requestFocus();
	}

	@Override
	public void restoreData() {
		for (Module m : userValues.getSelectedModules().values()) {
			// Each stored module is chosen again with the third flag set to true, unlike the click
			// handlers.
			moduleLoader.setChosen(m, true, true);
		}
		if (userValues.getSelectedModules().size() > 0) {
			((DefaultTreeModel) mtree.getModel()).reload();
			gt.getNext().setEnabled(true);
		}
	}
}
