/*
 * Replacement of the site's API for runs and tests on this machine, not the site itself: a small
 * https server on localhost that answers the calls NotificationWorker makes (api/auth/me,
 * api/push/enable, api/android/config, api/android/devices, api/notifications) from state it holds
 * in memory. A run signs an account in through it and puts the session cookie into the WebView's
 * CookieManager, as the site's own sign-in would. Its certificate is the one the build makes in
 * target/stub-tls.p12, which the test JVM trusts.
 */
package ru.tortaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteApiStub {
    private static final String SESSION = "tortaza_session";
    private final HttpsServer server;
    private final String path, origin;
    private final Map<String, String> accounts = new ConcurrentHashMap<>(), csrf = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushEnabled = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private volatile JSONObject firebase = new JSONObject();
    private volatile boolean unavailable;

    private SiteApiStub(URI base) throws Exception {
        if (!"https".equals(base.getScheme()) || !"localhost".equals(base.getHost())) {
            throw new IllegalStateException("The base URL must be https://localhost:<port>/...: " + base);
        }
        path = base.getPath();
        origin = base.getScheme() + "://" + base.getAuthority();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stub-tls.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), base.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(path, this::answer);
    }

    /** Starts the replacement at the host and port of the given base URL. */
    public static SiteApiStub start(String baseUrl) throws Exception {
        SiteApiStub stub = new SiteApiStub(URI.create(baseUrl));
        stub.server.start();
        return stub;
    }

    public void stop() { server.stop(0); }

    /** Signs the account in and returns its session cookie, as the site's sign-in sets it. */
    public String signIn(String account, boolean push) {
        String session = UUID.randomUUID().toString();
        accounts.put(session, account);
        csrf.put(session, UUID.randomUUID().toString());
        pushEnabled.put(account, push);
        return SESSION + "=" + session;
    }

    public boolean pushEnabled(String account) { return pushEnabled.getOrDefault(account, false); }

    /** Adds an event to the account's list; a read one carries the time it was read. */
    public void addEvent(String account, String id, String kind, String objectId, String title, boolean read) {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id).put("kind", kind).put("object_id", objectId).put("title", title)
                    .put("read_at", read ? Instant.now().toString() : JSONObject.NULL);
        } catch (Exception exception) {
            throw new IllegalArgumentException(exception);
        }
        events.computeIfAbsent(account, key -> new ArrayList<>()).add(item);
    }

    /** The Firebase values that api/android/config hands to the app. */
    public void configureFirebase(String applicationId, String apiKey, String senderId, String projectId) throws Exception {
        firebase = new JSONObject().put("configured", true).put("applicationId", applicationId)
                .put("apiKey", apiKey).put("senderId", senderId).put("projectId", projectId);
    }

    /** While set, every call fails with 503, as a site that is down. */
    public void setUnavailable(boolean value) { unavailable = value; }

    private void answer(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            String route = exchange.getRequestURI().getPath().substring(path.length());
            String session = session(exchange);
            String account = session == null ? null : accounts.get(session);
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (unavailable) {
                status = 503;
            } else if (route.equals("api/android/config") && !post) {
                status = 200;
                body = firebase.has("configured") ? firebase.toString() : "{\"configured\":false}";
            } else if (account == null) {
                status = 401;
            } else if (route.equals("api/auth/me") && !post) {
                status = 200;
                body = new JSONObject().put("user", new JSONObject().put("id", account)
                        .put("push_enabled", pushEnabled(account))).put("csrf", csrf.get(session)).toString();
            } else if (route.equals("api/notifications") && !post) {
                status = 200;
                body = new JSONObject().put("items", new JSONArray(events.getOrDefault(account, List.of()))).toString();
            } else if (!post || !origin.equals(exchange.getRequestHeaders().getFirst("Origin"))
                    || !csrf.get(session).equals(exchange.getRequestHeaders().getFirst("X-Tortaza-CSRF"))) {
                status = 403;
            } else if (route.equals("api/push/enable")) {
                pushEnabled.put(account, true);
                status = 200;
                body = "{}";
            } else if (route.equals("api/android/devices")) {
                JSONObject device = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                devices.put(account, new JSONObject().put("device_id", device.getString("device_id"))
                        .put("token", device.getString("token")));
                status = 200;
                body = "{}";
            } else {
                status = 404;
            }
        } catch (Exception exception) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && SESSION.equals(pair[0])) return pair[1];
        }
        return null;
    }
}
