/*
 * Stand-in for the IBM i host: the connection to the stand-in host (StandInHost). Sign-on checks
 * the host's users; every system name reaches the same host.
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class AS400 implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int FILE = 0;
	public static final int PRINT = 1;
	public static final int COMMAND = 2;
	public static final int DATAQUEUE = 3;
	public static final int DATABASE = 4;
	public static final int RECORDACCESS = 5;
	public static final int CENTRAL = 6;
	public static final int SIGNON = 7;

	private String systemName = "";
	private String userId = "";
	private String password = "";
	private String iaspGroup = "*NONE";
	private final boolean[] connected = new boolean[SIGNON + 1];
	private Job commandJob;

	public AS400() {
	}

	public AS400(AS400 system) {
		this.systemName = system.systemName;
		this.userId = system.userId;
		this.password = system.password;
	}

	/**
	 * This setter and the next two ignore their argument, whereas in JTOpen they change settings
	 * of the connection.
	 */
	public void setMustAddLanguageLibrary(boolean mustAddLanguageLibrary) {
	}

	public void setThreadUsed(boolean useThreads) {
	}

	public void setGuiAvailable(boolean guiAvailable) {
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setUserId(String userId) {
		this.userId = userId.toUpperCase();
	}

	public String getUserId() {
		return userId;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean validateSignon() throws AS400SecurityException, IOException {
		String expected = StandInHost.get().value("user." + userId + ".password");
		if (expected == null) {
			throw new AS400SecurityException(AS400SecurityException.USERID_UNKNOWN);
		}
		if (!expected.equals(password)) {
			throw new AS400SecurityException(AS400SecurityException.PASSWORD_INCORRECT);
		}
		return true;
	}

	public void connectService(int service) throws AS400SecurityException, IOException {
		validateSignon();
		connected[service] = true;
	}

	public boolean isConnected(int service) {
		return connected[service];
	}

	public void disconnectService(int service) {
		connected[service] = false;
	}

	public void disconnectAllServices() {
		Arrays.fill(connected, false);
		commandJob = null;
	}

	public int getVersion() throws AS400SecurityException, IOException {
		return releasePart(1);
	}

	public int getRelease() throws AS400SecurityException, IOException {
		return releasePart(3);
	}

	public int getModification() throws AS400SecurityException, IOException {
		return releasePart(5);
	}

	/** The digit at the index of the host's release, VxRyMz. */
	private int releasePart(int index) {
		return Character.getNumericValue(StandInHost.get().value("os.release").charAt(index));
	}

	/** The server job of the command service; other services have no job here. */
	public Job[] getJobs(int service) {
		// In this stub only the command service has a job, and it is made even when nothing is
		// connected; JTOpen returns the server jobs of connected services.
		if (service != COMMAND) {
			return new Job[0];
		}
		if (commandJob == null) {
			commandJob = new Job(this, "QZRCSRVS", "QUSER", StandInHost.get().newJobNumber());
		}
		return new Job[] { commandJob };
	}

	public void setIASPGroup(String aspGroup) {
		this.iaspGroup = aspGroup;
	}
}
