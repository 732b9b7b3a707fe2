/*
 * Answers each HTTP request on a pool of eight threads: handle reads the body, route splits the
 * raw path into decoded segments, picks the container, loads its Publication and dispatches on the
 * first segment and the segment count, and handle then writes the chosen Answer. Publication and
 * ImageTiles do the content work; this class maps paths, parameters and headers onto their calls.
 * Device logins, push tokens and received comments sit in concurrent collections shared by all
 * request threads, which tests read through pushToken and comments while the server runs.
 */
package stubs.contentserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the publisher's content server (reader-content.example), its device-config host
 * (cms.reader-service.example) and the captive-portal test page (cms.publisher.example/test.html).
 * Serves a folder of content (one sub-folder per container, see Publication): root and issue
 * feeds as JSON, articles as XHTML, scaled and cropped image tiles, print-page PDFs, audio and
 * video files, the tags feed, search, device login state, push registration, comments and the
 * device config. Requests are dispatched by path only, so absolute-form targets sent through an HTTP
 * proxy work for every host. Every answer carries the "Bramelin" header the client checks for
 * captive networks. Generated URLs start with the public base given at start, or by default
 * with "http://" + the request's Host header.
 */
public final class ContentServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final File contentDir;
    private final String publicBase;
    /** container + "/" + device-id -> logged-in user entry of users.json. */
    private final Map<String, JsonNode> loggedDevices = new ConcurrentHashMap<>();
    /** container + "/" + device-id -> GCM registration token. */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Comments posted to /Comment/{container}/{article guid}, in arrival order. */
    private final List<Map<String, String>> comments = new CopyOnWriteArrayList<>();

    /**
     * The server starts listening here, so start returns a running instance; port 0 lets the
     * system choose a port, which getPort then reports.
     */
    private ContentServer(File contentDir, int port, String publicBase) throws IOException {
        this.contentDir = contentDir;
        this.publicBase = publicBase;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // Up to eight requests are handled at once, which is why the login, token and comment
        // collections are concurrent.
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves contentDir on port (0 = a free port); URLs are built from each request's Host. */
    public static ContentServer start(File contentDir, int port) throws IOException {
        // A null public base makes base build URLs from each request's Host header.
        return new ContentServer(contentDir, port, null);
    }

    /** As start(contentDir, port), with publicBase (e.g. "http://reader-content.example") as the URL prefix. */
    public static ContentServer start(File contentDir, int port, String publicBase) throws IOException {
        return new ContentServer(contentDir, port, publicBase);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The GCM token registered for a device of a container, or null. */
    public String pushToken(String container, String device) {
        // Keys join container and device with a slash, e.g. container daily and device d1 give
        // "daily/d1", the same form RegisterDevice stores.
        return pushTokens.get(container + "/" + device);
    }

    /** The comments received so far: their comment headers, URL-decoded, and "path". */
    public List<Map<String, String>> comments() {
        // The list is handed out as is; being copy-on-write, it can be iterated while request
        // threads keep adding to it.
        return comments;
    }

    public void stop() {
        server.stop(0);
        // stop(0) closes at once without waiting for open exchanges; the pool was created by this
        // class, so it is shut down here too.
        executor.shutdownNow();
    }

    /** Arguments: content folder [port [public base]]. */
    public static void main(String[] args) throws IOException {
        // Defaults: folder "stubs/content", port 8080 and no public base, so URLs follow the Host
        // header.
        File dir = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        ContentServer s = start(dir, port, args.length > 2 ? args[2] : null);
        System.out.println("Content server on port " + s.getPort() + " serving " + dir.getAbsolutePath());
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        /**
         * Extra response headers; handle sets them after Content-Type, so an entry of that name
         * would replace it.
         */
        final Map<String, String> headers = new HashMap<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer text(int status, String text) {
            return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Answer json(Object node) throws IOException {
            return new Answer(200, "application/json; charset=utf-8", Publication.JSON.writeValueAsBytes(node));
        }

        static Answer file(File f, String type) throws IOException {
            // The whole file is read into memory and sent as one body.
            return new Answer(200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static final Answer NOT_FOUND = Answer.text(404, "Not found");

    private void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            // Reading the body inside the try makes a failed read a 500 answer as well; only the
            // tags feed uses the body.
            byte[] body = ex.getRequestBody().readAllBytes();
            answer = route(ex, body);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as a non-numeric page parameter or a missing config.json,
            // becomes a 500 carrying the exception text rather than a dropped exchange.
            answer = Answer.text(500, "Server error: " + e);
        }
        Headers h = ex.getResponseHeaders();
        h.set("Bramelin", "1");
        h.set("Content-Type", answer.type);
        for (Map.Entry<String, String> e : answer.headers.entrySet()) {
            h.set(e.getKey(), e.getValue());
        }
        ex.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer.body);
        }
    }

    private Answer route(HttpExchange ex, byte[] body) throws IOException {
        URI uri = ex.getRequestURI();
        List<String> seg = new ArrayList<>();
        // Splitting the raw path before decoding keeps an encoded slash inside its segment; empty
        // pieces from leading, trailing or doubled slashes are dropped, so
        // "/Content/Feed/daily/42/" gives Content, Feed, daily, 42.
        for (String s : uri.getRawPath().split("/")) {
            if (!s.isEmpty()) {
                seg.add(URLDecoder.decode(s, "UTF-8"));
            }
        }
        Map<String, String> query = params(uri.getRawQuery());
        // Only the first two segments are lower-cased for matching; container and ids keep their
        // case.
        String first = seg.isEmpty() ? "" : seg.get(0).toLowerCase(Locale.ROOT);
        String second = seg.size() > 1 ? seg.get(1).toLowerCase(Locale.ROOT) : "";
        String device = ex.getRequestHeaders().getFirst("device-id");

        // Answered before any container lookup, whatever follows in the path, so the
        // captive-portal check needs no content folder.
        if (first.equals("test.html")) {
            return new Answer(200, "text/html; charset=utf-8",
                    "<html><head><title>Bramelin:Success</title></head><body>Success</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        if (seg.size() < 2) {
            return NOT_FOUND;
        }
        // /external/authenticate/{container} has the container third; everything else second.
        boolean auth = first.equals("external") && second.equals("authenticate");
        // Examples: /content/feed/daily/42 and /external/authenticate/daily take daily from the
        // third segment, /feed/daily/42 from the second; /content/feed alone gives an empty
        // container.
        String container = first.equals("content") || auth ? (seg.size() > 2 ? seg.get(2) : "") : seg.get(1);
        // The publication is loaded again for every request, with this request's base for its
        // URLs; a null result gives 404.
        Publication pub = Publication.load(contentDir, container, base(ex));
        if (pub == null) {
            return NOT_FOUND;
        }
        int n = seg.size();
        switch (first) {
            case "content":
                if (n == 4 && second.equals("feed")) {
                    return feed(pub, seg.get(3));
                }
                if (n == 4 && second.equals("article")) {
                    return article(pub, seg.get(3));
                }
                // The tags feed is offered only under the root feed's UUID.
                if (n == 4 && second.equals("tagsfeed") && seg.get(3).equals(pub.rootFeedUUID())) {
                    return tagsFeed(pub, new String(body, StandardCharsets.UTF_8));
                }
                return NOT_FOUND;
            case "feed":
                return n == 3 ? feed(pub, seg.get(2)) : NOT_FOUND;
            case "article":
                return n == 3 ? article(pub, seg.get(2)) : NOT_FOUND;
            case "image":
                return n == 3 ? image(pub, seg.get(2), query) : NOT_FOUND;
            case "pdf":
                // For /pdf/daily/7/3.pdf, issue 7 is asked for page "3", the name without its
                // four-character ".pdf" ending.
                if (n == 4 && seg.get(3).endsWith(".pdf") && pub.issue(seg.get(2)) != null) {
                    File f = pub.issue(seg.get(2)).pdf(seg.get(3).substring(0, seg.get(3).length() - 4));
                    return f == null ? NOT_FOUND : Answer.file(f, "application/pdf");
                }
                return NOT_FOUND;
            case "media":
                return n == 3 ? media(pub, seg.get(2)) : NOT_FOUND;
            case "search":
                // Missing parameters default to an empty query, page 1 and 5 results.
                return n == 2 ? Answer.json(pub.search(query.getOrDefault("query", ""),
                        intParam(query, "page", 1), intParam(query, "count", 5))) : NOT_FOUND;
            case "deviceconfig":
                if (n == 3 && seg.get(2).equals(pub.rootFeedUUID())) {
                    // "{BASE}" in the config's URLs stands for this server's public base.
                    String config = new String(Files.readAllBytes(new File(pub.dir, "config.json").toPath()), StandardCharsets.UTF_8);
                    // The file is read as UTF-8 text on each request and every "{BASE}" is
                    // replaced, so one config works for any host.
                    return new Answer(200, "application/json; charset=utf-8", config.replace("{BASE}", base(ex)).getBytes(StandardCharsets.UTF_8));
                }
                return NOT_FOUND;
            case "external":
                if (auth && n == 3) {
                    return authenticate(pub, ex.getRequestHeaders(), device);
                }
                // Matched case-insensitively; the answer depends on a login recorded by
                // authenticate for the same container and device-id header.
                if (n == 3 && seg.get(2).equalsIgnoreCase("IsDeviceLogged")) {
                    JsonNode user = loggedDevices.get(container + "/" + device);
                    if (user == null) {
                        return Answer.text(401, "Device not logged in");
                    }
                    // Jackson's path gives an empty text for a missing field, so a user without
                    // permissions sends an empty permission_list.
                    Answer a = Answer.text(200, "Device logged in as " + user.path("username").asText());
                    a.headers.put("permission_list", user.path("permissions").asText());
                    return a;
                }
                return NOT_FOUND;
            case "notification":
                if (n == 3 && seg.get(2).equalsIgnoreCase("RegisterDevice")) {
                    String token = ex.getRequestHeaders().getFirst("gcm-registration-id");
                    // Both headers are required; a later registration of the same device replaces
                    // the earlier token.
                    if (device == null || token == null || token.isEmpty()) {
                        return Answer.text(400, "device-id and gcm-registration-id required");
                    }
                    pushTokens.put(container + "/" + device, token);
                    return Answer.text(200, "Registered");
                }
                return NOT_FOUND;
            case "comment":
                if (n == 3) {
                    // The article guid in the path is not looked up; it is only recorded through
                    // the raw path.
                    return comment(ex);
                }
                return NOT_FOUND;
            default:
                return NOT_FOUND;
        }
    }

    private String base(HttpExchange ex) {
        if (publicBase != null) {
            return publicBase;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            // Without a Host header, the authority of an absolute-form request target is used.
            host = ex.getRequestURI().getRawAuthority();
        }
        return "http://" + host;
    }

    // ---------------------------------------------------------------- routes

    private static Answer feed(Publication pub, String id) throws IOException {
        // The root feed's UUID wins over any issue of the same id; any other unknown id is a 404.
        if (id.equals(pub.rootFeedUUID())) {
            return Answer.json(pub.rootFeed());
        }
        Publication.Issue issue = pub.issue(id);
        return issue == null ? NOT_FOUND : Answer.json(issue.feed());
    }

    private static Answer article(Publication pub, String id) throws IOException {
        Publication.Article a = pub.article(id);
        return a == null ? NOT_FOUND : new Answer(200, "text/html; charset=utf-8", a.html.getBytes(StandardCharsets.UTF_8));
    }

    /** Body "tags=id1,id2" (form encoded or raw). */
    private static Answer tagsFeed(Publication pub, String body) throws IOException {
        Set<String> tags = new HashSet<>();
        // Both "tags=a%2Cb" and "tags=a,b" give the set {a, b}; no tags key gives an empty set,
        // and duplicates collapse.
        String value = params(body).get("tags");
        if (value != null) {
            tags.addAll(Arrays.asList(value.split(",")));
        }
        return Answer.json(pub.tagsFeed(tags));
    }

    private static Answer image(Publication pub, String id, Map<String, String> q) throws IOException {
        File f = pub.image(id);
        if (f == null) {
            return NOT_FOUND;
        }
        // Each missing size, offset or tile parameter is passed as 0; a null tile from ImageTiles
        // becomes a 404.
        byte[] jpeg = ImageTiles.tile(f, intParam(q, "w", 0), intParam(q, "h", 0), intParam(q, "tx", 0),
                intParam(q, "ty", 0), intParam(q, "tw", 0), intParam(q, "th", 0));
        return jpeg == null ? NOT_FOUND : new Answer(200, "image/jpeg", jpeg);
    }

    private static Answer media(Publication pub, String name) throws IOException {
        File f = pub.media(name);
        if (f == null) {
            return NOT_FOUND;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // The type follows the extension, case-insensitively: "Clip.MP4" is video/mp4, and
        // anything not wav, mp3 or mp4 is application/octet-stream.
        String type = lower.endsWith(".wav") ? "audio/wav" : lower.endsWith(".mp3") ? "audio/mpeg"
                : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return Answer.file(f, type);
    }

    /** Records the comment headers sent with a comment (the app sends them URL-encoded). */
    private Answer comment(HttpExchange ex) throws IOException {
        Map<String, String> c = new HashMap<>();
        c.put("path", ex.getRequestURI().getRawPath());
        for (String name : new String[] {"article-guid", "social-media", "account-name", "account-id", "location",
                "comment-text", "publish-with-cms", "profile-image"}) {
            String v = ex.getRequestHeaders().getFirst(name);
            // An absent header is kept as a null value, so every comment has all eight keys plus
            // path, which stays raw and still URL-encoded.
            c.put(name, v == null ? null : URLDecoder.decode(v, "UTF-8"));
        }
        comments.add(c);
        return Answer.text(200, "Comment received");
    }

    /**
     * Login with the headers "login" (or "username") and "password" checked against users.json;
     * with the header "logout" the device is logged out.
     */
    private Answer authenticate(Publication pub, Headers headers, String device) throws IOException {
        String key = pub.container + "/" + device;
        // The logout header's presence alone logs out, whatever its value, and answers 200 even
        // for a device not logged in.
        if (headers.containsKey("logout")) {
            loggedDevices.remove(key);
            return Answer.text(200, "Logged out");
        }
        String login = headers.getFirst("login") != null ? headers.getFirst("login") : headers.getFirst("username");
        String password = headers.getFirst("password");
        // users.json is read on each attempt and walked as an array; the first entry matching both
        // username and password wins, and a missing login or password header never matches since
        // equals with null is false.
        for (JsonNode user : Publication.JSON.readTree(new File(pub.dir, "users.json"))) {
            if (user.path("username").asText().equals(login) && user.path("password").asText().equals(password)) {
                loggedDevices.put(key, user);
                Answer a = Answer.text(200, "Logged in as " + login);
                a.headers.put("permission_list", user.path("permissions").asText());
                return a;
            }
        }
        return Answer.text(401, "Invalid username or password");
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                // Pairs without "=" or with an empty name (eq of 0) are skipped; a repeated name
                // keeps its last value, e.g. "a=1&a=2" gives a=2.
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        // An empty value falls back to the default, so "count=" gives 5; a non-numeric one throws
        // and handle answers 500.
        return v == null || v.isEmpty() ? def : Integer.parseInt(v);
    }
}
