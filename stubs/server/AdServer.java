/*
 * Stand-in for the ad server. It is not part of the SDK: a small program of its own, for local
 * runs and tests, that serves on the loopback address only.
 *
 *   java stubs/server/AdServer.java [port] [dataDir] [logFile]   (defaults: 8000, stubs/data, stubs/received.log)
 *
 * It serves the protocol the SDK expects:
 *   POST /config           the serving config: "config" of dataDir/ads.json
 *   POST /provider/<id>    {"events":[UPDATE_SERVER_TIME, UPDATE_AD_LIST ("adlists"/<id>), READY]};
 *                          with a "unit_id" in the body: {"events":[NEW_AD_PROFILE ("profiles"/<unit_id>)]}
 *                          or {"events":[NO_AD_PROFILE]}
 *   GET  /assets/<file>    the bytes of dataDir/assets/<file>
 *   POST /report           {}
 *   GET  /track...         empty body;  POST /track...  {}
 * Every answer is built from the data file, read again on each request. "{{BASE}}" in it becomes
 * the base URL the client used (the Host header), so the file names no address.
 * Every request is appended as one JSON line (time, method, path, query, body) to the log file and
 * kept in memory. Tests run it in-process:
 *   AdServer s = new AdServer(0, new File("stubs/data"), null).start(); ... s.getBaseUrl(); s.getReceived(); s.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {

    /** One request the server received. */
    public static final class Received {
        public final long time;
        public final String method, path, query, body;

        Received(long time, String method, String path, String query, String body) {
            this.time = time;
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("time", time);
            m.put("method", method);
            m.put("path", path);
            m.put("query", query);
            m.put("body", body);
            return write(m);
        }

        @Override
        public String toString() {
            return toJson();
        }
    }

    private final File dataDir;
    private final File logFile;
    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    /** port 0 picks a free port; logFile may be null (memory only). */
    public AdServer(int port, File dataDir, File logFile) throws IOException {
        this.dataDir = dataDir;
        this.logFile = logFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public AdServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    /** A copy of the requests received so far, oldest first. */
    public synchronized List<Received> getReceived() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        record(new Received(System.currentTimeMillis(), method, path, ex.getRequestURI().getRawQuery(), body));
        try {
            boolean post = method.equals("POST");
            if (post && path.equals("/config")) {
                json(ex, write(data(ex).get("config")));
            } else if (post && path.startsWith("/provider/")) {
                json(ex, write(Map.of("events", providerEvents(data(ex), path.substring(10), body))));
            } else if (method.equals("GET") && path.startsWith("/assets/")) {
                asset(ex, new File(new File(dataDir, "assets"), path.substring(8)));
            } else if (post && (path.equals("/report") || path.startsWith("/track"))) {
                json(ex, "{}");
            } else if (method.equals("GET") && path.startsWith("/track")) {
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    private List<Object> providerEvents(Map<?, ?> data, String providerId, String body) {
        Object unitId = null;
        try {
            unitId = ((Map<?, ?>) parse(body)).get("unit_id");
        } catch (RuntimeException notJsonObject) {
            // no profile request
        }
        List<Object> events = new ArrayList<>();
        if (unitId != null) {
            Object profile = ((Map<?, ?>) data.get("profiles")).get(String.valueOf(unitId));
            events.add(profile != null
                    ? event("NEW_AD_PROFILE", "unit_id", unitId, "profile", profile)
                    : event("NO_AD_PROFILE", "unit_id", unitId));
            return events;
        }
        events.add(event("UPDATE_SERVER_TIME", "server_time", System.currentTimeMillis()));
        Object adList = ((Map<?, ?>) data.get("adlists")).get(providerId);
        if (adList != null) {
            events.add(event("UPDATE_AD_LIST", "adlist", adList));
        }
        events.add(event("READY"));
        return events;
    }

    private static Map<String, Object> event(String type, Object... keyValues) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("type", type);
        for (int i = 0; i < keyValues.length; i += 2) {
            e.put((String) keyValues[i], keyValues[i + 1]);
        }
        return e;
    }

    /** dataDir/ads.json with {{BASE}} replaced by the base URL the client used. */
    private Map<?, ?> data(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host : getBaseUrl();
        String text = new String(Files.readAllBytes(new File(dataDir, "ads.json").toPath()), StandardCharsets.UTF_8);
        return (Map<?, ?>) parse(text.replace("{{BASE}}", base));
    }

    private synchronized void record(Received r) {
        received.add(r);
        if (logFile == null) {
            return;
        }
        try (Writer w = new FileWriter(logFile, StandardCharsets.UTF_8, true)) {
            w.write(r.toJson() + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void asset(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        String n = f.getName().toLowerCase();
        String type = n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".json") ? "application/json"
                : n.endsWith(".html") ? "text/html"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long or Double ----

    static Object parse(String s) {
        int[] pos = {0};
        Object v = value(s, pos);
        skip(s, pos);
        if (pos[0] != s.length()) {
            throw new IllegalArgumentException("trailing text at " + pos[0]);
        }
        return v;
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
            pos[0]++;
        }
    }

    private static Object value(String s, int[] pos) {
        skip(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> m = new LinkedHashMap<>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == '}') {
                pos[0]++;
                return m;
            }
            while (true) {
                skip(s, pos);
                String key = (String) value(s, pos);
                skip(s, pos);
                expect(s, pos, ':');
                m.put(key, value(s, pos));
                skip(s, pos);
                if (s.charAt(pos[0]++) == '}') {
                    return m;
                }
            }
        }
        if (c == '[') {
            List<Object> l = new ArrayList<>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == ']') {
                pos[0]++;
                return l;
            }
            while (true) {
                l.add(value(s, pos));
                skip(s, pos);
                if (s.charAt(pos[0]++) == ']') {
                    return l;
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            pos[0]++;
            while ((c = s.charAt(pos[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(pos[0]++);
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 't': c = '\t'; break;
                        case 'r': c = '\r'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16); pos[0] += 4; break;
                        default: break; // \" \\ \/
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        for (String word : Arrays.asList("true", "false", "null")) {
            if (s.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
        String n = s.substring(start, pos[0]);
        if (n.isEmpty()) {
            throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        }
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
    }

    private static void expect(String s, int[] pos, char c) {
        if (s.charAt(pos[0]++) != c) {
            throw new IllegalArgumentException("expected '" + c + "' at " + (pos[0] - 1));
        }
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                write(o, b);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\').append(c);
                } else if (c < 0x20) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
            b.append('"');
        } else {
            b.append(v); // Long, Double, Boolean, null
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        File logFile = new File(args.length > 2 ? args[2] : "stubs/received.log");
        AdServer s = new AdServer(port, dataDir, logFile).start();
        System.out.println("Stand-in ad server on " + s.getBaseUrl() + ", data " + dataDir + ", log " + logFile);
    }
}
