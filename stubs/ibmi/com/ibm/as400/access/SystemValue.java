/*
 * Stand-in for the IBM i host: a system value of the stand-in host (keys sysval.NAME); numeric
 * values are Integers.
 */
package com.ibm.as400.access;

import java.io.Serializable;

public class SystemValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public SystemValue(AS400 system, String name) {
		this.name = name;
	}

	public Object getValue() throws ObjectDoesNotExistException {
		String value = StandInHost.get().value("sysval." + name);
		if (value == null) {
			throw new ObjectDoesNotExistException(name, ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
		return value.matches("\\d+") ? (Object) Integer.valueOf(value) : value;
	}
}
