/*
 * The outcome a worker reports; ModuleDownloader retries CANT_DOWNLOAD as a copy.
 */
package com.sellania.installer.util.online;

public enum WorkerResultStatus {
	SUCCESS,
	FAILURE, 
	CANT_DOWNLOAD,
	INTERNAL_ERROR
}
