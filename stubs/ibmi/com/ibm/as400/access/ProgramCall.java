/*
 * Stand-in for the IBM i host: calls the two programs of the stand-in host the installer uses.
 * QLPACAGR accepts a software agreement (recorded like a command); QSZRTVPR retrieves a product
 * load in format PRDR0200, or reports CPF0C1F in the error area when the load is not there.
 */
package com.ibm.as400.access;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgramCall {
	private AS400 system;
	private String program;
	private final List<ProgramParameter> parameters = new ArrayList<>();
	private AS400Message[] messages = new AS400Message[0];

	public ProgramCall() {
	}

	public ProgramCall(AS400 system) {
		this.system = system;
	}

	public void setSystem(AS400 system) {
		this.system = system;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public void setProgram(String program, ProgramParameter[] parameters) {
		this.program = program;
		this.parameters.clear();
		this.parameters.addAll(Arrays.asList(parameters));
	}

	public void addParameter(ProgramParameter parameter) {
		parameters.add(parameter);
	}

	public AS400Message[] getMessageList() {
		return messages;
	}

	public boolean run() {
		// Only QLPACAGR and QSZRTVPR are answered here; the Toolbox class runs any program on the
		// host.
		if (program.endsWith("/QLPACAGR.PGM")) {
			StandInHost.get().record("CALL PGM(QSYS/QLPACAGR) PARM('" + text(0, 7) + "' '" + text(1, 6) + "' '" + text(2, 4) + "')");
			return true;
		}
		if (program.endsWith("/QSZRTVPR.PGM")) {
			retrieveProduct();
			return true;
		}
		messages = new AS400Message[] { new AS400Message("CPF0001", "Program " + program + " not found.", 15, 40, new byte[0]) };
		return false;
	}

	private String text(int parameter, int length) {
		return new AS400Text(length).toObject(parameters.get(parameter).getInputData()).toString().trim();
	}

	/** Parameters: receiver, its length, format, product information, error code, format. */
	private void retrieveProduct() {
		String info = text(3, 27);
		String id = info.substring(0, 7);
		String release = info.substring(7, 13);
		String option = info.substring(13, 17);
		String load = info.substring(17, 21);
		String entry = StandInHost.get().value("product." + id + "." + release + "." + option + "." + load);
		byte[] error = new byte[200];
		if (entry == null) {
			ByteBuffer.wrap(error).putInt(4, 30);
			System.arraycopy(new AS400Text(7).toBytes("CPF0C1F"), 0, error, 8, 7);
			System.arraycopy(new AS400Text(14).toBytes("Not installed."), 0, error, 16, 14);
			parameters.get(0).setOutputData(new byte[208]);
			parameters.get(4).setOutputData(error);
			return;
		}
		String[] fields = (entry + "|||").split("\\|");
		ByteBuffer receiver = ByteBuffer.allocate(208);
		receiver.putInt(0, 208).putInt(4, 208);
		put(receiver, 12, 7, id);
		put(receiver, 19, 6, release);
		put(receiver, 25, 4, option);
		put(receiver, 29, 4, load);
		put(receiver, 33, 10, "*LNG");
		put(receiver, 43, 10, "90".equals(fields[0]) ? "*INSTALLED" : "*ERROR");
		put(receiver, 53, 10, "*NONE");
		put(receiver, 63, 2, fields[0]);
		put(receiver, 65, 1, "1");
		put(receiver, 66, 2, "02");
		put(receiver, 68, 14, "*ANY");
		put(receiver, 105, 3, "000");
		// one library record at 140: no next record, the library name 14 bytes into it
		receiver.putInt(124, 140).putInt(140, 0);
		put(receiver, 154, 10, fields[3]);
		parameters.get(0).setOutputData(receiver.array());
		parameters.get(4).setOutputData(error);
	}

	private static void put(ByteBuffer buffer, int offset, int length, String text) {
		System.arraycopy(new AS400Text(length).toBytes(text), 0, buffer.array(), offset, length);
	}
}
