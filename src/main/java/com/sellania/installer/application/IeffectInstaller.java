/*
 * Drives the installer wizard: loadStep maps a step number from 1 to 10 onto a private method that
 * builds that page's control, points the help browser at the step and wires the shared Abort, Prev
 * and Next buttons to StepListeners aimed at the neighbouring steps. Two fields carry state across
 * calls: maxStep holds the highest step ever loaded, so revisited pages restore earlier input, and
 * previousStep records the last loaded step. The module and path controls are kept in fields
 * because loadStep saves their values when leaving those pages. main starts at step 1 and cleans
 * up if startup throws.
 */
package com.sellania.installer.application;

import com.sellania.installer.constants.Constants;
import com.sellania.installer.control.InstallationControlChooseInstallType;
import com.sellania.installer.control.InstallationControlChooseLanguage;
import com.sellania.installer.control.InstallationControlChooseModules;
import com.sellania.installer.control.InstallationControlInstallPath;
import com.sellania.installer.control.InstallationControlLicense;
import com.sellania.installer.control.InstallationControlLogin;
import com.sellania.installer.control.InstallationControlOverview;
import com.sellania.installer.control.InstallationControlSystemCheck;
import com.sellania.installer.control.InstallationControlWelcome;
import com.sellania.installer.control.installation.Installation;
import com.sellania.installer.listeners.StepListener;
import com.sellania.installer.listeners.UserExitListener;

import java.awt.Cursor;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IeffectInstaller extends Application {
	private static final Logger LOG = LoggerFactory.getLogger(IeffectInstaller.class);
	/**
	 * Created in step6; loadStep(7) calls setSelectedModules on it unguarded, so step 7 must only
	 * be entered after step 6 has run.
	 */
	private InstallationControlChooseModules control_modules = null;
	/**
	 * Null until step 8 first runs; case 7 checks for null because step 7 is first reached before
	 * step 8, while case 9 uses it unguarded since step 9 is reached from step 8.
	 */
	private InstallationControlInstallPath control_path = null;
	/**
	 * Replaced on each visit to step 5; its thread controller is handed to that page's Prev and
	 * Next listeners.
	 */
	private InstallationControlSystemCheck controlSysCheck = null;
	/**
	 * Raised by setMaxStep only after the step method has run, so during the first visit to step N
	 * it is still below N and restoreData is skipped; e.g. after visiting 1 to 6 and going back to
	 * 4 it stays 6, so returning to 5 or 6 restores earlier input.
	 */
	private int maxStep = 0;
	/**
	 * Set at the end of loadStep; a step method called directly, such as step4 from the login
	 * listener, sees the last step loaded through loadStep.
	 */
	private int previousStep = 0;


	@Override
	public void loadStep(int step) {
		// Case 1 hides Prev because there is no earlier page; cases 2 and 10 make it visible
		// again.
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
			// Logged each time step 3 is loaded through this method, whichever button led here.
			LOG.info("User accepted the software license");
			step3();
			break;
		case 4:
			step4();
			break;
		case 5:
			step5();
			break;
		case 6:
			step6();
			break;
		case 7:
			// Entering step 7 stores the module choice; path values are saved only if step 8 has
			// already created its control, which holds when coming back from step 8.
			control_modules.setSelectedModules();
			if (this.control_path != null) {
				control_path.saveUserValues();
			}
			step7();
			break;
		case 8:
			step8();
			break;
		case 9:
			// step 8's path values are saved before the overview page is built, so the overview
			// can draw on them.
			control_path.saveUserValues();
			step9();
			break;
		case 10:
			getGuiMain().getGuiTail().getPrev().setVisible(true);
			step10();
		}

		// Revalidate and repaint are queued on the Swing event thread so the body lays itself out
		// again after the step method has changed its content.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				getGuiMain().getGuiBody().revalidate();
				getGuiMain().getGuiBody().repaint();
			}
		});
		// Bookkeeping runs after the step method, so that method still sees maxStep and
		// previousStep from before this load.
		setMaxStep(step);
		previousStep = step;
	}

	/**
	 * Entry page; main calls it directly rather than through loadStep, so maxStep and previousStep
	 * are still 0 while it runs.
	 */
	private void step1() {
		loadDefaults();
		InstallationControlWelcome cw = new InstallationControlWelcome(getGuiMain(), getValues(), false);

		getHelpBrowser().setStep("1");
		cw.setDefaultData();

		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(2, this));

		getGuiMain().getGuiTail().getNext().setEnabled(true);
		getGuiMain().getGuiTail().getAbort().setEnabled(true);

		setButtonKeys();

		cw.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();

	}

	private void step2() {
		loadDefaults();

		InstallationControlLicense cl = new InstallationControlLicense(getValues(), getGuiMain(),
				"images/app/license.txt");
		getHelpBrowser().setStep("2");

		cl.setDefaultData();
		// Restores only when step 2 was loaded before; on a first visit maxStep is at most 1.
		if (maxStep >= 2) {
			cl.restoreData();
		}

		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(1, this));
		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(3, this));

		// With no earlier license values, Next is disabled here; otherwise the button states are
		// not touched in this method.
		if (!cl.hasOldValues()) {
			getGuiMain().getGuiTail().getPrev().setEnabled(true);
			getGuiMain().getGuiTail().getNext().setEnabled(false);
			getGuiMain().getGuiTail().getAbort().setEnabled(true);
		}

		setButtonKeys();
		cl.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step3() {
		loadDefaults();

		InstallationControlLogin cl = new InstallationControlLogin(getGuiMain(), getValues());

		getHelpBrowser().setStep("3");
		// The login listener calls step4 directly rather than loadStep(4), so no repaint is queued
		// and maxStep and previousStep are not updated; previousStep therefore still reads 3 when
		// step4 runs.
		cl.addLoginListener(event -> step4());
		cl.setDefaultData();

		if (maxStep >= 3) {
			cl.restoreData();
		}

		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(2, this));
		getGuiMain().getGuiTail().getPrev().setEnabled(true);
		getGuiMain().getGuiTail().getNext().setEnabled(true);

		getGuiMain().getGuiTail().getAbort().setEnabled(true);

		setButtonKeys();
		cl.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step4() {
		loadDefaults();
		// Wenn man direkt von step3 kommt kann der
		// Benutzer den SW- warmup nicht ausgeführt haben.
		if (previousStep == 3) {
			userValues.lockWarmUp();
		}
		InstallationControlChooseInstallType cit = new InstallationControlChooseInstallType(getGuiMain(), getValues());

		getHelpBrowser().setStep("4");
		cit.setDefaultData();

		if (maxStep >= 4) {
			cit.restoreData();
		}

		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(3, this));

		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(5, this));
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		setButtonKeys();
		cit.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step5() {
		loadDefaults();
		controlSysCheck = new InstallationControlSystemCheck(getGuiMain(), getValues(), false);

		getHelpBrowser().setStep("5");
		controlSysCheck.setDefaultData();

		// Both navigation listeners share the thread controller of the check created just above
		// before they are attached.
		StepListener prev = new StepListener(4, this);
		StepListener next = new StepListener(6, this);
		prev.setThreadController(controlSysCheck.getThreadController());
		next.setThreadController(controlSysCheck.getThreadController());
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(prev);
		getGuiMain().getGuiTail().getNext().addActionListener(next);

		getGuiMain().getGuiTail().getAbort().setEnabled(true);
		getGuiMain().getGuiTail().getPrev().setEnabled(true);

		setButtonKeys();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step6() {
		loadDefaults();

		// Kept in a field because loadStep(7) reads the module selection from this control when
		// leaving the page.
		this.control_modules = new InstallationControlChooseModules(getGuiMain(), getValues());

		getHelpBrowser().setStep("6");
		control_modules.setDefaultData();
		if (maxStep >= 6) {
			control_modules.restoreData();
		}
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(5, this));
		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(7, this));

		getGuiMain().getGuiTail().getPrev().setEnabled(true);

		getGuiMain().getGuiTail().getAbort().setEnabled(true);

		setButtonKeys();
		control_modules.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step7() {
		loadDefaults();

		InstallationControlChooseLanguage control_language = new InstallationControlChooseLanguage(getGuiMain(),
				getValues());

		getHelpBrowser().setStep("7");
		control_language.setDefaultData();
		if (maxStep >= 7) {
			control_language.restoreData();
		}
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(6, this));
		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(8, this));

		getGuiMain().getGuiTail().getPrev().setEnabled(true);

		getGuiMain().getGuiTail().getAbort().setEnabled(true);
		setButtonKeys();
		control_language.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step8() {
		loadDefaults();

		// Stored in a field so loadStep(7) and loadStep(9) can save the user's path values.
		this.control_path = new InstallationControlInstallPath(getGuiMain(), getValues());
		StepListener nextlistener = new StepListener(9, this);
		StepListener prevlistener = new StepListener(7, this);

		// The shared default exit listener also receives this page's thread controller, alongside
		// Prev and Next.
		getDefaultExit().setThreadController(control_path.getThreadController());
		prevlistener.setThreadController(control_path.getThreadController());
		nextlistener.setThreadController(control_path.getThreadController());
		getHelpBrowser().setStep("8");

		// Unlike the other pages, defaults and restore are exclusive here: a revisit restores
		// without first applying defaults.
		if (maxStep >= 8) {
			control_path.restoreData();
		} else {
			control_path.setDefaultData();
		}
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(prevlistener);
		getGuiMain().getGuiTail().getNext().addActionListener(nextlistener);

		getGuiMain().getGuiTail().getPrev().setEnabled(true);

		getGuiMain().getGuiTail().getAbort().setEnabled(true);

		setButtonKeys();
		control_path.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step9() {
		loadDefaults();

		InstallationControlOverview ciw = new InstallationControlOverview(getGuiMain(), getValues());

		getHelpBrowser().setStep("9");
		ciw.setDefaultData();
		if (maxStep >= 9) {
			ciw.restoreData();
		}
		getGuiMain().getGuiTail().getAbort().addActionListener(getDefaultExit());
		getGuiMain().getGuiTail().getPrev().addActionListener(new StepListener(8, this));
		getGuiMain().getGuiTail().getNext().addActionListener(new StepListener(10, this));

		getGuiMain().getGuiTail().getPrev().setEnabled(true);
		getGuiMain().getGuiTail().getNext().setEnabled(true);
		getGuiMain().getGuiTail().getAbort().setEnabled(true);

		setButtonKeys();
		ciw.setFocus();
		getGuiMain().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		getGuiMain().repaintContent();
	}

	private void step10() {
		loadDefaults();

		// The installation is created and the page prepared before start() is called; no Prev or
		// Next listener is attached on this page.
		Installation setup = new Installation(this);

		getHelpBrowser().setStep("10");
		setup.setDefaultData();
		setup.setFocus();
		getGuiMain().repaintContent();
		setButtonKeys();
		setup.start();
	}

	public static void main(String[] args) {
		Constants.APPLICATION_TYPE = Constants.APP_TYPE.INSTALLER;

		IeffectInstaller installer = new IeffectInstaller();

		try {
			installer.init();
			installer.createGUI();
			// step1 is invoked directly, not through loadStep, after init and createGUI have built
			// the values and the window.
			installer.step1();
		} catch (Exception e) {
			// Any startup exception shows a dialog with its message and cause, then deletes the
			// lockfile and disconnects services; each is null-checked because the failure may come
			// before they exist.
			LOG.error("Critical error occurred", e);
			String message = "Critical error occurred!\n";
			message += e.getMessage() + "\n";
			message += e.getCause();
			JOptionPane.showMessageDialog(null, message, "Critical Error", JOptionPane.ERROR_MESSAGE);
			if (installer.getValues() != null) {
				if (installer.getValues().getLockfile() != null) {
					installer.getValues().getLockfile().delete();
				}

				if (installer.getValues().getSystemConnection() != null) {
					installer.getValues().getSystemConnection().disconnectAllServices();
				}
			}
		}
	}

	private void setMaxStep(int finishedStep) {
		// Only ever raises the value, so going back through the wizard never lowers it.
		if (finishedStep > maxStep) {
			maxStep = finishedStep;
		}
	}

	@Override
	protected void createUserExitListener() {
		// The false flag matches the one given to the welcome and system-check controls in this
		// class; IeffectSystemCheck passes true to each.
		defaultUserExitListener = new UserExitListener(guiMain, userValues, false);
	}
}
