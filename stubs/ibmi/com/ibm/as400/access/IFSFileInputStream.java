/*
 * Stand-in for the IBM i host: reads the bytes of a file of the stand-in host's IFS.
 */
package com.ibm.as400.access;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IFSFileInputStream extends InputStream {
	private final InputStream stream;

	public IFSFileInputStream(IFSJavaFile file) throws IOException {
		stream = new FileInputStream(StandInHost.get().ifs(file.getPath()));
	}

	public int read() throws IOException {
		return stream.read();
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return stream.read(buffer, offset, length);
	}

	public void close() throws IOException {
		stream.close();
	}
}
