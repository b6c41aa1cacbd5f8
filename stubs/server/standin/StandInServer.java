// Stand-in for the MediaSync server (not available here): answers the calls in net/ from a catalog folder.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A plain HTTP server on 127.0.0.1 that answers the app's server calls. Requests may arrive in
 * proxy (absolute) form or directly, under any base path: the endpoint is taken from the trailing
 * path segments. Every request is recorded (see {@link #received}).
 */
public class StandInServer {
    public static final DateTimeZone WARSAW = DateTimeZone.forID("Europe/Warsaw");
    static final List<String> ENDPOINTS = List.of("deviceid", "token", "update", "date", "apk",
            "FavoriteMedia", "Playlist", "SpecialLayer", "TutorialMessage", "SystemInfo", "FileStats",
            "history", "Log");

    /** The loaded catalog and per-device state; change it freely between calls. */
    public final Catalog catalog;
    /** Token -> deviceId of every token handed out (all stay valid until removed). */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Fixed clock for "date" and for playlist edit dates; null means the real clock. */
    public volatile DateTime fixedNow;
    /** Gzip JSON answers when the request accepts gzip. */
    public volatile boolean gzip = true;

    private final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-server");
        t.setDaemon(true);
        return t;
    });

    /** One received request. query holds decoded parameters; body is the raw request body. */
    public static class Call {
        public final String endpoint;
        public final String method;
        public final String uri;
        /** The {id} of token/{id}, SpecialLayer/{id}, TutorialMessage/{id}, else null. */
        public final String pathArg;
        public final Map<String, String> query;
        public final byte[] body;
        /** For Log: the bytes of the multipart part named "file", else null. */
        public final byte[] file;

        Call(String endpoint, String method, String uri, String pathArg, Map<String, String> query,
             byte[] body, byte[] file) {
            this.endpoint = endpoint;
            this.method = method;
            this.uri = uri;
            this.pathArg = pathArg;
            this.query = query;
            this.body = body;
            this.file = file;
        }

        public String param(String name) {
            return query.get(name);
        }

        public JsonNode json() throws IOException {
            return Catalog.MAPPER.readTree(body);
        }

        @Override
        public String toString() {
            return method + " " + endpoint + (pathArg != null ? "/" + pathArg : "") + " " + query;
        }
    }

    private StandInServer(Catalog catalog, int port) throws IOException {
        this.catalog = catalog;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public static StandInServer start(Path catalogDir) throws IOException {
        return new StandInServer(Catalog.load(catalogDir), 0);
    }

    public static StandInServer start(Path catalogDir, int port) throws IOException {
        return new StandInServer(Catalog.load(catalogDir), port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** e.g. "http://127.0.0.1:4711/service/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/service/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** A copy of all calls received so far, in arrival order. */
    public List<Call> received() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Calls to one endpoint (names as in ENDPOINTS, case-insensitive), in arrival order. */
    public List<Call> received(String endpoint) {
        List<Call> out = new ArrayList<>();
        for (Call c : received())
            if (c.endpoint.equalsIgnoreCase(endpoint))
                out.add(c);
        return out;
    }

    public void clearReceived() {
        calls.clear();
    }

    public DateTime now() {
        DateTime f = fixedNow;
        return f != null ? f : DateTime.now(WARSAW);
    }

    /** Hands out a new token for a device, as GET token/{deviceId} does. */
    public String newToken(String deviceId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = Catalog.hex(b);
        tokens.put(token, deviceId);
        return token;
    }

    public void revokeTokens(String deviceId) {
        tokens.values().removeIf(deviceId::equals);
    }

    // ---- HTTP plumbing ----

    private static class Reply {
        int status;
        String type;
        byte[] bytes;
        boolean json;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            URI uri = ex.getRequestURI();
            List<String> segs = new ArrayList<>();
            for (String s : (uri.getRawPath() == null ? "" : uri.getRawPath()).split("/"))
                if (!s.isEmpty())
                    segs.add(decode(s));
            String endpoint = "unknown";
            String pathArg = null;
            int n = segs.size();
            String prev = n >= 2 ? segs.get(n - 2) : "";
            if (prev.equalsIgnoreCase("token") || prev.equalsIgnoreCase("SpecialLayer")
                    || prev.equalsIgnoreCase("TutorialMessage")) {
                endpoint = canonical(prev);
                pathArg = segs.get(n - 1);
            } else if (n >= 1 && canonical(segs.get(n - 1)) != null) {
                endpoint = canonical(segs.get(n - 1));
            }
            Map<String, String> query = parseQuery(uri.getRawQuery());
            byte[] file = endpoint.equals("Log")
                    ? multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body) : null;
            Call call = new Call(endpoint, ex.getRequestMethod(), uri.toString(), pathArg, query, body, file);
            calls.add(call);
            Reply reply;
            synchronized (catalog) {
                reply = answer(call);
            }
            send(ex, reply);
        } catch (Exception e) {
            Reply r = new Reply();
            r.status = 500;
            r.type = "text/plain";
            r.bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            send(ex, r);
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, Reply r) throws IOException {
        byte[] bytes = r.bytes;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", r.type);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (r.json && gzip && accept != null && accept.toLowerCase().contains("gzip")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(bytes);
            }
            bytes = bos.toByteArray();
            h.set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(r.status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
    }

    private static String canonical(String seg) {
        for (String e : ENDPOINTS)
            if (e.equalsIgnoreCase(seg))
                return e;
        return null;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The bytes of the multipart/form-data part named "file", or null. */
    static byte[] multipartFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary="))
            return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
            boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int next = indexOf(body, delim, pos + delim.length);
            if (next < 0)
                break;
            int headEnd = indexOf(body, sep, pos);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, pos, headEnd - pos, StandardCharsets.ISO_8859_1);
                if (head.matches("(?is).*content-disposition:[^\r\n]*name=\"?file\"?(;|\\s|\r|$).*")) {
                    int end = next - 2 >= headEnd + 4 ? next - 2 : next; // drop the CRLF before the delimiter
                    return Arrays.copyOfRange(body, headEnd + 4, end);
                }
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    // ---- endpoints ----

    private Reply answer(Call c) throws IOException {
        Map<String, String> q = c.query;
        switch (c.endpoint) {
            case "date": {
                ObjectNode d = Catalog.MAPPER.createObjectNode();
                d.put("Date", now().toString());
                return json(200, d);
            }
            case "deviceid": {
                boolean credentialsOk = false;
                for (Catalog.Account a : catalog.accounts) {
                    if (!credentialsMatch(a, q))
                        continue;
                    credentialsOk = true;
                    if (a.pin != null && a.pin.equals(q.get("pin")))
                        return ok(model(a.active, a.deviceId));
                }
                return credentialsOk ? error(200, "wrong PIN") : error(401, "wrong login or password");
            }
            case "token": {
                if (c.pathArg != null) {
                    Catalog.Account a = catalog.accountByDeviceId(c.pathArg);
                    if (a == null || !credentialsMatch(a, q))
                        return error(401, "wrong login, password or device id");
                    return ok(model(a.active, newToken(a.deviceId)));
                }
                Catalog.Account a = device(q);
                return a == null ? error(401, "unknown token") : ok(model(a.active, null));
            }
            default:
                break;
        }
        if (c.endpoint.equals("unknown"))
            return error(404, "unknown endpoint");
        Catalog.Account a = device(q);
        if (a == null)
            return error(401, "unknown token");
        switch (c.endpoint) {
            case "update":
                if (q.containsKey("filename")) {
                    Path p = catalog.fileByName(q.get("filename")) != null ? catalog.file(q.get("filename")) : null;
                    return p == null ? error(404, "no such file") : bytes(Files.readAllBytes(p));
                }
                return ok(update(a, q));
            case "apk": {
                Path p = catalog.apk != null ? catalog.file(catalog.apk.fileName) : null;
                return p == null ? error(404, "no apk") : bytes(Files.readAllBytes(p));
            }
            case "FavoriteMedia":
                if (c.method.equals("POST")) {
                    for (JsonNode like : c.json())
                        like(a, like.path("fileName").asText(""), like.path("like").asBoolean());
                } else {
                    like(a, q.getOrDefault("fileName", ""), Boolean.parseBoolean(q.get("like")));
                }
                return ok(model(true, null));
            case "Playlist":
                a.defaultPlaylist = Integer.parseInt(q.getOrDefault("playlistId", "0").trim());
                a.editDefaultPlaylistDate = now().toString();
                return ok(model(a.active, null));
            case "SpecialLayer":
                a.specialLayerAnswers.put(Integer.parseInt(c.pathArg.trim()), Boolean.parseBoolean(q.get("accept")));
                return ok(model(a.active, null));
            case "TutorialMessage":
                a.answeredTutorials.add(Integer.parseInt(c.pathArg.trim()));
                return ok(model(a.active, null));
            case "history":
            case "Log": {
                ObjectNode r = Catalog.MAPPER.createObjectNode();
                r.put("IsError", false);
                r.putNull("Message");
                r.put("Data", "ok");
                return json(200, r);
            }
            default: // SystemInfo, FileStats: recorded above
                return ok(model(a.active, null));
        }
    }

    private ObjectNode update(Catalog.Account a, Map<String, String> q) throws IOException {
        ObjectNode u = Catalog.MAPPER.createObjectNode();
        u.put("IsActive", a.active);
        long hash = catalog.mediaHashCode();
        u.put("hashCode", hash);
        if (!String.valueOf(hash).equals(q.get("hashCode")))
            u.set("media", catalog.mediaJson(catalog.media, false));
        u.set("message", catalog.mediaJson(catalog.messages, true));
        u.set("playlists", Catalog.MAPPER.valueToTree(catalog.playlists));

        ObjectNode s = catalog.schedule != null ? catalog.schedule.deepCopy() : Catalog.MAPPER.createObjectNode();
        for (String key : List.of("mediaLayer", "messageLayer", "volumeLayer"))
            if (!s.path(key).isArray())
                s.putArray(key);
        s.put("defaultPlaylist", a.defaultPlaylist != null ? a.defaultPlaylist : s.path("defaultPlaylist").asInt(0));
        String edit = a.editDefaultPlaylistDate != null ? a.editDefaultPlaylistDate
                : s.path("editDefaultPlaylistDate").asText("");
        s.put("editDefaultPlaylistDate", edit.isEmpty() ? "2000-01-01T00:00:00" : edit);
        u.set("schedule", s);

        ArrayNode special = u.putArray("specialLayers");
        for (ObjectNode l : catalog.specialLayers)
            if (!a.specialLayerAnswers.containsKey(l.path("id").asInt()))
                special.add(l);
        ArrayNode tutorials = u.putArray("tutorialMessages");
        for (ObjectNode t : catalog.tutorialMessages)
            if (!a.answeredTutorials.contains(t.path("id").asInt()))
                tutorials.add(t);
        u.set("musicClimates", Catalog.MAPPER.valueToTree(catalog.musicClimates));
        if ("true".equalsIgnoreCase(q.get("getFavorites")))
            u.set("favoriteMedia", Catalog.MAPPER.valueToTree(new TreeSet<>(a.favorites)));

        ObjectNode settings = a.deviceSettings != null ? a.deviceSettings.deepCopy() : Catalog.MAPPER.createObjectNode();
        if (settings.path("timeZone").asText("").isEmpty())
            settings.put("timeZone", "Europe/Warsaw");
        settings.put("validationDate", true); // the app's expiry check must stay in force
        u.set("deviceSettings", settings);

        u.put("blockOtherPlaylist", catalog.blockOtherPlaylist);
        u.put("newVersion", catalog.apk != null);
        if (catalog.apk != null) {
            u.put("mobileApk", catalog.apk.versionCode);
            u.put("mobileApkName", catalog.apk.versionName);
        }
        if (a.expirationDate != null && !a.expirationDate.isEmpty()) {
            DateTime exp = ISODateTimeFormat.dateTimeParser().withZone(WARSAW).parseDateTime(a.expirationDate);
            if (exp.isBefore(now()))  // never an expiry in the future
                u.put("expirationDate", a.expirationDate);
        }
        return u;
    }

    private void like(Catalog.Account a, String fileName, boolean like) {
        for (Catalog.MediaFile m : catalog.media) {
            if (m.fileName != null && stripExtension(m.fileName).equals(stripExtension(fileName))) {
                if (like)
                    a.favorites.add(m.fileId);
                else
                    a.favorites.remove(m.fileId);
            }
        }
    }

    private static String stripExtension(String name) {
        int pos = name.lastIndexOf('.');
        return pos > 0 ? name.substring(0, pos) : name;
    }

    private static boolean credentialsMatch(Catalog.Account a, Map<String, String> q) {
        return a.login != null && a.login.equals(q.get("login"))
                && a.password != null && a.password.equals(q.get("password"));
    }

    private Catalog.Account device(Map<String, String> q) {
        String token = q.get("token");
        String deviceId = token == null || token.isEmpty() ? null : tokens.get(token);
        return deviceId == null ? null : catalog.accountByDeviceId(deviceId);
    }

    private static ObjectNode model(boolean active, String message) {
        ObjectNode m = Catalog.MAPPER.createObjectNode();
        m.put("IsActive", active);
        m.put("Message", message);
        return m;
    }

    private static Reply ok(JsonNode data) throws IOException {
        ObjectNode r = Catalog.MAPPER.createObjectNode();
        r.put("IsError", false);
        r.putNull("Message");
        r.set("Data", data);
        return json(200, r);
    }

    private static Reply error(int status, String message) throws IOException {
        ObjectNode r = Catalog.MAPPER.createObjectNode();
        r.put("IsError", true);
        r.put("Message", message);
        r.putNull("Data");
        return json(status, r);
    }

    private static Reply json(int status, JsonNode node) throws IOException {
        Reply r = new Reply();
        r.status = status;
        r.type = "application/json; charset=utf-8";
        r.bytes = Catalog.MAPPER.writeValueAsBytes(node);
        r.json = true;
        return r;
    }

    private static Reply bytes(byte[] data) {
        Reply r = new Reply();
        r.status = 200;
        r.type = "application/octet-stream";
        r.bytes = data;
        return r;
    }

    /** Start command: StandInServer [catalogDir [port]]; prints the port and runs until killed. */
    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : "stubs/catalog");
        StandInServer s = start(dir, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("MediaSync stand-in server on 127.0.0.1:" + s.port() + " (catalog " + dir.toAbsolutePath() + ")");
        Thread.currentThread().join();
    }
}
