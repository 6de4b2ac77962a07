/*
 * Stand-in for the IBM i host: writes a file of the stand-in host's IFS. New files get the data
 * authority *RWX, as files created in the IFS inherit it, so programs written there can be run.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class IFSFileOutputStream extends OutputStream {
	private final OutputStream stream;

	public IFSFileOutputStream(AS400 system, String path) throws IOException {
		File file = StandInHost.get().ifs(path);
		stream = new FileOutputStream(file);
		file.setExecutable(true);
	}

	public IFSFileOutputStream(IFSFile file) throws IOException {
		this(file.getSystem(), file.getPath());
	}

	public void write(int b) throws IOException {
		stream.write(b);
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		stream.write(buffer, offset, length);
	}

	public void flush() throws IOException {
		stream.flush();
	}

	public void close() throws IOException {
		stream.close();
	}
}
