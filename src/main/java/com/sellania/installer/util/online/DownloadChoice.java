package com.sellania.installer.util.online;

/**
 * Enum that defines the state of the download choice for older archive files
 * 
 */
enum DownloadChoice {

    /**
     * Never Download files and move them from /TMP to the archive
     */
    DOWNLOAD_NEVER,

    /**
     * File is different, user input required
     */
    DOWNLOAD_ASK,

    /**
     * Always Download old files
     */
    DOWNLOAD_YES,

    /**
     * Don't download and keep the old files
     */
    DOWNLOAD_NO

}
