/*
 * For any install type other than NEW, gathers the jobs that hold locks on the pre-installed
 * version's application, system and optional data libraries, and on the user profile that owns the
 * PRDDFN object, so they can be listed and ended one at a time. Each job is keyed by
 * RowIdentifierUtil.get as "number/user/name". That key is what contains and endJob accept. The
 * InstallerValues lock checker is initialised once in the constructor, and refreshLocks passes it
 * the library names so it can add its own jobs to the same map. Only a fully successful
 * refreshLocks pass replaces the map that endJob and contains read.
 */
package com.sellania.installer.control.systemcheck;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.ObjectDescription;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ObjectLockListEntry;
import com.ibm.as400.access.QSYSObjectPathName;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.constants.InstallType;
import com.sellania.installer.util.InstallerValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobChecker {
	private static final Logger LOG = LoggerFactory.getLogger(SystemChecker.class);
	private final InstallerValues userValues;
	/**
	 * Result of the last successful refreshLocks pass, keyed by "number/user/name"; endJob removes
	 * entries from it.
	 */
	private Map<String, Job> blockingJobs = new HashMap<String, Job>();
	private final AS400 system;

	/**
	 * The lock checker must already exist in userValues, because init is called on it here.
	 */
	public JobChecker(final InstallerValues userValues) {
		this.userValues = userValues;
		this.system = userValues.getSystemConnection();
		if (userValues.getLockChecker() == null) {
			LOG.error("Start warm up from InstallerValues before creating JobChecker");
		}
		this.userValues.getLockChecker().init();
	}

	/**
	 * Returns a fresh list; if any step throws, the error is logged and a copy of the previous
	 * pass's jobs is returned unchanged.
	 */
	public Collection<Job> refreshLocks() {
		final Map<String, Job> tmpBlockingJobs = new HashMap<String, Job>();
		// A NEW install has no earlier libraries, so an empty collection is returned and
		// blockingJobs is left as it was.
		if (this.userValues.getInstallType() == InstallType.NEW) {
			return tmpBlockingJobs.values();
		}

		try {
			final String version = this.userValues.getPreInstalledVersion();
			final Map<Integer, QSYSObjectPathName> libs = this.userValues.getIeffectLibraries(version);

			final String asp = this.userValues.getExistingASPDeviceToUse();

			// The ASP name is set on the application and data library paths, but not on the system
			// library path.
			libs.get(Constants.TYPE_APPLIBRARY).setAspName(asp);
			this.checkLibraryLocks(tmpBlockingJobs, libs.get(Constants.TYPE_APPLIBRARY));
			this.checkLibraryLocks(tmpBlockingJobs, libs.get(Constants.TYPE_SYSLIBRARY));

			// The data library is optional; when it is absent, its lock check is skipped and null
			// is passed on as its name.
			if (libs.get(Constants.TYPE_DATALIBRARY) != null) {
				libs.get(Constants.TYPE_DATALIBRARY).setAspName(asp);
				this.checkLibraryLocks(tmpBlockingJobs, libs.get(Constants.TYPE_DATALIBRARY));
			}
			// The lock checker only adds jobs while it reports no error; the language library name
			// may be null here too.
			if (!this.userValues.getLockChecker().hasError()) {
				final String databaseLibrary =
					libs.get(Constants.TYPE_DATALIBRARY) != null
						? libs.get(Constants.TYPE_DATALIBRARY).getObjectName() : null;
				final String secondLanguageLibrary =
					libs.get(Constants.TYPE_LNGLIBRARY) != null
						? libs.get(Constants.TYPE_LNGLIBRARY).getObjectName() : null;

				this.userValues.getLockChecker().refresh(tmpBlockingJobs,
					libs.get(Constants.TYPE_SYSLIBRARY).getObjectName(), libs.get(Constants.TYPE_APPLIBRARY).getObjectName(),
					databaseLibrary, secondLanguageLibrary);

			}
			// verify PRDDFN User
			final ObjectDescription user =
				new ObjectDescription(this.system, libs.get(Constants.TYPE_SYSLIBRARY).getObjectName(), "PRDDFN", "PRDDFN");
			// Runs after the library checks, so a job already found on a library just replaces its
			// own map entry under the same key.
			this.checkUserLocks(tmpBlockingJobs, user);

		}
		catch (final Exception e) {
			LOG.error("The were an error during search for object locks", e);
			return new ArrayList<Job>(this.blockingJobs.values());
		}

		// The map is replaced only after a complete pass; callers get a copy of it, so endJob may
		// change the map while they iterate.
		this.blockingJobs.clear();
		this.blockingJobs.putAll(tmpBlockingJobs);
		return new ArrayList<Job>(this.blockingJobs.values());
	}

	/**
	 * Reads the OWNER attribute of the object, then collects every job locking the *USRPRF of that
	 * name in QSYS; if the object does not exist, nothing is added.
	 */
	private void checkUserLocks(final Map<String, Job> tmpBlockingJobs, final ObjectDescription user) throws Exception {
		// check if the user is available
		if (!user.exists()) {
			return;
		}

		user.refresh();
		final String owner = user.getValueAsString(ObjectDescription.OWNER);

		final ObjectDescription userOwnerObject = new ObjectDescription(this.system, "QSYS", owner, "USRPRF");
		userOwnerObject.refresh();

		final ObjectLockListEntry[] locks = userOwnerObject.getObjectLockList();
		for (final ObjectLockListEntry lock : locks) {
			final Job lockjob = new Job(this.system, lock.getJobName(), lock.getJobUserName(), lock.getJobNumber());
			final String jobkey = RowIdentifierUtil.get(lockjob);
			tmpBlockingJobs.put(jobkey, lockjob);
		}
	}

	/**
	 * Collects every job locking the library object; a library that does not exist adds nothing
	 * and is not an error.
	 */
	private void checkLibraryLocks(final Map<String, Job> tmpBlockingJobs, final QSYSObjectPathName library) throws Exception {
		final ObjectDescription object = new ObjectDescription(this.system, library.getPath());

		if (!object.exists()) {
			return;
		}

		object.refresh();
		final ObjectLockListEntry[] locks = object.getObjectLockList();

		for (final ObjectLockListEntry lock : locks) {
			final Job lockjob = new Job(this.system, lock.getJobName(), lock.getJobUserName(), lock.getJobNumber());
			final String jobkey = RowIdentifierUtil.get(lockjob);
			tmpBlockingJobs.put(jobkey, lockjob);
		}
	}

	/**
	 * The job is removed from the map before it is ended, so an unknown id, or a second call with
	 * the same id, only logs a message. After end(10), the status is reloaded every 300 ms until
	 * it is no longer "*ACTIVE". Failures are logged and not rethrown, and the job stays removed.
	 */
	public void endJob(final String id) {
		LOG.debug("Ending job [{}] ...", id);
		final Job job = this.blockingJobs.remove(id);
		if (job == null) {
			LOG.debug("Job [{}] not found", id);
		}
		else {
			try {
				job.end(10);
				while (job.getStatus().contentEquals("*ACTIVE")) {
					Thread.sleep(300);
					job.loadStatistics();
				}
				LOG.debug("Job [{}] ended successfully", id);
			}
			catch (AS400SecurityException | ErrorCompletingRequestException | InterruptedException | IOException
				| ObjectDoesNotExistException e) {
				LOG.error("Could not end subsystem [" + id + "]", e);
			}
		}
	}

	/**
	 * True only for jobs found by the last successful refresh that have not yet been passed to
	 * endJob.
	 */
	public boolean contains(final String id) {
		return this.blockingJobs.containsKey(id);
	}
}
