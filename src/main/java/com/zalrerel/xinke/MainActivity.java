/*
 * Hosts a web portal in a WebView and connects it to device features. onCreate configures the
 * WebView and installs a client that rewrites one chat link into an app intent and fills in the
 * saved login after the first page loads. It also installs a chrome client that routes page
 * file-chooser requests through a permission check to a camera/gallery picker, and registers the
 * "control" JavaScript object before loading the login page and requesting version info. The
 * picked image returns through onActivityResult, where it is downscaled, recompressed and inserted
 * into MediaStore before the pending web callback gets its Uri. Version results arrive in
 * showResult and can lead to a permission request and an APK download; the back key walks web
 * history before exiting.
 */
package com.zalrerel.xinke;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.zalrerel.xinke.api.FileDownloadApi;
import com.zalrerel.xinke.base.BaseView;
import com.zalrerel.xinke.bean.VersionUpdateBean;
import com.zalrerel.xinke.constant.ApiConstants;
import com.zalrerel.xinke.dialog.VersionUpdateDialog;
import com.zalrerel.xinke.listener.UpdateListener;
import com.zalrerel.xinke.presenter.VersionPresenter;
import com.zalrerel.xinke.update.ApkUpdater;
import com.zalrerel.xinke.util.ResponseParser;
import com.zalrerel.xinke.util.Logger;
import com.zalrerel.xinke.util.PreferenceUtil;
import com.zalrerel.xinke.util.UrlUtil;
import com.zalrerel.xinke.util.ToastUtil;
import com.zalrerel.xinke.widget.ProgressWebView;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;

public class MainActivity extends com.trello.rxlifecycle2.components.RxActivity implements BaseView {
    /**
     * Milliseconds within which a second back press on the second history entry exits instead of
     * showing the toast again.
     */
    private static final long BACK_PRESS_INTERVAL = 2000L;

    private ProgressWebView webView;

    public RxPermissions rxPermissions;
    private String userName;

    /**
     * Matched in onActivityResult to recognise the chooser result; it is never reassigned.
     */
    private int fileChooserRequestCode = 1234;
    /**
     * Set by the legacy openFileChooser path and answered with a single Uri; onActivityResult
     * checks it before filePathCallback.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Set by onShowFileChooser and answered with a Uri array or null; set back to null once
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Where the camera is told to write its photo; it also serves as the fallback when the result
     * carries no data Uri.
     */
    private Uri cameraImageUri;
    /**
     * Reset on every onShowFileChooser and read only when neither callback is pending.
     */
    private boolean fileChooserCancelled;
    private String cameraImagePath; // 实际保存的文件路径
    /**
     * Once set, the same path is reused, so every camera capture writes to the same file.
     */
    private String savedImagePath; // 上次保存的文件路径
    private String pendingImageUrl;


    /**
     * Limits the auto-login script to the first onPageFinished.
     */
    private boolean firstPageLoad = true;

    private VersionPresenter versionPresenter;
    private VersionUpdateBean versionInfo;

    private long lastBackPressTime = 0;
    private JavascriptBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden at start and lets the window shrink around it once it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.wv_ad);
        rxPermissions = new RxPermissions(this);
        // 初始化 WebView
        WebSettings webSettings = webView.getSettings();

        // 确保 WebSettings 不为 null
        if (webSettings != null) {
            // 启用 JavaScript
            webSettings.setJavaScriptEnabled(true);
            // 禁用 WebView 的缩放功能
            webSettings.setBuiltInZoomControls(false);
            // 启用 JavaScript 中打开新窗口
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // 允许 HTTP 和 HTTPS 混合内容
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            //设置WebView的默认字符编码格式
            webSettings.setDefaultTextEncodingName("utf-8");
            //启用宽视图模式
            webSettings.setUseWideViewPort(true);
            //启用概览模式
            webSettings.setLoadWithOverviewMode(true);
            //启用地理位置
            webSettings.setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean status = false;
                // Only URLs containing this prefix are rewritten: the prefix becomes an app
                // scheme, the original query is kept, and true stops the WebView from loading the
                // original URL. Every other URL returns false and loads normally.
                if (url != null && url.contains("http://wpa.qq.com/msgrd?")) {
                    url = url.replace("http://wpa.qq.com/msgrd?", "mqqwpa://im/chat?chat_type=wpa&");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    status = true;
                }
                return status;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Both branches defer to the default handling, so no request is ever replaced with
                // a custom response.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    return super.shouldInterceptRequest(view, url);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The flag is cleared before the script runs, so later page loads never send the
                // credentials again.
                if (firstPageLoad) {
                    firstPageLoad = false;

                    //进入页面后自动登录
                    String userName = PreferenceUtil.getInstance().getUsername();
                    String password = PreferenceUtil.getInstance().getPassword();
                    // JSONObject.quote wraps the value in quotes and escapes it, so a"b becomes
                    // "a\"b" and cannot end the argument early. The page must define setLoginInfo
                    // for this call to take effect.
                    if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                        // 以 JS 字符串字面量传入，避免引号破坏脚本
                        webView.loadUrl("javascript:setLoginInfo(" + JSONObject.quote(userName) + "," + JSONObject.quote(password) + ")");
                    }
                }

            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // Unlike onShowFileChooser, this path opens the chooser directly without a permission
            // check.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                Logger.debug("AppLog", "运行方法 openFileChooser-1");
                uploadMessage = valueCallback;
                openImageChooser();
            }

            // The accept type and capture hints are ignored; every variant ends in the
            // single-argument form.
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooser(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openFileChooser(valueCallback);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // A request still pending is answered with null first, so the page's earlier
                // chooser completes before the new callback replaces it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                filePathCallback = callback;
                fileChooserCancelled = false;
                // Returning true commits to answering the callback later, through
                // checkCameraPermission and then onActivityResult or the denial branch.
                checkCameraPermission();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            // 自动允许网页获取地理位置
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (callback != null) {
                    // The second argument grants access and the third is false, so the grant is
                    // not remembered for the origin.
                    callback.invoke(origin, true, false);
                }
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        });
        // Registered before the first loadUrl, so the login page can already reach the control
        // object.
        initJsBridge();

        webView.loadUrl("http://www.portal.example/login_app.jsp");

        versionPresenter = new VersionPresenter(this);
        // The result comes back through showResult, keyed by the same VERSION_API_PATH.
        versionPresenter.checkVersion(ApiConstants.VERSION_API_PATH, "1");

    }

    @SuppressLint("JavascriptInterface")
    private void initJsBridge() {
        jsBridge = new JavascriptBridge(this);
        // Page scripts reach the annotated JavascriptBridge methods through a global object named
        // control.
        webView.addJavascriptInterface(jsBridge, "control");
    }

    public class JavascriptBridge {

        WeakReference<MainActivity> activityRef;

        JavascriptBridge(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * WebView calls these methods on its own background thread, not the main thread.
         */
        @android.webkit.JavascriptInterface
        public void saveInfo(String userName, String pwd) {
            // This writes the outer activity's field directly and stores both values through
            // PreferenceUtil, which onPageFinished reads on a later first load.
            MainActivity.this.userName = userName;
            PreferenceUtil.getInstance().saveLoginInfo(userName, pwd);
        }

        @android.webkit.JavascriptInterface
        public void clearInfo() {
            MainActivity.this.finish();
        }
        @android.webkit.JavascriptInterface
        public String isApp() {
            // Lets the page detect that it is running inside the app.
            return "1";
        }

        @android.webkit.JavascriptInterface
        public void savePicture(String url) {
            // Any exception thrown while setting up the download is printed and goes no further,
            // so the page's call always returns normally.
            try {
                downloadPicture(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Resolves the camera output file, then offers a gallery pick with the camera as an extra
     * choice, and waits for the result in onActivityResult.
     */
    private void openImageChooser() {
        // 设置存储路径为外部存储的Pictures目录
        String saveDir = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator;

        // The first call picks the file temp.jpg in the external Pictures directory and stores
        // that path in savedImagePath; later calls reuse it.
        if (TextUtils.isEmpty(savedImagePath)) {
            // 如果savedImagePath为空，使用默认路径
            cameraImagePath = saveDir + "temp.jpg";
            savedImagePath = cameraImagePath;
        } else {
            // 使用上次保存的路径
            cameraImagePath = savedImagePath;
        }

        // 创建本地图片存储对象
        File imageFile = new File(cameraImagePath);
        /**
         * 相机拍摄
         */
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //获取本地图片存储路径Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N on, file Uris cannot be passed to other apps, so a FileProvider
            // content Uri is used. Its authority must match a provider declared as the application
            // id plus ".fileprovider".
            cameraImageUri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".fileprovider", imageFile);
        } else {
            cameraImageUri = Uri.fromFile(imageFile);
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        /**
         * 文件选择
         */
        Intent chooserIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        /**
         * 合并拍照和选择文件功能
         */
        Intent returnCaptureIntent = Intent.createChooser(chooserIntent, "Image Chooser");
        // The gallery pick is the main chooser target, and the capture intent appears beside it as
        // an extra option.
        returnCaptureIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
        startActivityForResult(returnCaptureIntent, fileChooserRequestCode);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When neither callback is pending, the result is dropped and pendingImageUrl is only
        // cleared if fileChooserCancelled is false.
        if (requestCode == fileChooserRequestCode) {
            if (uploadMessage != null) {
                handleSingleFileResult(resultCode, intent);
            } else if (filePathCallback != null) {
                handleMultiFileResult(resultCode, intent);
            } else {
                if(!fileChooserCancelled) {
                    pendingImageUrl = null;
                }
            }
        }
    }

    private void handleSingleFileResult(int resultCode, Intent intent) {
        if (Activity.RESULT_OK == resultCode) {
            if (intent != null) {
                // A gallery pick returns a data Uri; a camera capture with EXTRA_OUTPUT may return
                // none, so the camera file is used instead.
                Uri uriResult = intent.getData() != null ? intent.getData() : cameraImageUri;
                if (uriResult != null) {
                    try {
                        Bitmap bt = decodeSampledBitmap(MainActivity.this, uriResult);
                        // The page receives a new MediaStore Uri for the downscaled copy, not the
                        // original. If decoding or insertion fails, including when insertImage
                        // returns null and parsing throws, the callback gets null.
                        Uri path = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bt, null, null));
                        uploadMessage.onReceiveValue(path);

                    } catch (Exception e) {
                        e.printStackTrace();
                        uploadMessage.onReceiveValue(null);
                    }
                } else {
                    uploadMessage.onReceiveValue(null);
                }
            } else {
                // A successful result with no intent is treated as a camera capture into
                // cameraImageUri.
                try {
                    Bitmap bt = decodeSampledBitmap(MainActivity.this, cameraImageUri);
                    Uri path = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bt, null, null));
                    uploadMessage.onReceiveValue(path);
                } catch (Exception e) {
                    e.printStackTrace();
                    uploadMessage.onReceiveValue(null);
                }
            }
        } else {
            uploadMessage.onReceiveValue(null);
        }
        // Clearing the callback lets the next chooser result go to whichever callback is set then.
        uploadMessage = null;
    }

    /**
     * Mirrors handleSingleFileResult but wraps the Uri in a one-element array for the
     * Lollipop-style callback.
     */
    private void handleMultiFileResult(int resultCode, Intent intent) {
        Logger.debug("AppLog", "返回调用方法--chooseAbove");

        if (Activity.RESULT_OK == resultCode) {
            if (intent != null) {
                Uri uriResult = intent.getData() != null ? intent.getData() : cameraImageUri;
                if (uriResult != null) {
                    try {
                        Bitmap bt = decodeSampledBitmap(MainActivity.this, uriResult);
                        Uri path = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bt, null, null));
                        filePathCallback.onReceiveValue(new Uri[]{path});
                    } catch (Exception e) {
                        e.printStackTrace();
                        filePathCallback.onReceiveValue(null);
                    }
                } else {
                    filePathCallback.onReceiveValue(null);
                }
            } else {
                try {
                    Bitmap bt = decodeSampledBitmap(MainActivity.this, cameraImageUri);
                    Uri path = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bt, null, null));
                    filePathCallback.onReceiveValue(new Uri[]{path});
                } catch (Exception e) {
                    e.printStackTrace();
                    filePathCallback.onReceiveValue(null);
                }
            }
        } else {
            filePathCallback.onReceiveValue(null);
        }
        // Cleared once answered, so onShowFileChooser will not answer it again with null.
        filePathCallback = null;
    }

    /**
     * 获取Uri对应的位图，按比例缩放后再压缩
     */
    public static Bitmap decodeSampledBitmap(Activity context, Uri uri) throws IOException {
        // Landscape or square images are sampled by width against 480, and portrait images by
        // height against 800 (480 * 800 / 480). For example, 1920x1080 gives 1920 / 480 = 4, and
        // 3000x4000 gives 4000 / 800 = 5, which BitmapFactory rounds down to a power of two.
        int SIZE = 480; //最终缩放的尺寸
        InputStream in = context.getContentResolver().openInputStream(uri);

        //获取图片的宽和高
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, which uses up the stream, so the image is
        // reopened below for the real decode.
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        int width = options.outWidth;
        int height = options.outHeight;
        // BitmapFactory reports -1 when it cannot read the size, and the method then returns null
        // without decoding.
        if (width == -1 || height == -1) {
            return null;
        }

        //计算缩放比例
        int sample = 1;
        if (width >= height && width > SIZE) {
            sample = (int) (width / (SIZE * 1f));
        } else if (width < height && height > SIZE * 800f / 480) {
            sample = (int) (height / (SIZE * 800f / 480));
        }
        // This keeps inSampleSize at least 1 whenever the truncated division gives 0.
        if (sample <= 0) {
            sample = 1;
        }

        //根据缩放比例获取Bitmap对象
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        in = context.getContentResolver().openInputStream(uri);
        Bitmap target = BitmapFactory.decodeStream(in, null, opts);
        in.close();

        // compressBitmap returns either its input or a new bitmap; the scaled copy is recycled
        // only when a new one came back, so the result is never recycled.
        Bitmap ret = compressBitmap(target); //压缩图片
        if (target != null && target != ret) {
            try {
                target.recycle(); //结束后对临时副本进行图片回收
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * 将缩放后的bitmap循环压缩，直到JPEG数据不超过2048KB
     *
     * @param bitmap 缩放后的图片
     */

    public static Bitmap compressBitmap(Bitmap bitmap) {

        // Stays null, and is returned as null, when compression or decoding throws; that includes
        // a null input, because the exception is caught.
        Bitmap bitmapReturn = null;
        int SIZE = 2048; //最大大小(KB)
        ByteArrayInputStream inputStream = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            // Sizes are measured in whole KB through integer division, so anything up to 2048 KB
            // returns the input bitmap unchanged.
            if (outputStream.toByteArray().length / 1024 > SIZE) {
                int quality = 100; //压缩参数
                // The first pass encodes again at quality 100, then at 95, 90 and so on, stopping
                // at the first output of 2048 KB or less. For example, if quality 100 gives 3000
                // KB and 90 gives 2000 KB, three encodings are made. The result is decoded back
                // from those JPEG bytes.
                while (outputStream.toByteArray().length / 1024 > SIZE) {
                    outputStream.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                    quality -= 5;
                }
                inputStream = new ByteArrayInputStream(outputStream.toByteArray());
                bitmapReturn = BitmapFactory.decodeStream(inputStream, null, null);
            } else {
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmapReturn;
    }

    private void checkCameraPermission() {
        // Before Jelly Bean there is no runtime permission step, so the chooser opens at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            openImageChooser();
            return;
        }
        String permissions[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        // RxPermissions emits true only when all three permissions are granted.
        rxPermissions.request(permissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    openImageChooser();
                } else {
                    ToastUtil.show("拍照时需要存储权限");
                    // On denial the page's callback gets null, so its file input is not left
                    // waiting.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            }
        });

    }


    @Override
    public void showToast(String msg) {

    }

    @Override
    public void showLoading() {

    }


    @Override
    public void showFailure(String errorCode, String errorMsg, String method) {

    }

    @Override
    public void showResult(String method, Object result, String msg) {
        // An update dialog appears only when the type is not "0" and the URL ends in ".apk"; any
        // dialog action leads to the storage permission check.
        if (ApiConstants.VERSION_API_PATH.equals(method)) {
            versionInfo = (VersionUpdateBean) result;
            if (versionInfo != null) {
                if (!"0".equals(versionInfo.type)) {
                    if (versionInfo.url != null && versionInfo.url.endsWith(".apk")) {
                        VersionUpdateDialog updateDialog = new VersionUpdateDialog(this, versionInfo.new_version, versionInfo.info, versionInfo.type);
                        updateDialog.setListener(new UpdateListener() {
                            @Override
                            public void onAction(int actionId, Object obj) {
                                checkStoragePermission();
                            }
                        });
                        updateDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Before Jelly Bean the download starts at once; otherwise it starts only if both storage
     * permissions are granted.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            downloadUpdate();
            return;
        }
        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        rxPermissions.request(permissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    downloadUpdate();
                } else {
                    ToastUtil.show(R.string.permission_write_storage);
                }
            }
        });
    }

    /**
     * Both type branches call the same download with the stored URL, and nothing happens before
     * versionInfo is set.
     */
    private void downloadUpdate() {
        if (versionInfo != null) {
            if ("2".equals(versionInfo.type)) {
                ApkUpdater.startDownload(this, versionInfo.url);
            } else {
                ApkUpdater.startDownload(this, versionInfo.url);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key; only when isExit is set does super.onKeyDown handle it,
        // which ends the activity for back.
        boolean ret = true;
        boolean isExit = false;
        //如果按下的是返回按钮、和页面可以后退
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            //获取历史记录
            WebBackForwardList forwardList = webView.copyBackForwardList();
            if (forwardList != null) {
                //当前历史对象的索引
                int currentIndex = forwardList.getCurrentIndex();
                // When the current history index is 1, the first press shows a toast and records
                // the time, and a second press within 2000 ms exits. For example, presses at 0 ms
                // and 1500 ms exit, while presses at 0 ms and 2500 ms show the toast twice. Deeper
                // entries simply go back one page.
                if (currentIndex == 1) {
                    //两次点击返回间隔大于2s，提示点击将退出应用
                    //否则退出应用
                    if (System.currentTimeMillis() - lastBackPressTime > BACK_PRESS_INTERVAL) {
                        lastBackPressTime = System.currentTimeMillis();
                        ToastUtil.show("再次点击将退出应用");
                    } else {
                        isExit = true;
                    }
                } else {
                    webView.goBack();
                }
            } else {
                webView.goBack();
            }

        } else {
            // This branch covers back with no web history and every other key.
            isExit = true;
        }

        if (isExit) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        //清理浏览器资源
        try {
            webView.clearCache(true);//清理缓存
            webView.clearFormData();//清理自动完成填充表单数据
            webView.clearMatches();//清除查找匹配项
            webView.clearSslPreferences();//清除ssl
            webView.clearDisappearingChildren();//清除正在消失的子视图
            webView.clearHistory();//清除前进后退列表
            webView.clearAnimation();//清除动画
            //释放浏览器所有资源
            webView.loadUrl("about:blank");
            // The blank page is loaded before the WebView is detached from its parent and
            // destroyed; any failure along the way is printed and teardown continues to
            // super.onDestroy.
            webView.removeAllViews();
            webView.freeMemory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    public void downloadPicture(String url) {
        // Empty URLs and URLs whose base cannot be extracted are ignored without any toast.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String baseUrl = UrlUtil.getBaseUrl(url);
        if (TextUtils.isEmpty(baseUrl)) {
            return;
        }
        // A new Retrofit and OkHttpClient are built for every call. Retrofit rejects a base URL
        // that does not end in "/", and that exception reaches savePicture's catch.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        FileDownloadApi downloadApi = retrofit.create(FileDownloadApi.class);
        // The base is removed to leave a relative path: for a base B, the URL B + "img/1.jpg"
        // requests "img/1.jpg". The download and ResponseParser run on the io scheduler.
        downloadApi.downloadFile(url.replace(baseUrl, "")).subscribeOn(Schedulers.io())
                .map(new Function<ResponseBody, Boolean>() {
                    @Override
                    public Boolean apply(ResponseBody responseBody) throws Exception {
                        return ResponseParser.parseBody(responseBody);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean saved) throws Exception {
                        // The toast runs on the main thread, shows success only when parseBody
                        // returned true, and shows failure for false or any error.
                        ToastUtil.show(saved ? R.string.save_success : R.string.save_failure);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtil.show(R.string.save_failure);
                    }
                });
    }
}
