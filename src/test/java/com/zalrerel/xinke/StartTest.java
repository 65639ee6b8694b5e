/*
 * Launches the app from its manifest launcher intent, with a MockWebServer as the HTTP proxy, and
 * checks the first screen. It expects MainActivity showing the login page in a web view with
 * JavaScript on, a bridge registered as "control", and a version check sent on start. The findings
 * are printed before the assertions, so a failing run still shows what happened.
 */
package com.zalrerel.xinke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;


import com.zalrerel.xinke.app.TjtApplication;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way Android does: the application and the launcher activity from the
 * manifest, created, started and resumed; a local server stands in for the version server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsAsAndroidDoes() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            // Set before the application and activity make requests, so the version check reaches
            // the server.
            System.setProperty("http.proxyHost", server.getHostName());
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            // The cast only holds while the manifest names TjtApplication as the application
            // class.
            TjtApplication app = (TjtApplication) RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class is read from the resolved intent rather than named, so the test
            // follows whatever the manifest declares.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            WebView webView = controller.get().findViewById(R.id.wv_ad);
            // Waits up to 10 seconds for the first request and gets null if none arrives, which
            // the printouts show as null.
            RecordedRequest versionCheck = server.takeRequest(10, TimeUnit.SECONDS);
            System.out.println("application created: " + TjtApplication.getInstance().getClass().getName());
            System.out.println("activity resumed: " + controller.get().getClass().getName());
            System.out.println("page loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("JavaScript on: " + webView.getSettings().getJavaScriptEnabled());
            System.out.println("bridge 'control': " + shadowOf(webView).getJavascriptInterface("control"));
            System.out.println("version check sent: " + (versionCheck == null ? null : versionCheck.getRequestLine()));
            assertTrue(controller.get() instanceof MainActivity);
            assertEquals("http://www.portal.example/login_app.jsp", shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
            assertNotNull(shadowOf(webView).getJavascriptInterface("control"));
            // Through a proxy the request line carries the absolute URL, with type and version
            // sent as query parameters of a GET.
            assertEquals("GET http://api.example/home/getVersion?type=1&version=1.0 HTTP/1.1", versionCheck.getRequestLine());
        }
    }
}
