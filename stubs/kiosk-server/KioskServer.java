/*
 * Stand-in for the kiosk server the app talks to: the web services whose URLs fetchApplicationData
 * hands out, the issue files, images, RSS feeds, article pages and web pages. The real server is not
 * to be had; this one answers from the catalogue in data/ (catalogue.json, the issues' encrypted PDFs
 * and page thumbnails, media files) and computes each answer from the request and that catalogue.
 *
 * Start:   java stubs/kiosk-server/KioskServer.java PORT [DATA_DIR]
 *          or in-process: KioskServer server = KioskServer.start(port, dataDir); ... server.stop();
 * It listens on 127.0.0.1 only. Every URL it hands out starts with http://127.0.0.1:PORT/.
 *   /fetchApplicationData, /api55/fetchApplicationData   the app's first URL (SERVER_NAME + fetchApplicationData)
 *   /api55/<name>                                        the other web services (POST form or query string)
 *   /files/<contentId>/<file>, /spare/files/...          issue PDF, indexes, table of contents, enrichment and reflow zips (Range)
 *   /images/<name>, /spare/images/<name>                 covers and the other images: solid colour PNGs
 *   /thumbs/<appId>/<pdfTime>/<auth>/<contentId>/mthumbNNN.jpg   page thumbnails (auth checked)
 *   /rss/<feed>.xml[?page=N], /articles/<item>[-free|-paid].html  RSS 2.0 feeds (by pages of pageSize items) and their articles
 *   /media/<name>                                        podcast audio and other media
 *   /web/<page>                                          web pages, protected pages, subscriber search, corporate web login
 *
 * Keys and tokens follow the native_utils stand-in (stubs/native/native_utils.c), with the same SECRET:
 * H(label, a1..an) = lowercase hex SHA-256 of String.join("|", SECRET, label, a1..an) in UTF-8.
 * Reflow articles and paid RSS articles are Base64 of AES/CBC/PKCS5Padding with key = first 32 characters
 * of H("article-key") and IV = first 16 characters of H("article-iv"). Protected links carry token =
 * sha1(H(...)) and sign = HMAC-SHA256(token, H("protection-secret", algorithm ordinal)).
 *
 * The billing store here is unpaid: purchase verification always refuses and a restore finds nothing.
 * Fire-and-forget calls (pushRegister, spareActivationNotify, monitoring) are printed and answered {}.
 * Every web service call is printed to System.out and kept in records().
 */
package kiosk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KioskServer {

    /** The secret shared with the native_utils stand-in. */
    static final String SECRET = "4e1b3ab91e8be5491bba4789bf7c5ee8f5b15ff40bb8d87b";
    /** ProtectionAlgoType names in the enum's order: the index of a name is the ordinal the app hashes. */
    static final List<String> ALGORITHMS = List.of("MC_V1", "MC_V2", "CAUSEUR", "FRONTPOPULAIRE", "CAUSEURFR", "TRANSITIONSENERGIES");
    /** How far a protected link's timestamp (milliseconds) may be from now. */
    static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;
    /** The web services handed out in params as <name>WS, served at /api55/<name>. */
    static final List<String> WEB_SERVICES = List.of("fetchContent", "fetchRubricContentInfo", "checkContentUpdate",
            "loginToEditor", "loginToKiosk", "loginToKioskByProfile", "purchaseGoogleProduct", "restorePurchases",
            "fetchSearchContent", "pushRegister", "spareActivationNotify", "monitoring", "fetchAd");
    static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9._-]+");
    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    static final DateTimeFormatter RSS_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);

    private final Path dataDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;
    private final List<String> records = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> missingOnPrimary = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> parameterOverrides = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile KioskServer started;
    private Catalogue catalogue;
    private FileTime catalogueTime;

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port) serving the catalogue in dataDir
     * (stubs/kiosk-server/data). The catalogue file is read again whenever it changes.
     */
    public static KioskServer start(int port, Path dataDir) throws IOException {
        return started = new KioskServer(port, dataDir);
    }

    /** The server that start() last started in this JVM, for in-process callers that read its records(). */
    public static KioskServer started() {
        return started;
    }

    /** Publishes a new version of an issue, as raising its timestamp in catalogue.json would (until that file changes). */
    public synchronized void setIssueTimestamp(String contentId, long timestamp) throws IOException {
        catalogue().issue(contentId).put("timestamp", timestamp);
    }

    /** Serves an application parameter of catalogue.json (e.g. previewMode) with another value, or with its own again for null. */
    public void setParameter(String name, Object value) {
        if (value == null) {
            parameterOverrides.remove(name);
        } else {
            parameterOverrides.put(name, value);
        }
    }

    /** Makes a file (e.g. /images/cover-1002-hd.png) missing on the primary appliance, or back; /spare/... still serves it. */
    public void setMissingOnPrimary(String path, boolean missing) {
        if (missing) {
            missingOnPrimary.add(path);
        } else {
            missingOnPrimary.remove(path);
        }
    }

    private KioskServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        catalogue();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "kiosk-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        log("listening on " + base + " with the catalogue in " + dataDir.toAbsolutePath());
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/ : the value for the kiosk.server system property. */
    public String baseUrl() {
        return base;
    }

    /** One line per web service call received so far: "<name> key=value&...". */
    public List<String> records() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/kiosk-server/KioskServer.java PORT [DATA_DIR]");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : defaultDataDir());
    }

    /** data/ beside this source file when launched as a source file, else stubs/kiosk-server/data or ./data. */
    private static Path defaultDataDir() {
        for (String argument : ProcessHandle.current().info().arguments().orElse(new String[0])) {
            if (argument.endsWith("KioskServer.java")) {
                Path folder = Path.of(argument).toAbsolutePath().getParent();
                return folder.resolve("data");
            }
        }
        Path inTree = Path.of("stubs", "kiosk-server", "data");
        return Files.isDirectory(inTree) ? inTree : Path.of("data");
    }

    private void log(String message) {
        System.out.println("[kiosk-server] " + message);
    }

    private synchronized Catalogue catalogue() throws IOException {
        Path file = dataDir.resolve("catalogue.json");
        FileTime time = Files.getLastModifiedTime(file);
        if (catalogue == null || !time.equals(catalogueTime)) {
            catalogue = new Catalogue(dataDir, Files.readString(file, StandardCharsets.UTF_8));
            catalogueTime = time;
        }
        return catalogue;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    /** An answer: status, content type, body, extra headers; ranged bodies honour a Range header. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final boolean ranged;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body, boolean ranged) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.ranged = ranged;
        }
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> params = readParameters(exchange);
            Reply reply = route(catalogue(), exchange.getRequestMethod(), path, params);
            send(exchange, reply);
        } catch (Exception e) {
            log("error on " + path + ": " + e);
            try {
                send(exchange, new Reply(500, "text/plain; charset=utf-8", ("error: " + e).getBytes(StandardCharsets.UTF_8), false));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> readParameters(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!body.isEmpty() && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(body, params);
            }
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body;
        int status = reply.status;
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (reply.ranged) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
            if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
                long length = body.length;
                long first;
                long last;
                if (matcher.group(1).isEmpty()) {
                    first = Math.max(0, length - Long.parseLong(matcher.group(2)));
                    last = length - 1;
                } else {
                    first = Long.parseLong(matcher.group(1));
                    last = matcher.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(matcher.group(2)));
                }
                if (first >= length || first > last) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + range + " -> 416");
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
                body = java.util.Arrays.copyOfRange(body, (int) first, (int) last + 1);
                status = 206;
            }
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (range != null ? " " + range : "") + " -> " + status);
        if (exchange.getRequestMethod().equals("HEAD") || body.length == 0) {
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            }
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(Catalogue c, String method, String path, Map<String, String> params) throws Exception {
        if (path.equals("/fetchApplicationData") || path.equals("/api55/fetchApplicationData")) {
            record("fetchApplicationData", params);
            checkCorporateToken(c, params);
            return json(applicationData(c));
        }
        if (path.startsWith("/api55/")) {
            String name = path.substring("/api55/".length());
            if (!WEB_SERVICES.contains(name)) {
                return notFound();
            }
            record(name, params);
            return json(webService(c, name, params));
        }
        if (missingOnPrimary.contains(path)) {
            return notFound();
        }
        String filePath = path.startsWith("/spare/") ? path.substring("/spare".length()) : path;
        if (filePath.startsWith("/files/")) {
            String[] parts = filePath.substring("/files/".length()).split("/");
            byte[] file = parts.length == 2 ? c.files.get(parts[0] + "/" + parts[1]) : null;
            return file == null ? notFound() : new Reply(200, contentType(parts[1]), file, true);
        }
        if (filePath.startsWith("/images/")) {
            byte[] image = c.image(filePath.substring("/images/".length()));
            return image == null ? notFound() : new Reply(200, "image/png", image, true);
        }
        if (path.startsWith("/thumbs/")) {
            return thumbnail(c, path.substring("/thumbs/".length()));
        }
        if (path.startsWith("/media/")) {
            String name = path.substring("/media/".length());
            byte[] media = SAFE_NAME.matcher(name).matches() ? c.media(name, false) : null;
            return media == null ? notFound() : new Reply(200, contentType(name), media, true);
        }
        if (path.startsWith("/rss/") && path.endsWith(".xml")) {
            Map<String, Object> feed = c.feed(path.substring("/rss/".length(), path.length() - ".xml".length()));
            return feed == null ? notFound() : new Reply(200, "application/rss+xml; charset=utf-8", rss(c, feed, (int) parseLong(params.get("page"), 1)).getBytes(StandardCharsets.UTF_8), false);
        }
        if (path.startsWith("/articles/") && path.endsWith(".html")) {
            return article(c, path.substring("/articles/".length(), path.length() - ".html".length()), params);
        }
        if (path.startsWith("/web/")) {
            return webPage(c, method, path.substring("/web/".length()), params);
        }
        return notFound();
    }

    private void record(String name, Map<String, String> params) {
        StringBuilder line = new StringBuilder(name).append(' ');
        params.forEach((key, value) -> line.append(line.charAt(line.length() - 1) == ' ' ? "" : "&").append(key).append('=').append(value));
        records.add(line.toString().trim());
        log("call " + line.toString().trim());
    }

    private static Reply json(Object answer) {
        return new Reply(200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8), false);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), false);
    }

    private static Reply html(int status, String title, String body) {
        String page = "<!DOCTYPE html><html lang=\"fr\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + escape(title) + "</title></head>"
                + "<body style=\"font-family:sans-serif;margin:16px;color:#1A1A1A\"><h1>" + escape(title) + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), false);
    }

    private static String contentType(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".json") || name.endsWith(".idx") || name.endsWith(".conts")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------------------------------------
    // fetchApplicationData

    private Map<String, Object> applicationData(Catalogue c) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String name : WEB_SERVICES) {
            params.put(name + "WS", base + "api55/" + name);
        }
        params.putAll(subst(c.map(c.root, "params")));
        params.putAll(parameterOverrides);
        params.put("previewImagesDownloadUrl", thumbsBase());
        Map<String, Object> ad = c.map(c.root, "ad");
        params.put("fcAdInterstitialId", ad == null ? "" : ad.get("id"));

        List<Object> order = new ArrayList<>();
        Map<String, Object> overview = new LinkedHashMap<>();
        for (Map<String, Object> entry : c.maps(c.root, "overview")) {
            String name = (String) entry.get("name");
            order.add(name);
            overview.put(name, overviewEntry(c, entry));
        }
        params.put("overviewEntriesOrder", order);

        Map<String, Object> display = new LinkedHashMap<>();
        display.put("subscriptions", subst(c.root.getOrDefault("subscriptions", List.of())));
        for (String key : List.of("editorSubscription", "corporate")) {
            if (c.root.containsKey(key)) {
                display.put(key, subst(c.root.get(key)));
            }
        }
        display.put("overview", overview);
        List<Object> feeds = new ArrayList<>();
        for (Map<String, Object> feed : c.maps(c.root, "feeds")) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("title", feed.get("title"));
            out.put("protectionAlgorithm", feed.getOrDefault("protectionAlgorithm", ""));
            out.put("articleFreePreviewAvailable", feed.getOrDefault("articleFreePreviewAvailable", 0L));
            out.put("xmlFiles", feedPageUrls(c, feed));
            out.put("rssCellAspectForPhone", feed.getOrDefault("rssCellAspectForPhone", "1b6s"));
            feeds.add(out);
        }
        display.put("rvfRSS", feeds);
        Map<String, Object> webSearch = c.map(c.root, "webSearch");
        if (webSearch != null) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("url", base + "web/recherche");
            out.put("protectionAlgorithm", webSearch.get("protectionAlgorithm"));
            display.put((String) webSearch.get("node"), out);
        }
        display.put("more", subst(c.root.getOrDefault("more", List.of())));
        if (c.root.containsKey("about")) {
            display.put("about", subst(c.root.get("about")));
        }

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("params", params);
        answer.put("display", display);
        return answer;
    }

    private Map<String, Object> overviewEntry(Catalogue c, Map<String, Object> entry) {
        Map<String, Object> out = subst(entry);
        out.remove("name");
        out.remove("feed");
        switch ((String) entry.get("type")) {
            case "aLaUne":
                if (!out.containsKey("contentId")) {
                    List<String> ids = c.availableIssueIds((String) entry.get("rubricId"));
                    out.put("contentId", ids.isEmpty() ? "" : ids.get(0));
                }
                break;
            case "rubric": {
                String rubricId = (String) entry.get("rubricId");
                Map<String, Object> rubric = c.rubric(rubricId);
                List<String> ids = c.availableIssueIds(rubricId);
                int range = ((Number) entry.getOrDefault("issueDisplayRange", 0L)).intValue();
                out.putIfAbsent("title", rubric == null ? rubricId : rubric.get("name"));
                out.put("issueCount", ids.size());
                out.put("issuesDisplayed", range > 0 && ids.size() > range ? ids.subList(0, range) : ids);
                out.put("offeredIssues", rubric == null ? List.of() : rubric.getOrDefault("offered", List.of()));
                break;
            }
            case "rubricShortcuts":
                if (!out.containsKey("links")) {
                    List<Object> links = new ArrayList<>();
                    for (Map<String, Object> rubric : c.maps(c.root, "rubrics")) {
                        links.add(Json.object("rubricId", rubric.get("id"), "name", rubric.get("name")));
                    }
                    out.put("links", links);
                }
                break;
            case "rss": {
                Map<String, Object> feed = c.feed((String) entry.get("feed"));
                out.put("xmlFiles", List.of(feedUrl(feed)));
                out.putIfAbsent("title", feed.get("title"));
                break;
            }
            default:
                break;
        }
        return out;
    }

    /** A deep copy of a catalogue value with {base} replaced by this server's base URL. */
    @SuppressWarnings("unchecked")
    private Object subst(Object value) {
        if (value instanceof String) {
            return ((String) value).replace("{base}", base);
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((key, item) -> out.put(key, subst(item)));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) {
                out.add(subst(item));
            }
            return out;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> subst(Map<String, Object> value) {
        return value == null ? new LinkedHashMap<>() : (Map<String, Object>) subst((Object) value);
    }

    private String feedUrl(Map<String, Object> feed) {
        return base + "rss/" + feed.get("id") + ".xml";
    }

    /** A feed with a pageSize is served in several files, the first at feedUrl, the next with ?page=N. */
    private List<String> feedPageUrls(Catalogue c, Map<String, Object> feed) {
        long pageSize = c.number(feed, "pageSize", 0);
        int pages = pageSize <= 0 ? 1 : (int) Math.max(1, (c.maps(feed, "items").size() + pageSize - 1) / pageSize);
        List<String> urls = new ArrayList<>();
        for (int page = 1; page <= pages; page++) {
            urls.add(page == 1 ? feedUrl(feed) : feedUrl(feed) + "?page=" + page);
        }
        return urls;
    }

    private String thumbsBase() {
        return base + "thumbs/";
    }

    // ---------------------------------------------------------------------------------------------
    // The other web services

    private Object webService(Catalogue c, String name, Map<String, String> p) throws Exception {
        switch (name) {
            case "fetchContent": {
                checkCorporateToken(c, p);
                Map<String, Object> answer = new LinkedHashMap<>();
                List<Object> unavailable = new ArrayList<>();
                for (String id : list(p.get("contentIds"))) {
                    Map<String, Object> issue = c.issue(id);
                    if (issue == null || c.isWithdrawn(issue)) {
                        unavailable.add(id);
                    } else {
                        addToRubric(answer, (String) issue.get("rubric"), issueJson(c, issue));
                    }
                }
                if (!unavailable.isEmpty()) {
                    answer.put("unavailable", unavailable);
                }
                return answer;
            }
            case "checkContentUpdate": {
                checkCorporateToken(c, p);
                List<String> ids = list(p.get("contentIds"));
                List<String> times = list(p.get("contentTs"));
                Map<String, Object> answer = new LinkedHashMap<>();
                List<Object> unavailable = new ArrayList<>();
                for (int i = 0; i < ids.size(); i++) {
                    Map<String, Object> issue = c.issue(ids.get(i));
                    long known = i < times.size() ? parseLong(times.get(i), 0) : 0;
                    if (issue == null || c.isWithdrawn(issue)) {
                        unavailable.add(ids.get(i));
                    } else if (c.timestamp(issue) > known) {
                        addToRubric(answer, (String) issue.get("rubric"), issueJson(c, issue));
                    }
                }
                if (!unavailable.isEmpty()) {
                    answer.put("unavailable", unavailable);
                }
                return answer;
            }
            case "fetchRubricContentInfo": {
                checkCorporateToken(c, p);
                Map<String, Object> answer = new LinkedHashMap<>();
                for (String rubricId : list(p.get("rubricIds"))) {
                    answer.put(rubricId, c.availableIssueIds(rubricId));
                }
                return answer;
            }
            case "loginToEditor": {
                String login = p.get("login");
                String password = p.get("password");
                if (isEmpty(login) || isEmpty(password)) {
                    return error(2, c.message("missingCredentials"));
                }
                Map<String, Object> account = c.account("editor", "login", login);
                if (account == null || !password.equals(account.get("password"))) {
                    return error(1, c.message("badCredentials"));
                }
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("rubrics", account.getOrDefault("rubrics", Map.of()));
                answer.put("issues", account.getOrDefault("issues", List.of()));
                answer.put("message", String.format(c.message("welcome"), account.getOrDefault("name", login)));
                answer.put("profiles", account.getOrDefault("profile", ""));
                return answer;
            }
            case "loginToKiosk": {
                String login = p.get("login");
                String password = p.get("password");
                if (isEmpty(login) || isEmpty(password)) {
                    return error(2, c.message("missingCredentials"));
                }
                Map<String, Object> account = c.account("corporate", "login", login);
                if (account == null || !password.equals(account.get("password"))) {
                    return error(1, c.message("badCredentials"));
                }
                return corporateSession(c, account);
            }
            case "loginToKioskByProfile": {
                String profile = p.get("profile");
                Map<String, Object> account = isEmpty(profile) ? null : c.account("corporate", "profile", profile);
                if (account == null) {
                    return error(1, c.message("unknownProfile"));
                }
                return corporateSession(c, account);
            }
            case "purchaseGoogleProduct":
                // No store can confirm a purchase here, so no purchase token is ever valid.
                return error(2, c.message("purchaseRefused"));
            case "restorePurchases": {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("products", List.of());
                answer.put("subscriptions", List.of());
                return answer;
            }
            case "fetchSearchContent":
                return search(c, p);
            case "fetchAd":
                return ad(c, p.get("fcadId"));
            default:
                // pushRegister, spareActivationNotify, monitoring: recorded above
                return Map.of();
        }
    }

    private static void addToRubric(Map<String, Object> answer, String rubricId, Map<String, Object> issue) {
        @SuppressWarnings("unchecked")
        List<Object> issues = (List<Object>) answer.computeIfAbsent(rubricId, key -> new ArrayList<>());
        issues.add(issue);
    }

    private static Map<String, Object> error(int code, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1);
        answer.put("errorCode", code);
        answer.put("errorMessage", message);
        return answer;
    }

    private Map<String, Object> corporateSession(Catalogue c, Map<String, Object> account) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("kioskUserToken", kioskUserToken(account));
        answer.put("message", String.format(c.message("welcome"), account.getOrDefault("name", account.get("login"))));
        return answer;
    }

    private static String kioskUserToken(Map<String, Object> account) {
        return H("kiosk-user", ((String) account.get("login")).toLowerCase(Locale.ROOT)).substring(0, 40);
    }

    /** A corporate token only names the signed-in account; it is checked and printed. */
    private void checkCorporateToken(Catalogue c, Map<String, String> p) {
        String token = p.get("kioskUserToken");
        if (isEmpty(token)) {
            return;
        }
        for (Map<String, Object> account : c.accounts("corporate")) {
            if (kioskUserToken(account).equals(token)) {
                log("corporate session of " + account.get("login"));
                return;
            }
        }
        log("unknown kioskUserToken " + token);
    }

    private Map<String, Object> issueJson(Catalogue c, Map<String, Object> issue) {
        String id = (String) issue.get("contentId");
        long time = c.timestamp(issue);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("contentId", id);
        out.put("code", issue.getOrDefault("code", ""));
        out.put("publicationDate", issue.get("publicationDate"));
        out.put("name", issue.getOrDefault("name", ""));
        if (issue.containsKey("enabled")) {
            out.put("enabled", issue.get("enabled"));
        }
        out.put("pagesCount", c.pages(issue).size());
        if (issue.containsKey("previewPages")) {
            out.put("previewPages", issue.get("previewPages"));
        }
        out.put("previewDurationInSeconds", issue.getOrDefault("previewDurationInSeconds", 0L));
        out.put("searchActivationStatus", "activated");
        out.put("timestamp", time);
        out.put("productId", issue.getOrDefault("productId", ""));
        out.put("productType", issue.getOrDefault("productType", "non-consumable"));
        out.put("coverURL", base + "images/cover-" + id + ".png");
        out.put("coverSpareURL", base + "spare/images/cover-" + id + ".png");
        out.put("coverHDURL", base + "images/cover-" + id + "-hd.png");
        out.put("coverHDSpareURL", base + "spare/images/cover-" + id + "-hd.png");
        out.put("coverTimestamp", time);
        putPart(c, out, id, Catalogue.pdfName(id), time, "pdfFileSize", "documentURL", "documentSpareURL", "pdfFileTime");
        out.put("pdfDecryptionKey", issue.get("pdfDecryptionKey"));
        putPart(c, out, id, Catalogue.summaryName(id), time, "summaryFileSize", "summaryURL", "summarySpareURL", "summaryFileTime");
        putPart(c, out, id, Catalogue.indexName(id), time, "indexFileSize", "indexURL", "indexSpareURL", "indexFileTime");
        putPart(c, out, id, Catalogue.enrichmentName(id), time, "enrichmentFileSize", "enrichmentURL", "enrichmentSpareURL", "enrichmentFileTime");
        putPart(c, out, id, Catalogue.reflowName(id), time, "reflowFileSize", "reflowURL", "reflowSpareURL", "reflowFileTime");
        Map<String, Object> reader = c.map(issue, "reader");
        if (reader != null) {
            out.putAll(reader);
        }
        return out;
    }

    private void putPart(Catalogue c, Map<String, Object> out, String id, String name, long time,
                         String sizeKey, String urlKey, String spareKey, String timeKey) {
        byte[] file = c.files.get(id + "/" + name);
        if (file == null) {
            return;
        }
        out.put(sizeKey, (long) file.length);
        out.put(urlKey, base + "files/" + id + "/" + name);
        out.put(spareKey, base + "spare/files/" + id + "/" + name);
        out.put(timeKey, time);
    }

    // ---------------------------------------------------------------------------------------------
    // Search

    private Map<String, Object> search(Catalogue c, Map<String, String> p) {
        String phrase = String.join(" ", list(p.get("keywords"))).trim();
        String mode = p.getOrDefault("searchMode", "AND").toUpperCase(Locale.ROOT);
        boolean byDate = "date".equalsIgnoreCase(p.get("sortBy"));
        int offset = (int) Math.max(0, parseLong(p.get("offset"), 0));
        Set<String> stopWords = c.stopWords();

        List<String> filtered = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        if (mode.equals("EQUAL")) {
            if (!phrase.isEmpty()) {
                filtered.add(phrase);
            }
            keys.addAll(words(phrase));
        } else {
            for (String word : phrase.split("\\s+")) {
                List<String> normalized = words(word);
                if (word.isEmpty() || normalized.isEmpty() || stopWords.containsAll(normalized) || String.join("", normalized).length() < 2) {
                    continue;
                }
                filtered.add(word.toLowerCase(Locale.ROOT));
                for (String key : normalized) {
                    if (!stopWords.contains(key) && !keys.contains(key)) {
                        keys.add(key);
                    }
                }
            }
        }

        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> issue : c.issuesByDate()) {
            if (keys.isEmpty()) {
                break;
            }
            if (c.isWithdrawn(issue)) {
                continue;
            }
            List<Object> pages = new ArrayList<>();
            long score = 0;
            List<List<String>> texts = c.pages(issue);
            for (int i = 0; i < texts.size(); i++) {
                long hits = hits(words(String.join(" ", texts.get(i))), keys, mode);
                if (hits > 0) {
                    pages.add(Json.object("page", i + 1, "score", hits));
                    score += hits;
                }
            }
            long titleHits = hits(words((String) issue.getOrDefault("name", "")), keys, mode);
            if (pages.isEmpty() && titleHits > 0) {
                pages.add(Json.object("page", 1, "score", 0L));
            }
            score += 5 * titleHits;
            if (!pages.isEmpty()) {
                results.add(Json.object("contentId", issue.get("contentId"), "score", score, "pages", pages,
                        "publicationDate", issue.get("publicationDate")));
            }
        }
        Comparator<Map<String, Object>> byScore = Comparator.comparingLong(result -> -(long) result.get("score"));
        Comparator<Map<String, Object>> newestFirst = Comparator.comparing(result -> (String) result.get("publicationDate"), Comparator.reverseOrder());
        results.sort(byDate ? newestFirst.thenComparing(byScore) : byScore.thenComparing(newestFirst));
        for (int i = 0; i < results.size(); i++) {
            Map<String, Object> result = results.get(i);
            result.remove("publicationDate");
            if (byDate) {
                // the app orders results by score, so the date order is written into the scores
                result.put("score", (long) (results.size() - i));
            }
        }

        int pageSize = (int) c.number(c.map(c.root, "search"), "pageSize", 10);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("searchId", sha256Hex(mode + "|" + (byDate ? "date" : "pertinence") + "|" + phrase).substring(0, 16));
        answer.put("total", results.size());
        answer.put("filteredKeywords", filtered);
        answer.put("contents", offset >= results.size() ? List.of() : results.subList(offset, Math.min(results.size(), offset + pageSize)));
        return answer;
    }

    /** Occurrences of the keys in a text's words: all keys must occur for AND, the whole sequence for EQUAL. */
    private static long hits(List<String> text, List<String> keys, String mode) {
        if (keys.isEmpty()) {
            return 0;
        }
        if (mode.equals("EQUAL")) {
            long count = 0;
            for (int i = 0; i + keys.size() <= text.size(); i++) {
                if (text.subList(i, i + keys.size()).equals(keys)) {
                    count++;
                }
            }
            return count;
        }
        long total = 0;
        for (String key : keys) {
            long count = text.stream().filter(word -> word.startsWith(key)).count();
            if (count == 0 && mode.equals("AND")) {
                return 0;
            }
            total += count;
        }
        return total;
    }

    /** Lower-case words without accents. */
    static List<String> words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(plain);
        while (matcher.find()) {
            words.add(matcher.group());
        }
        return words;
    }

    // ---------------------------------------------------------------------------------------------
    // Ad

    private Object ad(Catalogue c, String adId) {
        Map<String, Object> ad = c.map(c.root, "ad");
        if (ad == null || !String.valueOf(ad.get("id")).equals(adId)) {
            return error(1, c.message("unknownAd"));
        }
        Map<String, Object> media = new LinkedHashMap<>();
        media.put("enable", ad.getOrDefault("enable", 1L));
        media.put("duration", ad.getOrDefault("duration", 0L));
        media.put("modificationDate", ad.get("modificationDate"));
        media.put("orientation", ad.getOrDefault("orientation", "PL"));
        media.put("portraitImageURL", base + "images/" + ad.get("portraitImage"));
        media.put("landscapeImageURL", base + "images/" + ad.get("landscapeImage"));
        media.put("webLink", subst(ad.get("webLink")));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ad", Json.object("type", ad.getOrDefault("type", "interstitial")));
        answer.put("campaign", Json.object("name", ad.get("campaign"), "deliverContent", ad.getOrDefault("deliverContent", 1L)));
        answer.put("media", media);
        return answer;
    }

    // ---------------------------------------------------------------------------------------------
    // Thumbnails

    private Reply thumbnail(Catalogue c, String rest) throws IOException {
        // <appId>/<pdfTime>/<auth>/<contentId>/<file>, auth = sha1(H("thumbnail", base, pdfTime, appId, contentId, file))
        String[] parts = rest.split("/");
        if (parts.length != 5 || !SAFE_NAME.matcher(parts[3]).matches()) {
            return notFound();
        }
        String expected = sha1Hex(H("thumbnail", thumbsBase(), parts[1], parts[0], parts[3], parts[4]));
        if (!expected.equals(parts[2])) {
            log("thumbnail refused: bad auth for " + rest);
            return new Reply(403, "text/plain; charset=utf-8", "bad auth".getBytes(StandardCharsets.UTF_8), false);
        }
        Matcher matcher = Pattern.compile("m?thumb(\\d{3})\\.jpg").matcher(parts[4]);
        Path file = matcher.matches() ? dataDir.resolve("issues").resolve(parts[3]).resolve("mthumb" + matcher.group(1) + ".jpg") : null;
        if (file == null || !Files.isRegularFile(file)) {
            return notFound();
        }
        return new Reply(200, "image/jpeg", Files.readAllBytes(file), true);
    }

    // ---------------------------------------------------------------------------------------------
    // RSS and articles

    private String rss(Catalogue c, Map<String, Object> feed, int page) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        xml.append("<title>").append(escape((String) feed.get("title"))).append("</title>\n");
        xml.append("<link>").append(escape(feedUrl(feed))).append("</link>\n");
        xml.append("<description>").append(escape((String) feed.getOrDefault("description", feed.get("title")))).append("</description>\n");
        String tag = (String) feed.getOrDefault("overrideCategoryWithName", "category");
        List<Map<String, Object>> items = c.maps(feed, "items");
        int pageSize = (int) c.number(feed, "pageSize", 0);
        if (pageSize > 0) {
            items = items.subList(Math.min(items.size(), (Math.max(1, page) - 1) * pageSize), Math.min(items.size(), Math.max(1, page) * pageSize));
        }
        for (Map<String, Object> item : items) {
            String guid = (String) item.get("guid");
            xml.append("<item>\n");
            element(xml, "guid", guid);
            element(xml, "type", item.getOrDefault("type", "web"));
            for (Object category : c.list(item, "categories")) {
                element(xml, tag, category);
            }
            element(xml, "title", item.get("title"));
            element(xml, "subtitle", item.get("subtitle"));
            element(xml, "author", item.get("author"));
            element(xml, "authorDescription", item.get("authorDescription"));
            element(xml, "link", base + "articles/" + guid + ".html");
            if (Boolean.TRUE.equals(item.get("offline"))) {
                element(xml, "link_free", base + "articles/" + guid + "-free.html");
                element(xml, "link_paid", base + "articles/" + guid + "-paid.html");
            }
            element(xml, "description", item.get("description"));
            long comments = c.number(item, "commentsCount", 0);
            if (comments > 0) {
                element(xml, "commentsCount", comments);
                element(xml, "comments", base + "articles/" + guid + ".html#commentaires");
            }
            element(xml, "accessPermission", item.getOrDefault("accessPermission", "free"));
            element(xml, "pubDate", RSS_DATE.format(Instant.parse((String) item.get("pubDate"))));
            if (item.containsKey("audio")) {
                String audio = (String) item.get("audio");
                long seconds = c.number(c.map(c.map(c.root, "sounds"), audio), "seconds", 0);
                element(xml, "duration", String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
                xml.append("<enclosure url=\"").append(escape(base + "media/" + audio)).append("\" type=\"audio/wav\"/>\n");
            }
            if (item.containsKey("image")) {
                xml.append("<enclosure url=\"").append(escape(base + "images/" + item.get("image"))).append("\" type=\"image/png\"/>\n");
            }
            xml.append("</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private static void element(StringBuilder xml, String name, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            xml.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append(">\n");
        }
    }

    /**
     * <item>.html is the web article, opened with token/sign/timestamp/login when the feed is protected
     * and the reader is an editor subscriber; a subscriber-only item needs them. <item>-free.html is
     * the teaser and <item>-paid.html the whole article encrypted with the article key.
     */
    private Reply article(Catalogue c, String name, Map<String, String> params) throws Exception {
        String variant = name.endsWith("-free") ? "free" : name.endsWith("-paid") ? "paid" : "web";
        String guid = variant.equals("web") ? name : name.substring(0, name.length() - 5);
        Map<String, Object> feed = null;
        Map<String, Object> item = null;
        for (Map<String, Object> candidateFeed : c.maps(c.root, "feeds")) {
            for (Map<String, Object> candidate : c.maps(candidateFeed, "items")) {
                if (guid.equals(candidate.get("guid"))) {
                    feed = candidateFeed;
                    item = candidate;
                }
            }
        }
        if (item == null || (!variant.equals("web") && !Boolean.TRUE.equals(item.get("offline")))) {
            return notFound();
        }
        String title = (String) item.get("title");
        if (variant.equals("free")) {
            return html(200, title, paragraphs(c.list(item, "teaser")));
        }
        if (variant.equals("paid")) {
            String page = new String(html(200, title, articleBody(c, item)).body, StandardCharsets.UTF_8);
            return new Reply(200, "text/plain; charset=utf-8", encryptArticle(page).getBytes(StandardCharsets.UTF_8), false);
        }
        int algorithm = ALGORITHMS.indexOf(feed.getOrDefault("protectionAlgorithm", ""));
        // an article sold through its paid link is not given away on its web page either
        boolean subscribersOnly = !"free".equals(item.getOrDefault("accessPermission", "free")) || Boolean.TRUE.equals(item.get("offline"));
        if (algorithm >= 0) {
            String refusal = checkProtectedLink(c, params, algorithm,
                    (timestamp, login) -> H("rss", timestamp, login, guid, c.appId(), Integer.toString(algorithm)));
            if (refusal != null && !refusal.isEmpty()) {
                log("article " + guid + " refused: " + refusal);
                return html(403, title, "<p>Lien invalide : " + escape(refusal) + ".</p>");
            }
            if (refusal == null && subscribersOnly) {
                return html(200, title, "<p>" + escape((String) item.get("description")) + "</p><p><strong>Article réservé aux abonnés.</strong></p>");
            }
        }
        return html(200, title, articleBody(c, item));
    }

    private String articleBody(Catalogue c, Map<String, Object> item) {
        StringBuilder body = new StringBuilder();
        if (item.containsKey("subtitle")) {
            body.append("<h2>").append(escape((String) item.get("subtitle"))).append("</h2>");
        }
        if (item.containsKey("author")) {
            body.append("<p><em>").append(escape((String) item.get("author"))).append("</em></p>");
        }
        if (item.containsKey("image")) {
            body.append("<img src=\"").append(escape(base + "images/" + item.get("image"))).append("\" style=\"width:100%\" alt=\"\">");
        }
        body.append(paragraphs(c.list(item, "paragraphs")));
        long comments = c.number(item, "commentsCount", 0);
        if (comments > 0) {
            body.append("<h3 id=\"commentaires\">").append(comments).append(" commentaire").append(comments > 1 ? "s" : "").append("</h3>");
        }
        return body.toString();
    }

    private static String paragraphs(List<Object> texts) {
        StringBuilder out = new StringBuilder();
        for (Object text : texts) {
            out.append("<p>").append(escape(text.toString())).append("</p>");
        }
        return out.toString();
    }

    /**
     * Checks token, sign, timestamp and login the way ProtectedURLHelper builds them: token =
     * sha1(baseToken(timestamp, login)), sign = HMAC-SHA256(token, secret of the algorithm), login an
     * editor account, timestamp (ms) within a day of now. Returns null when none of the parameters is
     * present, "" when they prove a subscriber, else what is wrong.
     */
    private String checkProtectedLink(Catalogue c, Map<String, String> p, int algorithm, BiFunction<String, String, String> baseToken) {
        String token = p.get("token");
        String sign = p.get("sign");
        String timestamp = p.get("timestamp");
        String login = p.get("login");
        if (token == null && sign == null && timestamp == null && login == null) {
            return null;
        }
        if (isEmpty(token) || isEmpty(sign) || isEmpty(timestamp) || isEmpty(login)) {
            return "paramètre manquant";
        }
        if (c.account("editor", "login", login) == null) {
            return "abonné inconnu";
        }
        if (Math.abs(System.currentTimeMillis() - parseLong(timestamp, 0)) > TOKEN_LIFETIME_MS) {
            return "lien expiré";
        }
        String expectedToken = sha1Hex(baseToken.apply(timestamp, login));
        if (!expectedToken.equals(token)) {
            return "jeton incorrect";
        }
        if (!hmacHex(expectedToken, protectionSecret(algorithm)).equals(sign)) {
            return "signature incorrecte";
        }
        return "";
    }

    static String protectionSecret(int algorithm) {
        return H("protection-secret", Integer.toString(algorithm));
    }

    // ---------------------------------------------------------------------------------------------
    // Web pages

    private Reply webPage(Catalogue c, String method, String name, Map<String, String> params) {
        switch (name) {
            case "recherche":
                return subscriberSearch(c, params);
            case "connexion-entreprise":
                return corporateWebLogin(c, method, params);
            case "entreprise-connectee":
                return html(200, "Connexion réussie", "<p>Profil : " + escape(params.getOrDefault("profile", "")) + "</p>");
            default:
                break;
        }
        Map<String, Object> page = c.map(c.map(c.root, "pages"), name);
        if (page == null) {
            return notFound();
        }
        String title = (String) page.get("title");
        if (Boolean.TRUE.equals(page.get("protected"))) {
            int algorithm = ALGORITHMS.indexOf(webLinkAlgorithm(c, name));
            String refusal = algorithm < 0 ? null
                    : checkProtectedLink(c, params, algorithm, (timestamp, login) -> H("weblink", timestamp, login, c.appId()));
            if (refusal != null && !refusal.isEmpty()) {
                log("page " + name + " refused: " + refusal);
                return html(403, title, "<p>Lien invalide : " + escape(refusal) + ".</p>");
            }
            if (refusal == null) {
                return html(200, title, paragraphs(c.list(page, "teaser")));
            }
            return html(200, title, paragraphs(c.list(page, "text")) + "<p><em>Abonné : " + escape(params.get("login")) + "</em></p>");
        }
        return html(200, title, paragraphs(c.list(page, "text")));
    }

    /** The protection algorithm of the overview web link that opens /web/<name>. */
    private static String webLinkAlgorithm(Catalogue c, String name) {
        for (Map<String, Object> entry : c.maps(c.root, "overview")) {
            for (Map<String, Object> link : c.maps(entry, "links")) {
                String action = String.valueOf(link.get("action"));
                if (action.contains("url={base}web/" + name)) {
                    return String.valueOf(link.getOrDefault("protectionAlgorithm", ""));
                }
            }
        }
        return "";
    }

    /**
     * The subscriber search page opened by MCSearchFragment: requestToken = HMAC-SHA256(sha1(H("mc-search",
     * appId, requestTimestamp, randomString, subscriptionType)), secret of the webSearch algorithm).
     */
    private Reply subscriberSearch(Catalogue c, Map<String, String> p) {
        String title = "Recherche abonnés";
        String random = p.get("randomString");
        String timestamp = p.get("requestTimestamp");
        String requestToken = p.get("requestToken");
        String type = p.get("subscriptionType");
        Map<String, Object> webSearch = c.map(c.root, "webSearch");
        int algorithm = webSearch == null ? -1 : ALGORITHMS.indexOf(String.valueOf(webSearch.get("protectionAlgorithm")));
        String refusal = null;
        if (isEmpty(random) || isEmpty(timestamp) || isEmpty(requestToken) || isEmpty(type) || algorithm < 0) {
            refusal = "paramètre manquant";
        } else if (Math.abs(System.currentTimeMillis() - parseLong(timestamp, 0)) > TOKEN_LIFETIME_MS) {
            refusal = "lien expiré";
        } else if (!hmacHex(sha1Hex(H("mc-search", c.appId(), timestamp, random, type)), protectionSecret(algorithm)).equals(requestToken)) {
            refusal = "jeton incorrect";
        }
        if (refusal != null) {
            log("subscriber search refused: " + refusal);
            return html(403, title, "<p>Accès refusé : " + escape(refusal) + ".</p>");
        }
        StringBuilder body = new StringBuilder("<p>Abonnement : ").append(escape(type)).append("</p>");
        body.append("<form method=\"get\" action=\"recherche\">");
        for (String key : List.of("randomString", "requestTimestamp", "requestToken", "subscriptionType")) {
            body.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(escape(p.get(key))).append("\">");
        }
        String query = p.getOrDefault("q", "").trim();
        body.append("<input type=\"search\" name=\"q\" value=\"").append(escape(query)).append("\"> <button type=\"submit\">Rechercher</button></form>");
        if (!query.isEmpty()) {
            List<String> keys = words(query);
            keys.removeAll(c.stopWords());
            body.append("<ul>");
            int found = 0;
            for (Map<String, Object> issue : c.issuesByDate()) {
                List<List<String>> pages = c.pages(issue);
                List<String> hitPages = new ArrayList<>();
                for (int i = 0; i < pages.size(); i++) {
                    if (hits(words(String.join(" ", pages.get(i))), keys, "OR") > 0) {
                        hitPages.add(Integer.toString(i + 1));
                    }
                }
                if (!c.isWithdrawn(issue) && !hitPages.isEmpty()) {
                    found++;
                    body.append("<li>").append(escape((String) issue.get("name"))).append(" : page").append(hitPages.size() > 1 ? "s " : " ")
                            .append(String.join(", ", hitPages)).append("</li>");
                }
            }
            for (Map<String, Object> feed : c.maps(c.root, "feeds")) {
                for (Map<String, Object> item : c.maps(feed, "items")) {
                    String text = item.get("title") + " " + item.getOrDefault("description", "") + " " + c.list(item, "paragraphs");
                    if (hits(words(text), keys, "OR") > 0) {
                        found++;
                        body.append("<li><a href=\"").append(escape(base + "articles/" + item.get("guid") + ".html")).append("\">")
                                .append(escape((String) item.get("title"))).append("</a></li>");
                    }
                }
            }
            body.append("</ul><p>").append(found).append(" résultat").append(found > 1 ? "s" : "").append("</p>");
        }
        return html(200, title, body.toString());
    }

    /** The corporate web login: a form; a good login redirects to the page the app intercepts, with the profile. */
    private Reply corporateWebLogin(Catalogue c, String method, Map<String, String> p) {
        String message = "";
        if (method.equals("POST")) {
            Map<String, Object> account = isEmpty(p.get("login")) ? null : c.account("corporate", "login", p.get("login"));
            if (account != null && String.valueOf(account.get("password")).equals(p.get("password"))) {
                Reply redirect = new Reply(302, "text/plain; charset=utf-8", new byte[0], false);
                redirect.headers.put("Location", base + "web/entreprise-connectee?profile="
                        + URLEncoder.encode((String) account.get("profile"), StandardCharsets.UTF_8));
                return redirect;
            }
            message = "<p style=\"color:#8C2F39\">" + escape(c.message("badCredentials")) + "</p>";
        }
        String form = message + "<form method=\"post\" action=\"connexion-entreprise\">"
                + "<p><label>Identifiant <input type=\"text\" name=\"login\" value=\"" + escape(p.getOrDefault("login", "")) + "\"></label></p>"
                + "<p><label>Mot de passe <input type=\"password\" name=\"password\"></label></p>"
                + "<p><button type=\"submit\">Se connecter</button></p></form>";
        return html(200, "Accès entreprise", form);
    }

    // ---------------------------------------------------------------------------------------------
    // Keys, hashes, encodings

    /** The native_utils stand-in's derivation: lowercase hex SHA-256 of SECRET|label|a1|...|an. */
    static String H(String label, String... arguments) {
        StringBuilder text = new StringBuilder(SECRET).append('|').append(label);
        for (String argument : arguments) {
            text.append('|').append(argument == null ? "" : argument);
        }
        return sha256Hex(text.toString());
    }

    static String sha256Hex(String text) {
        return hex(digest("SHA-256", text));
    }

    static String sha1Hex(String text) {
        return hex(digest("SHA-1", text));
    }

    static String hmacHex(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** Base64 of AES/CBC/PKCS5Padding with the article key and vector, as GenericFileUtils.decodeAndDecryptText reads it. */
    static String encryptArticle(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(H("article-key").substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(H("article-iv").substring(0, 16).getBytes(StandardCharsets.UTF_8)));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A list parameter: a JSON array (["a","b"], [1,2]) or List.toString() ([a, b]). */
    static List<String> list(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return out;
        }
        try {
            Object parsed = Json.parse(text);
            if (parsed instanceof List) {
                for (Object item : (List<?>) parsed) {
                    out.add(String.valueOf(item));
                }
                return out;
            }
        } catch (IllegalArgumentException notJson) {
            // read it as [a, b]
        }
        String inner = text.trim();
        if (inner.startsWith("[") && inner.endsWith("]")) {
            inner = inner.substring(1, inner.length() - 1);
        }
        for (String item : inner.split(",")) {
            String value = item.trim().replaceAll("^\"|\"$", "");
            if (!value.isEmpty()) {
                out.add(value);
            }
        }
        return out;
    }

    /** A PNG of one solid colour (#RRGGBB). */
    static byte[] png(int width, int height, String colour) {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        byte[] row = new byte[1 + 3 * width];
        for (int x = 0; x < width; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int y = 0; y < height; y++) {
            deflater.setInput(row);
            while (!deflater.needsInput()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
        }
        deflater.finish();
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(out, "IHDR", header.array());
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A WAV (8 kHz, 16-bit mono) holding a sine tone. */
    static byte[] wav(int seconds, int frequency) {
        int rate = 8000;
        int samples = rate * seconds;
        ByteBuffer out = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            out.putShort((short) (6000 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return out.array();
    }

    // ---------------------------------------------------------------------------------------------
    // The catalogue and the files made from it

    static final class Catalogue {
        /** Zip entries carry this fixed time so the archives, and their sizes, stay the same. */
        static final long ZIP_TIME = 1704067200000L;

        final Path dataDir;
        final Map<String, Object> root;
        /** <contentId>/<file name> -> bytes: PDFs, indexes, tables of contents, enrichment and reflow zips. */
        final Map<String, byte[]> files = new LinkedHashMap<>();

        @SuppressWarnings("unchecked")
        Catalogue(Path dataDir, String json) throws IOException {
            this.dataDir = dataDir;
            this.root = (Map<String, Object>) Json.parse(json);
            for (Map<String, Object> issue : maps(root, "issues")) {
                String id = (String) issue.get("contentId");
                Path pdf = dataDir.resolve("issues").resolve(id).resolve(pdfName(id));
                // An issue with no document in data/issues (the archives) is listed with no files.
                if (isWithdrawn(issue) || !Files.exists(pdf)) {
                    continue;
                }
                files.put(id + "/" + pdfName(id), Files.readAllBytes(pdf));
                files.put(id + "/" + indexName(id), Json.write(index(pages(issue))).getBytes(StandardCharsets.UTF_8));
                if (!list(issue, "articles").isEmpty()) {
                    files.put(id + "/" + summaryName(id), Json.write(tableOfContents(issue)).getBytes(StandardCharsets.UTF_8));
                    files.put(id + "/" + reflowName(id), reflowZip(issue));
                }
                if (!list(issue, "enrichments").isEmpty()) {
                    files.put(id + "/" + enrichmentName(id), enrichmentZip(issue));
                }
            }
        }

        static String pdfName(String id) {
            return "issue-" + id + ".pdf";
        }

        static String indexName(String id) {
            return "indexes-" + id + ".idx";
        }

        static String summaryName(String id) {
            return "sommaire-" + id + ".conts";
        }

        static String enrichmentName(String id) {
            return "enrichment-" + id + ".zip";
        }

        static String reflowName(String id) {
            return "reflow-" + id + ".zip";
        }

        String appId() {
            return (String) root.get("appId");
        }

        String message(String key) {
            Map<String, Object> messages = map(root, "messages");
            return messages == null ? key : String.valueOf(messages.getOrDefault(key, key));
        }

        Set<String> stopWords() {
            Set<String> out = new java.util.HashSet<>();
            for (Object word : list(map(root, "search"), "stopWords")) {
                out.addAll(words(word.toString()));
            }
            return out;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> map(Map<String, Object> from, String key) {
            Object value = from == null ? null : from.get(key);
            return value instanceof Map ? (Map<String, Object>) value : null;
        }

        @SuppressWarnings("unchecked")
        List<Object> list(Map<String, Object> from, String key) {
            Object value = from == null ? null : from.get(key);
            return value instanceof List ? (List<Object>) value : List.of();
        }

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> maps(Map<String, Object> from, String key) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : list(from, key)) {
                if (item instanceof Map) {
                    out.add((Map<String, Object>) item);
                }
            }
            return out;
        }

        long number(Map<String, Object> from, String key, long fallback) {
            Object value = from == null ? null : from.get(key);
            return value instanceof Number ? ((Number) value).longValue() : fallback;
        }

        Map<String, Object> issue(String id) {
            for (Map<String, Object> issue : maps(root, "issues")) {
                if (issue.get("contentId").equals(id)) {
                    return issue;
                }
            }
            return null;
        }

        boolean isWithdrawn(Map<String, Object> issue) {
            return Boolean.TRUE.equals(issue.get("withdrawn"));
        }

        long timestamp(Map<String, Object> issue) {
            return number(issue, "timestamp", 0);
        }

        @SuppressWarnings("unchecked")
        List<List<String>> pages(Map<String, Object> issue) {
            List<List<String>> out = new ArrayList<>();
            for (Object page : list(issue, "pages")) {
                out.add((List<String>) page);
            }
            return out;
        }

        /** All issues, newest publication first. */
        List<Map<String, Object>> issuesByDate() {
            List<Map<String, Object>> issues = maps(root, "issues");
            issues.sort(Comparator.comparing((Map<String, Object> issue) -> (String) issue.get("publicationDate")).reversed());
            return issues;
        }

        /** The ids of a rubric's issues still on sale (of all rubrics when rubricId is null), newest first. */
        List<String> availableIssueIds(String rubricId) {
            List<String> ids = new ArrayList<>();
            for (Map<String, Object> issue : issuesByDate()) {
                if (!isWithdrawn(issue) && (rubricId == null || rubricId.equals(issue.get("rubric")))) {
                    ids.add((String) issue.get("contentId"));
                }
            }
            return ids;
        }

        Map<String, Object> rubric(String id) {
            for (Map<String, Object> rubric : maps(root, "rubrics")) {
                if (rubric.get("id").equals(id)) {
                    return rubric;
                }
            }
            return null;
        }

        Map<String, Object> feed(String id) {
            for (Map<String, Object> feed : maps(root, "feeds")) {
                if (feed.get("id").equals(id)) {
                    return feed;
                }
            }
            return null;
        }

        List<Map<String, Object>> accounts(String kind) {
            return maps(map(root, "accounts"), kind);
        }

        /** The account of that kind whose key matches (logins ignore case). */
        Map<String, Object> account(String kind, String key, String value) {
            for (Map<String, Object> account : accounts(kind)) {
                Object own = account.get(key);
                if (own != null && (key.equals("login") ? own.toString().equalsIgnoreCase(value) : own.toString().equals(value))) {
                    return account;
                }
            }
            return null;
        }

        /** covers (cover-<id>.png, cover-<id>-hd.png) and the images listed as [width, height, "#RRGGBB"]. */
        byte[] image(String name) {
            Matcher cover = Pattern.compile("cover-([A-Za-z0-9_-]+?)(-hd)?\\.png").matcher(name);
            if (cover.matches() && issue(cover.group(1)) != null) {
                int scale = cover.group(2) == null ? 1 : 2;
                return png(300 * scale, 400 * scale, String.valueOf(issue(cover.group(1)).getOrDefault("coverColor", "#6B6B6B")));
            }
            List<Object> spec = list(map(root, "images"), name);
            if (spec.size() == 3) {
                return png(((Number) spec.get(0)).intValue(), ((Number) spec.get(1)).intValue(), (String) spec.get(2));
            }
            return null;
        }

        /** An image, a tone listed under "sounds", or a file of data/media. */
        byte[] media(String name, boolean required) throws IOException {
            byte[] image = image(name);
            if (image != null) {
                return image;
            }
            Map<String, Object> sound = map(map(root, "sounds"), name);
            if (sound != null) {
                return wav((int) number(sound, "seconds", 1), (int) number(sound, "frequency", 440));
            }
            Path file = dataDir.resolve("media").resolve(name);
            if (SAFE_NAME.matcher(name).matches() && Files.isRegularFile(file)) {
                return Files.readAllBytes(file);
            }
            if (required) {
                throw new IOException("catalogue names a missing media file: " + name);
            }
            return null;
        }

        /**
         * indexes.idx: every word of four letters or more, lower case, mapped to the 1-based pages where
         * it occurs, each with the line it stands in and %s in its place.
         */
        Map<String, Object> index(List<List<String>> pages) {
            Set<String> stopWords = stopWords();
            Map<String, Object> index = new TreeMap<>();
            Pattern word = Pattern.compile("\\p{L}+");
            for (int page = 0; page < pages.size(); page++) {
                for (String line : pages.get(page)) {
                    Matcher matcher = word.matcher(line);
                    while (matcher.find()) {
                        String keyword = matcher.group().toLowerCase(Locale.FRENCH);
                        if (keyword.length() < 4 || stopWords.contains(keyword)) {
                            continue;
                        }
                        String context = line.substring(0, matcher.start()) + "%s" + line.substring(matcher.end());
                        @SuppressWarnings("unchecked")
                        Map<String, Object> byPage = (Map<String, Object>) index.computeIfAbsent(keyword, key -> new TreeMap<>());
                        @SuppressWarnings("unchecked")
                        List<Object> contexts = (List<Object>) byPage.computeIfAbsent(Integer.toString(page + 1), key -> new ArrayList<>());
                        contexts.add(context);
                    }
                }
            }
            return index;
        }

        /** The table of contents: the articles grouped by category, in the order they come. */
        List<Object> tableOfContents(Map<String, Object> issue) {
            Map<String, List<Object>> themes = new LinkedHashMap<>();
            for (Map<String, Object> article : maps(issue, "articles")) {
                themes.computeIfAbsent(String.valueOf(article.getOrDefault("category", "default")), key -> new ArrayList<>())
                        .add(Json.object("title", article.get("title"), "description", article.getOrDefault("description", ""), "page", article.get("page")));
            }
            List<Object> out = new ArrayList<>();
            themes.forEach((category, articles) -> out.add(Json.object("category", category, "articles", articles)));
            return out;
        }

        /** reflow.json, html/<id>.html (or html/<id>_encrypt.html, encrypted with the article key) and img/. */
        byte[] reflowZip(Map<String, Object> issue) throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            List<Object> model = new ArrayList<>();
            for (Map<String, Object> article : maps(issue, "articles")) {
                String id = (String) article.get("id");
                List<Object> images = new ArrayList<>();
                StringBuilder body = new StringBuilder("<h2>").append(escape((String) article.getOrDefault("subtitle", ""))).append("</h2>");
                for (Object paragraph : list(article, "paragraphs")) {
                    body.append("<p>").append(escape(paragraph.toString())).append("</p>");
                }
                for (Map<String, Object> image : maps(article, "images")) {
                    String name = (String) image.get("name");
                    images.add(Json.object("name", name, "caption", image.getOrDefault("caption", "")));
                    body.append("<figure><img src=\"../img/").append(escape(name)).append("\" style=\"width:100%\" alt=\"\"><figcaption>")
                            .append(escape((String) image.getOrDefault("caption", ""))).append("</figcaption></figure>");
                    entries.put("img/" + name, media(name, true));
                }
                if (!images.isEmpty()) {
                    body.append("<p><a href=\"http://melvarex.fake.launchgallery\">Voir les photos</a></p>");
                }
                String page = new String(html(200, (String) article.get("title"), body.toString()).body, StandardCharsets.UTF_8);
                if (Boolean.TRUE.equals(article.get("encrypted"))) {
                    entries.put("html/" + id + "_encrypt.html", encryptArticle(page).getBytes(StandardCharsets.UTF_8));
                } else {
                    entries.put("html/" + id + ".html", page.getBytes(StandardCharsets.UTF_8));
                }
                model.add(Json.object("id", id, "title", article.get("title"), "subtitle", article.getOrDefault("subtitle", ""),
                        "pages", List.of(article.get("page")), "images", images));
            }
            Map<String, byte[]> ordered = new LinkedHashMap<>();
            ordered.put("reflow.json", Json.write(model).getBytes(StandardCharsets.UTF_8));
            ordered.putAll(entries);
            return zip(ordered);
        }

        /** published_v1.json with the issue's enrichments, and the media they name. */
        byte[] enrichmentZip(Map<String, Object> issue) throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("published_v1.json", Json.write(Json.object("Pages", issue.get("enrichments"))).getBytes(StandardCharsets.UTF_8));
            collectMedia(issue.get("enrichments"), entries);
            return zip(entries);
        }

        @SuppressWarnings("unchecked")
        private void collectMedia(Object value, Map<String, byte[]> entries) throws IOException {
            if (value instanceof Map) {
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    boolean mediaKey = List.of("Resource", "Image", "ImageOn", "ImageOff", "ImageFrame", "VideoSource").contains(entry.getKey());
                    if (mediaKey && entry.getValue() instanceof String && !((String) entry.getValue()).isEmpty()
                            && !((String) entry.getValue()).startsWith("http")) {
                        entries.put((String) entry.getValue(), media((String) entry.getValue(), true));
                    } else {
                        collectMedia(entry.getValue(), entries);
                    }
                }
            } else if (value instanceof List) {
                for (Object item : (List<Object>) value) {
                    collectMedia(item, entries);
                }
            }
        }

        static byte[] zip(Map<String, byte[]> entries) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    ZipEntry zipEntry = new ZipEntry(entry.getKey());
                    zipEntry.setTime(ZIP_TIME);
                    zip.putNextEntry(zipEntry);
                    zip.write(entry.getValue());
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON (objects as LinkedHashMap, arrays as ArrayList, integers as Long)

    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Map<String, Object> object(Object... keysAndValues) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                out.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return out;
        }

        static Object parse(String text) {
            Json parser = new Json(text);
            Object value = parser.value();
            parser.space();
            if (parser.at != text.length()) {
                throw parser.error("trailing text");
            }
            return value;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + at);
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private Object value() {
            space();
            if (at >= text.length()) {
                throw error("unexpected end");
            }
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> out = new LinkedHashMap<>();
                at++;
                space();
                if (peek('}')) {
                    return out;
                }
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') {
                        throw error("expected a key");
                    }
                    String key = string();
                    space();
                    expect(':');
                    out.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return out;
            }
            if (c == '[') {
                List<Object> out = new ArrayList<>();
                at++;
                space();
                if (peek(']')) {
                    return out;
                }
                do {
                    out.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return out;
            }
            if (c == '"') {
                return string();
            }
            for (String word : List.of("true", "false", "null")) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) {
                at++;
            }
            String number = text.substring(start, at);
            if (number.isEmpty()) {
                throw error("unexpected character");
            }
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error("bad number");
            }
        }

        private boolean peek(char c) {
            if (at < text.length() && text.charAt(at) == c) {
                at++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            space();
            if (!peek(c)) {
                throw error("expected " + c);
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            at++;
            while (true) {
                if (at >= text.length()) {
                    throw error("unterminated string");
                }
                char c = text.charAt(at++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (at >= text.length()) {
                    throw error("unterminated escape");
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 't': out.append('\t'); break;
                    case 'r': out.append('\r'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'u':
                        if (at + 4 > text.length()) {
                            throw error("bad escape");
                        }
                        out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                        at += 4;
                        break;
                    default: out.append(e);
                }
            }
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                out.append('"');
                for (char c : ((String) value).toCharArray()) {
                    switch (c) {
                        case '"': out.append("\\\""); break;
                        case '\\': out.append("\\\\"); break;
                        case '\n': out.append("\\n"); break;
                        case '\r': out.append("\\r"); break;
                        case '\t': out.append("\\t"); break;
                        default:
                            if (c < 0x20) {
                                out.append(String.format("\\u%04x", (int) c));
                            } else {
                                out.append(c);
                            }
                    }
                }
                out.append('"');
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    write(entry.getKey(), out);
                    out.append(':');
                    write(entry.getValue(), out);
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<Object>) value) {
                    if (!first) {
                        out.append(',');
                    }
                    first = false;
                    write(item, out);
                }
                out.append(']');
            } else {
                out.append(value);
            }
        }
    }
}
