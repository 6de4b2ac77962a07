/*
 * Orders CopyFile objects by getLength, shortest first; files of equal length compare as 0,
 * whatever their paths.
 */
package com.sellania.installer.util.online;

import java.util.Comparator;

public class CopyFileComparator implements Comparator<CopyFile> {

    @Override
    public int compare(CopyFile f1, CopyFile f2) {
        if (f1.getLength() > f2.getLength()) {
            return 1;
        } else if (f1.getLength() < f2.getLength()) {
            return -1;
        }
        return 0;
    }

}
