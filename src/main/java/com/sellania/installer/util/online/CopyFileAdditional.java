package com.sellania.installer.util.online;

public class CopyFileAdditional extends CopyFile {

    public CopyFileAdditional(String path) {
        super(path);
        // file has no MD5 on the webserver
        setMD5_WEB(MD5_FILE_NOT_ONLINE);
    }

}
