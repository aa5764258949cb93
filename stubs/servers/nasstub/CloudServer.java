// Stands in for the cloud account service (https://api.nas-cloud.example and
// https://api.nas-service.example, /service/nas001/api/v1/...): QR sign-in codes, tokens, user info,
// device list, avatars; plus a stand-in for the phone app (/phone/...) that scans, approves or cancels.
package nasstub;

import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static nasstub.NasStubServers.*;

/**
 * Answers every request through route, which dispatches on the exact path, with ApiError failures
 * turned into error JSON by wrap. A TV asks for a code, signed as the MD5 of random plus the
 * secret, then polls it; each poll stamps polled, so a phone action without a code picks the most
 * recently polled live code. Approving finds or creates the uid for a nickname, issues tokens and
 * sets state 1, after which a poll also returns those tokens with the NAS serial and address. A
 * waiting or scanned code reads as -2 once it is older than CODE_TTL_SECONDS.
 */
class CloudServer {
    /** The secret VerifyUtils.sign appends (utils/VerifyUtils.APP_SECRET); setting SIGN_SECRET. */
    static final String SIGN_SECRET = setting("SIGN_SECRET", "nas001-tv-app-secret");
    private static final String API = "/service/nas001/api/v1";

    /** A sign-in code shown as a QR code: 0 waiting, 2 scanned, 1 approved, -1 cancelled (-2 expired). */
    static class Code {
        final String code, client, name;
        final long created = System.currentTimeMillis();
        long polled = created;
        int state;
        String uid;
        Map<String, Object> tokens;

        Code(String code, String client, String name) { this.code = code; this.client = client; this.name = name; }

        synchronized int state() {
            boolean old = System.currentTimeMillis() - created > intSetting("CODE_TTL_SECONDS", 120) * 1000L;
            return (state == 0 || state == 2) && old ? -2 : state;
        }
    }

    private static final Map<String, Code> CODES = new ConcurrentHashMap<>();
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();   // uid -> nickname

    static void start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(intSetting("CLOUD_PORT", 443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", wrap(CloudServer::route));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** A self-signed certificate for both host names, made with keytool in a temp keystore; written to the trust store. */
    private static SSLContext sslContext() throws Exception {
        File dir = Files.createTempDirectory("nasstub-tls").toFile();
        File ks = new File(dir, "cloud.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=api.nas-cloud.example", "-ext",
                "SAN=dns:api.nas-cloud.example,dns:api.nas-service.example,dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "changeit".toCharArray());
        }
        ks.delete();
        dir.delete();
        // the TV trusts the cloud's certificate, as a real TV trusts a real one: its trust store
        // (javax.net.ssl.trustStore in pom.xml's argLine) holds this one
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud", store.getCertificate("cloud"));
        try (OutputStream file = new FileOutputStream("target/stub-servers/trust.p12")) {
            trust.store(file, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** The sign VerifyUtils.sign makes: lowercase hex MD5 of (random + secret), UTF-8. */
    static String sign(String random) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest((random + SIGN_SECRET).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(d);
    }

    private static void checkSign(Map<String, String> q) throws Exception {
        if (!sign(need(q, "random")).equals(q.get("sign"))) throw new ApiError(-40003, "bad sign");
    }

    private static void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex);
        switch (path) {
            case API + "/auth/gen/code" -> {
                checkSign(q);
                Code c = new Code(newId(8), q.getOrDefault("client", ""), q.getOrDefault("name", ""));
                CODES.put(c.code, c);
                ok(ex, Json.obj("code", c.code));
            }
            case API + "/auth/code" -> {
                checkSign(q);
                Code c = code(need(q, "code"));
                synchronized (c) {
                    c.polled = System.currentTimeMillis();
                    int state = c.state();
                    Map<String, Object> r = Json.obj("state", state);
                    if (state == 1) {
                        r.putAll(Json.obj("sn", NasServer.sn(), "lan_ip", NasServer.address(), "auth_uid", c.uid,
                                "access_token", c.tokens.get("access_token"),
                                "refresh_token", c.tokens.get("refresh_token"), "expired_at", c.tokens.get("expired_at")));
                    }
                    ok(ex, r);
                }
            }
            case API + "/user/refresh/token" -> {
                String uid = REFRESH.remove(q.getOrDefault("token", ""));
                if (uid == null) throw new ApiError(-40006, "refresh token refused");
                ok(ex, issueTokens(uid));
            }
            case API + "/user/info" -> {
                String uid = user(q);
                ok(ex, Json.obj("nickname", USERS.get(uid),
                        "avatar", "https://api.nas-cloud.example/avatar/" + uid + ".png"));
            }
            case API + "/device" -> {
                user(q);
                String sn = q.get("sn");
                List<Object> list = new ArrayList<>();
                if (sn == null || sn.isEmpty() || sn.equals(NasServer.sn()))
                    list.add(Json.obj("sn", NasServer.sn(), "name", setting("NAS_NAME", "Home NAS")));
                ok(ex, list);
            }
            case "/phone/codes" -> {
                List<Object> list = new ArrayList<>();
                CODES.values().stream().filter(c -> live(c)).sorted(Comparator.comparingLong(c -> -c.created))
                        .forEach(c -> list.add(Json.obj("code", c.code, "state", c.state(), "client", c.client,
                                "name", c.name, "age_seconds", (System.currentTimeMillis() - c.created) / 1000)));
                ok(ex, list);
            }
            case "/phone/scan", "/phone/approve", "/phone/cancel" -> ok(ex, phone(path.substring(7), q));
            default -> {
                if (path.matches("/avatar/[^/]+\\.png")) avatar(ex, path.substring(8, path.length() - 4));
                else throw new ApiError(404, 404, "no such endpoint: " + path);
            }
        }
    }

    private static Code code(String code) {
        Code c = CODES.get(code);
        if (c == null) throw new ApiError(-40004, "code not found");
        return c;
    }

    private static boolean live(Code c) {
        int s = c.state();
        return s == 0 || s == 2;
    }

    private static String user(Map<String, String> q) {
        String uid = tokenUser(q.get("token"));
        if (uid == null) throw new ApiError(-40001, "token refused");
        return uid;
    }

    /** The phone app: scan, approve (as user, default setting CLOUD_USER) or cancel a live code; no code = the one the TV polled last (the one on its screen). */
    private static Map<String, Object> phone(String action, Map<String, String> q) {
        String code = q.get("code");
        Code c = code == null || code.isEmpty() ? CODES.values().stream().filter(CloudServer::live)
                .max(Comparator.comparingLong(x -> x.polled)).orElseThrow(() -> new ApiError(-40004, "no live code"))
                : code(code);
        synchronized (c) {
            int s = c.state();
            if (s != 0 && s != 2) throw new ApiError(-40002, "code is no longer live, state " + s);
            if (action.equals("scan")) c.state = 2;
            else if (action.equals("cancel")) c.state = -1;
            else {
                String name = q.getOrDefault("user", setting("CLOUD_USER", "demo"));
                c.uid = USERS.entrySet().stream().filter(e -> e.getValue().equals(name)).map(Map.Entry::getKey)
                        .findFirst().orElseGet(() -> {
                            String uid = String.valueOf(10001 + USERS.size());
                            USERS.put(uid, name);
                            return uid;
                        });
                c.tokens = issueTokens(c.uid);
                c.state = 1;
            }
            return Json.obj("code", c.code, "state", c.state, "auth_uid", c.uid);
        }
    }

    /** A generated avatar: a coloured disc with the nickname's initial. */
    private static void avatar(HttpExchange ex, String uid) throws IOException {
        String name = USERS.get(uid);
        if (name == null) throw new ApiError(404, -40007, "no such user");
        BufferedImage img = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((uid.hashCode() & 0xff) / 255f, 0.6f, 0.85f));
        g.fillOval(0, 0, 128, 128);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
        String letter = name.substring(0, 1).toUpperCase();
        FontMetrics fm = g.getFontMetrics();
        g.drawString(letter, 64 - fm.stringWidth(letter) / 2, 64 + fm.getAscent() / 2 - fm.getDescent() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }
}
