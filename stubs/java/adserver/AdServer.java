/*
 * Stand-in for the ad service that the ad SDK (com.evvavo.sdk.android) talks to: plain HTTP on
 * 127.0.0.1, answering from a small catalogue of place ids in the JSON that DataStorage reads.
 * getBanner gives a place's html "ad" or its "externalAdRequests", OK_EMPTY for an unknown place
 * and ERROR without a place id; impression, click, externalReport and videoReport get OK. Every
 * request is kept (received()) and printed.
 * Run: java adserver.AdServer [port]   (8766 by default, the SDK's default address)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdServer {
    /** Place id to the ad part of its getBanner reply. */
    private static final Map<String, String> CATALOGUE = Map.of(
            "banner_1", html(30, 320, 50, "Fresh fish for talking cats"),
            "banner_2", "\"externalAdRequests\":[" + admob("banner", "nofill-unit-b2-a") + ","
                    + admob("banner", "unit-b2-b") + "]",
            "fullscreen_1", html(0, 320, 480, "Cat toys: two for one"),
            "fullscreen_2", "\"externalAdRequests\":[" + admob("fullscreen", "unit-f2") + "]",
            "video_1", "\"externalAdRequests\":["
                    + external("video", "applifier", "\"gameid\":\"nofill-game-1\"") + ","
                    + external("video", "vungle", "\"app_id\":\"vungle-1\"") + ","
                    + external("video", "adcolony", "\"appid\":\"app-1\",\"zoneid\":\"zone-1\"") + "]");

    private final HttpServer server;
    private final List<Map<String, String>> received = new ArrayList<>();
    private int tokens;

    /** Starts on 127.0.0.1 at the given port, 0 for a free one. */
    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("Ad server at " + adServer.url());
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests so far, each as its query parameters plus "request" (the path's name). */
    public synchronized List<Map<String, String>> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("request", exchange.getRequestURI().getPath().substring(1));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String reply;
        int code = 200;
        synchronized (this) {
            received.add(params);
            switch (params.get("request")) {
                case "getBanner":
                    reply = getBanner(params.get("placeId"));
                    break;
                case "impression": case "click": case "externalReport": case "videoReport":
                    reply = "{\"responseStatus\":\"OK\"}";
                    break;
                default:
                    code = 404;
                    reply = "{\"responseStatus\":\"ERROR\",\"errorCode\":404,\"message\":\"no such request\"}";
            }
        }
        System.out.println("ad server: " + params + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String getBanner(String placeId) {
        if (placeId == null || placeId.isEmpty()) {
            return "{\"responseStatus\":\"ERROR\",\"errorCode\":1,\"message\":\"placeId is missing\"}";
        }
        String ad = CATALOGUE.get(placeId);
        if (ad == null) {
            return "{\"responseStatus\":\"OK_EMPTY\"}";
        }
        return "{\"responseStatus\":\"OK\",\"token\":\"" + placeId + "-" + (++tokens) + "\"," + ad + "}";
    }

    private static String html(int refreshInterval, int width, int height, String text) {
        return "\"ad\":{\"adType\":\"html\",\"refreshInterval\":" + refreshInterval + ",\"width\":" + width
                + ",\"height\":" + height + ",\"html\":\"<a href='https://example.com/ads/" + width + "x" + height
                + "'>" + text + "</a>\"}";
    }

    private static String admob(String adType, String adUnitId) {
        return external(adType, "admob", "\"adunitid\":\"" + adUnitId + "\"");
    }

    private static String external(String adType, String network, String settings) {
        return "{\"adType\":\"" + adType + "\",\"network\":\"" + network + "\",\"networkSettings\":{" + settings + "}}";
    }
}
