/*
 * Carries the values that the file preparation steps share: the MD5 helper, the server, the user
 * dialog, the current DownloadChoice and counters handed in by the caller. The AtomicBoolean and
 * both AtomicIntegers are the caller's own objects, so counts and the continue flag are seen by
 * whoever else holds them.
 */
package com.sellania.installer.util.online;

import com.sellania.installer.util.MD5Util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Container class used to persist different values
 * 
 */
public class FilePrepareContainer {
    private final MD5Util md5Util;
    private final SellaniaServer server;
    private final UserDialog userDialog;
    private AtomicBoolean continueWithoutDownload;
    private final AtomicInteger filesToCopy;
    private final AtomicInteger filesToDownload;
    /**
     * Volatile so that getDownloadChoice, which takes no lock, sees the latest value written under
     * downloadChoiceLock.
     */
    private volatile DownloadChoice downloadChoice;
    /**
     * A private object, so only code given it through getDownloadChoiceLock can synchronize on it.
     */
    private final Object downloadChoiceLock = new Object();

    public FilePrepareContainer(MD5Util md5Util, SellaniaServer server, UserDialog userDialog,
            DownloadChoice downloadChoice, AtomicBoolean continueWithoutDownload, AtomicInteger filesToCopy,
            AtomicInteger filesToDownload) {
        this.md5Util = md5Util;
        this.server = server;
        this.userDialog = userDialog;
        this.downloadChoice = downloadChoice;
        this.continueWithoutDownload = continueWithoutDownload;
        this.filesToCopy = filesToCopy;
        this.filesToDownload = filesToDownload;
    }

    public MD5Util getMd5Util() {
        return md5Util;
    }

    public SellaniaServer getServer() {
        return server;
    }

    public DownloadChoice getDownloadChoice() {
        return downloadChoice;
    }

    /**
     * Callers change the choice while they hold the lock from getDownloadChoiceLock.
     */
    public void setDownloadChoice(DownloadChoice downloadChoice) {
        this.downloadChoice = downloadChoice;
    }

    public UserDialog getUserDialog() {
        return userDialog;
    }

    public Object getDownloadChoiceLock() {
        return downloadChoiceLock;
    }

    public AtomicBoolean getContinueWithoutDownload() {
        return continueWithoutDownload;
    }

    /**
     * Changes the value inside the shared AtomicBoolean rather than replacing it, so the caller's
     * object sees the new value.
     */
    public void setContinueWithoutDownload(boolean doContinue) {
        this.continueWithoutDownload.set(doContinue);
    }

    public AtomicInteger getFilesToCopy() {
        return filesToCopy;
    }

    public AtomicInteger getFilesToDownload() {
        return filesToDownload;
    }

}
