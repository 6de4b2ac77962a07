package com.sellania.installer.control;

import static com.sellania.installer.GuiTestSupport.button;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.signOn;
import static com.sellania.installer.GuiTestSupport.startInstaller;
import static com.sellania.installer.GuiTestSupport.typePasswords;
import static com.sellania.installer.GuiTestSupport.useHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellania.installer.application.IeffectInstaller;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.view.GuiMain;

import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlChooseInstallTypeTest {

	private static final String INSTALLED_HOST = "stubs/ibmi/host-installed.properties";

	@TempDir
	Path dir;

	private IeffectInstaller installer;
	private GuiMain gui;

	private void signOnTo(String hostFile, String... extraLines) throws Exception {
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
		return find(gui.getGuiBody(), JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
	}

	@Test
	void hostWithoutIeffectOffersOnlyANewInstallationWithItsPassword() throws Exception {
		signOnTo("stubs/ibmi/host.properties");
		assertTrue(button(gui.getGuiBody(), "New installation").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Update").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Upgrade").isEnabled());

		button(gui.getGuiBody(), "New installation").doClick();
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
		assertTrue(showsLabel("V2R8M0"));
		assertTrue(button(gui.getGuiBody(), "New installation").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Update").isEnabled());

		button(gui.getGuiBody(), "Upgrade").doClick();

		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertTrue(showsLabel("V2R8M0 upgrade"));
		assertEquals("V2R8M0", installer.getValues().getVar("%previous_version%"));
		assertEquals("*SYSBAS", installer.getValues().getExistingASPDeviceToUse());
	}

	@Test
	void hostWithTheSameReleaseOffersOnlyAnUpdate() throws Exception {
		signOnTo(INSTALLED_HOST, "product.2MEBEFF.V2R9M0.0000.5001=90|i-effect|/QSYS.LIB/IEFFSYS.LIB/IEFFMSG.MSGF",
				"envvar.IEFFECT_V2R9M0_APPDEVICE=*SYSBAS", "envvar.IEFFECT_V2R9M0_APPSCHEMA=IEFFECT",
				"envvar.IEFFECT_V2R9M0_DBSCHEMA=IEFFECTDB");
		assertFalse(button(gui.getGuiBody(), "New installation").isEnabled());
		assertFalse(button(gui.getGuiBody(), "Upgrade").isEnabled());

		button(gui.getGuiBody(), "Update").doClick();

		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertTrue(showsLabel("V2R9M0 update"));
		assertEquals(InstallType.UPDATE, installer.getValues().getInstallType());
	}

	@Test
	void newAfterUpgradeDoesNotApplyTheOldData() throws Exception {
		signOnTo(INSTALLED_HOST);
		button(gui.getGuiBody(), "Upgrade").doClick();

		button(gui.getGuiBody(), "New installation").doClick();

		JCheckBox applyData = find(gui.getGuiBody(), JCheckBox.class).get(0);
		assertTrue(applyData.isVisible());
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
		button(gui.getGuiBody(), "New installation").doClick();
		typePasswords(gui, "secret", "secret");
		gui.getGuiTail().getNext().doClick();
		gui.getGuiTail().getPrev().doClick();
		assertTrue(gui.getGuiTail().getNext().isEnabled());
		typePasswords(gui, "secret", "other");

		gui.getGuiTail().getPrev().doClick();
		signOn(gui, "installer", "install");

		AbstractButton next = gui.getGuiTail().getNext();
		assertEquals("Installation type", gui.getGuiHead().getDescriptionHead().getText());
		assertFalse(next.isEnabled());
	}
}
