/*
 * Builds GET URLs of the form server, request name, then ?name=value&..., and returns the reply
 * body as UTF-8 text. One shared instance holds the server's base address. That field is volatile,
 * so a change made on one thread is seen by requests on the others. Every failure, whether a
 * status other than 200 or an I/O error, reaches the caller as ServerException. The Context
 * parameters are not read.
 */
package com.evvavo.sdk.android.datasource.server;

import android.content.Context;

import com.evvavo.sdk.android.AdsLogger;
import com.evvavo.sdk.android.view.BannerConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP GET requests to the ad server; each returns the reply text. The server's address is
 * setServerUrl's, else the system property "ads.server", else the ad server on this machine.
 */
public class NetworkUtils {
    /**
     * Created eagerly at class load; every caller shares this instance.
     */
    private static final NetworkUtils instance = new NetworkUtils();
    /**
     * Applied separately to connecting and to reading.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * The system property is read once, when the instance is created.
     */
    private volatile String serverUrl = System.getProperty("ads.server", "http://127.0.0.1:8766/");

    public static NetworkUtils getInstance() {
        return instance;
    }

    /**
     * Base address of the server, ending in "/".
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getBanner(BannerConfiguration configuration, Context context) throws ServerException {
        // Enum names go out as written, e.g. size=BANNER_SIZE_320x50&type=BANNER.
        return get("getBanner", configuration, "placeId", configuration.getBannerId(),
                "size", configuration.getBannerSize().name(),
                "type", configuration.getBannerType().name());
    }

    public String impression(String adId, BannerConfiguration configuration, Context context) throws ServerException {
        return get("impression", configuration, "adId", adId);
    }

    public String click(String adId, BannerConfiguration configuration, Context context) throws ServerException {
        return get("click", configuration, "adId", adId);
    }

    public String externalReport(String adId, ExternalBannerStatus status, BannerConfiguration configuration, Context context) throws ServerException {
        return get("externalReport", configuration, "adId", adId, "status", status.name());
    }

    public String videoReport(String adId, BannerConfiguration configuration, Context context) throws ServerException {
        return get("videoReport", configuration, "adId", adId);
    }

    /**
     * Sends the request with the given name/value pairs plus the token and app of the
     * configuration; null values are left out.
     */
    private String get(String request, BannerConfiguration configuration, String... params) throws ServerException {
        StringBuilder url = new StringBuilder(serverUrl).append(request).append('?');
        HttpURLConnection connection = null;
        try {
            // params must alternate name and value; an odd count would index past the end of the
            // array.
            for (int i = 0; i < params.length; i += 2) {
                addParam(url, params[i], params[i + 1]);
            }
            // The token is null until a getBanner reply sets it, so the first request has no token
            // parameter.
            addParam(url, "token", configuration.getToken());
            addParam(url, "app", configuration.getPackageName());
            // The full URL is logged only in debug mode.
            AdsLogger.Log("GET " + url);
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the status.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200 is a failure, other 2xx codes included; there is no cause to
                // attach.
                throw new ServerException(request + ": HTTP " + code, null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            // Covers bad URLs and timeouts as well as read errors, keeping the original as the
            // cause.
            throw new ServerException(request + ": " + e, e);
        } finally {
            if (connection != null) {
                // Runs after success and failure alike, so no connection is left open.
                connection.disconnect();
            }
        }
    }

    private static void addParam(StringBuilder url, String name, String value) throws IOException {
        if (value != null) {
            // "a b" is encoded as "a+b"; since each pair ends with '&', a finished URL ends in
            // '&', or in '?' if it has no values.
            url.append(name).append('=').append(URLEncoder.encode(value, "UTF-8")).append('&');
        }
    }
}
