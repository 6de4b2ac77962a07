package com.sellania.installer.control.installation;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileReader;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.command.CommandMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the server install log as it grows, like a tail. It turns [NOTICE] and [ERROR ] lines
 * into installation messages and [nnnn:nnnn] tags into script progress.
 */
public class ServerLogParser extends Thread {
	/**
	 * Matches exactly four digits on each side, for example "[0012:0150]" gives current 12 of 150.
	 */
	private final Pattern RX_PROGRESS = Pattern.compile("\\[([0-9]{4}):([0-9]{4})\\]");
	private static final Logger LOG = LoggerFactory.getLogger(ServerLogParser.class);
	private final Installation installation;
	private final AS400 system;
	private final String logFilePath;
	private volatile boolean doRun = true;

	/**
	 * Constructor
	 * 
	 * @param userValues
	 *            Values as filled in at the settings screen
	 * @param installation
	 *            Installation object to pass information to
	 * @throws AS400SecurityException
	 * @throws IOException
	 */
	public ServerLogParser(InstallerValues userValues, Installation installation)
			throws AS400SecurityException, IOException {
		super();
		this.installation = installation;
		this.system = userValues.getSystemConnection();
		this.logFilePath = userValues.getVar("%temp_logfile%");
	}

	public ServerLogParser(AS400 system, String logFilePath) throws AS400SecurityException, IOException {
		super();
		// Initialize installation to null for command line testing
		this.installation = null;
		this.system = system;
		this.logFilePath = logFilePath;
	}

	@Override
	public void run() {
		LOG.info("Begin parsing server log file");

		IFSFile file = new IFSFile(system, logFilePath);

		// Set default wait timeout to 3 minutes
		int waitTime = 0;
		final int WAIT_TIMEOUT_MS = 1000 * 60 * 3;

		// Wait until the file exists or wait 3 minutes
		try {
			// Waits up to 3 minutes in 250 ms steps for the file to appear. After that, opening
			// the reader is still attempted, and a failure there is only logged.
			while (!file.exists() && waitTime < WAIT_TIMEOUT_MS) {
				waitTime += 250;
				Thread.sleep(250);
			}
		} catch (Exception exc) {
			LOG.error("Error parsing server log file", exc);
		}

		try (IFSFileReader ifsReader = new IFSFileReader(file, file.getCCSID(), -1);
				BufferedReader reader = new BufferedReader(ifsReader);) {

			String line;
			while (doRun) {
				// Returns null at the current end of the file. The loop then sleeps 50 ms and
				// tries again, so new lines are picked up until stopFileRead is called.
				line = reader.readLine();

				if (line != null) {
					// Remove \n and \r
					line = line.replace("\n", "").replace("\r", "");

					if (!line.isEmpty()) {
						parseLine(line);
					}
				} else {
					Thread.sleep(50);
				}
			}

		} catch (Exception exc) {
			LOG.error("Error parsing server log file", exc);
		}
	}

	public void stopFileRead() {
		this.doRun = false;
	}

	private void parseLine(String line) {
		int state;

		if (line.contains("[NOTICE]")) {
			state = CommandMessage.STATE_OK;
		} else if (line.contains("[ERROR ]")) {
			state = CommandMessage.STATE_ALERT;
		} else {
			// No valid message
			return;
		}

		// Progress is only read from NOTICE and ERROR lines, because all other lines return
		// earlier.
		searchAndUpdateProgress(line);

		// Get the start index of the relevant part of the message.
		int start = getMessageStart(line);
		if (start >= 0) {
			// Add the message 
			if (installation != null) {
				installation.addInfoMessage(line.substring(start), state);
			} else {
				// Log what was added for test-purposes
				LOG.info("LOG [{}] {}", state, line.substring(start));
			}
		}
	}

	/**
	 * For all relevant messages, the start is just after the first occurrence of
	 * ']' from position 50 on. Method added separately, so this can be edited in
	 * case of changes in the logfile format.
	 * 
	 * @param line
	 *            Line to retrieve the start of relevant part of the message.
	 * @return The start of the relevant part of the message, or -1 if there is none
	 */
	private int getMessageStart(String line) {
		// Start 50 characters in the line to find the first ']'.
		// The +2 is to also skip the space that occurs after the brackets.
		int end = line.indexOf(']', 50);
		if (end < 0) {
			return -1;
		}
		return Math.min(end + 2, line.length());
	}

	/**
	 * Read progress part from the log line. If no progress information is found in the
	 * current line, nothing has to be done.
	 * 
	 * @param line
	 *            The line to parse for new progressbar-values.
	 */
	private void searchAndUpdateProgress(String line) {
		try {
			// Use a regular expression to search line for log-progress
			Matcher m = RX_PROGRESS.matcher(line);
			// Check if regex is found
			if (m.find()) {
				int curProgress = Integer.parseInt(m.group(1));
				int maxProgress = Integer.parseInt(m.group(2));
				// Update GUI-progressbar
				if (installation != null) {
					installation.getProgressBar().setScriptProgress(curProgress, maxProgress);
				} else {
					// Log what was added for test-purposes
					LOG.info("Set progress to [{}] of [{}]", curProgress, maxProgress);
				}
			}
		} catch (Exception exc) {
			LOG.error("Can not read progress from server log file", exc);
		}
	}

	/**
	 * Main method to run a test for improved readability of the log file
	 * 
	 * @param args
	 *            No argument required for this class.
	 * @throws AS400SecurityException
	 * @throws IOException
	 */
	public static void main(String[] args) throws AS400SecurityException, IOException {
		AS400 system = new AS400("as400.example", "install", "<password>");
		String logFilePath = "/tmp/20210427-142229-ieffect-install.log";

		ServerLogParser t = new ServerLogParser(system, logFilePath);
		t.start();

		// Set default wait timeout to 3 minutes
		int waitTime = 0;
		final int WAIT_TIMEOUT_MS = 1000 * 60 * 3;

		// Let the parser run for 3 minutes
		try {
			while (waitTime <= WAIT_TIMEOUT_MS) {
				waitTime += 250;
				Thread.sleep(250);
			}
		} catch (Exception exc) {
			LOG.error("Error parsing server log file", exc);
		}
		t.stopFileRead();
	}
}
