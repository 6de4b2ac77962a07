package com.sellania.installer.control.systemcheck;

import com.ibm.as400.access.Job;
import com.sellania.installer.util.InstallerValues;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check locks on all libraries involved with the installation.
 */
public class CheckLibraryLockContainer {

	/**
	 * Moves from CREATE to CREATED in the constructor thread, then from INIT to READY in init().
	 * ERROR is final and ends every wait.
	 */
	private enum State {
		CREATE, CREATED, INIT, READY, ERROR
	};

	private static final Logger LOG = LoggerFactory.getLogger(CheckLibraryLockContainer.class);

	private static final String SQL_FIND_OBJECT_LOCK = "SELECT job_name, lock_state, lock_status, "
			+ "OBJNAME AS system_object_name, OBJTYPE AS object_type FROM TABLE(QSYS2.OBJECT_STATISTICS(?, '*ALL')) AS LIST,"
			+ " LATERAL (SELECT job_name, lock_state, lock_status "
			+ " FROM TABLE(QSYS2.OBJECT_LOCK_INFO (QSYS2.FCTO7F(LIST.OBJLONGSCHEMA),"
			+ " QSYS2.FCTO7F(LIST.OBJNAME), LIST.OBJTYPE, LIST.IASP_NUMBER)) AS E) AS X";

	private final InstallerValues userValues;
	private Connection appConnection;
	private Connection sysConnection;
	private Connection datConnection;
	private PreparedStatement appStatement;
	private PreparedStatement sysStatement;
	private PreparedStatement datStatement;
	private volatile CheckLibraryLockContainer.State state = State.CREATE;
	/** Makes the check and the move to INIT one step, so the connections are opened once. */
	private final Object initLock = new Object();
	private volatile boolean isRunningFirstTime = true;

	public CheckLibraryLockContainer(InstallerValues userValues) {

		LOG.info("Create and warm up library lock checker");
		this.userValues = userValues;

		// Warms up the *SYSBAS connection in the background with a throwaway query, so the first
		// real check is not slow. The result row is read only to force the query to run.
		Thread initThread = new Thread(() -> {
			// Open connection and statement for *SYSBAS
			try {
				sysConnection = userValues.openSqlConnection(null, userValues.getCatalogOfIasp("*SYSBAS"));
				sysStatement = sysConnection
						.prepareStatement(SQL_FIND_OBJECT_LOCK);
				state = State.CREATED;

				// Execute first query to get warmed up; refresh, which uses the same statement,
				// waits for it
				synchronized (CheckLibraryLockContainer.this) {
					sysStatement.setString(1, "IEFFWARMUP");
					try(ResultSet result = sysStatement.executeQuery();) {
						if (result.next()) {
							result.getString("job_name");
						}
					}
				}
			} catch (Exception exc) {
				LOG.error("Could not warm up library lock container", exc);
				state = State.ERROR;
			}
		}, "Warm Up Check Library Lock");
		initThread.start();
	}

	public void init() {

		if (!this.canBeginInit()) {
			return;
		}
		// Blocks the caller until the warm-up has reached CREATED, or has failed. Only the rest of
		// the setup is moved to a background thread.
		this.waitForState(State.CREATED);

		Thread initThread = new Thread(() -> {

			// Checked again on the new thread, because another init() call may have moved the
			// state to INIT in the meantime.
			synchronized (initLock) {
				if (!canBeginInit()) {
					return;
				}

				state = State.INIT;
			}

			// Open connection and statement for application library
			try {
				if ("*SYSBAS".equals(userValues.getApplicationIaspDevice())) {
					// When the IASP device is *SYSBAS, the application and database handles share
					// the system connection and statement. The same object is then closed more
					// than once by close(), and those close errors are ignored.
					appConnection = sysConnection;
					appStatement = sysStatement;
				} else {
					appConnection = userValues.openSqlConnection(null,
							userValues.getApplicationIaspCatalog());
					appStatement = appConnection
							.prepareStatement(SQL_FIND_OBJECT_LOCK);
				}

				// Open connection and statement for database library
				if ("*SYSBAS".equals(userValues.getDatabaseIaspDevice())) {
					datConnection = sysConnection;
					datStatement = sysStatement;
				} else {
					datConnection = userValues.openSqlConnection(null,
							userValues.getDatabaseIaspCatalog());
					datStatement = datConnection
							.prepareStatement(SQL_FIND_OBJECT_LOCK);
				}
				state = State.READY;
			} catch (Exception exc) {
				LOG.error("Could not initialize library lock container", exc);
				state = State.ERROR;
			}
		}, "Initialize Check Library Lock");
		initThread.start();
	}

	private boolean canBeginInit() {
		if (state == State.ERROR) {
			// Can not recover from error, so stop
			return false;
		}

		// If the state is not in one of these, the initialization can be started.
		if (state != State.INIT && state != State.READY) {
			return true;
		}

		// The lib lock checker is already running or done, no need to start again
		return false;
	}

	/**
	 * Blocks until READY or ERROR. Every job found holding a lock is added to blockingJobs under
	 * its RowIdentifierUtil key, so a job that shows up in several libraries is stored only once.
	 */
	public synchronized void refresh(Map<String, Job> blockingJobs, String sysLib, String appLib, String datLib,
			String secondLanguageLib) {
		waitForState(State.READY);

		try {
			// Check system library
			if (!sysStatement.isClosed()) {
				sysStatement.setString(1, sysLib);
				try(ResultSet result = sysStatement.executeQuery();) {
					processResult(result, blockingJobs);
				}
			}

			// Check application library
			if (!appStatement.isClosed()) {
				appStatement.setString(1, appLib);
				try(ResultSet result = appStatement.executeQuery();) {
					processResult(result, blockingJobs);
				}
			}

			// Check database library
			if (!datStatement.isClosed() && datLib != null) {
				datStatement.setString(1, datLib);
				try(ResultSet result = datStatement.executeQuery();) {
					processResult(result, blockingJobs);
				}
			}

			// Check second applied language library
			if (!sysConnection.isClosed() && secondLanguageLib != null) {
				sysStatement.setString(1, secondLanguageLib);
				try(ResultSet result = sysStatement.executeQuery();) {
					processResult(result, blockingJobs);
				}
			}

		} catch (SQLNonTransientConnectionException exc) {
			LOG.error("Disconnect request received, SQL connection terminated");
		} catch (Exception exc) {
			LOG.error("Error while checking library locks", exc);
		}

		isRunningFirstTime = false;

	}

	/**
	 * If SQL returns results, add them to the blockingJobs
	 * 
	 * @param result
	 * @param blockingJobs
	 * @throws SQLException
	 */
	private void processResult(ResultSet result, Map<String, Job> blockingJobs) throws SQLException {
		if (result.next()) {

			do {
				// job_name has the form number/user/name, split on '/'. A value with fewer parts
				// throws NoSuchElementException.
				StringTokenizer st = new StringTokenizer(result.getString("job_name"), "/");
				// Split stringToken to the jobinformation
				String number = st.nextToken();
				String user = st.nextToken();
				String name = st.nextToken();

				Job lockjob = new Job(userValues.getSystemConnection(), name, user, number);
				String jobkey = RowIdentifierUtil.get(lockjob);
				blockingJobs.put(jobkey, lockjob);

			} while (result.next());
		}
	}

	/**
	 * Wait for a specific state to be set
	 * 
	 * @param finalState
	 *            State to wait for
	 */
	private void waitForState(CheckLibraryLockContainer.State finalState) {
		int counter = 0;

		while (state != finalState) {

			// If an error occured, stop waiting
			if (state == State.ERROR) {
				return;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			// Logs once every 1000 sleeps of 50 ms, which is about every 50 seconds. A state that
			// never changes keeps this loop waiting forever.
			if (++counter >= 1000) {
				LOG.debug("Wait for library lock checker warm up");
				counter = 0;
			}
		}
	}

	public boolean hasError() {
		// Waits for the setup to finish first, so the answer is final. It blocks if init() has
		// never been called.
		waitForState(State.READY);
		return state == State.ERROR;
	}

	/**
	 * Close internal connections
	 */
	public void close() {
		LOG.debug("Close connections for library lock checker");
		closeApp();
		closeSys();
		closeDat();
	}

	private void closeApp() {
		if (appStatement != null) {
			try {
				appStatement.close();
			} catch (SQLException e) {
			}
		}
		if (appConnection != null) {
			try {
				appConnection.close();
			} catch (SQLException e) {
			}
		}
	}

	private void closeSys() {
		if (sysStatement != null) {
			try {
				sysStatement.close();
			} catch (SQLException e) {
			}
		}
		if (sysConnection != null) {
			try {
				sysConnection.close();
			} catch (SQLException e) {
			}
		}
	}

	private void closeDat() {
		if (datStatement != null) {
			try {
				datStatement.close();
			} catch (SQLException e) {
			}
		}
		if (datConnection != null) {
			try {
				datConnection.close();
			} catch (SQLException e) {
			}
		}
	}

	public boolean isRunningFirstTime() {
		return isRunningFirstTime;
	}
}
