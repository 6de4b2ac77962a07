/*
 * Stand-in for the IBM i host: a user profile of the stand-in host (keys user.NAME.* of the host
 * file).
 */
package com.ibm.as400.access;

import java.io.Serializable;
import java.util.Arrays;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public User(AS400 system, String name) {
		this.name = name.toUpperCase();
	}

	public boolean exists() {
		return StandInHost.get().value("user." + name + ".password") != null;
	}

	public void loadUserInformation() throws ObjectDoesNotExistException {
		if (!exists()) {
			throw new ObjectDoesNotExistException(ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
	}

	public boolean hasSpecialAuthority(String authority) {
		return Arrays.asList(StandInHost.get().value("user." + name + ".authorities", "").split("\\s+"))
				.contains(authority.toUpperCase());
	}
}
