/*
 * Stand-in for the IBM i host: reads a file of the stand-in host's IFS as text of a CCSID.
 */
package com.ibm.as400.access;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class IFSFileReader extends Reader {
	private final Reader reader;

	/**
	 * Ignores shareOption; the Toolbox class opens with it.
	 */
	public IFSFileReader(IFSFile file) throws IOException {
		this(file, file.getCCSID());
	}

	public IFSFileReader(IFSFile file, int ccsid) throws IOException {
		reader = new InputStreamReader(new FileInputStream(StandInHost.get().ifs(file.getPath())), StandInHost.charset(ccsid));
	}

	public IFSFileReader(IFSFile file, int ccsid, int shareOption) throws IOException {
		this(file, ccsid);
	}

	public int read(char[] buffer, int offset, int length) throws IOException {
		return reader.read(buffer, offset, length);
	}

	public void close() throws IOException {
		reader.close();
	}
}
