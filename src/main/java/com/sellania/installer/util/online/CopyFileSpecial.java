package com.sellania.installer.util.online;

/**
 * Enum that defines which special rule is applied to a file
 * 
 */
public enum CopyFileSpecial {
    UNZIP, // special zip file
    /**
     * Upload the matching .MD5 file first and validate the target against it.
     */
    COPY_MD5
}
