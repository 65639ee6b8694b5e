/*
 * Reads the installed app's versionName from the package manager and turns a failed lookup into an
 * empty name instead of an exception.
 */
package com.zalrerel.xinke.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtil {

    /**
     * 已安装版本的versionName
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra sections, since only basic fields such as versionName are
            // read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
