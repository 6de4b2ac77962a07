/*
 * Builds the language-choice page of the installer. setDefaultData lays out the body, sets the
 * banner texts, then calls loadLanguages and after it loadPrimaryLanguage. loadLanguages builds a
 * scrollable checkbox for each supported language and fills langButtonList and langpan.
 * loadPrimaryLanguage reads both of them, shows the primary language and decides whether Next is
 * enabled. Each checkbox action goes to addLanguage or removeLanguage, which update the
 * LanguageSelector. restoreData ticks the stored secondary languages again.
 */
package com.sellania.installer.control;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.sellania.installer.application.AbstractControl;
import com.sellania.installer.constants.ConstantsGui;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.LanguageSelector;
import com.sellania.installer.util.LanguageSelector.SYSTEM_SUPPORT;
import com.sellania.installer.view.GuiBanner;
import com.sellania.installer.view.GuiInstallContent;
import com.sellania.installer.view.GuiMain;
import com.sellania.installer.view.GuiTail;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jdom2.Element;

/**
 * Class to control the corresponding GUI elements for choosing the language
 */
public class InstallationControlChooseLanguage extends AbstractControl {
	/**
	 * Linked object handler, needed to access other panels
	 */
	private GuiMain gm;
	/*
	 * Instance to load own gui elements and data
	 */
	private GuiBanner gb;
	private GuiInstallContent gbod;
	private GuiTail gt;
	/**
	 * object variables of the class
	 */
	private InstallerValues userValues;
	/**
	 * Keyed by language id and sorted by key, so setFocus visits the boxes in id order.
	 */
	private TreeMap<String, JCheckBox> langButtonList = new TreeMap<String, JCheckBox>();
	private JPanel langpan;
	private JScrollPane jsp;
	
	private LanguageSelector lngSelector;

	/**
	 * Constructor of Class InstallationControlChooseLanguage
	 */
	public InstallationControlChooseLanguage(GuiMain gmain, InstallerValues iv) {
		gm = gmain;
		gb = gm.getGuiHead();
		gbod = gm.getGuiBody();
		gt = gm.getGuiTail();
		userValues = iv;
		lngSelector = new LanguageSelector(iv);
	}

	@Override
	public void setDefaultData() {
		// Three columns give a 40px indent, a 560px content column and a growing margin; row 2
		// holds the heading, row 4 the primary panel and row 6 the secondary list.
		gbod.setLayout(new FormLayout("fill:40px,fill:560px,fill:10px:grow", 
				"fill:30px,fill:20px,fill:10px,fill:pref:grow,fill:20px,fill:pref:grow,fill:10px"));
		gb.getDescriptionHead().setText(
				Language.getString("ControlChooseLanguage.description.head"));
		gb.getDescriptionbody().setText(
				Language.getString("ControlChooseLanguage.description.body"));
		JLabel descriptionlabel = new JLabel(
				Language.getString("ControlChooseLanguage.language.header"));
		descriptionlabel.setFont(descriptionlabel.getFont().deriveFont(Font.BOLD, 17));
		gbod.add(descriptionlabel, CC.xy(2, 2, "left,top"));
		// Order matters: loadPrimaryLanguage looks up and may remove checkboxes that loadLanguages
		// creates.
		loadLanguages();
		loadPrimaryLanguage();
	}

	private void loadPrimaryLanguage(){
		
		// The placeholders stay visible if no supported language matches the primary id; warning
		// is only shown in the unsupported branch, where it is overwritten first.
		String primaryLanguage = "error";
		String warning = "error";
		
		if (lngSelector.getSysLangSupported() == SYSTEM_SUPPORT.SYSLANG_SUPPORTED){
			for (Element el: userValues.getSupportedLanguages().values()){
				String langID = el.getAttributeValue("id");
				if (lngSelector.getPrimary().equals(langID)){
					// The label is the id, two spaces and a name: the "de" attribute when the id
					// is the string 2929, otherwise the "en" attribute.
					primaryLanguage = ("2929".equals(langID))?(langID+"  "+el.getAttributeValue("de")):(langID+"  "+el.getAttributeValue("en"));
					JCheckBox lbt = langButtonList.get(langID);
					if (lbt!=null)
						if (Arrays.asList(langpan.getComponents()).contains(lbt)){
							FormLayout layout = (FormLayout)langpan.getLayout();
							CellConstraints cc = layout.getConstraints(lbt);		
							// The component is removed before its row, because FormLayout refuses
							// to remove a row that still holds components.
							langpan.remove(lbt);
							layout.removeRow(cc.gridY);
						}
				}
			}
		}
		
		else
		{
			primaryLanguage = "(not supported)";
			warning = Language.getString("ControlChooseLanguage.language.primary.mustSelect");
			//language not supported: block "next" for new installs, otherwise disable all checkboxes
			if (InstallType.NEW == userValues.getInstallType()){
				gt.getNext().setEnabled(false);
			} else {
				for (JCheckBox langButton:langButtonList.values()){
					langButton.setEnabled(false);
				}
			}
		}
		
		FormLayout prilanglayout = new FormLayout("f:20px,f:p,f:15px,f:p:g");
		JPanel prilangpan = new JPanel(prilanglayout);
		
		String h1 = Language.getString("ControlChooseLanguage.language.primary.description");
		
		JTextArea txt1 = new JTextArea();
		txt1.setEditable(false);
		txt1.setLineWrap(true);
		txt1.setWrapStyleWord(true);
		// Asks the Synthetica look and feel to paint the text area without a background.
		txt1.putClientProperty("Synthetica.opaque", Boolean.FALSE);
		txt1.setText(primaryLanguage);
		
		// Rows are appended in pairs of a 10px gap and a preferred-height row, and each component
		// goes into the last row; for example, the warning ends up in row 6 and spans columns 2 to
		// 4.
		prilanglayout.appendRow(RowSpec.decode("f:10px"));
		prilanglayout.appendRow(RowSpec.decode("f:p"));
		prilangpan.add(new JLabel(h1), CC.xy(2, prilanglayout.getRowCount(), "left,top"));
		prilangpan.add(txt1, CC.xy(4, prilanglayout.getRowCount()));
		
		prilanglayout.appendRow(RowSpec.decode("f:10px"));
		prilanglayout.appendRow(RowSpec.decode("f:p"));
		
		if (lngSelector.getSysLangSupported() == SYSTEM_SUPPORT.SYSLANG_SUPPORTED){
			gt.getNext().setEnabled(true);
		} else {
			prilanglayout.appendRow(RowSpec.decode("f:10px"));
			prilanglayout.appendRow(RowSpec.decode("f:p"));
			JLabel lblWarning = new JLabel(warning);
			lblWarning.setForeground(ConstantsGui.COLOR_STATE_ERROR);
			prilangpan.add(lblWarning, CC.xyw(2, prilanglayout.getRowCount(), 3));
		}
		
		prilangpan.setBorder(ConstantsGui
				.getContentBorder(Language
						.getString("ControlChooseLanguage.language.primary.header")));
		// The panel goes into row 4 of the body, above the secondary list in row 6.
		gbod.add(prilangpan, CC.xy(2, 4, "fill,fill"));
	}
	
	public GuiTail getGuiTail() {
		return gt;
	}

	private void loadLanguages() {
		String header = Language
				.getString("ControlChooseLanguage.language.secondary.header");
		FormLayout langlayout = new FormLayout("fill:20px,fill:pref:grow");
		langpan = new JPanel(langlayout);

		int rowCount = 0;
		// Each checkbox gets a fixed 30px row; the final growing row takes the spare height so the
		// boxes stay packed at the top.
		RowSpec langRow = RowSpec.decode("fill:30px");
		RowSpec lastRow = RowSpec.decode("fill:pref:grow");

		for (Element el: userValues.getSupportedLanguages().values()) {
			String langID = el.getAttributeValue("id");
			
			if (lngSelector.getSysLangSupported() == SYSTEM_SUPPORT.SYSLANG_SUPPORTED){
				if (lngSelector.getPrimary().equals(langID))
					continue;
			}
			
			String text = ("2929".equals(lngSelector.getPrimary()))?(langID+"  "+el.getAttributeValue("de")):(langID+"  "+el.getAttributeValue("en"));

			JCheckBox languageBt = new JCheckBox(text);
			// The first four characters of the box text are taken as the id, which relies on ids
			// being four characters long, since the text starts with the id.
			languageBt.addActionListener((ActionEvent event) -> {
				JCheckBox src = (JCheckBox) event.getSource();
				if (src.isSelected())
					addLanguage(src.getText().substring(0, 4),src);
				else 
					removeLanguage(src.getText().substring(0,4));
			});
			languageBt.setOpaque(false);
			langButtonList.put(langID, languageBt);

			langlayout.appendRow(langRow);
			rowCount++;
			langpan.add(languageBt, CC.xy(2, rowCount));
			// If the secondary languages contain the current one, select and
			// disable the checkbox
			if (userValues.getSecondaryLanguages().contains(langID)) {
				languageBt.setSelected(true);
				languageBt.setEnabled(false);
			}
		}
		rowCount++;
		langlayout.appendRow(lastRow);

		// Scales the 450x150 list by the GUI zoom factor; a zoom of 1.5 gives 675x225.
		int spWidth = (int) (450 * ConstantsGui.ZOOM);
		int spHeight = (int) (150 * ConstantsGui.ZOOM);
		jsp = new JScrollPane(langpan);
		jsp.setPreferredSize(new Dimension(spWidth, spHeight));
		jsp.setOpaque(false);
		jsp.setBorder(ConstantsGui.getContentBorder(header));
		gbod.add(jsp, CC.xy(2, 6, "fill,fill"));
	}

	/**
	 * Only one secondary language can be ticked at a time: ticking one unticks and removes every
	 * other ticked box the user can change. An installed language (a locked box) stays chosen.
	 */
	private void addLanguage(String langID, JCheckBox src) {
		lngSelector.addSecondaryLanguage(langID);
				
		if (!gt.getNext().isEnabled()) {
			gt.getNext().setEnabled(true);
		}
		// Every component of langpan is cast to JCheckBox, which holds because loadLanguages adds
		// only checkboxes to it.
		for (Component button: langpan.getComponents()) {
			JCheckBox langbutton = (JCheckBox) button;
			if (langbutton!=src && langbutton.isEnabled())
				if (langbutton.isSelected()){
					String rmvId = langbutton.getText().substring(0, 4);
					// Deregisters the id before unticking the box; src is still ticked, so
					// removeLanguage does not switch Next off during this sweep.
					removeLanguage(rmvId);
					langbutton.setSelected(false);
				}
		}
	}

	private void removeLanguage(String langID) {
		lngSelector.removeLanguage(langID);
		
		// Only when the system language is unsupported does Next depend on at least one ticked
		// box, locked boxes included.
		if (lngSelector.getSysLangSupported() != SYSTEM_SUPPORT.SYSLANG_SUPPORTED){
			boolean langSelected = false;
			for (Component button: langpan.getComponents()) {
				JCheckBox langbutton = (JCheckBox) button;
				if (langbutton.isSelected()){
					langSelected = true;
					break;
				}
			}
			if (!langSelected)
				if (gt.getNext().isEnabled()) {
					gt.getNext().setEnabled(false);
				}
		}
	}

	public void setFocus() {
		boolean focusSet = false;
		// Focuses the first enabled checkbox in id order; if every box is locked, focus goes to
		// Next.
		for (JCheckBox curCheck: langButtonList.values()) {
			if (curCheck.isEnabled()) {
				curCheck.requestFocus();
				focusSet = true;
				break;
			}
		}
		if (!focusSet)
			gt.getNext().requestFocus();		
	}

	@Override
	public void restoreData() {
		if (userValues.getSecondaryLanguages().size() > 0) {
			for (String langid : userValues.getSecondaryLanguages()) {
				// A stored secondary id without a checkbox, such as the supported primary one,
				// has nothing to tick.
				JCheckBox langButton = langButtonList.get(langid);
				if (langButton != null) {
					langButton.setSelected(true);
				}
			}
		}
	}
}
