package platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Stand-in for the platform's HTTP server (not the real one): a small server on the JDK's
 * com.sun.net.httpserver, listening on a free loopback port, with its data read from
 * platform-data.json beside this file. Every answer is computed from the request and that data:
 * it checks the signature of each request with the secret it holds for the appid, checks
 * passwords and sessions, and records what it is told (logins, statistics, history, bookings).
 * What a phone would receive (SMS codes) is written to its log.
 */
public class PlatformServer {
    public static final String DATA_FILE = "stubs/java/platform/platform-data.json";

    /** The data, changed as requests come in. */
    public final JsonObject data;
    /** What the server did that nobody sees: SMS codes, statistics, records. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Logged-in usernames. */
    public final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final Set<String> unsigned = new HashSet<>();
    private final Set<String> needLogin = new HashSet<>();

    /** One endpoint: computes the answer for a checked request. */
    public interface Route {
        JsonElement answer(Request request) throws Exception;
    }

    /** A request whose signature has been checked. */
    public static class Request {
        public final Map<String, String> params;
        /** The app named by appid, or null for unsigned endpoints. */
        public final JsonObject app;
        /** The logged-in account named by username, or null. */
        public final JsonObject account;

        Request(Map<String, String> params, JsonObject app, JsonObject account) {
            this.params = params;
            this.app = app;
            this.account = account;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public int intParam(String name, int defaultValue) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
    }

    private PlatformServer(JsonObject data) throws Exception {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        CoreApi.register(this);
        PayApi.register(this);
        CenterApi.register(this);
        CenterContentApi.register(this);
        AccountApi.register(this);
        DownloadApi.register(this);
        FloatApi.register(this);
    }

    /** Reads the data file and starts listening on a free loopback port. */
    public static PlatformServer start() throws Exception {
        String text = new String(Files.readAllBytes(new File(DATA_FILE).toPath()), StandardCharsets.UTF_8);
        PlatformServer server = new PlatformServer(JsonParser.parseString(text).getAsJsonObject());
        server.http.start();
        server.log("listening on " + server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds an endpoint that checks the signature; with login it also needs a logged-in username. */
    public void route(String path, boolean login, Route route) {
        routes.put(path, route);
        if (login) {
            needLogin.add(path);
        }
    }

    /** An unsigned endpoint that answers with a file's bytes (null: 404). */
    public interface FileRoute {
        byte[] bytes(Request request) throws Exception;
    }

    private final Map<String, FileRoute> files = new HashMap<>();

    /** Adds a file endpoint; a "Range: bytes=N-" request gets 206 with the bytes from N on. */
    public void routeFile(String path, FileRoute route) {
        files.put(path, route);
    }

    /** Adds an endpoint that takes requests without a signature (statistics, files, pages). */
    public void routeUnsigned(String path, Route route) {
        routes.put(path, route);
        unsigned.add(path);
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[platform] " + line);
    }

    public JsonObject account(String username) {
        JsonObject accounts = data.getAsJsonObject("accounts");
        return accounts.has(username) ? accounts.getAsJsonObject(username) : null;
    }

    public static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("rc", 0);
        return answer;
    }

    public static JsonObject error(int rc, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("rc", rc);
        answer.addProperty("msg", msg);
        return answer;
    }

    /** The signature the SDK computes: parameters sorted by name, name=value joined by &, then the secret, MD5 in hex. */
    public static String sign(Map<String, String> params, String secret) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            String name = entry.getKey();
            if (name.equals("sign") || name.equals("clientversion") || name.equals("property")) {
                continue;
            }
            content.append(content.length() > 0 ? "&" : "").append(name).append('=').append(entry.getValue());
        }
        return md5(content + secret);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (files.containsKey(path)) {
            sendFile(exchange, path);
            return;
        }
        int status = 200;
        byte[] body;
        String type = "application/json; charset=UTF-8";
        try {
            Map<String, String> params = parse(exchange);
            JsonElement answer = answer(path, params);
            if (answer != null && answer.isJsonPrimitive()) {
                // a page or a file: the route answers with its text
                String text = answer.getAsString();
                type = text.startsWith("<") ? "text/html; charset=UTF-8" : "application/octet-stream";
                body = text.getBytes(StandardCharsets.UTF_8);
            } else if (answer == null) {
                status = 404;
                body = error(404, "no such endpoint: " + path).toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error(500, String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendFile(HttpExchange exchange, String path) {
        try {
            byte[] bytes = files.get(path).bytes(new Request(parse(exchange), null, null));
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            int status = bytes == null ? 404 : from >= bytes.length && from > 0 ? 416 : from > 0 ? 206 : 200;
            log("file " + exchange.getRequestURI() + " " + status + (range == null ? "" : " " + range));
            if (status == 206) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(status, status < 300 && bytes.length > from ? bytes.length - from : -1);
            if (status < 300) {
                exchange.getResponseBody().write(bytes, from, bytes.length - from);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        exchange.close();
    }

    private JsonElement answer(String path, Map<String, String> params) throws Exception {
        Route route = routes.get(path);
        if (route == null) {
            return null;
        }
        if (unsigned.contains(path)) {
            return route.answer(new Request(params, null, null));
        }
        JsonObject apps = data.getAsJsonObject("apps");
        String appid = params.get("appid");
        JsonObject app = appid != null && apps.has(appid) ? apps.getAsJsonObject(appid) : null;
        // a pay result may also carry the signature of the app the order was made under: a custom
        // app's order is queried with the custom appid and the game's secret
        JsonObject bill = path.equals("/pay/result") ? PayApi.anyBill(this, params.get("chargeid")) : null;
        JsonObject owner = bill != null && bill.has("appid") ? apps.getAsJsonObject(bill.get("appid").getAsString()) : app;
        if (app == null || !sign(params, app.get("secret").getAsString()).equals(params.get("sign"))
                && !sign(params, owner.get("secret").getAsString()).equals(params.get("sign"))) {
            log("refused " + path + ": bad appid or signature");
            return error(-1, "签名错误");
        }
        String username = params.get("username");
        JsonObject account = username != null && sessions.contains(username) ? account(username) : null;
        if (needLogin.contains(path) && account == null) {
            return error(4, "未登录");
        }
        return route.answer(new Request(params, app, account));
    }

    /** Form fields (query and body) or a JSON body, all as strings. */
    private static Map<String, String> parse(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        String body = bytes.toString("UTF-8");
        if (body.trim().startsWith("{")) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                params.put(entry.getKey(), entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
            }
            body = "";
        }
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The list under key in the data, made if missing. */
    public static JsonArray list(JsonObject object, String key) {
        if (!object.has(key)) {
            object.add(key, new JsonArray());
        }
        return object.getAsJsonArray(key);
    }
}
