/*
 * Finds every subsystem whose description is in the pre-installed version's system library and
 * whose status is not "*INACTIVE", so each can be ended. Subsystems are keyed by
 * RowIdentifierUtil.get as "library/name". refreshLocks rebuilds the map from scratch, and
 * stopBlockingSubsystem and contains work on that map.
 */
package com.sellania.installer.control.systemcheck;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.Subsystem;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.Utils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class SubsystemChecker.
 */
public class SubsystemChecker {
	private static final String INACTIVE = "*INACTIVE";
	private static final Logger LOG = LoggerFactory.getLogger(SystemChecker.class);
	private final InstallerValues userValues;
	/**
	 * Keyed by "library/name"; refreshLocks clears and refills it, and stopBlockingSubsystem
	 * removes entries.
	 */
	private Map<String, Subsystem> blockingSubsystems = new HashMap<String, Subsystem>();

	/**
	 * Instantiates a new subsystem checker.
	 *
	 * @param userValues the user values
	 */
	public SubsystemChecker(final InstallerValues userValues) {
		this.userValues = userValues;
	}

	/**
	 * Refresh locks.
	 *
	 * @return the collection
	 * @throws Exception the exception
	 */
	public Collection<Subsystem> refreshLocks() throws Exception {
		this.blockingSubsystems.clear();
		// A NEW install is skipped only while its data has not been applied; once data is applied,
		// its subsystems are checked too.
		if ((this.userValues.getInstallType() == InstallType.NEW) && !this.userValues.isDataApplied()) {
			return this.blockingSubsystems.values();
		}

		final AS400 system = this.userValues.getSystemConnection();
		final String previousVersion = this.userValues.getPreInstalledVersion();

		final Map<Integer, QSYSObjectPathName> libs = this.userValues.getIeffectLibraries(previousVersion);
		// Trimmed on the right before being compared by equals with each subsystem's library name.
		final String sysLibraryPrevious = Utils.trimRight(libs.get(Constants.TYPE_SYSLIBRARY).getObjectName());

		for (final Subsystem sbs : Subsystem.listAllSubsystems(system)) {
			if (sbs.getLibrary().equals(sysLibraryPrevious)) {
				// Only subsystems in the matching library are refreshed, so the status is loaded
				// just for those.
				sbs.refresh();
				if (!sbs.getStatus().equals(INACTIVE)) {
					final String key = RowIdentifierUtil.get(sbs);
					this.blockingSubsystems.put(key, sbs);
				}
			}
		}
		// Returns the map's live values view, not a copy, so a later refresh or stop changes what
		// the caller sees.
		return this.blockingSubsystems.values();
	}

	/**
	 * Stop blocking subsystem.
	 *
	 * @param id the id
	 */
	public void stopBlockingSubsystem(final String id) {
		// Removes the entry before calling end(30), then refreshes every 300 ms until the status
		// reads "*INACTIVE". An unknown id only logs a message, and errors are logged, not
		// rethrown.
		LOG.info("Stop subsystem [{}]", id);
		final Subsystem sbs = this.blockingSubsystems.remove(id);
		if (sbs == null) {
			LOG.debug("Subsystem [{}] not found", id);
		}
		else {
			try {
				sbs.end(30);
				while (!sbs.getStatus().equals(INACTIVE)) {
					Thread.sleep(300);
					sbs.refresh();
				}
				LOG.debug("Subsystem [{}] ended successfully", id);
			}
			catch (final AS400SecurityException | ErrorCompletingRequestException | InterruptedException | IOException
					| ObjectDoesNotExistException e) {
				LOG.error("Could not end subsystem [" + id + "]", e);
			}
		}
	}

	/**
	 * Checks whether a blocking subsystem with the given id is known.
	 *
	 * @param id the id
	 * @return true, if it is blocking
	 */
	public boolean contains(final String id) {
		return this.blockingSubsystems.containsKey(id);
	}
}
