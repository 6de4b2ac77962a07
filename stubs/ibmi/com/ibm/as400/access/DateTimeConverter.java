/*
 * Stand-in for the IBM i host: the clock of the stand-in host, the local clock plus the host's
 * offset (key time.offset, milliseconds).
 */
package com.ibm.as400.access;

import java.util.Date;

public class DateTimeConverter {
	public DateTimeConverter(AS400 system) {
	}

	/** Only the current time (format *CURRENT) is asked for. */
	public Date convert(byte[] data, String format) {
		// The data and format are ignored.
		return new Date(System.currentTimeMillis() + Long.parseLong(StandInHost.get().value("time.offset", "0")));
	}
}
