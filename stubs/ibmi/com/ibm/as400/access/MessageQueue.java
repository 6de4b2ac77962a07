/*
 * Stand-in for the IBM i host: a message queue of the stand-in host, QSYSOPR or the signed-on
 * user's queue (*CURRENT). load() takes a snapshot of the waiting messages; a reply with remove
 * takes the message off the host's queue.
 */
package com.ibm.as400.access;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MessageQueue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String queue;
	private List<QueuedMessage> loaded;

	public MessageQueue(AS400 system, String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		this.queue = "*CURRENT".equals(path) ? system.getUserId() : name.substring(0, name.indexOf('.')).toUpperCase();
	}

	public void setHelpTextFormatting(int formatting) {
	}

	public void setListDirection(boolean newestFirst) {
	}

	public void setSelectMessagesNeedReply(boolean select) {
	}

	public void setSelectMessagesNoNeedReply(boolean select) {
	}

	public void setSelectSendersCopyMessagesNeedReply(boolean select) {
	}

	/**
	 * Ignores the selection and direction settings, unlike the Toolbox, which loads only the
	 * selected messages.
	 */
	public synchronized void load() {
		List<QueuedMessage> messages = new ArrayList<>();
		for (String[] message : StandInHost.get().messages(queue).toArray(new String[0][])) {
			messages.add(new QueuedMessage(this, message));
		}
		loaded = messages;
	}

	public synchronized int getLength() {
		if (loaded == null) {
			load();
		}
		return loaded.size();
	}

	public synchronized Enumeration<QueuedMessage> getMessages() {
		if (loaded == null) {
			load();
		}
		return Collections.enumeration(loaded);
	}

	public void reply(byte[] key, String reply, boolean remove) {
		String messageKey = new String(key);
		StandInHost.get().replies().add(queue + " " + messageKey + " " + reply);
		if (remove) {
			StandInHost.get().messages(queue).removeIf(message -> message[0].equals(messageKey));
		}
	}

	public void close() {
	}
}
