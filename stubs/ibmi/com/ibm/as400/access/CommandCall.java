/*
 * Stand-in for the IBM i host: runs CL commands on the stand-in host. Every command is recorded
 * (StandInHost.commands() and ROOT/standin-commands.log) and completes, once the inquiry messages
 * it sends (StandInHost.sendMessages) have their replies. QSH CMD('script') runs the
 * script with /bin/sh, every single-quoted absolute path moved under the IFS root, and answers as
 * Qshell does: QSH0005 with the exit status as a 4-byte big-endian integer.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandCall implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final Pattern QSH = Pattern.compile("^(?:QSYS/)?(?:QSH|STRQSH) CMD\\('(.*)'\\)\\s*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private AS400 system;
	private String command = "";
	private AS400Message[] messages = new AS400Message[0];

	public CommandCall() {
	}

	public CommandCall(AS400 system) {
		this.system = system;
	}

	public CommandCall(AS400 system, String command) {
		this.system = system;
		this.command = command;
	}

	/**
	 * Ignored here; in JTOpen it sets which messages the call returns.
	 */
	public void setMessageOption(int messageOption) {
	}

	public void setSystem(AS400 system) {
		this.system = system;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommand() {
		return command;
	}

	public Job getServerJob() {
		return system.getJobs(AS400.COMMAND)[0];
	}

	public AS400Message[] getMessageList() {
		return messages;
	}

	public boolean run() throws IOException, InterruptedException {
		return execute();
	}

	public boolean run(String command) throws IOException, InterruptedException {
		this.command = command;
		return execute();
	}

	public boolean run(byte[] command) throws IOException, InterruptedException {
		this.command = new String(command, Charset.forName("IBM037")).trim();
		return execute();
	}

	/**
	 * Every command reports success here, while JTOpen's run returns false when the command fails.
	 */
	private boolean execute() throws IOException, InterruptedException {
		StandInHost host = StandInHost.get();
		host.record(command);
		Job job = getServerJob();
		// an inquiry message the command sends holds it until the message has its reply
		List<String> inquiries = host.sendMessages(command.trim(), system.getUserId(),
				job.getNumber() + "/" + job.getUser() + "/" + job.getName());
		while (!host.answered(inquiries)) {
			Thread.sleep(100);
		}
		Matcher qsh = QSH.matcher(command.trim());
		if (!qsh.matches()) {
			messages = new AS400Message[] { new AS400Message("CPC0000", "Command " + command.trim().split("\\s+")[0]
					+ " completed.", 1, 0, new byte[0]) };
			return true;
		}
		String root = host.ifsRoot().getPath();
		String script = qsh.group(1).replace("''", "'").replaceAll("'(/[^']*)'", Matcher.quoteReplacement("'" + root) + "$1'");
		host.ifsRoot().mkdirs();
		Process shell = new ProcessBuilder("/bin/sh", "-c", script).directory(host.ifsRoot())
				.redirectErrorStream(true).redirectOutput(Redirect.appendTo(new File(host.ifsRoot(), "standin-qsh.log"))).start();
		int status = shell.waitFor();
		messages = new AS400Message[] { new AS400Message("QSH0005", "Command ended normally with exit status " + status
				+ ".", 1, 0, ByteBuffer.allocate(4).putInt(status).array()) };
		return true;
	}
}
