package com.sellania.installer.application;

import static com.sellania.installer.GuiTestSupport.click;
import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static com.sellania.installer.GuiTestSupport.pageOf;
import static com.sellania.installer.GuiTestSupport.settle;
import static com.sellania.installer.GuiTestSupport.signOn;
import static com.sellania.installer.GuiTestSupport.useHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.view.GuiMain;

import java.nio.file.Path;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IeffectSystemCheckTest {

	@TempDir
	Path dir;

	private IeffectSystemCheck syscheck;
	private GuiMain gui;

	@BeforeEach
	void start() throws Exception {
		// APPLICATION_TYPE is static and GuiTestSupport sets it to INSTALLER, so each test sets it
		// again before init.
		Constants.APPLICATION_TYPE = Constants.APP_TYPE.SYSTEMCHECK;
		Application.initLooknFeel();
		syscheck = new IeffectSystemCheck();
		syscheck.init();
		syscheck.loadStep(1);
		gui = syscheck.getGuiMain();
	}

	@AfterEach
	void closeWindow() {
		close(syscheck);
	}

	@Test
	void backFromTheLoginPageShowsTheWelcomePageAgain() throws Exception {
		assertEquals("System check for i-effect V2R9M0", gui.getGuiHead().getDescriptionHead().getText());

		click(gui.getGuiTail().getNext());
		// The sign-on page is told apart from the welcome page by its single password field.
		assertEquals(1, find(gui.getGuiBody(), JPasswordField.class).size());
		assertTrue(gui.getGuiTail().getPrev().isVisible());

		click(gui.getGuiTail().getPrev());
		assertEquals(0, find(gui.getGuiBody(), JPasswordField.class).size());
		assertTrue(pageOf(find(gui.getGuiBody(), JEditorPane.class).get(0)).endsWith("html/welcome_systemcheck.html"));
		assertFalse(gui.getGuiTail().getPrev().isVisible());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}

	@Test
	void failedCheckStillOffersTheLogFileAndReportsTheCcsid() throws Exception {
		// Set up after start but before signing on; the extra lines set a PTF group and the QCCSID
		// and job CCSID values behind the QCCSID label checked below.
		useHost("stubs/ibmi/host.properties", dir, "ptfgroup.SF99740=18|4|Cumulative PTF package", "sysval.QCCSID=65535",
				"job.ccsid=65535");
		click(gui.getGuiTail().getNext());

		signOn(gui, "installer", "install");
		// Runs what the sign-on queued on the event thread before the result page is inspected.
		settle();

		assertEquals(1, find(gui.getGuiBody(), JTable.class).size());
		// After the check the tail's buttons are relabelled: Abort becomes Exit and Next opens the
		// log file.
		assertEquals("Exit", gui.getGuiTail().getAbort().getText());
		assertEquals("Open log file", gui.getGuiTail().getNext().getText());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
		assertTrue(find(gui.getGuiBody(), JLabel.class).stream()
				.anyMatch(l -> l.getText() != null && l.getText().startsWith("The system value QCCSID")));

		click(gui.getGuiTail().getPrev());
		assertEquals(1, find(gui.getGuiBody(), JPasswordField.class).size());
	}
}
