/*
 * Stand-in for the IBM i host; not a class of IBM Toolbox for Java. It holds the state of the one
 * host that the stand-in classes of this package answer from. The state is read from a properties
 * file (-Dibmi.host=FILE, default stubs/ibmi/host.properties, format described there); what the
 * installer changes lives in memory for the life of the JVM and can be read by tests. IFS path P is
 * the local file ROOT + P, ROOT given by -Dibmi.ifs=DIR (default target/ibmi-ifs).
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInHost {
	private static StandInHost current;

	private final Properties state = new Properties();
	private final File ifsRoot;
	private final Map<String, String> environment = new ConcurrentHashMap<>();
	private final Map<String, String> jobStatus = new ConcurrentHashMap<>();
	private final Map<String, String> subsystemStatus = new ConcurrentHashMap<>();
	private final Map<String, Integer> ccsids = new ConcurrentHashMap<>();
	private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, List<String[]>> messages = new ConcurrentHashMap<>();
	private final List<String> replies = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> sentMessages = ConcurrentHashMap.newKeySet();
	private final AtomicInteger nextJobNumber = new AtomicInteger(300001);

	/** The host of this JVM, read from its file on first use. */
	public static synchronized StandInHost get() {
		if (current == null) {
			current = new StandInHost(new File(System.getProperty("ibmi.host", "stubs/ibmi/host.properties")),
					new File(System.getProperty("ibmi.ifs", "target/ibmi-ifs")));
		}
		return current;
	}

	/** Forgets all changes and reads the host file named by -Dibmi.host again. */
	public static synchronized StandInHost reset() {
		current = null;
		return get();
	}

	private StandInHost(File hostFile, File ifsRoot) {
		try (InputStream in = new FileInputStream(hostFile)) {
			state.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read the stand-in host " + hostFile.getAbsolutePath(), e);
		}
		this.ifsRoot = ifsRoot.getAbsoluteFile();
		// the folders every IFS has
		ifs("/tmp").mkdirs();
		ifs("/home").mkdirs();
		entries("envvar.").forEach(environment::put);
		entries("subsystem.").forEach(subsystemStatus::put);
		for (String user : entries("user.").keySet()) {
			// a user profile is the object /QSYS.LIB/NAME.USRPRF
			touch(ifs("/QSYS.LIB/" + user.substring(0, user.indexOf('.')) + ".USRPRF"));
		}
		for (String library : value("libraries", "").split("\\s+")) {
			if (!library.isEmpty()) {
				// "LIB" lies in the system ASP, "IASP1/LIB" in the independent ASP IASP1
				ifs("/" + library.replaceFirst("^(.*/)?([^/]+)$", "$1QSYS.LIB/$2.LIB")).mkdirs();
			}
		}
	}

	private static void touch(File file) {
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String value(String key) {
		return state.getProperty(key);
	}

	public String value(String key, String defaultValue) {
		return state.getProperty(key, defaultValue);
	}

	/** The entries whose key starts with the prefix, keyed by the rest of the key, in key order. */
	public Map<String, String> entries(String prefix) {
		Map<String, String> found = new TreeMap<>();
		for (String key : state.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				found.put(key.substring(prefix.length()), state.getProperty(key).trim());
			}
		}
		return found;
	}

	/** Environment variables of the system level, by name. */
	public Map<String, String> environment() {
		return environment;
	}

	/** Status of the jobs the installer ended or asked for, by "number/user/name"; others are *ACTIVE. */
	public Map<String, String> jobStatus() {
		return jobStatus;
	}

	/** Status of the subsystems, by "library/name". */
	public Map<String, String> subsystemStatus() {
		return subsystemStatus;
	}

	/**
	 * The messages waiting on a queue (QSYSOPR, or a user profile's queue), each as KEY, ID, TYPE,
	 * SEVERITY, SENDER, FROM JOB (number/user/name), TEXT, DEFAULT REPLY, HELP.
	 */
	public List<String[]> messages(String queue) {
		return messages.computeIfAbsent(queue, name -> Collections.synchronizedList(new ArrayList<>()));
	}

	/**
	 * Sends the messages of the host file that the command sends, each once, from the user and job
	 * (number/user/name) that run it: message.QUEUE.KEY=COMMAND START|ID|TYPE|SEVERITY|TEXT|HELP|
	 * DEFAULT REPLY. Returns the inquiries (type 5) among them as "QUEUE KEY ".
	 */
	List<String> sendMessages(String command, String user, String job) {
		List<String> inquiries = new ArrayList<>();
		entries("message.").forEach((key, message) -> {
			String[] fields = message.split("\\|", -1);
			if (command.startsWith(fields[0]) && sentMessages.add(key)) {
				String queue = key.substring(0, key.indexOf('.'));
				String number = key.substring(key.indexOf('.') + 1);
				messages(queue).add(new String[] { number, fields[1], fields[2], fields[3], user, job, fields[4], fields[6], fields[5] });
				if ("5".equals(fields[2])) {
					inquiries.add(queue + " " + number + " ");
				}
			}
		});
		return inquiries;
	}

	/** Whether each of the inquiries ("QUEUE KEY ") has been replied to. */
	boolean answered(List<String> inquiries) {
		List<String> given = new ArrayList<>(replies);
		return inquiries.stream().allMatch(inquiry -> given.stream().anyMatch(reply -> reply.startsWith(inquiry)));
	}

	/** The replies sent to inquiry messages, as "QUEUE KEY reply". */
	public List<String> replies() {
		return replies;
	}

	/** Every CL command run on the host, in order. */
	public List<String> commands() {
		return commands;
	}

	/** The active jobs holding a lock on the object (keys lock.OBJECT), as "number/user/name". */
	public List<String> locks(String object) {
		List<String> jobs = new ArrayList<>();
		for (String job : value("lock." + object, "").split("\\s+")) {
			if (!job.isEmpty() && "*ACTIVE".equals(jobStatus.getOrDefault(job, "*ACTIVE"))) {
				jobs.add(job);
			}
		}
		return jobs;
	}

	String newJobNumber() {
		return String.valueOf(nextJobNumber.getAndIncrement());
	}

	/** The local file of an IFS path; the system ASP prefix /*SYSBAS is dropped. */
	public File ifs(String path) {
		return new File(ifsRoot, path.replaceFirst("^/\\*SYSBAS(?=/|$)", ""));
	}

	public File ifsRoot() {
		return ifsRoot;
	}

	/** The CCSID a file is tagged with; untagged files hold this machine's UTF-8 (1208). */
	int ccsid(String path) {
		return ccsids.getOrDefault(path, 1208);
	}

	/** The JDK charset of a CCSID: 1208 UTF-8, 1252 windows-1252, 819 ISO-8859-1, others IBMnnn. */
	static Charset charset(int ccsid) {
		switch (ccsid) {
		case 1208:
			return StandardCharsets.UTF_8;
		case 1252:
			return Charset.forName("windows-1252");
		case 819:
			return StandardCharsets.ISO_8859_1;
		default:
			return Charset.forName(String.format("IBM%03d", ccsid));
		}
	}

	void setCcsid(String path, int ccsid) {
		ccsids.put(path, ccsid);
	}

	void record(String command) {
		commands.add(command);
		ifsRoot.mkdirs();
		try (Writer log = new FileWriter(new File(ifsRoot, "standin-commands.log"), true)) {
			log.write(command + System.lineSeparator());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
