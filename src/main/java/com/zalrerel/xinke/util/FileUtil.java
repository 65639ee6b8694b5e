/*
 * Ensures a folder exists. When the path names an existing regular file, both isDirectory and
 * mkdirs fail, so the result is false.
 */
package com.zalrerel.xinke.util;

import java.io.File;

public class FileUtil {

    /**
     * True when the folder exists afterwards; a missing one is made with its parents.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
