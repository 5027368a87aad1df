/*
 * A JUnit rule that starts a new IdsServer on a free loopback port before each test and stops it
 * afterwards. It publishes the server's base URL in oauthUrl. Its static helpers fetch and post
 * over plain HttpURLConnection, and they run the main looper while the tests wait for asynchronous
 * results.
 */
package com.solrifen.idsauthsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ids.IdsServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The stand-in sign-in server, started for each test, and what the tests do beside the SDK
 * against it: WebView's engine, and waiting for a response.
 */
final class StandIn extends ExternalResource {
    private HttpServer server;
    /**
     * This is null until before() runs, and the tests read it directly.
     */
    String oauthUrl;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system choose a free port. Each test gets an empty token map and a
        // sign-in counter starting at zero.
        server = IdsServer.start(0);
        oauthUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Loads url as a WebView's engine would, following the redirect, and returns where it ends. */
    static String load(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Opening the input stream sends the request. HttpURLConnection follows the same-protocol
        // redirect by default, so getURL then gives the final location.
        connection.getInputStream().close();
        return connection.getURL().toString();
    }

    /** Posts a form to url and returns the status code. */
    static int post(String url, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode returns 401 and other error codes without throwing, which lets
            // callers compare them.
            return connection.getResponseCode();
        } catch (IOException e) {
            // The exception is wrapped unchecked so that post can be called inside a
            // BooleanSupplier lambda.
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the main looper, where the response handlers post, until done or ten seconds pass. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // On timeout this returns without failing, and the caller's assertion reports the problem.
        // A condition that is already true returns without idling.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives the background threads time to deliver responses between looper
            // runs.
            Thread.sleep(10);
        }
    }
}
