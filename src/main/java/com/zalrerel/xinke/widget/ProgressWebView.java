/*
 * Declares the two-argument constructor that layout inflation calls, so the view can be placed in
 * XML.
 */
package com.zalrerel.xinke.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * activity_main中的WebView
 */

public class ProgressWebView extends WebView {

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
