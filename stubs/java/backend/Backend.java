/* Stand-in for the game's backend at api_base (stubs/): serves the animation packages list, the packages, the sounds archive, the pushes file and the audio ads' items file on loopback; its data is made at start by BackendData. */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** The port of api_base in res/values/config.xml */
    public static final int DEFAULT_PORT = 8765;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private Map<String, byte[]> files;
    private String lastModified;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    }

    /** Builds the data and starts serving on 127.0.0.1:port (0: a free port). */
    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        long now = System.currentTimeMillis() / 1000 * 1000;
        backend.files = BackendData.build("http://127.0.0.1:" + backend.getPort() + "/", now);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        backend.lastModified = format.format(new Date(now));
        backend.server.createContext("/", backend::handle);
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            Headers headers = exchange.getResponseHeaders();
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            headers.set("Content-Type", contentType(exchange.getRequestURI().getPath()));
            headers.set("Accept-Ranges", "bytes");
            headers.set("Last-Modified", lastModified);
            int from = 0, to = body.length - 1, status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                boolean valid = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
                if (valid && m.group(1).isEmpty()) {
                    // "bytes=-N": the last N bytes
                    from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
                } else if (valid) {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        to = Math.min(to, Integer.parseInt(m.group(2)));
                    }
                }
                if (!valid || from >= body.length || from > to) {
                    headers.set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                headers.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            int length = to - from + 1;
            if (head) {
                headers.set("Content-Length", Integer.toString(length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, length);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (path.endsWith(".json")) return "application/json";
        if (path.endsWith(".zip")) return "application/zip";
        if (path.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("backend on http://127.0.0.1:" + backend.getPort() + "/");
    }
}
