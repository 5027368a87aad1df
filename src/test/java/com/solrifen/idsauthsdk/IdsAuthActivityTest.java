/*
 * Robolectric tests that drive IdsAuthActivity against the local server that the StandIn rule
 * starts fresh for each test. Every test builds the activity with an oauthUrl and oauthAppId extra
 * and finds the WebView and its client through the view tree. Robolectric's shadow WebView only
 * records the URLs it is asked to load, so the tests call the client callbacks by hand. For a
 * sign-in, StandIn.load follows the server's redirect and the final URL is passed to
 * onPageFinished. The response lands on the main looper, so StandIn.idleUntil runs that looper
 * until the activity is finishing.
 */
package com.solrifen.idsauthsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class IdsAuthActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /**
     * setup() takes the activity through create and resume, so its views exist before a test looks
     * them up.
     */
    private static IdsAuthActivity start(String url) {
        Intent intent = new Intent().putExtra("oauthUrl", url).putExtra("oauthAppId", "app1");
        return Robolectric.buildActivity(IdsAuthActivity.class, intent).setup().get();
    }

    /** The activity's views: the nav bar (取消, 登录), then the WebView. */
    private static ViewGroup root(Activity activity) {
        // This relies on the content view's first child holding the nav bar at index 0 and the
        // WebView at index 1. If the layout changes, these casts and indexes break every test.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static WebView webView(Activity activity) {
        return (WebView) root(activity).getChildAt(1);
    }

    private static WebViewClient client(Activity activity) {
        // This is the client the activity installed, so calling its methods runs the activity's
        // own handling.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void signInReturnsTheProfileAndToken() throws Exception {
        IdsAuthActivity activity = start(standIn.oauthUrl);
        WebView web = webView(activity);
        assertEquals(standIn.oauthUrl + "/mobile/auth?appId=app1", shadowOf(web).getLastLoadedUrl());

        // The server answers 302 to /mobile/default.html?mobile_token=<token>, so page is that
        // final URL and holds the issued token.
        String page = StandIn.load(shadowOf(web).getLastLoadedUrl());
        client(activity).onPageFinished(web, page);
        StandIn.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // The token is whatever follows mobile_token=, so ".../default.html?mobile_token=abc"
        // gives "abc".
        assertEquals(page.split("mobile_token=")[1], data.getStringExtra("token"));
        // The account is user1 because every test gets a new server, and its sign-in counter
        // starts at zero.
        assertEquals("{\"appId\":\"app1\",\"account\":\"user1\"}", data.getStringExtra("userProfile"));
    }

    @Test
    public void aRefusedProfileStillReturnsOkWithTheErrorMessage() throws Exception {
        IdsAuthActivity activity = start(standIn.oauthUrl);
        // This token was never issued, so the profile request gets a 401. The test still expects
        // RESULT_OK, and it expects "Unauthorized" in userProfile rather than the server's
        // "unknown token" body.
        client(activity).onPageFinished(webView(activity),
                standIn.oauthUrl + "/mobile/default.html?mobile_token=never-issued");
        StandIn.idleUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("never-issued", data.getStringExtra("token"));
        assertEquals("Unauthorized", data.getStringExtra("userProfile"));
    }

    @Test
    public void cancelFinishesWithCanceled() {
        IdsAuthActivity activity = start(standIn.oauthUrl);
        ((ViewGroup) root(activity).getChildAt(0)).getChildAt(0).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theBridgeGivesTheAndroidVersion() {
        IdsAuthActivity activity = start(standIn.oauthUrl);
        // The interface registered under "android_mamp" is the activity itself, which is why it
        // can be cast back.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("android_mamp");

        assertEquals(Build.VERSION.RELEASE, ((IdsAuthActivity) bridge).getAndroidSysVersion());
    }

    @Test
    public void onlyTheDefaultPageSendsAndOnlyOnce() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port. The handler counts every request on any path and answers 200
        // with no body.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        recorder.start();
        try {
            String url = "http://127.0.0.1:" + recorder.getAddress().getPort();
            IdsAuthActivity activity = start(url);
            WebView web = webView(activity);
            // Across these four page finishes the test allows a single request in all. None may
            // come from other.html, and the default page may not send again when it finishes a
            // second time.
            client(activity).onPageFinished(web, url + "/mobile/other.html");
            client(activity).onPageFinished(web, url + "/mobile/default.html");
            client(activity).onPageFinished(web, url + "/mobile/default.html?mobile_token=t1");
            client(activity).onPageFinished(web, url + "/mobile/default.html?mobile_token=t1");
            StandIn.idleUntil(activity::isFinishing);
            Thread.sleep(200); // for a second request, had one been sent

            assertEquals(1, requests.get());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            recorder.stop(0);
        }
    }

    @Test
    public void navigationStaysInTheWebViewAndSslErrorsCancel() {
        IdsAuthActivity activity = start(standIn.oauthUrl);
        WebView web = webView(activity);
        String link = standIn.oauthUrl + "/mobile/help.html";

        // Returning true means the client handled the link itself, and the test expects it to load
        // in the same WebView.
        assertTrue(client(activity).shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());

        // A one-element array lets the anonymous handler set a flag that the test reads
        // afterwards.
        boolean[] canceled = { false };
        client(activity).onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void cancel() {
                canceled[0] = true;
            }
        }, null);
        assertTrue(canceled[0]);
    }
}
