/*
 * Stand-in for the IBM i host: fixed-length EBCDIC text, converted with the JDK's IBM037 charset.
 */
package com.ibm.as400.access;

import java.nio.charset.Charset;

public class AS400Text {
	private static final Charset EBCDIC = Charset.forName("IBM037");

	private final int length;

	public AS400Text(int length) {
		this.length = length;
	}

	/**
	 * The system's CCSID is ignored; IBM037 always.
	 */
	public AS400Text(int length, AS400 system) {
		this(length);
	}

	/** The text cut or padded with blanks to the length. */
	public byte[] toBytes(Object text) {
		String padded = String.format("%-" + length + "s", text);
		return padded.substring(0, length).getBytes(EBCDIC);
	}

	public Object toObject(byte[] data) {
		return toObject(data, 0);
	}

	public Object toObject(byte[] data, int offset) {
		return new String(data, offset, length, EBCDIC);
	}
}
