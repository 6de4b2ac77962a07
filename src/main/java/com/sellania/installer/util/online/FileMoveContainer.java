/*
 * Holds what the copy and download workers share: the MD5 helper, the system connection, the
 * server and an FTP client that can be switched off while the workers run.
 */
package com.sellania.installer.util.online;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.FTP;
import com.sellania.installer.util.InstallerValues;
import com.sellania.installer.util.MD5Util;

public class FileMoveContainer {

    private final MD5Util md5Util;
    private final AS400 system;
    private final FTP ftpClient;
    private final SellaniaServer server;
    private DownloadChoice downloadChoice = DownloadChoice.DOWNLOAD_ASK;
    /**
     * Volatile so that a disableFtpClient call by one worker is seen by the others. It starts
     * false when no FTP connection exists, and nothing sets it back to true.
     */
    private volatile boolean useFtp = true;

    public FileMoveContainer(MD5Util md5Util, SellaniaServer server, InstallerValues userValues) {
        this.md5Util = md5Util;
        this.server = server;
        this.system = userValues.getSystemConnection();
        this.ftpClient = userValues.getSystemFtpConnection();
        if (this.ftpClient == null) {
            this.useFtp = false;
        }
    }

    public MD5Util getMd5Util() {
        return md5Util;
    }

    public AS400 getSystem() {
        return system;
    }

    public FTP getFtpClient() {
        if (this.useFtp) {
            return ftpClient;
        }
        return null;
    }

    public SellaniaServer getServer() {
        return server;
    }

    public DownloadChoice getDownloadChoice() {
        return downloadChoice;
    }

    public void disableFtpClient() {
        this.useFtp = false;
    }
}
