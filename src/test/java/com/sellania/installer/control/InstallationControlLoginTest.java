/*
 * Covers the sign-on page, opened at step 3 on a host loaded from host.properties, together with
 * the mark the installer sets on that host. A successful sign-on sets the environment variable
 * IEFFECT_INSTALL_ACTIVE to *YES, reads the system version and moves on to the installation type.
 * A wrong password, a user without the special authorities, or an existing mark refuses the
 * sign-on and leaves the mark as it was. It also covers choosing and clearing the HTTPS key file
 * through a file chooser, and removing the mark when the window closes and the exit is confirmed.
 */
package com.sellania.installer.control;

import static com.sellania.installer.GuiTestSupport.await;
import static com.sellania.installer.GuiTestSupport.button;
import static com.sellania.installer.GuiTestSupport.chooseFile;
import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.onDialog;
import static com.sellania.installer.GuiTestSupport.signOn;
import static com.sellania.installer.GuiTestSupport.startInstaller;
import static com.sellania.installer.GuiTestSupport.useHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.view.GuiMain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlLoginTest {

	@TempDir
	Path dir;

	private StandInHost host;
	private IeffectInstaller installer;
	private GuiMain gui;

	@BeforeEach
	void openSignOnPage() throws Exception {
		// The host is prepared before startInstaller and kept in a field, so the tests can read
		// and change its environment.
		host = useHost("stubs/ibmi/host.properties", dir);
		installer = startInstaller();
		gui = installer.getGuiMain();
		installer.loadStep(3);
	}

	@AfterEach
	void closeWindow() throws Exception {
		close(installer);
	}

	/**
	 * Returns the first HTML label that is not the special authorities notice, or an empty string
	 * if there is none; the tests also pass it as the assertion message.
	 */
	private String errorText() {
		return find(gui.getGuiBody(), JLabel.class).stream().filter(l -> l.getText() != null && l.getText().startsWith("<html>"))
				.filter(l -> !l.getText().contains("special authorities")).map(JLabel::getText).findFirst().orElse("");
	}

	@Test
	void signOnMarksTheInstallationActiveAndOpensTheInstallType() throws Exception {
		signOn(gui, "installer", "install");

		assertEquals("*YES", host.environment().get("IEFFECT_INSTALL_ACTIVE"));
		assertEquals("Installation type", gui.getGuiHead().getDescriptionHead().getText());
		assertEquals("V7R4M0", installer.getValues().getSystemVersion());
		// The user id is entered in lower case and stored upper-cased.
		assertEquals("INSTALLER", installer.getValues().getSystemConnection().getUserId());
	}

	@Test
	void wrongPasswordShowsTheErrorInRed() throws Exception {
		signOn(gui, "installer", "wrong");

		assertTrue(errorText().contains("Sign on failed.<br><font color='red'>"), errorText());
		// The password field is still shown, so the page has not moved on after the failure.
		assertEquals(1, find(gui.getGuiBody(), JPasswordField.class).size());
		assertNull(host.environment().get("IEFFECT_INSTALL_ACTIVE"));
	}

	@Test
	void userWithoutTheAuthoritiesIsRefused() throws Exception {
		signOn(gui, "operator", "operator");

		assertTrue(errorText().contains("lacks a special authority"), errorText());
		assertNull(host.environment().get("IEFFECT_INSTALL_ACTIVE"));
	}

	@Test
	void anotherActiveInstallationIsRefusedAndItsMarkKept() throws Exception {
		// Sets the mark before signing on, as a running installation would have left it.
		host.environment().put("IEFFECT_INSTALL_ACTIVE", "*YES");

		signOn(gui, "installer", "install");

		assertTrue(errorText().contains("Another i-effect installation is active"), errorText());
		// No radio buttons are shown, so the installation type page was not reached.
		assertEquals(0, find(gui.getGuiBody(), JRadioButton.class).size());
		assertEquals("*YES", host.environment().get("IEFFECT_INSTALL_ACTIVE"));
	}

	@Test
	void httpsKeyIsChosenAndCleared() throws Exception {
		File key = Files.createFile(dir.resolve("server.key")).toFile();
		// The chooser handler is armed before the click, because the dialog opens during the
		// click; it selects the given key file.
		CompletableFuture<JFileChooser> chooser = chooseFile(key);
		click(button(gui.getGuiBody(), "Key file..."));
		await(chooser);
		assertEquals(key.toPath(), installer.getValues().getWebctrlKey());
		assertTrue(find(gui.getGuiBody(), JLabel.class).stream().anyMatch(l -> key.toString().equals(l.getText())));

		click(button(gui.getGuiBody(), "Clear"));
		assertNull(installer.getValues().getWebctrlKey());
	}

	@Test
	void closingTheWindowRemovesTheActiveMark() throws Exception {
		signOn(gui, "installer", "install");
		CompletableFuture<JOptionPane> yes = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.YES_OPTION));

		// Calls the default exit listener directly with a null event; the Yes handler registered
		// above answers the confirmation.
		installer.getDefaultExit().windowClosing(null);

		await(yes);
		assertFalse(host.environment().containsKey("IEFFECT_INSTALL_ACTIVE"));
	}
}
