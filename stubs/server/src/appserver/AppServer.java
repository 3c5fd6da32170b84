/*
 * Stand-in for the app's server, which can't be had here. It listens on 127.0.0.1:80 in the same
 * JVM as the launcher and the tests; the hosts file beside it sends the app's host names here.
 * Every answer is computed from catalogue.json (pages of 10, lookup by id, download counts), and
 * the image and apk paths are served from files/ under each of the prefixes the app joins them to.
 */
package appserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class AppServer {
    public static final int PAGE_SIZE = 10;
    /** The parsed catalogue; a test may change it to shape later answers. */
    public static JSONObject catalogue;
    private static HttpServer server;
    private static File root;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        root = new File(System.getProperty("appserver.root", "stubs/server"));
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", AppServer::handle);
        server.start();
    }

    /** Reads the catalogue file again, dropping counts and changes made since. */
    public static synchronized void reset() throws IOException {
        catalogue = JSONObject.parseObject(new String(Files.readAllBytes(new File(root, "catalogue.json").toPath()),
                StandardCharsets.UTF_8));
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JSONObject answer;
            synchronized (AppServer.class) {
                answer = answer(path, query);
            }
            if (answer != null) {
                send(ex, answer.containsKey("error") ? 404 : 200, "application/json; charset=utf-8",
                        answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(ex, new File(root, "files" + path.substring(path.indexOf('/', 1))));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The JSON answer for an API path, or null when the path names a file. */
    static JSONObject answer(String path, Map<String, String> query) {
        JSONObject answer = new JSONObject();
        switch (path) {
            case "/app/home":
                answer.put("home_classlist", page("home", Integer.parseInt(query.get("page"))));
                answer.put("home_banner", catalogue.get("banner"));
                answer.put("home_category", catalogue.get("category"));
                return answer;
            case "/app/pull":
                answer.put("home_classlist", page("home", Integer.parseInt(query.get("page"))));
                return answer;
            case "/BTWan/openList":
                answer.put("open_classlist", page("open", Integer.parseInt(query.get("page"))));
                return answer;
            case "/BTWan/update":
                answer.put("update_filelist", new JSONArray(List.of(catalogue.get("update"))));
                return answer;
            case "/app/detail":
            case "/BTWan/saveReadDownNum": {
                JSONObject app = find(Integer.parseInt(query.get("appid")));
                if (app == null) {
                    answer.put("error", "no app " + query.get("appid"));
                } else if (path.equals("/app/detail")) {
                    answer.put("info", app);
                } else {
                    app.put("readDown", app.getIntValue("readDown") + 1);
                    app.put("downLoadNum", app.getDoubleValue("downLoadNum") + 1);
                    answer.put("readDown", app.get("readDown"));
                }
                return answer;
            }
            default:
                return null;
        }
    }

    private static JSONArray page(String list, int page) {
        JSONArray all = catalogue.getJSONArray(list);
        int from = Math.min(all.size(), Math.max(0, (page - 1) * PAGE_SIZE));
        return new JSONArray(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    private static JSONObject find(int id) {
        for (String list : new String[] { "home", "open" }) {
            for (Object app : catalogue.getJSONArray(list)) {
                if (((JSONObject) app).getIntValue("id") == id) {
                    return (JSONObject) app;
                }
            }
        }
        JSONObject update = catalogue.getJSONObject("update");
        return update.getIntValue("id") == id ? update : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        return query;
    }

    /** Serves a file, from the offset of a "Range: bytes=N-" request where one is asked. */
    private static void sendFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = range == null ? 0 : Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        long length = file.length();
        if (from >= length && from > 0) {
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        String name = file.getName();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
