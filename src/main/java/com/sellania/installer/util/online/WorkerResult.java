/*
 * The outcome a worker reports for one file: the file, the target directory and a status, all in
 * final fields. ModuleDownloader reads the file and status to choose the next step.
 */
package com.sellania.installer.util.online;

import com.ibm.as400.access.IFSFile;

public class WorkerResult {

	private final CopyFile file;
	private final IFSFile targetDir;
	private final WorkerResultStatus status;
	
	public WorkerResult(CopyFile file, IFSFile targetDir, WorkerResultStatus status) {
		super();
		this.file = file;
		this.targetDir = targetDir;
		this.status = status;
	}

	public CopyFile getFile() {
		return file;
	}

	public IFSFile getTargetDir() {
		return targetDir;
	}

	public WorkerResultStatus getStatus() {
		return status;
	}	
}
