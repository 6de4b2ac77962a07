/*
 * Stand-in for the IBM i host: a message the stand-in host sends back.
 */
package com.ibm.as400.access;

import java.io.Serializable;
import java.util.Calendar;

public class AS400Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String text;
	private final int type;
	private final int severity;
	private final byte[] substitutionData;
	private final Calendar date = Calendar.getInstance();

	AS400Message(String id, String text, int type, int severity, byte[] substitutionData) {
		this.id = id;
		this.text = text;
		this.type = type;
		this.severity = severity;
		this.substitutionData = substitutionData;
	}

	/**
	 * load does nothing and getHelp gives an empty string, unlike JTOpen, where load fetches help
	 * text.
	 */
	public void load() {
	}

	public void load(int helpTextFormatting) {
	}

	public String getID() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getHelp() {
		return "";
	}

	public int getType() {
		return type;
	}

	public int getSeverity() {
		return severity;
	}

	public String getDefaultReply() {
		return null;
	}

	public Calendar getDate() {
		return date;
	}

	public byte[] getSubstitutionData() {
		return substitutionData;
	}
}
