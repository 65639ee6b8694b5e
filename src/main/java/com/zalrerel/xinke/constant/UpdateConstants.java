/*
 * The update type value, and the file name under which the downloaded package is saved and later
 * installed.
 */
package com.zalrerel.xinke.constant;

/**
 * 软件更新
 */

public interface UpdateConstants {

    public static final String NORMAL_UPDATE_TYPE = "1";

    public static final String APK_FILE_NAME = "xinke.apk";
}
