/*
 * Drives the language page through Swing. The primary language appears read-only in a text area,
 * and secondary languages are offered as check boxes whose ticks feed the installer's values. For
 * a new installation, ticking a second language unticks the first, so one secondary is held at a
 * time. For an upgrade, the installed secondary is ticked and disabled, and later ticks are added
 * beside it.
 */
package com.sellania.installer.control;

import static com.sellania.installer.GuiTestSupport.button;
import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.installerAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellania.installer.application.IeffectInstaller;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallationControlChooseLanguageTest {

	@TempDir
	Path dir;

	private IeffectInstaller installer;

	@AfterEach
	void closeWindow() {
		close(installer);
	}

	/**
	 * Collects the labels of every check box in the page body, in the order find returns them, so
	 * a test can check that the primary language is not offered a second time.
	 */
	private List<String> offered() {
		return find(installer.getGuiMain().getGuiBody(), JCheckBox.class).stream().map(JCheckBox::getText)
				.collect(Collectors.toList());
	}

	@Test
	void primaryLanguageComesFromTheSystemAndOneSecondaryCanBeChosen() throws Exception {
		installer = installerAt("7", dir, "stubs/ibmi/host.properties", "New installation");
		assertEquals("2924  English", find(installer.getGuiMain().getGuiBody(), JTextArea.class).get(0).getText());
		assertFalse(offered().contains("2924  English"));

		click(button(installer.getGuiMain().getGuiBody(), "2929  German"));
		click(button(installer.getGuiMain().getGuiBody(), "2928  French"));

		// German was clicked before French, and only French remains in the values; Set.copyOf
		// makes the comparison ignore list order.
		assertEquals(Set.of("2928"), Set.copyOf(installer.getValues().getSecondaryLanguages()));
		assertFalse(button(installer.getGuiMain().getGuiBody(), "2929  German").isSelected());
		assertTrue(installer.getGuiMain().getGuiTail().getNext().isEnabled());
	}

	@Test
	void installedSecondaryLanguagesAreKeptOnAnUpgrade() throws Exception {
		installer = installerAt("7", dir, "stubs/ibmi/host-installed.properties", "Upgrade",
				"lock.IEFFV28=", "subsystem.IEFFSYS28/IEFFECT=*INACTIVE");

		assertEquals("2929  Deutsch", find(installer.getGuiMain().getGuiBody(), JTextArea.class).get(0).getText());
		JCheckBox french = (JCheckBox) button(installer.getGuiMain().getGuiBody(), "2928  Franz\u00f6sisch");
		assertTrue(french.isSelected());
		// The installed language is ticked but disabled, so a click cannot remove it from the
		// chosen set.
		assertFalse(french.isEnabled());
		assertEquals(Set.of("2928"), Set.copyOf(installer.getValues().getSecondaryLanguages()));

		// ticking another language leaves the installed one chosen
		click(button(installer.getGuiMain().getGuiBody(), "2924  Englisch"));
		assertTrue(french.isSelected());
		// On an upgrade a tick adds to the set, so the installed French and the newly ticked
		// English are both held.
		assertEquals(Set.of("2928", "2924"), Set.copyOf(installer.getValues().getSecondaryLanguages()));
	}
}
