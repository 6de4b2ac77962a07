/*
 * Stand-in for the IBM i host: a job of the stand-in host. Jobs are active until ended; the
 * status of ended jobs is kept in StandInHost.jobStatus().
 */
package com.ibm.as400.access;

import java.io.Serializable;

public class Job implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String user;
	private final String number;

	public Job(AS400 system, String name, String user, String number) {
		this.name = name;
		this.user = user;
		this.number = number;
	}

	private String key() {
		return number + "/" + user + "/" + name;
	}

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}

	public String getNumber() {
		return number;
	}

	public void loadInformation() {
	}

	public void loadStatistics() {
	}

	public String getStatus() {
		return StandInHost.get().jobStatus().getOrDefault(key(), "*ACTIVE");
	}

	/**
	 * The delay is ignored and the job reads *ENDED at once, whereas JTOpen lets a controlled end
	 * run for the delay.
	 */
	public void end(int delay) {
		StandInHost.get().jobStatus().put(key(), "*ENDED");
	}

	public String getSubsystem() {
		return "/QSYS.LIB/QSYSWRK.SBSD";
	}

	public int getCodedCharacterSetID() {
		return Integer.parseInt(StandInHost.get().value("job.ccsid"));
	}

	public void setInquiryMessageReply(String reply) {
	}

	public void setBreakMessageHandling(String handling) {
	}

	public void setStatusMessageHandling(String handling) {
	}

	public void setLoggingCLPrograms(String logging) {
	}

	public void setRunPriority(int priority) {
	}

	public void setJobMessageQueueFullAction(String action) {
	}

	public void commitChanges() {
	}
}
