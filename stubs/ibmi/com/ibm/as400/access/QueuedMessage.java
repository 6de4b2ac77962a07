/*
 * Stand-in for the IBM i host: a message waiting on a queue of the stand-in host.
 */
package com.ibm.as400.access;

public class QueuedMessage extends AS400Message {
	private static final long serialVersionUID = 1L;

	private final MessageQueue queue;
	/** KEY, ID, TYPE, SEVERITY, SENDER, FROM JOB (number/user/name), TEXT, DEFAULT REPLY, HELP. */
	private final String[] message;

	QueuedMessage(MessageQueue queue, String[] message) {
		super(message[1], message[6], Integer.parseInt(message[2]), Integer.parseInt(message[3]), new byte[0]);
		this.queue = queue;
		this.message = message;
	}

	public byte[] getKey() {
		return message[0].getBytes();
	}

	public MessageQueue getQueue() {
		return queue;
	}

	public String getSendingUserProfile() {
		return message[4];
	}

	public String getCurrentUser() {
		// Gives the sender here; the Toolbox gives the job's current user.
		return message[4];
	}

	public String getFromJobNumber() {
		return message[5].split("/")[0];
	}

	public String getFromJobName() {
		return message[5].split("/")[2];
	}

	public String getDefaultReply() {
		return message[7];
	}

	@Override
	public String getHelp() {
		return message[8];
	}

	public String getMessageHelpFormat() {
		return getHelp();
	}

	public String getMessageHelpReplacementandFormat() {
		return getHelp();
	}
}
