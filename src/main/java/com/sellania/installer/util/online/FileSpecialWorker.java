/*
 * Runs the post-copy step for one file. When the file is flagged UNZIP and its archive is new, it
 * extracts the archive natively into the IFS directory that holds the file's target path. A false
 * result from the extractor becomes FAILURE and any exception becomes INTERNAL_ERROR. Every other
 * outcome, including files that need no special handling, is SUCCESS.
 */
package com.sellania.installer.util.online;

import com.ibm.as400.access.IFSFile;
import com.sellania.installer.util.InstallerValues;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSpecialWorker implements Callable<WorkerResult> {
  private static final Logger LOG = LoggerFactory.getLogger(FileSpecialWorker.class);
  private final CopyFile file;
  private final IFSFile targetDir;

  private final ZipCopyFile zipUtil;

  public FileSpecialWorker(CopyFile file, IFSFile targetDir, InstallerValues userValues) {
    this.file = file;
    this.targetDir = targetDir;

    this.zipUtil = new ZipCopyFile(userValues);
  }

  @Override
  public WorkerResult call() {
    LOG.trace("Special handling for file [{}]", file.getPath());
    try{
      Thread.currentThread().setName("File-"+file.getId()+"Spec-Worker");
      if(file.hasSpecial(CopyFileSpecial.UNZIP) && file.isArchiveNew()) {
        // The target path is built only for its parent directory, so the archive contents land
        // beside the archive.
        IFSFile targetFile = new IFSFile(targetDir, file.getPath());
        boolean success = zipUtil.extractNative(file, targetFile.getParentFile());
        if(!success) {
          LOG.error("Error extracting file ["+file.getPath()+"]");
          return new WorkerResult(file, targetDir, WorkerResultStatus.FAILURE);
        }
      }
    } catch (Exception exc){
      return new WorkerResult(file, targetDir, WorkerResultStatus.INTERNAL_ERROR);
    }
    return new WorkerResult(file, targetDir, WorkerResultStatus.SUCCESS);
  }
}
