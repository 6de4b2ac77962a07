/*
 * Exercises the module tree on the modules page. Modules are found by their row text, and clicks
 * are made on the event thread by sending a synthetic mouse release to every mouse listener of the
 * tree. One case shows that choosing a module also chooses a module it depends on, with Fax
 * pulling in Mail. The other shows an installed module locked on an upgrade, so clicking it keeps
 * it chosen, and checks the count of selected modules after Next.
 */
package com.sellania.installer.control;

import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.installerAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.util.module.Module;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Path;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlChooseModulesTest {

	@TempDir
	Path dir;

	private IeffectInstaller installer;

	@AfterEach
	void closeWindow() {
		close(installer);
	}

	/**
	 * Walks only the rows the tree currently shows, so a module under a collapsed node is not
	 * found and the lookup ends in an AssertionError naming it.
	 */
	private Module module(String name) {
		JTree tree = find(installer.getGuiMain().getGuiBody(), JTree.class).get(0);
		for (int row = 0; row < tree.getRowCount(); row++) {
			Object node = tree.getPathForRow(row).getLastPathComponent();
			if (node instanceof Module && name.equals(node.toString())) {
				return (Module) node;
			}
		}
		throw new AssertionError("no module " + name);
	}

	/** Clicks the tree row that shows the text. */
	private void clickRow(String text) throws Exception {
		JTree tree = find(installer.getGuiMain().getGuiBody(), JTree.class).get(0);
		SwingUtilities.invokeAndWait(() -> {
			// Validates the tree's container first, so the row bounds read below come from a
			// current layout.
			tree.getParent().validate();
			for (int row = 0; row < tree.getRowCount(); row++) {
				Object node = tree.getPathForRow(row).getLastPathComponent();
				// Every row whose text matches gets a click, not only the first; module rows are
				// matched by toString and other nodes by String.valueOf.
				if (text.equals(node instanceof Module ? node.toString() : String.valueOf(node))) {
					Rectangle bounds = tree.getRowBounds(row);
					// The event is placed five pixels inside the row's top-left corner and handed
					// straight to each listener, so no real mouse or window focus is involved.
					MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, bounds.x + 5, bounds.y + 5, 1,
							false, MouseEvent.BUTTON1);
					for (MouseListener listener : tree.getMouseListeners()) {
						listener.mouseReleased(click);
					}
				}
			}
		});
	}

	@Test
	void choosingAModuleChoosesTheModulesItDependsOn() throws Exception {
		installer = installerAt("6", dir, "stubs/ibmi/host.properties", "New installation");
		// a new installation starts with every module chosen
		clickRow("Fax");
		clickRow("Mail");
		assertFalse(module("Fax").isChosen());
		assertFalse(module("Mail").isChosen());

		clickRow("Fax");

		assertTrue(module("Fax").isChosen());
		assertTrue(module("Mail").isChosen());
		assertTrue(installer.getGuiMain().getGuiTail().getNext().isEnabled());
	}

	@Test
	void installedModulesAreLockedOnAnUpgrade() throws Exception {
		installer = installerAt("6", dir, "stubs/ibmi/host-installed.properties", "Upgrade",
				"lock.IEFFV28=", "subsystem.IEFFSYS28/IEFFECT=*INACTIVE");

		assertTrue(module("Web interface").isChosen());
		assertTrue(module("Web interface").isLocked());
		assertFalse(module("Mail").isChosen());

		// Clicking the locked module leaves it chosen.
		clickRow("Web interface");
		assertTrue(module("Web interface").isChosen());
		clickRow("Mail");
		click(installer.getGuiMain().getGuiTail().getNext());
		// Counts the chosen modules after Mail has been added and Next pressed.
		assertEquals(3, installer.getValues().getSelectedModules().size());
	}
}
