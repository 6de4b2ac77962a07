/*
 * Describes one file of the installation: its relative path, the CopyFileState chosen for it, its
 * length, a sorted set of CopyFileSpecial rules and three MD5 values that start as the
 * MD5_FILE_NOT_FOUND marker. FileCopyWorker reads these values to decide how the file is moved and
 * checked. setLocalFile binds the object to a file on disk and takes its length from that file.
 */
package com.sellania.installer.util.online;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class CopyFile {
    public static final String MD5_FILE_NOT_FOUND = "file not found";
    public static final String MD5_FILE_NOT_ONLINE = "file not online";
    public static final int DEFAULT_FILE_SIZE = 1;
    /**
     * Shared by all instances, so each CopyFile created in the running program gets the next id,
     * starting at 1.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(1);

    private final int id;
    private String path;
    private CopyFileState state;
    /**
     * Stays 1 until setLocalFile or setLength runs, and CopyFileComparator orders files by this
     * value.
     */
    private long length = DEFAULT_FILE_SIZE;
    private Set<CopyFileSpecial> specials = new TreeSet<CopyFileSpecial>();

    // local file values
    private File localFile = null;
    private String MD5_ISO = MD5_FILE_NOT_FOUND;
    private String MD5_TMP = MD5_FILE_NOT_FOUND;
    private String MD5_WEB = MD5_FILE_NOT_FOUND;
    private boolean isArchiveNew = false;

    public CopyFile(String path) {
        this.path = path;
        this.id = idCounter.getAndIncrement();
        this.state = CopyFileState.DECIDE;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    /**
     * Prefixes the path with 2MEBEFF/, and FileCopyWorker removes that same prefix when it builds
     * the target name.
     */
    public String getIsoPath() {
        return "2MEBEFF/" + path;
    }

    public void setPath(String target) {
        this.path = target;
    }

    public CopyFileState getState() {
        return state;
    }

    /**
     * Choosing COPY or DOWNLOAD marks the archive as new. No method clears the flag again, so a
     * later DECIDE or TMP_OK leaves it true.
     */
    public void setState(CopyFileState state) {
        this.state = state;

        if (state == CopyFileState.COPY || state == CopyFileState.DOWNLOAD) {
            this.isArchiveNew = true;
        }
    }

    public File getLocalFile() {
        return localFile;
    }

    /**
     * The length is read once here, so a later change to the file on disk is not seen. A null file
     * throws.
     */
    public void setLocalFile(File localFile) {
        this.localFile = localFile;
        this.length = localFile.length();
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isArchiveNew() {
        return isArchiveNew;
    }

    public void addSpecial(CopyFileSpecial special) {
        specials.add(special);
    }

    public void removeSpecial(CopyFileSpecial special) {
        specials.remove(special);
    }

    public boolean hasSpecial(CopyFileSpecial special) {
        return specials.contains(special);
    }

    public boolean hasSpecials() {
        return !specials.isEmpty();
    }

    public String getMD5_ISO() {
        return MD5_ISO;
    }

    /**
     * Checksums are stored upper case so comparisons with the other MD5 values do not depend on
     * case; the markers keep their value. A null argument throws.
     */
    private static String checksum(String md5) {
        return md5.equals(MD5_FILE_NOT_FOUND) || md5.equals(MD5_FILE_NOT_ONLINE) ? md5 : md5.toUpperCase();
    }

    public void setMD5_ISO(String md5) {
        this.MD5_ISO = checksum(md5);
    }

    public String getMD5_TMP() {
        return MD5_TMP;
    }

    public void setMD5_TMP(String md5) {
        this.MD5_TMP = checksum(md5);
    }

    public String getMD5_WEB() {
        return MD5_WEB;
    }

    public void setMD5_WEB(String md5) {
        this.MD5_WEB = checksum(md5);
    }
}
