package com.sellania.installer.application;

import static com.sellania.installer.GuiTestSupport.close;
import static com.sellania.installer.GuiTestSupport.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.view.GuiMain;

import javax.swing.JEditorPane;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class IeffectSystemCheckTest {

	private IeffectSystemCheck syscheck;

	@AfterEach
	void closeWindow() {
		close(syscheck);
	}

	@Test
	void backFromTheLoginPageShowsTheWelcomePageAgain() throws Exception {
		Constants.APPLICATION_TYPE = Constants.APP_TYPE.SYSTEMCHECK;
		Application.initLooknFeel();
		syscheck = new IeffectSystemCheck();
		syscheck.init();
		syscheck.loadStep(1);
		GuiMain gui = syscheck.getGuiMain();
		assertEquals("System check for i-effect V2R9M0", gui.getGuiHead().getDescriptionHead().getText());

		gui.getGuiTail().getNext().doClick();
		assertEquals(1, find(gui.getGuiBody(), JPasswordField.class).size());
		assertTrue(gui.getGuiTail().getPrev().isVisible());

		gui.getGuiTail().getPrev().doClick();
		assertEquals(0, find(gui.getGuiBody(), JPasswordField.class).size());
		assertTrue(find(gui.getGuiBody(), JEditorPane.class).get(0).getPage().toString()
				.endsWith("html/welcome_systemcheck.html"));
		assertFalse(gui.getGuiTail().getPrev().isVisible());
		assertTrue(gui.getGuiTail().getNext().isEnabled());
	}
}
