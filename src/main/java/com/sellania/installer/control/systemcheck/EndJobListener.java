package com.sellania.installer.control.systemcheck;

import com.sellania.installer.control.InstallationControlSystemCheck;
import com.sellania.installer.view.GuiMain;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EndJobListener initiates a thread and sets up the GUI when a job or subsystem
 * has to be ended
 */
public class EndJobListener extends MouseAdapter {

	private static final Logger LOG = LoggerFactory.getLogger(EndJobListener.class);

	private InstallationControlSystemCheck ctrlSyscheck;
	private String type;
	private String id;
	private JDialog dialog;
	private AtomicBoolean isStopping = new AtomicBoolean(false);

	/**
	 * @param ctrlSyscheck
	 *            Reference to the InstallationControlSystemCheck object to
	 *            conduct the end process
	 * @param type
	 *            Type to end, either "Subsystem" or "Job"
	 * @param id
	 *            ID to end
	 */
	public EndJobListener(InstallationControlSystemCheck ctrlSyscheck, String type, String id) {
		super();
		this.ctrlSyscheck = ctrlSyscheck;
		this.type = type;
		this.id = id;
	}

	/**
	 * Displays a progress bar and shows what will be done
	 * 
	 * @param p
	 *            Point on where to locate
	 */
	private void showDialog(Point p) {
		GuiMain gmain = ctrlSyscheck.getGuiMain();
		dialog = new JDialog(gmain, "End " + type + " " + id, false);

		// Add progress bar and label
		JProgressBar pbar = new JProgressBar();
		pbar.setIndeterminate(true);
		dialog.add(pbar, BorderLayout.CENTER);
		dialog.add(new JLabel("Ending " + type + " " + id + "..."), BorderLayout.NORTH);

		// Set layout
		dialog.setSize(300, 75);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.pack();

		if (p == null) {
			dialog.setLocationRelativeTo(gmain);
		} else {
			// Locate in the same position as the mouse-clicked
			dialog.setLocation(p);
		}
		dialog.setVisible(true);
	}

	private void closeDialog() {
		dialog.setVisible(false);
		dialog.dispose();
	}

	@Override
	public void mouseClicked(MouseEvent e) {

		// getAndSet lets only the first click start an end. The flag is never reset, so every
		// later click on this listener is ignored.
		if (isStopping.getAndSet(true)) {
			// Already performing the action, ignore
			return;
		}

		GuiMain gmain = ctrlSyscheck.getGuiMain();

		// Set busy cursor until the end is completed
		gmain.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.ctrlSyscheck.getLblEndLockingJob().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// The dialog is placed at the click position. A null point centres it on the main window
		// instead.
		this.showDialog(e.getLocationOnScreen());

		// Thread to run until done
		Thread endThread = new Thread(() -> {
			this.end();
			// Remove dialog & reset cursor, on the event thread
			SwingUtilities.invokeLater(() -> {
				this.closeDialog();
				gmain.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				this.ctrlSyscheck.getLblEndLockingJob().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			});
		}, "End " + type + " " + id);
		endThread.start();

	}

	/**
	 * Forward to the controlSysCheck the request to end a subsystem/job
	 */
	private void end() {

		// Only the exact types SUBSYSTEM and JOB are handled. Any other type is only logged.
		if (InstallationControlSystemCheck.SUBSYSTEM.equals(type)) {
			this.ctrlSyscheck.endSubsystem(id);
		} else if (InstallationControlSystemCheck.JOB.equals(type)) {
			this.ctrlSyscheck.endJob(id);
		} else {
			LOG.error("Unknown type [" + type + "] locking installation");
		}
	}
}
