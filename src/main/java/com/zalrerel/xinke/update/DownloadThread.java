/*
 * Background thread that downloads a URL to a file and reports to a Handler. run validates the URL
 * and target directory, executes the request synchronously through HttpClientHolder, copies the
 * body in 2 KB chunks, and sends a message whenever the whole-number percentage changes. Every
 * exit ends with one final message: iserror 1 with a reason on failure, iserror 1 with an empty
 * message after an external stop, or percent 100 with the completion text. setCancelled pauses
 * reading and setState(STATE_STOPPED) ends the loop, both through fields that run also reads.
 */
package com.zalrerel.xinke.update;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.zalrerel.xinke.R;
import com.zalrerel.xinke.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 下载线程
 */

public class DownloadThread extends Thread {
    private Context context;

    public static final int STATE_STOPPED = 0;
    public static final int STATE_RUNNING = 1;
    /**
     * Written by run and by setState, which other threads call; the copy loop repeats while it is
     * STATE_RUNNING.
     */
    private int state;
    private String url;
    /**
     * While true, the loop stops reading but keeps spinning until state becomes STATE_STOPPED.
     */
    private boolean cancelled;

    private String filePath;
    private String message;
    private int percent;

    /**
     * 1 tells the handler that the message is an error or a stop; 0 means normal progress.
     */
    private int errorFlag;
    /**
     * Content length in bytes as the server reports it, or -1 when unknown; every message sends it
     * as "size".
     */
    private int fileSize;
    private Handler handler;

    public DownloadThread(Context context, Handler handler, String url, String filePath) {
        this.context = context;
        this.handler = handler;
        this.url = url;
        this.filePath = filePath;
        this.percent = 0;
        this.errorFlag = 0;
    }

    @Override
    public void run() {
        // Every counter is reset so a run starts clean, and the first message reports 0% before
        // any checks.
        state = STATE_RUNNING;
        percent = 0;
        errorFlag = 0;
        fileSize = 0;
        cancelled = false;

        notifyProgress();

        if (TextUtils.isEmpty(url)) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.invalid_url);
            notifyProgress();
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        // FileUtil.createDir is asked for the parent directory; a false result ends the run with
        // the save_file_fail message.
        if (!FileUtil.createDir(file.getParent())) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.save_file_fail);
            notifyProgress();
            return;
        }
        // Only http and https URLs pass isNetworkUrl.
        if (!URLUtil.isNetworkUrl(url)) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.network_or_url_fail);
            notifyProgress();
            return;
        }
        Request.Builder builder = new Request.Builder();
        try {
            // OkHttp's Request.Builder.url throws on a URL it cannot parse, and that case is
            // reported the same way as a bad URL.
            builder.url(url);
        } catch (Throwable e) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.network_or_url_fail);
            notifyProgress();
            return;
        }
        Request request = builder.build();
        Response response;
        try {
            // Blocks this thread until the response headers arrive; connection errors, including
            // the 30-second connect timeout, end up here.
            response = HttpClientHolder.execute(request);
        } catch (IOException e) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.network_or_url_fail);
            notifyProgress();
            return;
        }
        // A status outside 200 to 299 is closed at once, which releases the connection, and is
        // reported as a network or URL failure.
        if (!response.isSuccessful()) {
            response.close();
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.network_or_url_fail);
            notifyProgress();
            return;
        }
        InputStream input;
        FileOutputStream output = null;
        long total;
        try {
            // The cast to int limits sizes to under 2 GiB. An unknown size (-1) keeps the percent
            // at 0 until the download completes.
            fileSize = (int) response.body().contentLength();
            input = response.body().byteStream();
            total = 0;
        } catch (Throwable e) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.service_file_invalid);
            notifyProgress();
            return;
        }
        try {
            message = context.getResources().getString(R.string.file_downing);
            output = new FileOutputStream(file);
            // Fixed 2048-byte buffer, so each pass reads at most that much.
            byte[] buffer = new byte[2048];
            do {
                int count;
                if (!cancelled) {
                    count = input.read(buffer);
                    // read returns -1 at the end of the stream; 0 is also taken as the end.
                    if (count <= 0) {
                        break;
                    }
                    output.write(buffer, 0, count);
                } else {
                    // 已取消：不再读取，等待状态被置为停止
                    count = 0;
                }
                // In the cancelled branch count is 0, so total and percent stay where they are
                // while the loop waits.
                total += count;
                // total is a long, so total * 100 cannot overflow, and the division truncates. For
                // example, 2,048,000 of 5,000,000 bytes gives 40; a body longer than announced is
                // capped at 100 just below.
                int newPercent = fileSize > 0 ? (int) (total * 100 / fileSize) : 0;
                if (newPercent >= 100) {
                    newPercent = 100;
                }
                // A message goes out only when the whole percentage changes, so there is at most
                // one per percentage step, and none once a stop has been seen.
                if (state != STATE_STOPPED && newPercent != percent) {
                    percent = newPercent;
                    notifyProgress();
                }
            } while (state == STATE_RUNNING);
        } catch (Throwable e) {
            errorFlag = 1;
            state = STATE_STOPPED;
            message = context.getResources().getString(R.string.file_save_fail);
            notifyProgress();
            return;
        } finally {
            if (output != null) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An external setState(STATE_STOPPED) ends the loop with the state stopped. This reports
        // it as an error with an empty message, which DownloadDialog shows as a cancellation.
        if (state == STATE_STOPPED) {
            errorFlag = 1;
            message = "";
            notifyProgress();
            return;
        }

        // Normal end: percent is forced to 100, so a download of unknown size also reaches the
        // install step.
        state = STATE_STOPPED;
        message = context.getResources().getString(R.string.download_complete);
        percent = 100;
        notifyProgress();
    }

    /**
     * Only stops reading; the loop keeps running until setState(STATE_STOPPED) is also called.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Copies the current fields into a fresh Bundle for each message, so the handler gets a
     * snapshot, not live values.
     */
    public void notifyProgress() {
        Message msg = handler.obtainMessage();
        msg.what = 4;
        Bundle data = new Bundle();
        data.putInt("size", fileSize);
        data.putInt("total", percent);
        data.putString("message", message);
        data.putInt("iserror", errorFlag);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * Stopping a running thread also sets errorFlag, so the next message reports an error; any
     * other change only stores the new state.
     */
    public void setState(int state) {
        if (this.state == STATE_RUNNING && state == STATE_STOPPED) {
            errorFlag = 1;
        }
        this.state = state;
    }
}
