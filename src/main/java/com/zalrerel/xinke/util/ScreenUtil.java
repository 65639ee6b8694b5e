/*
 * All callers share one static DisplayMetrics. Calling init again, for example with another
 * Context, replaces it for everyone.
 */
package com.zalrerel.xinke.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸：取自最近一次init的Context，之前为系统的显示参数
 */

public class ScreenUtil {
    private static DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return metrics.widthPixels;
    }

    public static int dp2px(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28.0, which casts
        // to 28. The cast truncates toward zero, so negative inputs do not round the same way.
        return (int) (dp * metrics.density + 0.5f);
    }
}
