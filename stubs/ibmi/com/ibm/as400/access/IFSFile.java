/*
 * Stand-in for the IBM i host: a file of the stand-in host's IFS, kept as the local file
 * IFS root + path. CCSIDs are kept in memory.
 */
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class IFSFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private final AS400 system;
	private final String path;

	public IFSFile(AS400 system, String path) {
		this.system = system;
		this.path = path.startsWith("/") ? path : "/" + path;
	}

	public IFSFile(IFSFile directory, String name) {
		this(directory.system, directory.path.endsWith("/") ? directory.path + name : directory.path + "/" + name);
	}

	private File local() {
		return StandInHost.get().ifs(path);
	}

	public boolean exists() throws IOException {
		return local().exists();
	}

	public boolean isDirectory() throws IOException {
		return local().isDirectory();
	}

	public long length() throws IOException {
		return local().length();
	}

	public boolean delete() throws IOException {
		return local().delete();
	}

	public boolean mkdirs() throws IOException {
		return local().mkdirs();
	}

	public boolean createNewFile() throws IOException {
		return local().createNewFile();
	}

	public IFSFile[] listFiles() throws IOException {
		String[] names = local().list();
		if (names == null) {
			return null;
		}
		IFSFile[] files = new IFSFile[names.length];
		for (int i = 0; i < names.length; i++) {
			files[i] = new IFSFile(this, names[i]);
		}
		return files;
	}

	public int getCCSID() throws IOException {
		return StandInHost.get().ccsid(path);
	}

	/**
	 * Only records the CCSID in memory and always returns true, whereas JTOpen changes the file's
	 * attribute on the host and can return false.
	 */
	public boolean setCCSID(int ccsid) throws IOException {
		StandInHost.get().setCcsid(path, ccsid);
		return true;
	}

	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getParent() {
		String trimmed = path.replaceFirst("/+$", "");
		int end = trimmed.lastIndexOf('/');
		return end > 0 ? trimmed.substring(0, end) : (trimmed.isEmpty() ? null : "/");
	}

	public IFSFile getParentFile() {
		return getParent() == null ? null : new IFSFile(system, getParent());
	}

	public String getPath() {
		return path;
	}

	public String getAbsolutePath() {
		return path;
	}

	public AS400 getSystem() {
		return system;
	}

	public String toString() {
		return path;
	}
}
