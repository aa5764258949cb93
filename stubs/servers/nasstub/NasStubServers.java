// Starts the stand-ins for the two servers the app talks to and cannot have here: the cloud account
// service (CloudServer, HTTPS) and the home NAS (NasServer, HTTP), in one process so that the NAS
// accepts the access tokens the cloud issues. Also holds the shared token store and HTTP helpers.
package nasstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class NasStubServers {
    /** An access token the cloud issued: its user and expiry (epoch ms). */
    record Token(String uid, long expiresAt) {}

    static final Map<String, Token> ACCESS = new ConcurrentHashMap<>();     // access token -> token
    static final Map<String, String> REFRESH = new ConcurrentHashMap<>();   // refresh token -> uid
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws Exception {
        CloudServer.start();
        NasServer.start();
        System.out.println("cloud https on :" + setting("CLOUD_PORT", "443") + ", NAS http on :"
                + setting("NAS_PORT", "8080") + " (lan_ip " + NasServer.address() + "), NAS root "
                + NasServer.root().getAbsolutePath());
        System.out.println("ready");
    }

    /** A setting from a system property, else the environment, else the default. */
    static String setting(String name, String def) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isEmpty() ? def : v;
    }

    static int intSetting(String name, int def) {
        return Integer.parseInt(setting(name, String.valueOf(def)));
    }

    static String newId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Issues a new access + refresh token pair for the user; returns the fields the app reads. */
    static Map<String, Object> issueTokens(String uid) {
        long ttl = intSetting("TOKEN_TTL_SECONDS", 86400) * 1000L;
        Token t = new Token(uid, System.currentTimeMillis() + ttl);
        String access = newId(16), refresh = newId(16);
        ACCESS.put(access, t);
        REFRESH.put(refresh, uid);
        // at_expires_in: milliseconds, since TokenManage sleeps getTime() ms between refreshes
        return Json.obj("access_token", access, "refresh_token", refresh,
                "expired_at", t.expiresAt(), "at_expires_in", (int) ttl);
    }

    /** The user of a live access token, or null. */
    static String tokenUser(String token) {
        Token t = token == null ? null : ACCESS.get(token);
        return t != null && t.expiresAt() > System.currentTimeMillis() ? t.uid() : null;
    }

    /** A refused request: HTTP status, the error code of CONVENTIONS and a message. */
    static class ApiError extends RuntimeException {
        final int status, code;

        ApiError(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }

        ApiError(int code, String msg) { this(200, code, msg); }
    }

    interface Handler { void handle(HttpExchange ex) throws Exception; }

    /** Wraps a handler so ApiError and other failures become the wire format's error JSON. */
    static HttpHandler wrap(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (ApiError e) {
                fail(ex, e.status, e.code, e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                fail(ex, 500, -40002, String.valueOf(e));
            } finally {
                ex.close();
            }
        };
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    static void ok(HttpExchange ex, Object data) throws IOException {
        send(ex, 200, "application/json; charset=utf-8",
                Json.write(Json.obj("result", true, "data", data)).getBytes(StandardCharsets.UTF_8));
    }

    static void fail(HttpExchange ex, int status, int code, String msg) {
        try {
            send(ex, status, "application/json; charset=utf-8", Json.write(Json.obj("result", false,
                    "error", Json.obj("code", code, "msg", msg))).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // client went away
        }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Query string parameters, plus form fields of a urlencoded POST body. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), m);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded"))
            decode(body(ex), m);
        return m;
    }

    private static void decode(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String need(Map<String, ?> m, String key) {
        Object v = m.get(key);
        if (v == null || v.toString().isEmpty()) throw new ApiError(-40002, "missing parameter: " + key);
        return v.toString();
    }
}
