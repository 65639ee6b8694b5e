/*
 * Checks a downloaded package and hands it to the system installer. getArchivePackageInfo reads a
 * package file's manifest, and isNewerVersion accepts it only if it has this app's package name
 * and a higher versionCode than the installed copy. installApk opens the package saved by
 * ApkUpdater, but only after isSignedLikeInstalled confirms the same package name and the same set
 * of signing certificates. Most rejections store -1 under download_id in preferences, and most of
 * them also show a toast.
 */
package com.zalrerel.xinke.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.zalrerel.xinke.BuildConfig;
import com.zalrerel.xinke.R;
import com.zalrerel.xinke.constant.UpdateConstants;
import com.zalrerel.xinke.util.PreferenceUtil;
import com.zalrerel.xinke.util.ToastUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 安装更新
 */

public class ApkInstaller {
    /**
     * 获取下载的新版本安装包信息
     */
    public static PackageInfo getArchivePackageInfo(Context context, String filePath) {
        PackageManager pm = context.getPackageManager();
        // Returns null when the file is missing or cannot be parsed as a package.
        return pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
    }

    /**
     * Returns true only for a package named like this app with a strictly higher versionCode, so
     * an equal version counts as not newer. For example, archive 12 against installed 11 gives
     * true, while 11 against 11 gives false with the download_new_version toast.
     */
    public static boolean isNewerVersion(PackageInfo packageInfo, Context context) {
        if (packageInfo == null) {
            PreferenceUtil.getInstance().put("download_id", -1L);
        } else {
            String packageName = context.getPackageName();
            String downloadPackageName = packageInfo.packageName;
            if (downloadPackageName.equals(packageName)) {
                //同名称app包
                try {
                    PackageInfo installPackageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    if (packageInfo.versionCode > installPackageInfo.versionCode) {
                        return true;
                    } else {
                        ToastUtil.show(R.string.download_new_version);
                        PreferenceUtil.getInstance().put("download_id", -1L);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // If the installed package cannot be found, the stack trace is logged and
                    // false is returned, and download_id is left as it was.
                    e.printStackTrace();
                }

            } else {
                //包名称与已安装应用不同
                ToastUtil.show(R.string.apk_error);
                PreferenceUtil.getInstance().put("download_id", -1L);
            }
        }
        return false;
    }

    /**
     * 安装app
     */
    public static void installApk(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The file that ApkUpdater saves.
        File file = new File(ApkUpdater.getStoreDir(context), UpdateConstants.APK_FILE_NAME);
        // A missing file, a directory, or a package that fails the signature check is handled as a
        // failed download.
        if (file != null && file.isFile() && isSignedLikeInstalled(context, file)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".fileprovider", file);
                // NEW_TASK is needed because context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // addFlags keeps the NEW_TASK flag that was just set, where a second setFlags
                // would replace it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                context.startActivity(intent);

            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            PreferenceUtil.getInstance().put("download_id", -1L);
            ToastUtil.show(R.string.download_failed);
        }
    }

    /**
     * Compares the archive with the installed app. Both must have this app's package name and
     * non-empty signature lists, and the two lists must match as sets, so order and duplicates are
     * ignored. For example, archive {A} against installed {A} passes, and {A} against {A, B}
     * fails.
     */
    private static boolean isSignedLikeInstalled(Context context, File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            Set<Signature> archiveSigs = new HashSet<>(Arrays.asList(archiveInfo.signatures));
            Set<Signature> installedSigs = new HashSet<>(Arrays.asList(installed.signatures));
            return archiveSigs.equals(installedSigs);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
