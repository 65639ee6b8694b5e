/*
 * Exercises the self-update path end to end against the base class's server. A version reply makes
 * MainActivity show an update dialog. Tapping update opens a download dialog that tracks progress
 * while the APK is written under the app's external Download folder, and the install step then
 * starts an installer intent. ApkInstaller's signature, package and version checks, ApkUpdater's
 * error toasts and stopping a DownloadThread are also tested on their own.
 */
package com.zalrerel.xinke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrerel.xinke.bean.VersionUpdateBean;
import com.zalrerel.xinke.update.ApkInstaller;
import com.zalrerel.xinke.update.ApkUpdater;
import com.zalrerel.xinke.update.DownloadThread;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

public class UpdateFlowTest extends AppTestBase {
    /**
     * Served only where updateTapDownloadsAndInstalls registers a reply for it; other tests use it
     * just as a URL ending in .apk.
     */
    private static final String APK_URL = "http://api.example/download/xinke.apk";

    /**
     * Builds a success reply whose info holds two lines joined by an escaped newline, which the
     * dialog shows as two children of its content layout.
     */
    private void replyVersion(String type, String url) {
        reply("home/getVersion", new MockResponse().setBody("{\"code\":\"1\",\"message\":\"ok\",\"data\":{\"new_version\":\"1.1\","
                + "\"type\":\"" + type + "\",\"info\":\"修复问题\\n优化体验\",\"url\":\"" + url + "\"}}"));
    }

    /**
     * The version reply arrives asynchronously, so this waits for a dialog that is both created
     * and showing.
     */
    private static Dialog shownDialog() throws InterruptedException {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The test expects the download here: the app's external files folder, Download subfolder,
     * named xinke.apk.
     */
    private File apkFile() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files/Download/xinke.apk");
    }

    /** What a device's package manager would know: the file and the installed app signed alike. */
    private void signAlike(File apk) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Any bytes work, as long as the archive and the installed app carry the same signature.
        Signature signature = new Signature(new byte[] {7, 7, 7});
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {signature};
        // Keyed by path, so the archive info is returned for this path even before the file is
        // written.
        packageManager.setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // Changes the installed package's record in place so both sides match.
        packageManager.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {signature};
    }

    @Test
    public void versionReplyShowsTheUpdateDialog() throws Exception {
        // Type "1" is an optional update: the dialog can be dismissed and shows its no button.
        replyVersion("1", APK_URL);
        startApp();
        Dialog dialog = shownDialog();
        // The title joins its prefix with new_version, 1.1 here.
        assertEquals("发现新版本：1.1", ((TextView) dialog.findViewById(R.id.dialog_update_version)).getText().toString());
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.dialog_update_content_ll)).getChildCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_update_no).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
    }

    @Test
    public void forcedUpdateCannotBeCancelledAndOtherRepliesShowNothing() {
        MainActivity activity = startApp();
        VersionUpdateBean version = new VersionUpdateBean();
        version.type = "2";
        version.url = APK_URL;
        // showResult is called directly with the version action key, skipping the network.
        activity.showResult("home/getVersion", version, "");
        Dialog forced = ShadowDialog.getLatestDialog();
        // Type "2" is a forced update: the no button is gone and the dialog cannot be cancelled.
        assertEquals(View.GONE, forced.findViewById(R.id.dialog_update_no).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        forced.findViewById(R.id.dialog_update_now).performClick();
        // The dialog stays up after the update tap, so a forced update cannot be left that way.
        assertTrue(forced.isShowing());

        // Type "0", and type "1" with a .zip URL, show no new dialog, so the latest dialog is
        // still the forced one.
        version.type = "0";
        activity.showResult("home/getVersion", version, "");
        version.type = "1";
        version.url = "http://api.example/download/xinke.zip";
        activity.showResult("home/getVersion", version, "");
        assertSame(forced, ShadowDialog.getLatestDialog());
    }

    @Test
    public void updateTapDownloadsAndInstalls() throws Exception {
        // 10000 bytes with a non-zero last byte, so a truncated copy would fail the comparison.
        byte[] apk = new byte[10000];
        apk[9999] = 9;
        replyVersion("1", APK_URL);
        reply("download/xinke.apk", new MockResponse().setBody(new Buffer().write(apk)));
        // Storage permissions are granted so the tap leads straight to the download.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Signed alike before the file exists, so the install check passes once the file is
        // written.
        signAlike(apkFile());
        MainActivity activity = startApp();
        Dialog update = shownDialog();
        update.findViewById(R.id.dialog_update_now).performClick();
        // A new dialog takes over from the update dialog for the download.
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download.isShowing() && download != update);
        // The download dialog closes by itself once the file is complete.
        idleUntil(() -> !download.isShowing());
        assertEquals("100%", ((TextView) download.findViewById(R.id.down_rate)).getText().toString());
        assertTrue(((ProgressBar) download.findViewById(R.id.pb)).getProgress() > 75);
        // 10000 bytes shown in megabytes to two decimals reads 0.01M.
        assertEquals("0.01M", ((TextView) download.findViewById(R.id.down_size)).getText().toString());
        assertArrayEquals(apk, Files.readAllBytes(apkFile().toPath()));
        // After the download, the installer intent is started from the activity.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void installOpensTheApkSignedLikeTheAppAndRefusesOthers() throws Exception {
        File apk = apkFile();
        apk.getParentFile().mkdirs();
        // A one-byte file has no registered archive info, so it is refused with a failure toast
        // and no installer.
        Files.write(apk.toPath(), new byte[] {1});
        ApkInstaller.installApk(app);
        assertEquals(app.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once signed alike, the same file opens the installer.
        signAlike(apk);
        ApkInstaller.installApk(app);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A content Uri from the app's FileProvider, with the read flag set so the installer can
        // open it.
        assertEquals("com.zalrerel.bbzhuan.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void isNewerVersionOnlyForAHigherBuildOfThisApp() {
        // Only the archive's package name and versionCode are set here.
        PackageInfo downloaded = new PackageInfo();
        downloaded.packageName = app.getPackageName();
        downloaded.versionCode = 11;
        // versionCode 11 counts as newer; 10 does not and shows the download_new_version toast.
        assertTrue(ApkInstaller.isNewerVersion(downloaded, app));
        downloaded.versionCode = 10;
        assertFalse(ApkInstaller.isNewerVersion(downloaded, app));
        assertEquals(app.getString(R.string.download_new_version), ShadowToast.getTextOfLatestToast());
        // A different package is refused with the apk_error toast, and null simply gives false.
        downloaded.packageName = "com.other.app";
        assertFalse(ApkInstaller.isNewerVersion(downloaded, app));
        assertEquals(app.getString(R.string.apk_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ApkInstaller.isNewerVersion(null, app));
        // No archive info is registered for this path and no file exists, so the lookup returns
        // null.
        assertNull(ApkInstaller.getArchivePackageInfo(app, apkFile().getAbsolutePath()));
    }

    @Test
    public void downloadErrorsToastTheirMessageAndClose() throws Exception {
        // Each case pairs a download URL with the toast it should produce: an empty URL, a
        // non-http scheme, and a URL the server answers with 404.
        String[][] cases = {
                {"", app.getString(R.string.invalid_url)},
                {"ftp://api.example/xinke.apk", app.getString(R.string.network_or_url_fail)},
                {"http://api.example/missing.apk", app.getString(R.string.network_or_url_fail)},
        };
        MainActivity activity = startApp();
        for (String[] error : cases) {
            // Reset so the wait sees this case's toast and not the previous one.
            ShadowToast.reset();
            ApkUpdater.startDownload(activity, error[0]);
            idleUntil(() -> error[1].equals(ShadowToast.getTextOfLatestToast()));
            // Every error also closes the download dialog.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // 100000 bytes sent 2048 at a time every 100 ms take about 49 steps, near 5 seconds. That
        // leaves time to cancel mid-download within idleUntil's 10-second limit.
        reply("slow.apk", new MockResponse().setBody(new Buffer().write(new byte[100000])).throttleBody(2048, 100, TimeUnit.MILLISECONDS));
        MainActivity activity = startApp();
        ApkUpdater.startDownload(activity, "http://api.example/slow.apk");
        Dialog download = shownDialog();
        // Waits for progress past 0% so the download thread is surely running.
        idleUntil(() -> !"0%".equals(((TextView) download.findViewById(R.id.down_rate)).getText().toString()));
        // The DownloadThread is found among all live threads.
        DownloadThread thread = (DownloadThread) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof DownloadThread).findFirst().get();
        // Setting the stopped state ends the download: the dialog closes and the cancel toast
        // shows.
        thread.setState(DownloadThread.STATE_STOPPED);
        idleUntil(() -> !download.isShowing());
        assertEquals(app.getString(R.string.cancel_download), ShadowToast.getTextOfLatestToast());
    }
}
