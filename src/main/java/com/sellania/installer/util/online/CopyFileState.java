package com.sellania.installer.util.online;

/**
 * Enum that defines which action should be taken for the file
 * 
 */
public enum CopyFileState {
    /**
     * DECIDE is the state every new CopyFile starts in.
     */
    DECIDE, TMP_OK, COPY, DOWNLOAD
}
