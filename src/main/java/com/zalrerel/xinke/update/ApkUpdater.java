/*
 * Starts an in-app update download. downloadApk builds the external files download directory for
 * this package, creates it if absent, and opens a DownloadDialog that immediately begins fetching
 * the URL into APK_FILE_NAME there. The same directory path is shared with ApkInstaller through
 * getStoreDir. Helpers also check whether the system download provider is enabled and open its app
 * settings screen when that screen resolves.
 */
package com.zalrerel.xinke.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.zalrerel.xinke.constant.UpdateConstants;

import java.io.File;

/**
 * 更新版本：准备工作
 */

public class ApkUpdater {

    /**
     * Only forwards to downloadApk. It must run on a thread with a Looper, normally the main
     * thread, because DownloadDialog creates a Handler and shows a dialog.
     */
    public static void startDownload(Context context, String url) {
        downloadApk(context, url);
    }

    /**
     * Opens the system details screen for the download provider package and does nothing if no
     * activity can handle it, so no ActivityNotFoundException is raised.
     */
    private static void openDownloadSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
        if (isIntentResolvable(context, intent)) {
            context.startActivity(intent);
        }
    }

    /**
     * True when at least one activity matches with default-category matching, which is how
     * startActivity resolves an implicit intent.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        return context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0;
    }

    /**
     * The DEFAULT and ENABLED states count as enabled. Any disabled state, or any exception such
     * as the package not existing, gives false.
     */
    private static boolean isDownloadManagerEnabled(Context context) {
        try {
            int state = context.getPackageManager()
                    .getApplicationEnabledSetting("com.android.providers.downloads");
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Package-private so that ApkInstaller can rebuild the same path; it only builds the string
     * and creates nothing.
     */
    static String getStoreDir(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data"
                + File.separator + context.getPackageName() + File.separator + "files" + File.separator + Environment.DIRECTORY_DOWNLOADS;
    }

    public static void downloadApk(Context context, String downloadUrl) {
        // Resolves to Android/data/<package>/files/Download on external storage. installApk looks
        // the file up through getStoreDir too. The mkdirs result is not
        // checked here; DownloadThread checks the directory again.
        String storeDir = getStoreDir(context);
        File fileStore = new File(storeDir);
        if (!fileStore.exists()) {
            fileStore.mkdirs();
        }
        // Full target path, for example
        // <external>/Android/data/<package>/files/Download/xinke.apk.
        String savefile = fileStore.getAbsolutePath() + File.separator + UpdateConstants.APK_FILE_NAME;
        // The dialog's constructor already starts the download thread, so the transfer begins even
        // if show fails.
        DownloadDialog downloadDialog = new DownloadDialog(context, downloadUrl, savefile);
        downloadDialog.show();
    }
}
