/*
 * Stand-in for the IBM i host: an object of the stand-in host. An object exists when its IFS path
 * (/QSYS.LIB/LIB.LIB/NAME.TYPE, with an ASP prefix for an independent ASP) exists under the IFS
 * root; its owner is the key owner.LIB/NAME.TYPE, its locks the key lock.NAME.
 */
package com.ibm.as400.access;

import java.util.List;

public class ObjectDescription {
	private final String path;

	public ObjectDescription(AS400 system, String path) {
		this.path = path;
	}

	public ObjectDescription(AS400 system, String library, String name, String type) {
		this(system, library, name, type, "*SYSBAS");
	}

	public ObjectDescription(AS400 system, String library, String name, String type, String aspDevice) {
		this(system, ("*SYSBAS".equals(aspDevice) ? "" : "/" + aspDevice)
				+ ("QSYS".equals(library) ? "" : "/QSYS.LIB") + "/" + library + ".LIB/" + name + "." + type);
	}

	public boolean exists() {
		return StandInHost.get().ifs(path).exists();
	}

	public void refresh() throws ObjectDoesNotExistException {
		if (!exists()) {
			throw new ObjectDoesNotExistException(path, ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
	}

	/** Only the owner (302) is asked for. */
	public String getValueAsString(int attribute) {
		// The attribute is ignored here; the Toolbox returns the value of the attribute asked for.
		return StandInHost.get().value("owner." + getLibrary() + "/" + objectName());
	}

	public ObjectLockListEntry[] getObjectLockList() {
		String name = objectName();
		List<String> jobs = StandInHost.get().locks(name.substring(0, name.lastIndexOf('.')));
		ObjectLockListEntry[] entries = new ObjectLockListEntry[jobs.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new ObjectLockListEntry(jobs.get(i));
		}
		return entries;
	}

	private String objectName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getLibrary() {
		String[] parts = path.split("/");
		String library = parts[parts.length - 2];
		return "QSYS.LIB".equals(library) ? "QSYS" : library.substring(0, library.lastIndexOf('.'));
	}
}
