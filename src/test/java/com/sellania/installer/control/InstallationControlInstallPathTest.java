/*
 * Tests the install path page, where a directory and three library names are entered and each
 * library name is checked against the host's libraries. Focus loss is simulated by calling each
 * focus listener directly. Results that appear later are awaited with waitUntil on the Next button
 * and the message pane. The cases cover a new installation refusing a library that already exists,
 * a device change re-checking the data library, and an upgrade filling the fields with the
 * installed libraries.
 */
package com.sellania.installer.control;

import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.installerAt;
import static com.sellania.installer.GuiTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.view.GuiMain;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlInstallPathTest {

	@TempDir
	Path dir;

	private IeffectInstaller installer;

	@AfterEach
	void closeWindow() {
		close(installer);
	}

	@Test
	void newInstallationNeedsLibrariesThatDoNotExistYet() throws Exception {
		installer = installerAt("8", dir, "stubs/ibmi/host.properties", "New installation", "libraries=IEFFOLD");
		GuiMain gui = installer.getGuiMain();
		List<JTextField> fields = find(gui.getGuiBody(), JTextField.class);
		// Field 0 holds the install directory, and the next asserts show it already exists on the
		// host once the page is open.
		assertEquals("/TMP/2MEBEFF/INSTALL", fields.get(0).getText());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertTrue(StandInHost.get().ifs("/TMP/2MEBEFF/INSTALL").isDirectory());

		// the application library loses the focus with the name of an existing library
		JTextField appLib = fields.get(3);
		appLib.setText("ieffold");
		for (FocusListener listener : appLib.getFocusListeners()) {
			listener.focusLost(new FocusEvent(appLib, FocusEvent.FOCUS_LOST));
		}

		waitUntil(() -> !gui.getGuiTail().getNext().isEnabled());
		JTextPane messages = find(gui.getGuiBody(), JTextPane.class).get(0);
		waitUntil(() -> Objects.toString(messages.getText(), "").contains("The application library already exists."));
		// After the check, the lower-case input is shown upper-cased.
		assertEquals("IEFFOLD", appLib.getText());

		appLib.setText("IEFFNEW");
		for (FocusListener listener : appLib.getFocusListeners()) {
			listener.focusLost(new FocusEvent(appLib, FocusEvent.FOCUS_LOST));
		}
		// A name the host does not have clears the error, and Next is enabled again.
		waitUntil(() -> gui.getGuiTail().getNext().isEnabled());

		click(gui.getGuiTail().getNext());
		assertTrue(find(gui.getGuiBody(), JLabel.class).stream().anyMatch(l -> "IEFFNEW".equals(l.getText())));
		// Next leads to a summary that lists the chosen library, and the button's text becomes
		// Install.
		assertEquals("Install", gui.getGuiTail().getNext().getText());
	}

	@Test
	void choosingAnotherDeviceChecksTheDataLibraryToo() throws Exception {
		installer = installerAt("8", dir, "stubs/ibmi/host.properties", "New installation", "libraries=IEFFOLD",
				"asp.IASP1=IASP1");
		GuiMain gui = installer.getGuiMain();
		// Field 4 is the data library, and the first combo box holds the device.
		JTextField dataLib = find(gui.getGuiBody(), JTextField.class).get(4);
		JComboBox<?> device = find(gui.getGuiBody(), JComboBox.class).get(0);

		// Both changes run in one event-thread task with no focus loss, so any check of the data
		// library comes from the device change.
		SwingUtilities.invokeAndWait(() -> {
			dataLib.setText("ieffold");
			device.setSelectedItem("IASP1");
		});

		JTextPane messages = find(gui.getGuiBody(), JTextPane.class).get(0);
		waitUntil(() -> Objects.toString(messages.getText(), "").contains("The database library already exists."));
		waitUntil(() -> !gui.getGuiTail().getNext().isEnabled());
		// The chosen device is stored in the values even though the library check fails.
		assertEquals("IASP1", installer.getValues().getDatabaseIaspDevice());
	}

	@Test
	void updateNeedsTheInstalledLibraries() throws Exception {
		installer = installerAt("8", dir, "stubs/ibmi/host-installed.properties", "Upgrade",
				"lock.IEFFV28=", "subsystem.IEFFSYS28/IEFFECT=*INACTIVE");
		List<JTextField> fields = find(installer.getGuiMain().getGuiBody(), JTextField.class);

		// On an upgrade, fields 2 to 4 are filled from host-installed.properties and Next is
		// enabled at once.
		assertEquals("IEFFSYS28", fields.get(2).getText());
		assertEquals("IEFFV28", fields.get(3).getText());
		assertEquals("IEFFDB28", fields.get(4).getText());
		assertTrue(installer.getGuiMain().getGuiTail().getNext().isEnabled());
	}
}
