/*
 * Copies one CopyFile into a directory on the target system's IFS, as a Callable that returns a
 * WorkerResult and reports the bytes copied so far through getWorkDone. call leads to copyFile,
 * which builds the target name and, for COPY_MD5 files, first copies the .MD5 companion. It then
 * copies the file itself and checks it against that companion. Each transfer uses FTP while the
 * shared FileMoveContainer still hands out a client, and an IFS output stream otherwise. An FTP
 * error switches FTP off for every worker sharing the container, and the pass is then repeated by
 * stream.
 */
package com.sellania.installer.util.online;

import com.ibm.as400.access.FTP;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileOutputStream;
import com.sellania.installer.constants.Constants;
import com.sellania.installer.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that uploads a file to the target iSeries
 * 
 */
public class FileCopyWorker implements Callable<WorkerResult>, Counter {
    private final int TMP_FILE_CCSID = 1208;
    private final int RETRY_FILE = 2;
    private final int RETRY_MD5 = 3;
    private static final Logger LOG = LoggerFactory.getLogger(FileCopyWorker.class);

    private final CopyFile file;
    private final IFSFile targetDir;
    private final FileMoveContainer helper;
    /**
     * Volatile because getWorkDone is read from another thread while the copy runs; each copy pass
     * restarts it at 0.
     */
    volatile long copiedSize = 0;

    public FileCopyWorker(CopyFile file, IFSFile targetDir, FileMoveContainer fileMoveHelper) {
        this.file = file;
        this.targetDir = targetDir;
        this.helper = fileMoveHelper;
    }

    @Override
    public WorkerResult call() {
        boolean success;
        try {
            // Thread naming for better logging
            Thread.currentThread().setName("File-" + file.getId() + "Copy-Worker");
            success = copyFile(file, targetDir);
            if (!success) {
                LOG.error("Error copying file [" + file.getPath() + "]");
                return new WorkerResult(file, targetDir, WorkerResultStatus.FAILURE);
            }
            return new WorkerResult(file, targetDir, WorkerResultStatus.SUCCESS);
        } catch (Exception exc) {
            // Any exception that escapes copyFile becomes INTERNAL_ERROR rather than FAILURE, and
            // it is not logged here.
            return new WorkerResult(file, targetDir, WorkerResultStatus.INTERNAL_ERROR);
        }
    }

    private boolean copyFile(CopyFile file, IFSFile targetDir) {
        try {
            // Backslashes become slashes and every 2MEBEFF/ in the path is removed, so a path such
            // as 2MEBEFF/lib/a.jar lands at targetDir/lib/a.jar.
            String filename = file.getPath().replace("\\", "/").replace("2MEBEFF/", "");
            IFSFile targetFile = new IFSFile(targetDir, filename);
            boolean copyMD5 = file.hasSpecial(CopyFileSpecial.COPY_MD5);
            // Exceptions from the inner copy, such as a COPY_MD5 file that has no local file, end
            // here as false.
            return copyFile(file, targetFile, copyMD5);
        } catch (Exception e) {
            LOG.error("Error downloading package: " + file.getPath(), e);
            return false;
        }
    }

    private boolean copyFile(CopyFile srcFile, IFSFile targetFile, boolean copyMD5) {
        String fileDesc = srcFile.getPath();
        if (srcFile.getLocalFile() != null) {
            String length = Utils.getHumanLength(srcFile.getLocalFile().length());
            fileDesc = srcFile.getLocalFile().getName() + " (" + length + ")";
        }
        LOG.info("Copying [{}] to [{}]", fileDesc, targetFile.getAbsolutePath());

        if (copyMD5) {
            // The companion is read from beside the local file, with .MD5 appended to its name,
            // and written beside the target in the same way.
            File srcFileMD5 = new File(srcFile.getLocalFile().getAbsolutePath() + ".MD5");
            IFSFile targetFileMD5 = new IFSFile(targetFile.getSystem(), targetFile.getAbsolutePath() + ".MD5");

            boolean copysuccess = false;
            int retry = 0;
            // retry rises only on a pass that did not throw. An FTP exception disables FTP and
            // repeats the pass by stream without counting it, while a stream exception ends the
            // loop at once.
            while (!copysuccess && retry < RETRY_MD5) {
                // Another worker may turn FTP off during this pass; the catch judges by this pass.
                FTP ftp = helper.getFtpClient();
                try {
                    // delete existing target file
                    if (targetFileMD5.exists()) {
                        targetFileMD5.delete();
                    } else {
                        targetFileMD5.getParentFile().mkdirs();
                    }
                    if (ftp == null) {
                        try (FileInputStream inStream = new FileInputStream(srcFileMD5);) {
                            try (BufferedInputStream binStream = new BufferedInputStream(inStream)) {
                                copysuccess = copyFileInternal(srcFileMD5.length(), binStream, targetFileMD5, false);
                            }
                        }
                    } else {
                        copysuccess = copyFtpFile(srcFileMD5, targetFileMD5, false);
                    }
                    if (copysuccess) {
                        // On top of the length check made during the copy, the MD5 copy must end
                        // with equal lengths on both sides.
                        copysuccess = (srcFileMD5.length() == targetFileMD5.length());
                    }
                    retry++;
                } catch (Exception e) {
                    if (ftp != null) {
                        LOG.warn("Could not copy per FTP try normal copy");
                        helper.disableFtpClient();
                    } else {
                        LOG.error("Could not copy file to target system", e);
                        copysuccess = false;
                        retry = RETRY_MD5;
                    }
                }
            }
            if (!copysuccess) {
                return false;
            }
        }

        boolean copysuccess = false;
        int retry = 0;
        // With RETRY_FILE at 2, an FTP pass that throws followed by two stream passes that fail
        // makes three passes before the loop gives up.
        while (!copysuccess && retry < RETRY_FILE) {
            FTP ftp = helper.getFtpClient();
            try {
                // delete existing target file
                if (targetFile.exists()) {
                    targetFile.delete();
                } else {
                    targetFile.getParentFile().mkdirs();
                }

                if (ftp == null) {
                    try (InputStream inStream = getFileInputStream(srcFile)) {
                        try (BufferedInputStream binStream = new BufferedInputStream(inStream)) {
                            // The length check is skipped for plain files and made only for
                            // COPY_MD5 files, which are then also checked against their MD5 file.
                            copysuccess = copyFileInternal(srcFile.getLength(), binStream, targetFile, !copyMD5);
                        }
                    }
                } else {
                    copysuccess = copyFtpFile(srcFile.getLocalFile(), targetFile, !copyMD5);
                }
                if (copysuccess && copyMD5) {
                    // The result of validateFile on the copied .MD5 file decides success. On
                    // false, the target is deleted and the next pass copies it again.
                    IFSFile file = new IFSFile(helper.getSystem(), targetFile.getAbsolutePath() + ".MD5");
                    copysuccess = helper.getMd5Util().validateFile(file);
                    if (!copysuccess) {
                        targetFile.delete();
                    }
                }
                retry++;
            } catch (Exception e) {
                LOG.error("Error while copying file to target system", e);
                if (ftp != null) {
                    LOG.warn("Could not copy per FTP try normal copy");
                    helper.disableFtpClient();
                } else {
                    LOG.error("Could not copy file to target system");
                    copysuccess = false;
                    retry = RETRY_FILE;
                }
            }
        }

        // After a final failure, the .MD5 target is removed even for files without COPY_MD5; a
        // failed delete is only logged.
        if (!copysuccess) {
            // delete MD5 not needed we are not done
            IFSFile file = null;
            try {
                file = new IFSFile(helper.getSystem(), targetFile.getAbsolutePath() + ".MD5");
                file.delete();
            } catch (Exception exc) {
                String filePath = (file == null) ? "null" : file.getAbsolutePath();
                LOG.warn("Could not delete MD5 file: " + filePath);
            }
        }
        return copysuccess;
    }

    private boolean copyFileInternal(long fileLength, InputStream inStream, IFSFile target, boolean ignoreFileLength)
            throws Exception {
        boolean success = false;
        // The target is created empty before the stream opens, and TMP_FILE_CCSID is set after the
        // bytes are written.
        target.createNewFile();
        try (IFSFileOutputStream current_out = new IFSFileOutputStream(target);) {
            try (BufferedOutputStream boutStream = new BufferedOutputStream(current_out)) {
                success = copyFileInternal(fileLength, inStream, boutStream, ignoreFileLength);
                target.setCCSID(TMP_FILE_CCSID);
            }
        }
        return success;
    }

    private boolean copyFileInternal(long fileLength, InputStream inStream, OutputStream outStream,
            boolean ignoreFileLength) throws Exception {
        int bread = 0;
        // Buffer of FBUFLEN bytes per read; progress rises in steps of at most that size.
        byte[] buffer = new byte[Constants.FBUFLEN];
        copiedSize = 0;
        // If the reads return 4, 4 and 2 bytes, copiedSize ends at 10. That passes the check for a
        // fileLength of 10 and fails it for 12.
        while ((bread = inStream.read(buffer, 0, buffer.length)) != -1) {
            // a stop of the installation shuts the workers down
            if (Thread.currentThread().isInterrupted()) {
                // The interrupt is checked once per buffer, after a read and before its bytes are
                // written, so a stop leaves a partly written target.
                throw new InterruptedException("Copy stopped [" + file.getPath() + "]");
            }
            outStream.write(buffer, 0, bread);
            copiedSize += bread;
        }
        if (ignoreFileLength) {
            return true;
        }
        if (copiedSize == fileLength) {
            return true;
        } else {
            LOG.warn("Copied file has not the expected size: [{}] instead of [{}] for file [{}]", copiedSize,
                    fileLength, file.getIsoPath());
        }
        return false;
    }

    private boolean copyFtpFile(File source, IFSFile target, boolean ignoreFileLength) throws IOException {
        FTP ftpClient = helper.getFtpClient();
        // move file in ftp
        boolean success = ftpClient.put(source, target.getAbsolutePath());
        LOG.debug("FTP client: " + ftpClient.getLastMessage());
        if (success) {
            target.setCCSID(TMP_FILE_CCSID);
            // copiedSize is set once, from the target's length after put returns, so progress
            // moves in a single step.
            copiedSize = target.length();
            if (ignoreFileLength) {
                return true;
            }
            return (target.length() == source.length());
        } else {
            throw new IOException("Could not move file per FTP");
        }
    }

    private InputStream getFileInputStream(CopyFile file) throws FileNotFoundException {
        if (file.getLocalFile() != null) {
            return new FileInputStream(file.getLocalFile());
        } else {
            // Without a local file, the source is read through Utils.loadFile with the CopyFile
            // path.
            return Utils.loadFile(file.getPath());
        }
    }

    @Override
    public long getWorkDone() {
        return copiedSize;
    }

}
