/*
 * Shared setup for the app's Robolectric tests. Before each test it starts a fresh MockWebServer,
 * points the JVM proxy properties at it and empties the external storage folder. After each test
 * it clears the properties and stops the server. Tests register replies with reply, start
 * MainActivity with startApp, reach its web view and the JavaScript object registered as
 * "control", and pump the main looper with idleUntil while background work finishes.
 */
package com.zalrerel.xinke;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zalrerel.xinke.widget.ProgressWebView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * A MockWebServer stands in for the portal, version and picture servers, reached as the app
 * reaches them: through the JVM's proxy settings. Each reply is chosen by a part of the URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** One external storage folder for the whole run, as on a device: FileProvider keeps its roots. */
    private static final File EXTERNAL_STORAGE = new File(System.getProperty("java.io.tmpdir"), "xinke-external-" + ProcessHandle.current().pid());
    /**
     * JUnit makes a new instance for each test, so each test gets its own server and reply table.
     */
    protected final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because the dispatcher runs on the server's threads while the test thread adds
     * replies. Iteration order is unspecified, so if two parts both match one request, which reply
     * is chosen is not fixed.
     */
    private final Map<String, MockResponse> replies = new ConcurrentHashMap<>();
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, MockResponse> reply : replies.entrySet()) {
                    // Proxied requests carry the full URL in the request line, so a part can
                    // include the host as well as the path.
                    if (request.getRequestLine().contains(reply.getKey())) {
                        return reply.getValue();
                    }
                }
                // Any request with no matching part gets a 404, which tests use for missing files.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set before the app makes any request, so its connections go to the server whatever host
        // the URL names.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        // The folder outlives a test, so files left by the previous test are removed first.
        if (EXTERNAL_STORAGE.exists()) {
            try (Stream<Path> files = Files.walk(EXTERNAL_STORAGE.toPath())) {
                // Reverse path order visits children before their parents, so each folder is
                // already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL_STORAGE.toPath());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so later code in the same JVM does not send requests to a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * A later call with the same part replaces the earlier reply.
     */
    protected void reply(String urlPart, MockResponse response) {
        replies.put(urlPart, response);
    }

    protected MainActivity startApp() {
        // setup takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static ProgressWebView webView(MainActivity activity) {
        return activity.findViewById(R.id.wv_ad);
    }

    protected static MainActivity.JavascriptBridge bridge(MainActivity activity) {
        // Fetches the object the activity registered under "control" and casts it to the bridge
        // type.
        return (MainActivity.JavascriptBridge) shadowOf(webView(activity)).getJavascriptInterface("control");
    }

    /** Runs the main looper, as Android would, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 10 seconds and runs posted main-thread work each round,
        // because results of background work arrive as messages on the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
