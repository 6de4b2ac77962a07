/*
 * Stand-in for the IBM i host: a subsystem of the stand-in host (keys subsystem.LIB/NAME=STATUS);
 * ending it makes it *INACTIVE.
 */
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;

/**
 * Status is read only by refresh, so getStatus gives null until refresh runs; end ignores the
 * delay and marks the subsystem *INACTIVE at once.
 */
public class Subsystem {
	private final String library;
	private final String name;
	private String status;

	public Subsystem(AS400 system, String library, String name) {
		this.library = library;
		this.name = name;
	}

	public static Subsystem[] listAllSubsystems(AS400 system) {
		List<Subsystem> subsystems = new ArrayList<>();
		for (String key : StandInHost.get().subsystemStatus().keySet()) {
			Subsystem subsystem = new Subsystem(system, key.substring(0, key.indexOf('/')), key.substring(key.indexOf('/') + 1));
			subsystem.refresh();
			subsystems.add(subsystem);
		}
		return subsystems.toArray(new Subsystem[0]);
	}

	public synchronized void refresh() {
		status = StandInHost.get().subsystemStatus().get(library + "/" + name);
	}

	public void end(int delay) {
		StandInHost.get().subsystemStatus().put(library + "/" + name, "*INACTIVE");
	}

	public String getLibrary() {
		return library;
	}

	public String getName() {
		return name;
	}

	public String getStatus() {
		return status;
	}
}
