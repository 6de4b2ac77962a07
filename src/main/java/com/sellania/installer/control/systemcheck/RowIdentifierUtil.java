package com.sellania.installer.control.systemcheck;

import com.ibm.as400.access.Job;
import com.ibm.as400.access.Subsystem;

/**
 * The Class RowIdentifierUtil.
 */
public class RowIdentifierUtil {

	/**
	 * Builds the row key of a job.
	 *
	 * @param job the job
	 * @return the key "number/user/name"
	 */
	public static String get(final Job job) {
		// Number comes first because the job number is the most specific part of the key.
		return job.getNumber() + "/" + job.getUser() + "/" + job.getName();
	}

	/**
	 * Builds the row key of a subsystem.
	 *
	 * @param sbs the subsystem
	 * @return the key "library/name"
	 */
	public static String get(final Subsystem sbs) {
		// The same key is used by contains and stopBlockingSubsystem, so it must stay stable
		// between refreshes.
		return sbs.getLibrary() + "/" + sbs.getName();
	}
}
