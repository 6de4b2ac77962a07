/*
 * Stand-in for the IBM i host: a job holding a lock on an object of the stand-in host.
 */
package com.ibm.as400.access;

public class ObjectLockListEntry {
	private final String[] job;

	/** The job as "number/user/name". */
	ObjectLockListEntry(String job) {
		this.job = job.split("/");
	}

	public String getJobNumber() {
		return job[0];
	}

	public String getJobUserName() {
		return job[1];
	}

	public String getJobName() {
		return job[2];
	}
}
