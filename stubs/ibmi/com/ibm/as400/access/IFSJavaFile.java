/*
 * Stand-in for the IBM i host: a java.io.File naming a file of the stand-in host's IFS by its IFS
 * path.
 */
package com.ibm.as400.access;

import java.io.File;

public class IFSJavaFile extends File {
	private static final long serialVersionUID = 1L;

	/**
	 * Names a local path; the Toolbox class acts on the host's IFS.
	 */
	public IFSJavaFile(IFSFile file) {
		super(file.getPath());
	}
}
