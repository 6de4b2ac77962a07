/*
 * Downloads one CopyFile from the SellaniaServer held in the shared FileMoveContainer into a
 * target directory, as a Callable that returns a WorkerResult. downloadFile fetches the .MD5 file
 * first and then the file itself, with both downloads counting into byteCounter. The result is
 * accepted only if MD5Util validates the downloaded .MD5 file, and getWorkDone reports the counter
 * for progress.
 */
package com.sellania.installer.util.online;

import com.ibm.as400.access.IFSFile;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that downloads a file
 * 
 */
public class FileDownloadWorker implements Callable<WorkerResult>, Counter {
    private static final Logger LOG = LoggerFactory.getLogger(FileDownloadWorker.class);

    private final CopyFile file;
    private final IFSFile targetDir;
    private final FileMoveContainer helper;
    /**
     * Shared with the server's download calls, which count the downloaded bytes into it.
     */
    private final AtomicLong byteCounter = new AtomicLong(0);

    public FileDownloadWorker(CopyFile file, IFSFile targetDir, FileMoveContainer fileMoveHelper) {
        this.file = file;
        this.targetDir = targetDir;
        this.helper = fileMoveHelper;
    }

    @Override
    public WorkerResult call() {
        boolean success;
        try {
            // Thread naming for better logging
            Thread.currentThread().setName("File-" + file.getId() + "Down-Worker");
            success = downloadFile(file, targetDir);
            if (!success) {
                LOG.error("Error downloading file [" + file.getPath() + "]");
                return new WorkerResult(file, targetDir, WorkerResultStatus.FAILURE);
            }
            return new WorkerResult(file, targetDir, WorkerResultStatus.SUCCESS);
        } catch (Exception exc) {
            return new WorkerResult(file, targetDir, WorkerResultStatus.INTERNAL_ERROR);
        }
    }

    private boolean downloadFile(CopyFile file, IFSFile targetDir) {
        try {
            String filename = file.getPath();
            // The boolean picks the URL: true is used for the .MD5 file, false for the file
            // itself.
            URL urlMD5 = helper.getServer().buildUrl(filename, true);
            URL urlFile = helper.getServer().buildUrl(filename, false);
            IFSFile targetMD5 = new IFSFile(targetDir, filename + ".MD5");
            IFSFile targetFile = new IFSFile(targetDir, filename);
            // The MD5 download must succeed first; a failure stops before the file is fetched.
            if (!helper.getServer().downloadFile(urlMD5, targetMD5, byteCounter)) {
                LOG.error("Could not download MD5 file");
                return false;
            }
            if (!helper.getServer().downloadFile(urlFile, targetFile, byteCounter)) {
                LOG.error("Could not download file");
                return false;
            }
            // On a failed check, only the .MD5 file is deleted and the downloaded file stays in
            // place.
            if (helper.getMd5Util().validateFile(targetMD5)) {
                return true;
            } else {
                LOG.error("Could not validate file download");
                targetMD5.delete();
            }
        } catch (Exception e) {
            // Exceptions are logged and give false, so call reports FAILURE, not INTERNAL_ERROR.
            LOG.error("Error downloading package: " + file.getPath(), e);
        }
        return false;
    }

    @Override
    public long getWorkDone() {
        // The count includes the bytes of the .MD5 file as well as those of the file itself.
        return byteCounter.get();
    }

}
