/*
 * Stand-in for the IBM i host: the CCSID of the jobs of the stand-in host (key job.ccsid).
 */
package com.ibm.as400.access;

public class JobCCSID {
	public JobCCSID(AS400 system) {
	}

	public int retrieveCcsid() {
		return Integer.parseInt(StandInHost.get().value("job.ccsid"));
	}
}
