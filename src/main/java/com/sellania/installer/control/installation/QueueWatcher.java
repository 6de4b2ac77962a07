/*
 * Polls two IBM i message queues on a background thread, the system operator queue and the queue
 * of the connection's own user, for inquiry messages still waiting for a reply. Inquiries sent by
 * the connected user profile are shown in the viewer, their text and the user's answer are
 * recorded on the current command, and the answer is sent back to the queue. Before run,
 * setInstallerValues and init must be called, since run returns at once unless init succeeded. The
 * viewer, thread controller and current command must also be set first. The thread controller can
 * pause the loop between messages and stop it.
 */
package com.sellania.installer.control.installation;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.MessageFile;
import com.ibm.as400.access.MessageQueue;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QueuedMessage;
import com.sellania.installer.events.MessageResponseEvent;
import com.sellania.installer.listeners.MessageResponseListener;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.SystemMessageViewer;
import com.sellania.installer.util.ThreadController;
import com.sellania.installer.util.Utils;
import com.sellania.installer.util.command.SystemICommand;

import java.io.IOException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueWatcher implements Runnable {
	private final static Logger LOG = LoggerFactory.getLogger(QueueWatcher.class);

	private InstallerValues userValues;
	private AS400 connection;
	private MessageQueue sysoprQueue;
	private MessageQueue userQueue;
	private ThreadController threadControl;
	private SystemICommand currentCommand;

	private boolean initialized = false;
	/**
	 * Only checkState clears this, and it runs on the polling thread.
	 */
	private boolean doRun = true;

	private SystemMessageViewer viewer;
	private volatile String responseString;
	private MessageResponseListener responseListener = new ResponseListener();

	/**
	 * The pause in milliseconds between polling passes, not a time limit on any call.
	 */
	private static final int TIMEOUT = 10000;

	@Override
	public void run() {
		if (!initialized) {
			LOG.warn("QueueWatcher did not start because it is not initialized");
			return;
		}
		LOG.info("QueueWatcher started watching QSYSOPR");

		while (doRun) {
			try {
				LOG.trace("Check SYSOPR queue"); 
				checkQueue();
				// When this sees a stop, the 10-second sleep still runs before the loop ends.
				checkState();
				Thread.sleep(TIMEOUT);
			} catch (InterruptedException e) {
				LOG.error("Error while checking SYSOPR queue", e);
			}
		}
		// Connections are closed only after the loop ends, so a stop never cuts off a reply being
		// sent.
		connection.disconnectAllServices();
		LOG.info("QueueWatcher stopped watching QSYSOPR");
	}

	private void checkQueue() {
		// Check if there are messages in the queue

		// Check QSYSOPR
		try {
			// Each queue has its own try, so a failure reading one queue still lets the other be
			// read in the same pass.
			sysoprQueue.load();
			Enumeration<QueuedMessage> msglst = sysoprQueue.getMessages();
			checkMessages(msglst);
		} catch (Exception e) {
			LOG.error("Error reading SYSOPR queue", e);
		}
		// Check user queue
		try {
			userQueue.load();
			Enumeration<QueuedMessage> msglst = userQueue.getMessages();
			checkMessages(msglst);
		} catch (Exception e) {
			LOG.error("Error reading user queue", e);
		}
	}

	private void checkMessages(Enumeration<QueuedMessage> msglst)
			throws AS400SecurityException, ErrorCompletingRequestException, IOException, InterruptedException,
			ObjectDoesNotExistException {
		while (msglst.hasMoreElements()) {
			QueuedMessage message = msglst.nextElement();
			// Loading with formatting characters replaced gives text with line breaks, which
			// logMessage splits into separate lines.
			message.load(MessageFile.SUBSTITUTE_FORMATTING_CHARACTERS);
			String msg_user = message.getSendingUserProfile();
			int msg_type = message.getType();

			if (msg_type == AS400Message.INQUIRY) {
				// Inquiries from any other user profile are skipped but still go through
				// checkState.
				if (connection.getUserId().equals(msg_user)) {
					LOG.info("QueueWatcher found inquiry message");
					logMessage(message);
					// An answer given to an earlier message is no answer to this one.
					responseString = null;
					// A reply is sent only if the listener has set responseString by the time
					// showMessage returns. Otherwise the message still needs a reply and is listed
					// again on a later pass.
					viewer.showMessage(message);

					// Check if user has answered the message via GUI
					if (responseString != null) {
						// Log response with adding installer info
						StringBuffer msgInfo = new StringBuffer();
						String msgPrefix = Utils.getPrefix(message, "QUEUE  ");
						msgInfo.append(msgPrefix).append("Answer from user: '").append(responseString)
								.append("'");
						currentCommand.addInquiryMessage(msgInfo.toString());

						// Send the reply to the queued message
						message.getQueue().reply(message.getKey(), responseString, true);
					}
				}
			}
			// Checking after every message lets a pause or stop take effect within a pass, not
			// only between passes.
			checkState();
		}
	}

	private void logMessage(QueuedMessage message) {
		String msgPrefix = Utils.getPrefix(message, "QUEUE  ");
		StringBuffer msgInfo = new StringBuffer();
		String text = message.getText();
		if (text != null) {
			// Each non-blank line becomes its own entry. For example, "A\n\nB" gives two entries,
			// the prefix with "A" and the prefix with "B".
			String[] textArr = text.split("\\n");
			for (String curTxt : textArr) {
				if (curTxt.trim().length() != 0) {
					msgInfo.append(msgPrefix + curTxt);
					currentCommand.addInquiryMessage(msgInfo.toString());
					// Reset the stringBuffer
					msgInfo.setLength(0);
				}
			}
		}
	}

	/**
	 * Blocks for as long as the controller reports THREAD_WAIT, polling every 100 ms. THREAD_STOP
	 * ends the run loop once the current pass finishes.
	 */
	private void checkState() {
		// Wait as long as the controller reports THREAD_WAIT, stop watching on THREAD_STOP
		while (threadControl.getState() == ThreadController.THREAD_WAIT) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				LOG.error("Sleeping thread interrupted", e);
			}
		}
		if (threadControl.getState() == ThreadController.THREAD_STOP) {
			doRun = false;
		}
	}

	private class ResponseListener implements MessageResponseListener {

		@Override
		public void messageResponseOccurred(MessageResponseEvent event) {
			// Written on the listener's thread and read by the polling thread; cleared before each
			// inquiry is shown.
			responseString = event.getSource().toString();
		}
	}

	public void setThreadController(ThreadController controller) {
		threadControl = controller;
	}

	public void setSystemMessageViewer(SystemMessageViewer view) {
		viewer = view;
		viewer.addMessageResponseListener(responseListener);
	}

	public void init() {

		try {
			// Builds a separate AS400 object from the installer's connection, so run's
			// disconnectAllServices affects only this copy.
			connection = new AS400(userValues.getSystemConnection());

			sysoprQueue = new MessageQueue(connection, "/qsys.lib/qsysopr.msgq");
			// Lists the newest messages first. The selection flags keep only messages that need a
			// reply, including the sender's copies, and leave out messages that need none.
			sysoprQueue.setListDirection(false);
			sysoprQueue.setSelectMessagesNoNeedReply(false);
			sysoprQueue.setSelectMessagesNeedReply(true);
			sysoprQueue.setSelectSendersCopyMessagesNeedReply(true);

			// "*CURRENT" names the message queue of the user signed on through this connection.
			userQueue = new MessageQueue(connection, "*CURRENT");
			userQueue.setListDirection(false);
			userQueue.setSelectMessagesNoNeedReply(false);
			userQueue.setSelectMessagesNeedReply(true);
			userQueue.setSelectSendersCopyMessagesNeedReply(true);

			initialized = true;
		} catch (Exception e) {
			// Any failure leaves the watcher uninitialized, and run then logs a warning and
			// returns.
			initialized = false;
			LOG.error("Error while initializing QueueWatcher", e);
		}
	}

	public void setInstallerValues(InstallerValues values) {
		this.userValues = values;
	}

	public void setCurrentCommand(SystemICommand command) {
		this.currentCommand = command;
	}
}
