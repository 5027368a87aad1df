/*
 * Stand-in for the IDS sign-in server, which can't be had here. It serves the four paths that the
 * SDK uses, and its login page stands for a user who signs in at once. Start it with
 * `java stubs/ids/IdsServer.java PORT`: it listens on 127.0.0.1:PORT until it is stopped.
 */
package ids;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class IdsServer {
    // token -> {appId, account, token}, for each token issued and not logged out
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final AtomicInteger signIns = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("IDS stand-in on http://127.0.0.1:" + args[0]);
    }

    /** Starts a stand-in with no tokens on 127.0.0.1:port (0 for a free port). */
    public static HttpServer start(int port) throws IOException {
        IdsServer ids = new IdsServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server, "/mobile/auth", ids::auth);
        serve(server, "/mobile/default.html",
                ex -> send(ex, 200, "<html><body>Signed in.</body></html>"));
        serve(server, "/mobile/userProfile", ids::userProfile);
        serve(server, "/mobile/logout", ids::logout);
        server.start();
        return server;
    }

    /** Serves path alone, not the longer paths that an HttpServer context also takes. */
    private static void serve(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            if (ex.getRequestURI().getPath().equals(path)) {
                handler.handle(ex);
            } else {
                send(ex, 404, "not found");
            }
        });
    }

    private void auth(HttpExchange ex) throws IOException {
        String appId = fields(ex.getRequestURI().getRawQuery()).get("appId");
        if (appId == null) {
            send(ex, 400, "appId is missing");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[] { appId, "user" + signIns.incrementAndGet(), token });
        ex.getResponseHeaders().set("Location", "/mobile/default.html?mobile_token=" + token);
        send(ex, 302, "");
    }

    private void userProfile(HttpExchange ex) throws IOException {
        String[] user = signedIn(ex);
        if (user == null) {
            send(ex, 401, "unknown token");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, "{\"appId\":\"" + json(user[0]) + "\",\"account\":\"" + json(user[1]) + "\"}");
    }

    private void logout(HttpExchange ex) throws IOException {
        String[] user = signedIn(ex);
        if (user == null || tokens.remove(user[2]) == null) {
            send(ex, 401, "unknown token");
            return;
        }
        send(ex, 200, "logged out");
    }

    /** The user behind the form's token, if it was issued to the form's appId and is live. */
    private String[] signedIn(HttpExchange ex) throws IOException {
        Map<String, String> form = fields(
                new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = form.get("token");
        String[] user = token == null ? null : tokens.get(token);
        return user != null && user[0].equals(form.get("appId")) ? user : null;
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
