package com.sellania.installer.control;

import static com.sellania.installer.GuiTestSupport.await;
import static com.sellania.installer.GuiTestSupport.button;
import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.onDialog;
import static com.sellania.installer.GuiTestSupport.signOn;
import static com.sellania.installer.GuiTestSupport.startInstaller;
import static com.sellania.installer.GuiTestSupport.typePasswords;
import static com.sellania.installer.GuiTestSupport.useHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.StandInHost;
import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.view.GuiMain;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlChooseInstallTypeTest {

	private static final String INSTALLED_HOST = "stubs/ibmi/host-installed.properties";
	/** The lines that make the installed host hold the release being installed, V2R9M0. */
	private static final String[] SAME_RELEASE = { "product.2MEBEFF.V2R9M0.0000.5001=90|i-effect|/QSYS.LIB/IEFFSYS.LIB/IEFFMSG.MSGF",
			"envvar.IEFFECT_V2R9M0_APPDEVICE=*SYSBAS", "envvar.IEFFECT_V2R9M0_APPSCHEMA=IEFFECT",
			"envvar.IEFFECT_V2R9M0_DBSCHEMA=IEFFECTDB" };

	@TempDir
	Path dir;

	private IeffectInstaller installer;
	private GuiMain gui;

	private void signOnTo(String hostFile, String... extraLines) throws Exception {
		// The host is set up before the installer starts, the same order installerAt uses.
		useHost(hostFile, dir, extraLines);
		installer = startInstaller();
		gui = installer.getGuiMain();
		installer.loadStep(3);
		signOn(gui, "installer", "install");
	}

	@AfterEach
	void closeWindow() {
		close(installer);
	}

	private boolean showsLabel(String text) {
		// Exact text match, so "V2R8M0" does not match the label "V2R8M0 upgrade".
		return find(gui.getGuiBody(), JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
	}

	@Test
	void hostWithoutIeffectOffersOnlyANewInstallationWithItsPassword() throws Exception {
		signOnTo("stubs/ibmi/host.properties");
		assertTrue(button(gui.getGuiBody(), "New installation").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Update").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Upgrade").isEnabled());

		click(button(gui.getGuiBody(), "New installation"));
		// Passwords differing only in case keep Next disabled; matching ones enable it and store
		// the password as the %password% variable.
		typePasswords(gui, "secret", "secreT");
		assertFalse(gui.getGuiTail().getNext().isEnabled());
		typePasswords(gui, "secret", "secret");
		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertEquals(InstallType.NEW, installer.getValues().getInstallType());
		assertEquals("secret", installer.getValues().getVar("%password%"));
	}

	@Test
	void hostWithAnEarlierReleaseOffersAnUpgrade() throws Exception {
		signOnTo(INSTALLED_HOST);
		// The installed host alone reports V2R8M0, an earlier release, and Update stays disabled.
		assertTrue(showsLabel("V2R8M0"));
		assertTrue(button(gui.getGuiBody(), "New installation").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Update").isEnabled());

		click(button(gui.getGuiBody(), "Upgrade"));

		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertTrue(showsLabel("V2R8M0 upgrade"));
		assertEquals("V2R8M0", installer.getValues().getVar("%previous_version%"));
		// Choosing Upgrade records the previous version and *SYSBAS as the ASP device to use.
		assertEquals("*SYSBAS", installer.getValues().getExistingASPDeviceToUse());
	}

	@Test
	void hostWithTheSameReleaseOffersOnlyAnUpdate() throws Exception {
		signOnTo(INSTALLED_HOST, SAME_RELEASE);
		// With V2R9M0 already present, only Update stays enabled.
		assertFalse(button(gui.getGuiBody(), "New installation").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Upgrade").isEnabled());

		click(button(gui.getGuiBody(), "Update"));

		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertTrue(showsLabel("V2R9M0 update"));
		assertEquals(InstallType.UPDATE, installer.getValues().getInstallType());
	}

	@Test
	void returningToAnUpdateWhoseDataLibraryIsNoLongerNamedChoosesNoType() throws Exception {
		signOnTo(INSTALLED_HOST, SAME_RELEASE);
		click(button(gui.getGuiBody(), "Update"));
		click(gui.getGuiTail().getNext());
		// The data library's variable is removed after leaving the page, so going back finds the
		// update no longer valid.
		StandInHost.get().environment().remove("IEFFECT_V2R9M0_DBSCHEMA");

		// Armed before Prev because the error dialog is modal and the click waits for it on the
		// event thread.
		CompletableFuture<JOptionPane> error = onDialog(JOptionPane.class, pane -> pane.setValue(JOptionPane.OK_OPTION));
		click(gui.getGuiTail().getPrev());

		assertEquals("Installation type", gui.getGuiHead().getDescriptionHead().getText());
		assertEquals(JOptionPane.ERROR_MESSAGE, await(error).getMessageType());
		assertFalse(button(gui.getGuiBody(), "Update").isSelected());
		// No type is selected afterwards, so Next stays disabled.
		assertFalse(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void newAfterUpgradeDoesNotApplyTheOldData() throws Exception {
		signOnTo(INSTALLED_HOST);
		click(button(gui.getGuiBody(), "Upgrade"));

		click(button(gui.getGuiBody(), "New installation"));

		JCheckBox applyData = find(gui.getGuiBody(), JCheckBox.class).get(0);
		assertTrue(applyData.isVisible());
		// Leaving Upgrade for New clears the apply-data choice, both on the box and in the values.
		assertFalse(applyData.isSelected());
		assertFalse(installer.getValues().isDataApplied());
		assertTrue(showsLabel("V2R8M0"));
		// the user profile IEFFECT exists on this host: no password to give
		assertFalse(find(gui.getGuiBody(), JPasswordField.class).get(0).isEnabled());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void returningToTheTypeKeepsTheMismatchedPasswordRefused() throws Exception {
		signOnTo("stubs/ibmi/host.properties");
		click(button(gui.getGuiBody(), "New installation"));
		typePasswords(gui, "secret", "secret");
		click(gui.getGuiTail().getNext());
		click(gui.getGuiTail().getPrev());
		// Coming back from the next page keeps the earlier valid passwords, so Next is enabled.
		assertTrue(gui.getGuiTail().getNext().isEnabled());
		typePasswords(gui, "secret", "other");

		// The mismatched pair is left in the fields when going back to sign-on; signing on again
		// must not turn them into an accepted choice.
		click(gui.getGuiTail().getPrev());
		signOn(gui, "installer", "install");

		AbstractButton next = gui.getGuiTail().getNext();
		assertEquals("Installation type", gui.getGuiHead().getDescriptionHead().getText());
		assertFalse(next.isEnabled());
	}
}
