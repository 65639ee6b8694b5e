/*
 * Shows download progress for an update package and starts the download itself. The constructor
 * builds a non-cancellable dialog and launches a DownloadThread that reports through a
 * ProgressHandler. Each message either updates the size, the percentage and the bar, or, on error,
 * shows a toast and closes the dialog. Reaching 100 percent closes the dialog and asks
 * ApkInstaller to install the saved file. dismissDialog detaches the handler so that no later
 * message acts on a closed dialog.
 */
package com.zalrerel.xinke.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrerel.xinke.R;
import com.zalrerel.xinke.util.ScreenUtil;
import com.zalrerel.xinke.util.ToastUtil;

import java.io.File;

/**
 * 下载对话框
 */

public class DownloadDialog {

    private Context context;
    private Dialog dialog;
    private View contentView;

    private TextView sizeView;
    private TextView rateView;
    private ProgressBar progressBar;
    private ProgressHandler handler;
    private DownloadThread downloader;

    private String url;
    private String filePath;
    /**
     * Package size in MB, kept at 0 until the first report with a known size.
     */
    private float fileSizeMb = 0;

    /**
     * The download starts before show is called, so progress can arrive while the dialog is not
     * yet visible; such messages only update the views.
     */
    public DownloadDialog(Context context, String url, String filePath) {
        this.context = context;
        this.url = url;
        this.filePath = filePath;
        initViews();
        startDownload();
    }

    private void initViews() {
        dialog = new Dialog(context, R.style.CommonDialogStyle);
        // Back presses and outside touches do not close it; only an error message or completion
        // does.
        dialog.setCancelable(false);
        contentView = LinearLayout.inflate(context, R.layout.dialog_client_update, null);
        sizeView = contentView.findViewById(R.id.down_size);
        rateView = contentView.findViewById(R.id.down_rate);
        progressBar = contentView.findViewById(R.id.pb);
        // Shows 0.00 MB and 0% until the thread reports.
        sizeView.setText(String.format(context.getResources().getString(R.string.file_size), 0.00f));
        rateView.setText("0%");
    }

    /**
     * The old file is removed before the thread starts, and DownloadThread removes it again when
     * it begins.
     */
    private void startDownload() {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        // The handler is built on the constructing thread and uses that thread's Looper, so this
        // must run on a thread that has one, normally the main thread.
        handler = new ProgressHandler(this);
        downloader = new DownloadThread(context, handler, url, filePath);
        downloader.start();
    }

    public void show() {
        try {
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            // 宽度
            ScreenUtil.init(context);
            // Three quarters of the screen width; for example, 1080 px gives 810 px.
            int width = ScreenUtil.getScreenWidth() * 3 / 4;
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Static nested class with an explicit owner reference, which dismissDialog clears; a null
     * owner turns every later message into a no-op.
     */
    static class ProgressHandler extends Handler {

        DownloadDialog owner;

        ProgressHandler(DownloadDialog owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            if (owner == null) {
                return;
            }
            String message = msg.getData().getString("message");
            int size = msg.getData().getInt("size");
            // The "total" key carries the percentage, not a byte count; "size" is the content
            // length in bytes.
            int percent = msg.getData().getInt("total");
            int iserror = msg.getData().getInt("iserror");
            // iserror 1 marks an error or a stop. An empty message marks a stop with no reason,
            // since the thread sends "" after setState stops it, and shows the cancel_download
            // text.
            if (iserror == 1) {
                if (!TextUtils.isEmpty(message)) {
                    ToastUtil.show(message);
                    owner.dismissDialog();
                } else {
                    ToastUtil.show(owner.context.getResources().getString(R.string.cancel_download));
                    owner.dismissDialog();
                }
            } else {
                owner.updateProgress(size, percent);
            }
        }
    }

    private void updateProgress(int size, int percent) {
        // fileSizeMb 0 means the size is not shown yet. The first report with a known size fixes
        // it, e.g. 5,242,880 bytes gives 5.0; an unknown size (-1) is not shown.
        if (fileSizeMb == 0 && size > 0) {
            this.fileSizeMb = size / (1024f * 1024f);
            sizeView.setText(String.format(context.getResources().getString(R.string.file_size), fileSizeMb));
        }
        rateView.setText(percent + "%");
        // Below 100 only the bar moves. At 100 the dialog closes first, which detaches the
        // handler, and then the installer is launched once.
        if (percent < 100) {
            progressBar.setProgress(percent);
        } else {
            dismissDialog();
            ApkInstaller.installApk(context);
        }
    }

    /**
     * Also reached from error messages; errors while dismissing are logged.
     */
    private void dismissDialog() {
        try {
            // Clearing pending messages and detaching the handler keeps stale or later progress,
            // such as the final 100% report, from updating a closed dialog or installing twice.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.owner = null;
                handler = null;
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
