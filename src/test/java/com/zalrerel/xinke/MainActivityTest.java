/*
 * Drives MainActivity through its web view the way a page and the system would. It covers calls on
 * the JavaScript bridge, the web view client's URL override and page-finished hook, the chrome
 * client's file choosers and geolocation prompt, the back key, and the static image helpers.
 * Pictures are served by the base class's server, and images the activity inserts into the media
 * store reach MediaStoreStandIn. Each test starts its own activities, and preferences saved by one
 * activity are seen by the next within a test.
 */
package com.zalrerel.xinke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

public class MainActivityTest extends AppTestBase {
    /**
     * This page is reported as finished in firstPageFinished. It is also what the activity loads
     * at start, so it stays the last loaded URL when nothing else is loaded.
     */
    private static final String LOGIN_PAGE = "http://www.portal.example/login_app.jsp";

    @Test
    public void rememberedLoginIsSentToTheFirstFinishedPageOfTheNextStart() {
        // The name holds a double quote to show escaping inside the JavaScript string literal.
        // me"x becomes "me\"x" in the setLoginInfo call made on the next activity's first finished
        // page.
        bridge(startApp()).saveInfo("me\"x", "pw");
        assertEquals("javascript:setLoginInfo(\"me\\\"x\",\"pw\")", firstPageFinished(startApp()));
        // After an empty name is saved, no setLoginInfo URL is loaded, so the last loaded page is
        // still the login page.
        bridge(startApp()).saveInfo("", "pw");
        assertEquals(LOGIN_PAGE, firstPageFinished(startApp()));
    }

    @Test
    public void pageHelpers() {
        // A fresh activity answers the page's isApp call with text, and clearInfo ends the
        // activity.
        MainActivity activity = startApp();
        assertEquals("1", bridge(activity).isApp());
        bridge(activity).clearInfo();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savePictureDownloadsIntoPictures() throws Exception {
        // Five known bytes, so the saved file can be compared byte for byte.
        byte[] picture = {1, 2, 3, 4, 5};
        // Only this path is served. Any other picture URL gets the base class's 404.
        reply("img.portal.example/pics/a.jpg", new MockResponse().setBody(new Buffer().write(picture)));
        MainActivity activity = startApp();
        // An unparsable URL and an empty URL must show no toast, which the count of one after the
        // valid save confirms.
        bridge(activity).savePicture("not a url");
        bridge(activity).savePicture("");
        bridge(activity).savePicture("http://img.portal.example/pics/a.jpg");
        // The download and save finish off the main thread, and the toast appears once their
        // result reaches the main looper.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // The base class empties external storage before each test, so exactly one file here means
        // one save.
        File[] saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
        // This path is not registered, so the server answers 404 and the save reports failure with
        // a second toast.
        bridge(activity).savePicture("http://img.portal.example/pics/missing.jpg");
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.save_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqChatLinksOpenTheQqApp() {
        MainActivity activity = startApp();
        ShadowWebView page = shadowOf(webView(activity));
        // A chat link is caught: the override returns true and starts a VIEW intent whose URI
        // rebuilds the link on the chat app's own scheme, carrying v and uin over unchanged.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView(activity), "http://wpa.qq.com/msgrd?v=3&uin=12345"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&v=3&uin=12345", intent.getDataString());
        // An ordinary portal page returns false, so the web view loads it itself and no activity
        // is started.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView(activity), "http://www.portal.example/a.jsp"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void imageUploadHandsThePickedImageToThePage() throws Exception {
        // Registered before the activity starts, so images the activity inserts into the media
        // store are taken by MediaStoreStandIn.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // With these granted, onShowFileChooser opens the chooser instead of taking the path in
        // imageUploadWithoutPermissionToasts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startApp();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        AtomicReference<Uri[]> handedBack = new AtomicReference<>();
        // handedBack records each value the activity passes to the page's callback.
        chrome.onShowFileChooser(webView(activity), handedBack::set, null);

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps a pick intent and offers camera capture as an extra choice. The
        // capture's output Uri comes from the app's FileProvider, so the camera gets a content Uri
        // to write to.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Intent capture = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zalrerel.bbzhuan.fileprovider", output.getAuthority());

        // A picked file yields a Uri under the media store authority, so the page gets the copy
        // inserted into MediaStoreStandIn rather than the picked file itself.
        File picked = writeImage(800, 600);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(MediaStore.AUTHORITY, handedBack.get()[0].getAuthority());

        // The picked Uri points at a file that does not exist. The callback gets null, overwriting
        // the previous Uri, so the page learns nothing was chosen.
        chrome.onShowFileChooser(webView(activity), handedBack::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.png"))));
        assertNull(handedBack.get());

        // takePhoto plants the photo file the camera would write, and a result with no data makes
        // the activity hand back that photo.
        takePhoto();
        chrome.onShowFileChooser(webView(activity), handedBack::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(MediaStore.AUTHORITY, handedBack.get()[0].getAuthority());

        // Cancelling also hands back null.
        chrome.onShowFileChooser(webView(activity), handedBack::set, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(handedBack.get());
    }

    @Test
    public void olderFileChooserHandsBackThePhotoOrNull() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MainActivity activity = startApp();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        AtomicReference<Uri> handedBack = new AtomicReference<>();
        ValueCallback<Uri> callback = handedBack::set;
        // openFileChooser is looked up by reflection because the public WebChromeClient type does
        // not declare it. The activity's client must keep it public with exactly this signature.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class);
        // No permissions are granted in this test, yet the single-Uri path still opens a chooser
        // and returns the photo from takePhoto.
        takePhoto();
        openFileChooser.invoke(chrome, callback);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(MediaStore.AUTHORITY, handedBack.get().getAuthority());

        // A missing picked file hands back null here too.
        openFileChooser.invoke(chrome, callback);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.png"))));
        assertNull(handedBack.get());
    }

    @Test
    public void imageUploadWithoutPermissionToasts() {
        MainActivity activity = startApp();
        // Starts as an empty array, so a null afterwards proves the callback was called with null.
        AtomicReference<Uri[]> handedBack = new AtomicReference<>(new Uri[0]);
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), handedBack::set, null);
        assertNull(handedBack.get());
        // The toast says storage permission is needed for taking photos.
        assertEquals("拍照时需要存储权限", ShadowToast.getTextOfLatestToast());
        // Something is started for a result, but it is not the chooser.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void geolocationIsAllowed() {
        MainActivity activity = startApp();
        AtomicReference<String> allowed = new AtomicReference<>();
        // Records origin, allow and retain as one string.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed.set(origin + " " + allow + " " + retain);
        shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://www.portal.example/", callback);
        // Access is granted for this request but not retained, so the choice is not remembered for
        // the origin.
        assertEquals("http://www.portal.example/ true false", allowed.get());
    }

    @Test
    public void backKeyGoesBackThenNeedsADoublePressToLeave() {
        MainActivity activity = startApp();
        ShadowWebView page = shadowOf(webView(activity));
        // Three pages of history, the last one current.
        page.pushEntryToHistory("http://www.portal.example/login_app.jsp");
        page.pushEntryToHistory("http://www.portal.example/home.jsp");
        page.pushEntryToHistory("http://www.portal.example/detail.jsp");
        // The first press goes back one page and keeps the activity open.
        pressBack(activity);
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The second press shows the exit prompt instead of going back, and a third press right
        // after finishes the activity.
        pressBack(activity);
        assertEquals("再次点击将退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyLeavesWhenThereIsNoHistory() {
        MainActivity activity = startApp();
        // With no history, one press is enough to finish.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decodeScalesAndCompressKeepsSmallImages() throws Exception {
        Activity activity = startApp();
        // Each size is reduced by a power of two: 1920x1080 by 4 to 480x270, 600x1600 by 2 to 300
        // wide, while 300x200 is decoded at full size.
        Bitmap wide = MainActivity.decodeSampledBitmap(activity, Uri.fromFile(writeImage(1920, 1080)));
        assertEquals(480, wide.getWidth());
        assertEquals(270, wide.getHeight());
        Bitmap tall = MainActivity.decodeSampledBitmap(activity, Uri.fromFile(writeImage(600, 1600)));
        assertEquals(300, tall.getWidth());
        Bitmap small = MainActivity.decodeSampledBitmap(activity, Uri.fromFile(writeImage(300, 200)));
        assertEquals(300, small.getWidth());
        // A small image comes back as the same object, not re-encoded.
        assertSame(small, MainActivity.compressBitmap(small));
    }

    @Test
    public void compressReencodesImagesOverTwoMegabytes() {
        // Random opaque colours with a fixed seed compress poorly and give the same pixels every
        // run, which pushes the encoded size past two megabytes.
        Bitmap noisy = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[2000 * 2000];
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        noisy.setPixels(pixels, 0, 2000, 0, 0, 2000, 2000);
        Bitmap compressed = MainActivity.compressBitmap(noisy);
        // The result is a new bitmap of the same width, so the size was reduced by re-encoding
        // rather than by scaling.
        assertTrue(compressed != noisy && compressed.getWidth() == 2000);
    }

    /**
     * Reports the login page as finished and returns the URL the activity last loaded, which stays
     * the login page if nothing new was loaded.
     */
    private static String firstPageFinished(MainActivity activity) {
        ShadowWebView page = shadowOf(webView(activity));
        page.getWebViewClient().onPageFinished(webView(activity), LOGIN_PAGE);
        return page.getLastLoadedUrl();
    }

    /**
     * Sends both down and up, as a real key press does.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Copies a fresh 800x600 PNG to Pictures/temp.jpg. Files.copy fails if that file already
     * exists, which the per-test storage reset prevents.
     */
    private void takePhoto() throws IOException {
        File photo = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/temp.jpg");
        photo.getParentFile().mkdirs();
        Files.copy(writeImage(800, 600).toPath(), photo.toPath());
    }

    private File writeImage(int width, int height) throws IOException {
        // A new ARGB_8888 bitmap starts fully transparent; only its dimensions matter to these
        // tests.
        File file = File.createTempFile("image", ".png", app.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stands in for the device's media provider, which MediaStore.insertImage writes to. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Counts inserts so each one returns a new Uri ending in 1, 2 and so on.
         */
        private int rows;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, String.valueOf(++rows)); }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Queries find nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) { return null; }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            try {
                // Each open gets a fresh temp file in the cache folder, so writes through the
                // returned descriptor succeed without touching any file the tests read.
                File file = File.createTempFile("media", ".jpg", getContext().getCacheDir());
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            } catch (IOException e) {
                // openFile may only throw FileNotFoundException, so an I/O failure is rethrown as
                // one with the same message.
                throw new java.io.FileNotFoundException(e.getMessage());
            }
        }
    }
}
