// Stands in for the home NAS (http://<lan_ip>/oneapi/...): user access/login/logout/space, file
// list/listdb, sys getversion/hdsmart, and thumbnail/download of real files from a folder tree
// (setting NAS_ROOT) holding the four roots: "/" (private), "public/", "/sata/download/complete/",
// "/sata/usbdisk/".
package nasstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static nasstub.NasStubServers.*;

/**
 * Serves JSON calls and file bytes over a folder tree that SampleFiles fills at start. api handles
 * /oneapi/user, sys and file, dispatching on group plus the body's method and checking the session
 * first, except for user.access and user.login. user.access turns a live cloud access token from
 * the shared store into a session with that token's expiry; user.login issues a random session for
 * the configured name and password. file maps app paths onto private, public or sata folders under
 * the root and refuses any path holding two dots. Listings put folders first, then the requested
 * order; listdb returns one 0-based page.
 */
class NasServer {
    static final String VERSION = "1.0.0-nasstub";
    private static final Map<String, Long> SESSIONS = new ConcurrentHashMap<>();   // session -> expiry (ms)
    private static final Map<String, String> TYPES = new HashMap<>();               // extension -> ftype
    private static final Map<String, String> MIME = Map.of("png", "image/png", "gif", "image/gif",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "wav", "audio/wav", "mp3", "audio/mpeg",
            "mp4", "video/mp4", "txt", "text/plain; charset=utf-8", "pdf", "application/pdf");

    static {
        for (String e : "png jpg jpeg gif bmp webp".split(" ")) TYPES.put(e, "pic");
        for (String e : "mp4 mkv avi mov".split(" ")) TYPES.put(e, "video");
        for (String e : "wav mp3 flac aac m4a ogg".split(" ")) TYPES.put(e, "audio");
        for (String e : "txt pdf doc docx xls xlsx ppt pptx".split(" ")) TYPES.put(e, "doc");
    }

    static void start() throws Exception {
        SampleFiles.populate(root());
        HttpServer server = HttpServer.create(new InetSocketAddress(intSetting("NAS_PORT", 8080)), 0);
        server.createContext("/oneapi/user", wrap(ex -> api(ex, "user")));
        server.createContext("/oneapi/sys", wrap(ex -> api(ex, "sys")));
        server.createContext("/oneapi/file", wrap(ex -> api(ex, "file")));
        server.createContext("/oneapi/file/thumbnail", wrap(NasServer::download));
        server.createContext("/oneapi/file/download", wrap(NasServer::download));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static File root() { return new File(setting("NAS_ROOT", "target/nas-root")); }

    /** The address the cloud hands out as lan_ip. */
    static String address() { return setting("NAS_ADDRESS", "nas.home.example:" + intSetting("NAS_PORT", 8080)); }

    static String sn() { return setting("NAS_SN", "NAS0123456789"); }

    private static void checkSession(String session) {
        Long exp = session == null ? null : SESSIONS.get(session);
        if (exp == null || exp < System.currentTimeMillis()) throw new ApiError(-40001, "session invalid");
    }

    /** POST JSON {"method","session","params":{...}} to /oneapi/{user,sys,file}. */
    @SuppressWarnings("unchecked")
    private static void api(HttpExchange ex, String group) throws Exception {
        Map<String, Object> req;
        try {
            req = (Map<String, Object>) Json.parse(body(ex));
        } catch (RuntimeException e) {
            throw new ApiError(-40002, "bad request JSON");
        }
        String method = String.valueOf(req.get("method")), session = (String) req.get("session");
        Map<String, Object> p = req.get("params") instanceof Map ? (Map<String, Object>) req.get("params") : Map.of();
        if (!(group.equals("user") && (method.equals("access") || method.equals("login")))) checkSession(session);
        switch (group + "." + method) {
            case "user.access" -> {
                String token = need(p, "token");
                if (tokenUser(token) == null) throw new ApiError(-40001, "token refused");
                SESSIONS.put(token, ACCESS.get(token).expiresAt());   // the NAS session is the cloud token
                ok(ex, Json.obj("session", token));
            }
            case "user.login" -> {
                String user = need(p, "username");
                if (!user.equals(setting("NAS_USER", "admin")) || !setting("NAS_PASSWORD", "admin").equals(p.get("password")))
                    throw new ApiError(-40005, "wrong user name or password");
                String s = newId(16);
                SESSIONS.put(s, System.currentTimeMillis() + intSetting("TOKEN_TTL_SECONDS", 86400) * 1000L);
                ok(ex, Json.obj("session", s));
            }
            case "user.logout" -> {
                SESSIONS.remove(session);
                ok(ex, Json.obj());
            }
            case "user.space" -> {
                long used;
                try (Stream<java.nio.file.Path> s = Files.walk(file("/").toPath())) {
                    used = s.map(java.nio.file.Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
                }
                // space in GB (GetUserSpaceAPI multiplies it by 1024^3), used in bytes
                ok(ex, Json.obj("space", root().getTotalSpace() >> 30, "used", used));
            }
            case "sys.getversion" -> ok(ex, Json.obj("version", VERSION));
            case "sys.hdsmart" -> {
                File r = root();
                long fr = 4096;
                ok(ex, Json.obj("vfs", Json.obj("frsize", fr, "blocks", r.getTotalSpace() / fr,
                        "bavail", r.getUsableSpace() / fr)));
            }
            case "file.list" -> {
                String path = need(p, "path");
                File dir = file(path);
                File[] kids = dir.listFiles();
                if (kids == null) throw new ApiError(-40007, "no such folder: " + path);
                List<Object> files = Arrays.stream(kids)
                        .sorted(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(order(p.get("order"))))
                        .map(f -> entry(f, (path.endsWith("/") ? path : path + "/") + f.getName()))
                        .collect(Collectors.toList());
                ok(ex, Json.obj("files", files));
            }
            case "file.listdb" -> {
                String ftype = need(p, "ftype");
                int num = Math.max(1, ((Number) p.getOrDefault("num", 100L)).intValue());
                int page = Math.max(0, ((Number) p.getOrDefault("page", 0L)).intValue());   // 0-based
                File home = file("/");
                List<File> all;
                try (Stream<java.nio.file.Path> s = Files.walk(home.toPath())) {
                    all = s.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && ftype.equals(type(f)))
                            .sorted(order(p.get("order"))).collect(Collectors.toList());
                }
                List<Object> files = all.stream().skip((long) page * num).limit(num)
                        .map(f -> entry(f, "/" + home.toPath().relativize(f.toPath()).toString().replace('\\', '/')))
                        .collect(Collectors.toList());
                ok(ex, Json.obj("files", files, "page", page, "pages", (all.size() + num - 1) / num));
            }
            default -> throw new ApiError(-40002, "unknown method: " + group + "." + method);
        }
    }

    /** GET /oneapi/file/thumbnail|download?session=&path=: the file's bytes. */
    private static void download(HttpExchange ex) throws Exception {
        Map<String, String> q = params(ex);
        try {
            checkSession(q.get("session"));
        } catch (ApiError e) {
            throw new ApiError(401, e.code, e.getMessage());
        }
        File f = file(need(q, "path"));
        if (!f.isFile()) throw new ApiError(404, -40007, "no such file");
        ex.getResponseHeaders().set("Content-Type", MIME.getOrDefault(ext(f), "application/octet-stream"));
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        if (f.length() > 0) Files.copy(f.toPath(), ex.getResponseBody());
    }

    /** Maps an app path to the data folder: "public/..." -> public, "/sata/..." -> sata, other -> private. */
    static File file(String path) {
        if (path.contains("..")) throw new ApiError(-40007, "no such path: " + path);
        if (path.startsWith("public")) return new File(root(), "public/" + path.substring(6));
        if (path.startsWith("/sata/")) return new File(root(), path);
        return new File(root(), "private/" + path);
    }

    private static String ext(File f) {
        String n = f.getName();
        return n.contains(".") ? n.substring(n.lastIndexOf('.') + 1).toLowerCase() : "";
    }

    private static String type(File f) { return TYPES.getOrDefault(ext(f), "other"); }

    /** "name_asc", "time_desc", "cttime_desc", "size_asc", ... */
    private static Comparator<File> order(Object order) {
        String o = order == null ? "name_asc" : order.toString();
        Comparator<File> c = o.startsWith("name") ? Comparator.comparing(f -> f.getName().toLowerCase())
                : o.startsWith("size") ? Comparator.comparingLong(File::length) : Comparator.comparingLong(File::lastModified);
        return o.endsWith("_desc") ? c.reversed() : c;
    }

    /** One entry of "files", the fields model/OSFile decodes: times in seconds, type dir/file, ftype pic/video/audio/doc/other. */
    private static Map<String, Object> entry(File f, String path) {
        long secs = f.lastModified() / 1000;
        boolean dir = f.isDirectory();
        return Json.obj("name", f.getName(), "path", path, "size", dir ? 0L : f.length(), "time", secs,
                "cttime", secs, "type", dir ? "dir" : "file", "ftype", dir ? "" : type(f));
    }
}
