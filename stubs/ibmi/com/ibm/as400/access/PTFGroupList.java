/*
 * Stand-in for the IBM i host: the PTF groups of the stand-in host (keys ptfgroup.NAME=LEVEL|STATUS|
 * DESCRIPTION).
 */
package com.ibm.as400.access;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PTFGroupList {
	public PTFGroupList(AS400 system) {
	}

	public PTFGroup[] getPTFGroup() {
		List<PTFGroup> groups = new ArrayList<>();
		for (Map.Entry<String, String> group : StandInHost.get().entries("ptfgroup.").entrySet()) {
			String[] fields = group.getValue().split("\\|", 3);
			groups.add(new PTFGroup(group.getKey(), Integer.parseInt(fields[0].trim()),
					Integer.parseInt(fields[1].trim()), fields[2]));
		}
		return groups.toArray(new PTFGroup[0]);
	}
}
