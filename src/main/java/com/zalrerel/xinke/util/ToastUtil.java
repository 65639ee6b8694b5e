/*
 * Shows short toasts through the application Context, so code without an Activity can use it.
 * show(int) resolves the string resource and passes it to show(String). As with any Toast, calls
 * need a thread with a Looper.
 */
package com.zalrerel.xinke.util;

import android.widget.Toast;

import com.zalrerel.xinke.app.TjtApplication;

/**
 * 短提示，经由应用的Context显示
 */

public class ToastUtil {

    public static void show(String message) {
        Toast.makeText(TjtApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }

    public static void show(int resId) {
        show(TjtApplication.getInstance().getString(resId));
    }
}
