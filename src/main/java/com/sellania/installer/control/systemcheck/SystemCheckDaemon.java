package com.sellania.installer.control.systemcheck;

import com.sellania.installer.control.InstallationControlSystemCheck;
import com.sellania.installer.util.ThreadController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SystemCheckDaemon.
 */
public class SystemCheckDaemon extends Thread {

	/** The log. */
	private static final Logger LOG = LoggerFactory.getLogger(SystemCheckDaemon.class);

	/** The ctrl syscheck. */
	private InstallationControlSystemCheck ctrlSyscheck;

	/**
	 * Instantiates a new system check daemon.
	 *
	 * @param ctrlSyscheck the ctrl syscheck
	 */
	public SystemCheckDaemon(InstallationControlSystemCheck ctrlSyscheck) {
		this.ctrlSyscheck = ctrlSyscheck;
	}

	/**
	 * Repeats check passes while the controller reports THREAD_RUN. An interrupt during the pause
	 * ends the loop. An exception from the lock or CCSID check is not caught here and ends the
	 * thread.
	 */
	@Override
	public void run() {
		// THREAD_RUN: checking is running
		while (this.ctrlSyscheck.getThreadController().getState() == ThreadController.THREAD_RUN) {
			try {
				try {
					// A subsystem check failure is logged and the lock and CCSID checks still run
					// in the same pass.
					this.ctrlSyscheck.checkSubsystem();
				}
				catch (Exception e) {
					LOG.error("Error checking current i-effect subsystems", e);
				}

				// Unlike the subsystem check, this call is not wrapped, so its exceptions reach
				// the outer catch or leave run().
				this.ctrlSyscheck.loadLockResult();
				// The state is read again after the lock check so a stop request during that check
				// skips the CCSID check and the GUI refresh.
				if (this.ctrlSyscheck.getThreadController().getState() == ThreadController.THREAD_RUN) {
					this.ctrlSyscheck.runCcsidCheck();

					refreshGuiAndWait();
				}
				else {
					break;
				}
			}
			catch (final InterruptedException e) {
				LOG.error("Sleeping SystemCheckDeamon interrupted", e);
				break;
			}
		}
	}

	/**
	 * Refresh GUI and wait.
	 *
	 * @throws InterruptedException the interrupted exception
	 */
	private void refreshGuiAndWait() throws InterruptedException {
		this.ctrlSyscheck.refreshTableModel();
		this.ctrlSyscheck.showTotalResult(true);
		this.ctrlSyscheck.refresh();
		// Short pause between passes; an interrupt here stops the daemon.
		Thread.sleep(200);
	}
}
