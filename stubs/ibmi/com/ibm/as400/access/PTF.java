/*
 * Stand-in for the IBM i host: a PTF of the stand-in host (keys ptf.ID=LOADED STATUS|SYMPTOM
 * STRINGS).
 */
package com.ibm.as400.access;

/**
 * Getters read the ptf entry once, on first use; with no symptom field they return an empty array.
 */
public class PTF {
	private final String id;
	private String[] fields;

	public PTF(AS400 system, String id) {
		this.id = id;
	}

	public void refresh() throws ObjectDoesNotExistException {
		String entry = StandInHost.get().value("ptf." + id);
		if (entry == null) {
			throw new ObjectDoesNotExistException("PTF " + id, ObjectDoesNotExistException.OBJECT_DOES_NOT_EXIST);
		}
		fields = (entry + "|").split("\\|");
	}

	public String getLoadedStatus() throws ObjectDoesNotExistException {
		if (fields == null) {
			refresh();
		}
		return fields[0].trim();
	}

	public String[] getSymptomStrings() throws ObjectDoesNotExistException {
		if (fields == null) {
			refresh();
		}
		return fields.length > 1 ? fields[1].trim().split("\\s+") : new String[0];
	}
}
