/*
 * Runs a three-page system-check wizard: welcome, login, then the check itself. loadStep
 * dispatches steps 1 to 3 and queues a repaint of the body, while step 2's login listener jumps
 * straight to step 3. init builds the GUI itself and marks the values as a new-install system
 * check; main sets the application type and look and feel, calls init, then shows step 1. No
 * highest-step state is kept, so pages only receive default data.
 */
package com.sellania.installer.application;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.control.InstallationControlLogin;
import com.sellania.installer.control.InstallationControlSystemCheck;
import com.sellania.installer.control.InstallationControlWelcome;
import com.sellania.installer.language.SystemCheckMessages;
import com.sellania.installer.listeners.LogfileViewListener;
import com.sellania.installer.listeners.StepListener;
import com.sellania.installer.listeners.UserExitListener;

import java.awt.Cursor;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IeffectSystemCheck extends Application {

	private static final Logger LOG = LoggerFactory.getLogger(IeffectSystemCheck.class);

	@Override
	public void loadStep(int step) {

		// Prev is hidden on the first page and shown again from step 2.
		switch (step) {
		case 1:
			getGuiMain().getGuiTail().getPrev().setVisible(false);
			step1();
			break;
		case 2:
			getGuiMain().getGuiTail().getPrev().setVisible(true);
			step2();
			break;
		case 3:
			step3();
		}

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getGuiMain().getGuiBody().revalidate();
				getGuiMain().getGuiBody().repaint();
			}
		});
	}

	@Override
	public void init() throws JDOMException, IOException {
		// createGUI runs inside init, so main needs no separate call before step1.
		super.init();
		super.createGUI();
		// The check always runs as a new install with the systemcheck flag set, before the header
		// texts are filled with the software version name.
		getValues().setInstallType(InstallType.NEW);
		getValues().setSystemcheck(true);
		getGuiMain().getGuiHead().getDescriptionHead().setText(
				SystemCheckMessages.getString("ControlWelcome.description.head", getValues().getSoftwareVersionName()));
		getGuiMain().getGuiHead().getDescriptionbody()
				.setText(SystemCheckMessages.getString("ControlWelcome.description.body"));
	}

	private void step1() {
		loadDefaults();
		InstallationControlWelcome cw = new InstallationControlWelcome(getGuiMain(), getValues(), true);

		getHelpBrowser().setStep("1");
		cw.setDefaultData();
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(2, this));
		getGuiMain().getGuiTail().getNext().setEnabled(true);
		getGuiMain().getGuiTail().getAbort().setEnabled(true);
		setButtonKeys();
		getGuiMain().repaintContent();
		// The main window is made visible in this method; main does not show it elsewhere.
		getGuiMain().setVisible(true);
		cw.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void step2() {
		loadDefaults();
		InstallationControlLogin cl = new InstallationControlLogin(getGuiMain(), getValues());

		getHelpBrowser().setStep("2");
		// A login event calls step3 directly instead of loadStep(3), so the body repaint queued in
		// loadStep is not scheduled.
		cl.addLoginListener(event -> step3());

		cl.showLogin(false);
		cl.setFocus();
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(1, this));
		getGuiMain().getGuiTail().getPrev().setEnabled(true);
		getGuiMain().getGuiTail().getNext().setEnabled(true);
		getGuiMain().getGuiTail().getAbort().setEnabled(true);
		setButtonKeys();
		getGuiMain().repaintContent();
		cl.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	private void step3() {
		loadDefaults();
		InstallationControlSystemCheck ccr = new InstallationControlSystemCheck(getGuiMain(), getValues(), true);

		getHelpBrowser().setStep("3");
		ccr.setDefaultData();
		StepListener prev = new StepListener(2, this);
		// Only Prev gets a StepListener, sharing the check's thread controller; there is no
		// further step to move to.
		prev.setThreadController(ccr.getThreadController());
		// The last page reuses the tail buttons: Abort is relabelled as exit and Next as open log
		// file, wired to a LogfileViewListener instead of a StepListener.
		getGuiMain().getGuiTail().getAbort().setText(SystemCheckMessages.getString("ControlSystemCheck.exit"));
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(prev);
		getGuiMain().getGuiTail().getNext().setText(SystemCheckMessages.getString("ControlSystemCheck.openlogfile"));
		getGuiMain().getGuiTail().getNext().addActionListener(new LogfileViewListener(getValues(), getGuiMain()));
		getGuiMain().getGuiTail().getAbort().setEnabled(true);
		getGuiMain().getGuiTail().getPrev().setEnabled(true);
		setButtonKeys();
		getGuiMain().repaintContent();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public static void main(String args[]) {
		Constants.APPLICATION_TYPE = Constants.APP_TYPE.SYSTEMCHECK;
		initLooknFeel();

		IeffectSystemCheck syscheck = new IeffectSystemCheck();

		try {
			syscheck.init();
			syscheck.step1();

		} catch (Exception e) {
			// Logs, shows a dialog with message and cause, then deletes the lockfile and
			// disconnects services only where those objects exist.
			LOG.error("Critical error occurred", e);
			String message = "Critical error occurred!\n";
			message += e.getMessage() + "\n";
			message += e.getCause();
			JOptionPane.showMessageDialog(null, message, "Critical Error", JOptionPane.ERROR_MESSAGE);

			if (syscheck.getValues() != null) {
				if (syscheck.getValues().getLockfile() != null) {
					syscheck.getValues().getLockfile().delete();
				}

				if (syscheck.getValues().getSystemConnection() != null) {
					syscheck.getValues().getSystemConnection().disconnectAllServices();
				}
			}
		}
	}

	@Override
	protected void createUserExitListener() {
		// The true flag matches the one passed to the welcome and system-check controls in this
		// class.
		defaultUserExitListener = new UserExitListener(guiMain, userValues, true);
	}

}
