/*
 * Stand-in for the IBM i host: a system-level environment variable of the stand-in host.
 */
package com.ibm.as400.access;

import java.io.Serializable;

public class EnvironmentVariable implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	/**
	 * The system is ignored: every instance uses the single environment map of the host.
	 */
	public EnvironmentVariable(AS400 system, String name) {
		this.name = name;
	}

	public String getValue() throws ObjectDoesNotExistException {
		String value = StandInHost.get().environment().get(name);
		if (value == null) {
			throw new ObjectDoesNotExistException(name, ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
		return value;
	}

	public void refreshValue() throws ObjectDoesNotExistException {
		getValue();
	}

	public void setValue(String value) {
		StandInHost.get().environment().put(name, value);
	}

	public void delete() throws ObjectDoesNotExistException {
		if (StandInHost.get().environment().remove(name) == null) {
			throw new ObjectDoesNotExistException(name, ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
	}

	public String getName() {
		return name;
	}
}
