/*
 * Saves a downloaded response body as a new .jpg in the Pictures folder of external storage and
 * reports success as a Boolean. It makes the folder first, then streams the body into a file named
 * by the current time. Any I/O failure deletes what was written before returning false.
 */
package com.zalrerel.xinke.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public class ResponseParser {

    /**
     * 将下载的图片写入外部存储的Pictures目录，成功返回true
     */
    public static Boolean parseBody(ResponseBody body) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        // Returns false without reading the body when the folder is missing and cannot be made.
        if (!FileUtil.createDir(dir.getPath())) {
            return false;
        }
        // Names are unique only to the millisecond, so two saves in the same millisecond write to
        // the same file.
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        // Both streams close even on failure, the output first because it was opened last.
        try (InputStream input = body.byteStream(); OutputStream output = new FileOutputStream(file)) {
            byte[] buffer = new byte[2048];
            int count;
            // read returns -1 at the end of the body. Each chunk of up to 2048 bytes is written
            // before the next is read, so a 5-byte body takes one pass.
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written file before reporting failure.
            file.delete();
            return false;
        }
    }
}
