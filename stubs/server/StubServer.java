// Stand-in for the shop's servers (not served here): one program on 127.0.0.1 that answers the
// shop server's form POSTs (Api), the STS credentials, an OSS-compatible object store and the CDN
// (ObjectStore) on one HTTP port, and the socket.io chat relay (ChatRelay) on its own port.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    public static final String HOST = "127.0.0.1";
    /** GV.app_path: the app keeps every object under this folder of the bucket. */
    public static final String APP_PATH = "weshow";
    /** GV.BUCKET_NAME of the china and of the oversea server. */
    static final String[] BUCKETS = {"my-hangzhou", "my-india"};

    private static StubServer current;

    public final Db db;
    public final ObjectStore store = new ObjectStore();
    private final HttpServer http;
    private final ExecutorService executor;
    public final ChatRelay relay;
    private final String base;
    private final String io;

    private StubServer(int httpPort, int ioPort) throws IOException {
        db = Db.load();
        store.putPhotos(db.products, BUCKETS);
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::route);
        http.start();
        base = "http://" + HOST + ":" + http.getAddress().getPort();
        relay = new ChatRelay(HOST, ioPort);
        io = "http://" + HOST + ":" + ioPort;
    }

    /** Starts the server (stopping one already running) and returns its base URL (GV.server_url). */
    public static synchronized String start(int httpPort, int ioPort) throws IOException {
        stop();
        current = new StubServer(httpPort, ioPort);
        log("shop server " + current.base + ", socket.io " + current.io + ", STS " + current.stsUrl()
                + ", OSS endpoint " + current.base + ", CDN " + current.cdnUrl());
        return current.base;
    }

    public static synchronized void stop() {
        if (current == null) return;
        current.http.stop(0);
        current.executor.shutdownNow();
        current.relay.stop();
        log("stopped " + current.base);
        current = null;
    }

    /** The running server, for its Db and store; null when none runs. */
    public static synchronized StubServer current() {
        return current;
    }

    /** Port of the shop server, STS, OSS and CDN (default 8080); socket.io on the next one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int ioPort = args.length > 1 ? Integer.parseInt(args[1]) : port + 1;
        start(port, ioPort);
    }

    public String baseUrl() {
        return base;
    }

    public String ioUrl() {
        return io;
    }

    public String stsUrl() {
        return base + "/sts";
    }

    /** GV.cdn_url: cdnUrl() + "/users/head-1.png" serves the object weshow/users/head-1.png. */
    public String cdnUrl() {
        return base + "/cdn/" + APP_PATH;
    }

    public static void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [stub-server] " + line);
    }

    // ---- HTTP

    private void route(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            Api.Handler h = Api.TABLE.get(path);
            if (h != null) {
                Map<String, String> form = parseForm(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Api.Reply reply = Api.dispatch(h, new Api.Req(path, form, db, this));
                if (reply instanceof Api.Text) {
                    log(path + " " + form + " -> " + ((Api.Text) reply).text);
                    send(x, 200, "text/plain; charset=utf-8", ((Api.Text) reply).text.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                log(path + " " + form + " -> " + reply.get("status") + " " + reply.get("message"));
                send(x, 200, "application/json; charset=utf-8", Db.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/sts") && method.equals("GET")) {
                send(x, 200, "application/json; charset=utf-8", store.sts().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/cdn/") && method.equals("GET")) {
                store.cdn(x, path.substring("/cdn/".length()));
            } else if (method.equals("POST")) {
                log("no handler for " + path);
                send(x, 404, "text/plain", ("no handler for " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                store.oss(x, path, parseForm(x.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            log("error on " + x.getRequestURI() + ": " + e);
            e.printStackTrace(System.out);
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    /** Reads a=1&b=2 (a form body or a query string), percent-decoded as UTF-8. */
    static Map<String, String> parseForm(String s) {
        Map<String, String> form = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
