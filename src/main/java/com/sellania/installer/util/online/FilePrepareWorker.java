/*
 * Decides, for one file of an installation, where its content should come from, and records that
 * decision on the shared CopyFile. call first gathers up to three checksums in prepareChecksums:
 * the temporary copy in the target IFS directory, the online copy and the local ISO copy.
 * decideFileSource then compares them and marks the file TMP_OK, COPY or DOWNLOAD. The
 * FilePrepareContainer is shared between workers and holds the download choice, a lock that
 * serialises user dialogs, the checksum reader, the server and the atomic counters of files to
 * copy and to download. Outcomes reach the caller as WorkerResult statuses rather than as thrown
 * exceptions.
 */
package com.sellania.installer.util.online;

import com.ibm.as400.access.IFSFile;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePrepareWorker implements Callable<WorkerResult>{
	private static final Logger LOG = LoggerFactory.getLogger(FilePrepareWorker.class);
	
	private final CopyFile file;
	private final IFSFile targetDir;
	private final FilePrepareContainer helper;

	public FilePrepareWorker(CopyFile file, IFSFile targetDir, FilePrepareContainer filePrepareHelper) {
		this.file = file;
		this.targetDir = targetDir;
		this.helper = filePrepareHelper;
	}

	@Override
	public WorkerResult call() {
		LOG.trace("Prepare file [{}]", file.getPath());
		try{
			// Names the pool thread after the file id so that log lines written during this call
			// carry it. The name is not reset afterwards.
			Thread.currentThread().setName("File-"+file.getId()+"Prep-Worker");
			prepareChecksums();
			
			decideFileSource();
		} catch (MissingChecksumFileException exc){
			// Only the DOWNLOAD_NEVER path with no ISO checksum ends here. Every other exception
			// becomes INTERNAL_ERROR, including the IOException for no checksum at all, a refused
			// dialog or a missing ISO file.
			return new WorkerResult(file, targetDir, WorkerResultStatus.FAILURE);
		} catch (Exception exc){
			return new WorkerResult(file, targetDir, WorkerResultStatus.INTERNAL_ERROR);
		}
		return new WorkerResult(file, targetDir, WorkerResultStatus.SUCCESS);
	}

	/**
	 * Offline mode compares only the temporary copy against the ISO. Otherwise an up-to-date
	 * temporary copy wins first, then an ISO that matches the web, and only a real difference
	 * leads to the download question.
	 */
	private void decideFileSource() throws IOException, MissingChecksumFileException {
		//decide how to use the file
		if (helper.getDownloadChoice() == DownloadChoice.DOWNLOAD_NEVER){
			// Without the ISO checksum there is nothing to compare against offline, so the file
			// cannot be placed.
			if(file.getMD5_ISO().equals(CopyFile.MD5_FILE_NOT_FOUND)){
				LOG.error("Can not compare file [{}], because MD5 file does not exist", file.getPath());
				throw new MissingChecksumFileException("File "+file.getPath());
			}
			setCopyOrUseLocalFile();
		} else {
			// Both sides can hold MD5_FILE_NOT_FOUND and would then compare equal. The second test
			// keeps two missing checksums from counting as up to date.
			if ((file.getMD5_TMP().equals(file.getMD5_WEB()) && !file.getMD5_TMP().equals(CopyFile.MD5_FILE_NOT_FOUND))){
				LOG.info("Temporary file [{}] on remote system is up to date", file.getPath());
				file.setState(CopyFileState.TMP_OK);
			} else if(file.getMD5_WEB().equals(file.getMD5_ISO())){
				//online content same as local
				setCopyOrUseLocalFile();
			} else {
				//online content differs from local
				boolean wantDownload = userWantDownload(file.getPath());
				// The choice is read again after the dialog, because the dialog or another worker
				// may have switched it to DOWNLOAD_YES. The file then downloads even when this
				// call returned false.
				if(helper.getDownloadChoice() == DownloadChoice.DOWNLOAD_YES || wantDownload){
					file.setState(CopyFileState.DOWNLOAD);
					helper.getFilesToDownload().incrementAndGet();
				} else {
					setCopyOrUseLocalFile();
				}
			}
		}
	}

	/**
	 * The choice is tested outside and again inside the lock, so only one worker at a time shows
	 * the dialog. Workers that were waiting see a choice that has since been settled and skip the
	 * question.
	 */
	private boolean userWantDownload(String path){
		if (helper.getDownloadChoice() == DownloadChoice.DOWNLOAD_ASK){
			//ask user
			//synchronized ask user
			synchronized(helper.getDownloadChoiceLock()){
				if (helper.getDownloadChoice() != DownloadChoice.DOWNLOAD_ASK){
					//choice already made, end method;
					return false;
				}
				// The container is passed to the dialog, which is where the shared download choice
				// can change.
				return helper.getUserDialog().wantsDownload("Package "+path, helper);
				// end synchronized
			} 
		}
		//default download is false
		return false;
	}
	
	/**
	 * A failed checksum download blocks the worker until the user answers once under the shared
	 * lock. A refusal aborts this file with an IOException. When the continue flag is already set,
	 * the method returns without asking.
	 */
	private void userWantsContinue() throws IOException {
	  if (!helper.getContinueWithoutDownload().get()){
	    //synchronized ask user
	    synchronized(helper.getDownloadChoiceLock()){
	      if (!helper.getContinueWithoutDownload().get()){
	        boolean value = helper.getUserDialog().wantsContinueWithoutDownload(file.getPath(), helper);
	        if (!value){
	          throw new IOException("Can not download MD5 file for target file ["+file.getPath()+"]");
	        }
	      } else {
	        return;
	      }
	    } // end synchronized
	  }
  }

	/**
	 * Each checksum is read only while it still holds MD5_FILE_NOT_FOUND, so values set earlier on
	 * the CopyFile are kept. The online lookup is skipped in offline mode or when no server is
	 * configured.
	 */
	private void prepareChecksums() throws IOException{
		//check for local checksum if not already read earlier
		if (file.getMD5_TMP().equals(CopyFile.MD5_FILE_NOT_FOUND)){
			IFSFile tmpFile = new IFSFile(targetDir, file.getPath()+".MD5");
			if (tmpFile.exists()){
				file.setMD5_TMP(helper.getMd5Util().readChecksum(tmpFile));
			}
		}
		
		//check for online checksum if diffing is enabled
		if (helper.getDownloadChoice() != DownloadChoice.DOWNLOAD_NEVER && helper.getServer() != null){
			if (file.getMD5_WEB().equals(CopyFile.MD5_FILE_NOT_FOUND)){
			  try{
			    file.setMD5_WEB(helper.getServer().downloadMD5(file));
			  } catch(Exception exc){
			   userWantsContinue();
			  }
			}
		}
		// Turns the not-online marker into not-found so that the later comparisons deal with a
		// single "absent" value.
		if (file.getMD5_WEB().equals(CopyFile.MD5_FILE_NOT_ONLINE)){
			file.setMD5_WEB(CopyFile.MD5_FILE_NOT_FOUND);
		}
		
		//check for iso checksum if not already read earlier
		File localFile = new File(file.getIsoPath()+".MD5");
		if (localFile.exists() && file.getMD5_ISO().equals(CopyFile.MD5_FILE_NOT_FOUND)){
			file.setMD5_ISO(helper.getMd5Util().readChecksum(localFile));
		}
		// If all three checksums are absent, no decision is possible.
		if (file.getMD5_ISO().equals(CopyFile.MD5_FILE_NOT_FOUND) && file.getMD5_TMP().equals(CopyFile.MD5_FILE_NOT_FOUND) && file.getMD5_WEB().equals(CopyFile.MD5_FILE_NOT_FOUND)){
			//all information about available checksum is done
			throw new IOException("No valid MD5 file found for target file ["+file.getPath()+"]");
		}
	}
	
	/**
	 * A temporary copy that matches the ISO is reused. Otherwise the ISO file is queued for
	 * copying and counted in the shared copy counter.
	 */
	private void setCopyOrUseLocalFile() throws IOException {
		if (file.getMD5_TMP().equals(file.getMD5_ISO()) && !file.getMD5_TMP().equals(CopyFile.MD5_FILE_NOT_FOUND)){
			//remote temp file is already as local
			LOG.info("Temporary file [{}] on remote system is up to date", file.getPath());
			file.setState(CopyFileState.TMP_OK);
		} else {
			file.setLocalFile(getFileIfExists(file.getIsoPath()));
			file.setState(CopyFileState.COPY);
			helper.getFilesToCopy().incrementAndGet();
		}
	}
	
	/**
	 * A missing ISO file throws an IOException, which call turns into INTERNAL_ERROR.
	 */
	private File getFileIfExists(String path) throws IOException {
		File file = new File(path);
		if (file.exists()){
			return file;
		} else {
			LOG.error("Expected file not found [{}]", path);
			LOG.error("Clean temporary directories and check ISO file before retry");
			throw new IOException("Expected file not found ["+path+"]");
		}
	}
	
}
