package com.sellania.installer.util.online;

import com.ibm.as400.access.IFSFile;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.control.installation.ExceptionMessage;
import com.sellania.installer.control.installation.Installation;
import com.sellania.installer.control.installation.InstallationException;
import com.sellania.installer.language.Language;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.MD5Util;
import com.sellania.installer.view.GuiMain;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the install resource files from the local "2MEBEFF" directory and the server, decides
 * per file whether to copy or download, moves them to the target directory in a fixed thread pool,
 * then runs special handling.
 */
public class ModuleDownloader {

	private final int NUMBER_OF_WORKERS = 5;
	static final int TMP_FILE_CCSID = 1208; // UTF-8

	private static final Logger LOG = LoggerFactory.getLogger(ModuleDownloader.class);
	/**
	 * One pool serves every phase; download() shuts it down only on error, so a second run after a
	 * failure would be rejected.
	 */
	private final ExecutorService executorService = Executors.newFixedThreadPool(NUMBER_OF_WORKERS);

	private final InstallerValues userValues;	
	private final Installation install;
	private final SellaniaServer server;
	private final MD5Util md5util;
	private final GuiMain guiMain;
	private final UserDialog userDialog;
	
	// values shared with the worker threads
	private DownloadChoice downloadChoice = DownloadChoice.DOWNLOAD_ASK;
	/**
	 * Set when the user chose to always continue without a file the download server lacks.
	 */
	private AtomicBoolean continueWithoutDownload = new AtomicBoolean(false);
	private AtomicInteger filesToCopy = new AtomicInteger(0);
	private AtomicInteger filesToDownload = new AtomicInteger(0);

	public ModuleDownloader(GuiMain gm, InstallerValues values, Installation inst) {
		userValues = values;
		install = inst;
		guiMain = gm;
		userDialog = new UserDialog(this);
		md5util = new MD5Util(values.getTempInstallPath());
		server = createServerConnection();
	}

	/**
	 * A failed connection asks the user to go offline: yes gives null with DOWNLOAD_NEVER, no
	 * throws a RuntimeException out of the constructor. An up-to-date ISO also gives null.
	 */
	private SellaniaServer createServerConnection() {
		try {
			SellaniaServer mServer = new SellaniaServer(userValues, userDialog);

			if (!mServer.isNewVersion()) {
				LOG.debug("Disable online update because ISO is up to date");
				downloadChoice = DownloadChoice.DOWNLOAD_NEVER;
				mServer = null;
			}
			return mServer;
		} catch (Exception e) {
			if (userDialog.wantsOfflineInstallation()) {
				downloadChoice = DownloadChoice.DOWNLOAD_NEVER;
				return null;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	/* process:
	 * 1. load local files
	 * 2. load files from server
	 * 3. get list of files which will/should be copied
	 * 4. get sum (bytes) of these files
	 */
	
	private List<CopyFile> loadAdditionalResourceList() 
			throws InstallationException {
		
		// here a list of IFS files will be stored 
		final List<CopyFile> fileList = new ArrayList<>();

		// search files in local directory 
		try {
			// Relative to the process working directory, so the installer must start in the folder
			// that holds "2MEBEFF".
			String currentDir = Paths.get(".").toAbsolutePath().normalize().toString();
			final Path resourceDir = Paths.get(currentDir, "2MEBEFF");	
			LOG.info("Check if local resource dir exists [{}]", resourceDir);			
			if (!Files.isDirectory(resourceDir)) {
				LOG.warn("Local resource directory [{}] does not exists", resourceDir);				
			} else {
				Files.walkFileTree(resourceDir, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						
						// skip MD5 files
						if (file.toString().endsWith(".MD5")) {
							return FileVisitResult.CONTINUE;
						}
						// make the path relative to the resource directory
						Path subPath = resourceDir.relativize(file);
						// Backslashes become forward slashes so local paths on Windows match
						// server paths in the comparison below.
						String normalizedPath = subPath.toString().replace("\\", "/");
						CopyFile newFile = new CopyFileAdditional(normalizedPath); 
						// Local files get COPY_MD5 so special handling treats them; the md5sum
						// file drops it again in copyMd5SumFirst.
						newFile.addSpecial(CopyFileSpecial.COPY_MD5); // override default behavior
						// a zip file is unpacked on the target system after its copy
						if (normalizedPath.toUpperCase().endsWith(Constants.ZIP_SUFFIX)) {
							newFile.addSpecial(CopyFileSpecial.UNZIP);
						}
						fileList.add(newFile);						
						return FileVisitResult.CONTINUE;
					}					
				});
			}
		} catch (Exception exc) {
			throw new InstallationException(
					"Error while searching additional resource files at local directory", exc);
		}

		// return local search result for offline installation
		if (server == null) {
			return fileList;
		}		
		LOG.debug("Search files at sellania server");
		
		try {
			// search files at sellania server
			for (OnlineFileJson file : server.getOnlineFileList()) {
				boolean fileExists = false;
				// No break: every local entry with an equal path takes the web MD5, so duplicates
				// all stay in sync.
				for (CopyFile f : fileList) {
					if (f.getPath().equals(file.getPath())) {
						f.setMD5_WEB(file.getMd5());
						fileExists = true;
					}
				}
				// add new found file from web 
				if (!fileExists) {
					CopyFile newFile = new CopyFileAdditional(file.getPath());
					newFile.setMD5_WEB(file.getMd5());
					fileList.add(newFile);
				}
			}
		} catch (Exception exc) {
			// A listing failure after the local scan returns the local-only list if the user
			// accepts going offline.
			if (userDialog.wantsOfflineInstallation()) {
				LOG.info("Continue installation offline after error:");
				LOG.error("Error while searching resource files at sellania server", exc);				
			} else {
				throw new InstallationException(
						"Error while searching resource files at sellania server", exc);
			}
		}
		return fileList;
	}

	/* Copy or download each file depending on its state (copy/download/tmp_ok).
	 * Files in state tmp_ok are skipped.
	 * (tmp_ok means tmp exists and has correct md5)
	 */
	private void copyAndDownloadFiles(List<CopyFile> files, IFSFile targetDir, long allFilesSize)
			throws InstallationException {

		LOG.info("Move " + files.size() + " files to target system");	
		install.updateCurrentText(Language.getString("ControlInstallation.progressmsg.file.move"));
		install.getProgressBar().setFileProgressMax(allFilesSize, files.size());		
		
		// create object to store all worker threads 
		Collection<Future<WorkerResult>> results = new ConcurrentLinkedQueue<>();
		// counters of all workers to show the progress
		List<Counter> workCounters = new ArrayList<>();
		
		FileMoveContainer fileMoveHelper = new FileMoveContainer (md5util, server, userValues);		
		
		// md5sum content is used to check files against drifting in
		// so all worker must have this enabled
		copyMd5SumFirst(files, targetDir, fileMoveHelper);

		try {						
			// TMP_OK files count as already done, so the progress bar starts at their total size
			// and does not stall below the full value.
			long skippedSize = 0L;
			for (CopyFile file : files) {
				switch (file.getState()) {
					case COPY: {
						FileCopyWorker cpWorker = new FileCopyWorker(file, targetDir, fileMoveHelper);
						workCounters.add(cpWorker);
						results.add(executorService.submit(cpWorker));							
						break;
					}
					case DOWNLOAD: {
						FileDownloadWorker dlWorker = new FileDownloadWorker(file, targetDir, fileMoveHelper);						
						workCounters.add(dlWorker);
						results.add(executorService.submit(dlWorker));								
						break;
					}
					case TMP_OK: {
						skippedSize += file.getLength();
						break;
					}
					default: {
						String msg = "Wrong CopyFile status [" + file.getState() + "] file [" + file.getPath() + "]";
						throw new InstallationException(msg); 
					} 					
				} // switch
			} // for file list
			
			// Counts finished futures, including a failed download that restarts as a copy, so it
			// can exceed files.size().
			int finishedFileCounter = 0;						
			
			// wait and synchronize file counter of all process
			while (!results.isEmpty()){
				// A stop request returns; download() then shuts the pool and its workers down.
				if (install.checkStop()) {
					return; 
				}
				
				// show progress for all running thread
				try {
					long finishedSize = skippedSize;
					for (Counter c : workCounters) {
						finishedSize += c.getWorkDone();
					}
					install.getProgressBar().setFileProgress(finishedSize, finishedFileCounter);
					// Polls about every 75 ms; each pass sums the live byte counters of all
					// workers, including finished ones.
					Thread.sleep(75);
				} catch (InterruptedException exc) {
					LOG.error("Sleep was interrupted", exc);
					throw new InstallationException(ExceptionMessage.ERROR_COPY_AND_DOWNLOAD, exc);
				} catch (Exception exc) {
					LOG.error("Could not calculate current size of copied files", exc);
				}
				
				// check for finished threads
				for (Future<WorkerResult> workFuture : results) {
					if (workFuture.isDone()) {
						finishedFileCounter++;
						try {
							WorkerResult workResult = workFuture.get();
							CopyFile file = workResult.getFile();							
							switch (workResult.getStatus()) {
								case CANT_DOWNLOAD: {
									// for download we support fallback method to copy from 
									// local resource package offer 
									LOG.debug("Start copy worker for [{}]", file.getId());
									// A file that could not be downloaded falls back to a local
									// copy; the new future joins the queue that is being iterated
									// and is picked up on a later pass.
									FileCopyWorker cpWorker = new FileCopyWorker(file, targetDir, fileMoveHelper);
									workCounters.add(cpWorker);
									results.add(executorService.submit(cpWorker));																					
									break;
								}
								case SUCCESS: {
									LOG.debug("Worker successful for [{}]", file.getId());
									break;									
								}
								case FAILURE: {
									LOG.error("Worker failed for [{}]", file.getId());									
									throw new InstallationException(ExceptionMessage.ERROR_COPY_AND_DOWNLOAD);
								}
								default: {
									LOG.error("Unkown worker result for [{}]", file.getId());
									throw new InstallationException(ExceptionMessage.ERROR_COPY_AND_DOWNLOAD);
								}
							} // switch 					
						} catch (InterruptedException | ExecutionException exc) {						
							throw new InstallationException(ExceptionMessage.ERROR_COPY_AND_DOWNLOAD, exc);
						}
						// Removal happens only after a non-throwing status, so any failure leaves
						// the loop with the exception.
						results.remove(workFuture);
					} // IF future completed
				} // for objects
			} // while results are not empty
		} catch (Exception exc) {
			// Keeps InstallationException as is and wraps anything else, so callers see a single
			// type.
			if (exc instanceof InstallationException) {
				throw (InstallationException) exc;
			} else {
				throw new InstallationException(ExceptionMessage.ERROR_COPY_AND_DOWNLOAD, exc);
			}
		}
	}
	
	/* This is the 1st step of copy and download process.
	 * We need to check the md5sum file first, because all other process will
	 * check against these file.
	 */
	private void copyMd5SumFirst(List<CopyFile> files, IFSFile targetDir, FileMoveContainer fileMoveHelper) 
			throws InstallationException {

		for (CopyFile file : files) {
			// Only the first file whose path contains "md5sum" and is not TMP_OK is handled; the
			// break below ends the scan.
			if (file.getPath().contains("md5sum") && file.getState() != CopyFileState.TMP_OK) {
				
				// the md5sum file itself is not handled by the COPY_MD5 special
				file.removeSpecial(CopyFileSpecial.COPY_MD5);
				
				// 1st start the copy thread
				Future<WorkerResult> future = null;
				switch (file.getState()) {
					case COPY: {							
						FileCopyWorker cpWorker = new FileCopyWorker(file, targetDir, fileMoveHelper);
						future = executorService.submit(cpWorker);	
						break;
					}	
					case DOWNLOAD: {
						FileDownloadWorker dlWorker = new FileDownloadWorker(file, targetDir, fileMoveHelper);						
						future = executorService.submit(dlWorker);
						break;
					}
					case TMP_OK: {				
						break;
					}
					default: {
						String msg = "Wrong CopyFile status [" + file.getState() + "] file [" + file.getPath() + "]";
						throw new InstallationException(msg); 
					} 					
				} // switch 
				
				// 2nd wait until finished
				if (future != null) {
					try {
						WorkerResult wResult = future.get();
						if (wResult.getStatus() != WorkerResultStatus.SUCCESS) {
							throw new InstallationException("Could not copy md5sum");
						}
					} catch (InterruptedException | ExecutionException exc) {
						throw new InstallationException("Could not copy md5sum", exc);
					}
					// Marked TMP_OK so copyAndDownloadFiles skips it and counts only its size.
					file.setState(CopyFileState.TMP_OK);
				}	
				break; // leave for loop
			} // IF md5sum file
		} // for file list
	}		

	/*
	 * In this step all files with specials are handled by a FileSpecialWorker.
	 */
	private void fileSpecialHandling(List<CopyFile> files, IFSFile targetDir) 
			throws InstallationException {

		LOG.info("Special handling of " + files.size() + " files");						
		install.updateCurrentText(Language.getString("ControlInstallation.progressmsg.file.special"));		
		
		Collection<Future<WorkerResult>> results = new ConcurrentLinkedQueue<>();
		
		try {
			for (CopyFile file : files) {
				if (file.hasSpecials()) {					
					FileSpecialWorker spWorker = new FileSpecialWorker(file, targetDir, userValues);					
					results.add(executorService.submit(spWorker));
				}
			}
			
			while (!results.isEmpty()){
				if (install.checkStop()) {
					return; 
				}
				
				try {
					// A 200 ms poll. An interrupt ends the download with an error.
					Thread.sleep(200); 										
				} catch (InterruptedException exc) {
					LOG.error("Sleep was interrupted", exc);
					throw new InstallationException(ExceptionMessage.ERROR_FILE_SPECIAL_HANDLING, exc);
				}	
				
				for (Future<WorkerResult> workFuture : results) {
					if (workFuture.isDone()) {									
						try {
							WorkerResult workResult = workFuture.get();
							CopyFile file = workResult.getFile();							
							switch (workResult.getStatus()) {
								case SUCCESS: {
									LOG.debug("Worker successful for [{}]", file.getId());
									break;									
								}
								case FAILURE: {
									LOG.error("Worker failed for [{}]", file.getId());									
									throw new InstallationException(ExceptionMessage.ERROR_FILE_SPECIAL_HANDLING);
								}
								default: {
									LOG.error("Unkown worker result for [{}]", file.getId());
									throw new InstallationException(ExceptionMessage.ERROR_FILE_SPECIAL_HANDLING);
								}
							} // switch 					
						} catch (InterruptedException | ExecutionException exc) {						
							throw new InstallationException(ExceptionMessage.ERROR_FILE_SPECIAL_HANDLING, exc);
						}
						results.remove(workFuture);
					} // IF future completed
				} // for objects
			} // while results are not empty						
		} catch (Exception exc) {
			if (exc instanceof InstallationException) {
				throw (InstallationException) exc;
			} else {
				throw new InstallationException(ExceptionMessage.ERROR_FILE_SPECIAL_HANDLING, exc);
			}
		}	
		install.getProgressBar().addSmallProgress();	
	}
	
	/* Each file needs to decide if it will be copied from the local resource
	 * directory or downloaded from the sellania server.
	 * The decision is made by a FilePrepareWorker for each file.
	 */
	private void decideFileSource(List<CopyFile> files, IFSFile targetDir) 
			throws IOException, MissingChecksumFileException, InstallationException {

		LOG.info("Prepare " + files.size() + " found files");
		install.updateCurrentText(Language.getString("ControlInstallation.progressmsg.file.prepare"));

		Collection<Future<WorkerResult>> results = new ConcurrentLinkedQueue<>();
		// The container takes downloadChoice as it is now; user answers of "always"/"never" go
		// through its setters, not back into this field.
		final FilePrepareContainer filePrepareContainer = new FilePrepareContainer(
				md5util, server, userDialog, downloadChoice, 
				continueWithoutDownload, filesToCopy, filesToDownload);
		
		try {
			for (CopyFile file : files) {
				FilePrepareWorker worker = new FilePrepareWorker(file, targetDir, filePrepareContainer);					
				results.add(executorService.submit(worker));
			}

			while (!results.isEmpty()){
				if (install.checkStop()) {
					return; 
				}
				
				try {
					Thread.sleep(200); 										
				} catch (InterruptedException exc) {
					LOG.error("Sleep was interrupted", exc);
					throw new InstallationException(ExceptionMessage.ERROR_DECIDE_FILE_SOURCE, exc);
				}	
				
				for (Future<WorkerResult> workFuture : results) {
					if (workFuture.isDone()) {
						try {
							WorkerResult workResult = workFuture.get();
							CopyFile file = workResult.getFile();							
							if (workResult.getStatus() != WorkerResultStatus.SUCCESS) {
								LOG.error("Could not prepare file [{}]", file.getId());
								throw new InstallationException(ExceptionMessage.ERROR_DECIDE_FILE_SOURCE);								
							}							
						} catch (InterruptedException | ExecutionException exc) {						
							throw new InstallationException(ExceptionMessage.ERROR_DECIDE_FILE_SOURCE, exc);
						}
						results.remove(workFuture);
					}
				}
			} // while
		} catch (Exception exc) {
			if (exc instanceof InstallationException) {
				throw (InstallationException) exc;
			} else {
				throw new InstallationException(ExceptionMessage.ERROR_DECIDE_FILE_SOURCE, exc);
			}
		}
		install.getProgressBar().addSmallProgress();		
	}

	public boolean download() {
		
		LOG.info("--- Starting Copy and Download ---");
		LOG.info("Copy software to [{}]", userValues.getTempInstallPath());
		LOG.info("Savefiles are copied to [{}]", "/QSYS.LIB/IEFFTEMP");
		install.updateOverallText(Language.getString("ControlInstallation.allprogressmsg.downloadall"));

		long allFilesSize = 0L;		
		if (server != null) {
			server.setInstallationWindow(install);			
		}
		
		try {					
			IFSFile targetDir = new IFSFile(userValues.getSystemConnection(), userValues.getVar("%temp_dir%"));
			targetDir.mkdirs();		
			
			LOG.info("Collect source files");
			install.updateCurrentText(Language.getString("ControlInstallation.progressmsg.file.collect"));
			install.getProgressBar().getOverallProgress().setIndeterminate(true);
			
			// use ArrayList to combine different other lists
			List<CopyFile> copyFiles = new ArrayList<>();
			
			// files in additional package ... maybe able to download
			copyFiles.addAll(loadAdditionalResourceList()); 
			
			if (install.checkStop()) {
				return false;
			}
			
			install.getProgressBar().getOverallProgress().setIndeterminate(false);
			decideFileSource(copyFiles, targetDir);
			
			if (install.checkStop()) {
				return false;
			}
			showFileCounter();						
			
			// sort for files where we create a checksum file ... at last
			copyFiles.sort(new CopyFileComparator().reversed()); 			
			
			for (CopyFile f : copyFiles) {
				LOG.debug("File: id[{}] path[{}] size[{}] iso[{}] tmp[{}] web[{}]", 
						formatId(f.getId()), f.getPath(), f.getLength(), 
						f.getMD5_ISO(), f.getMD5_TMP(), f.getMD5_WEB());	
				allFilesSize += f.getLength();
			}			

			if (install.checkStop()) {
				return false;
			}						
			
			copyAndDownloadFiles(copyFiles, targetDir, allFilesSize);			

			if (install.checkStop()) {
				return false;
			}			
			
			fileSpecialHandling(copyFiles, targetDir);			

			if (install.checkStop()) {
				return false;
			}					
			
		} catch (Exception e) {
			LOG.error("Error while donwloading module packages", e);
			// Shuts down the shared pool on error; on a stop the finally block does, and on success
			// it lets the idle pool threads end.
			executorService.shutdownNow();
			return false;
		} finally {
			if (install.checkStop()) {
				executorService.shutdownNow();
			} else {
				executorService.shutdown();
			}
		}
		return true;
	}
	
	private void showFileCounter() {
		// print some statistics to install view
		String msg1 = Language.getString("ControlInstallation.file.must.copy", filesToCopy.toString());
		install.addInfoMessage(msg1);				

		String msg2 = Language.getString("ControlInstallation.file.must.download", filesToDownload.toString());
		install.addInfoMessage(msg2);
	}

	public GuiMain getGuiMain() {
		return guiMain;
	}	

	public InstallerValues getInstallValues() {
		return userValues;
	}

	public Installation getInstall() {
		return install;
	}

	private String formatId(int id) {
		return String.format("%03d", id);
	}
}
