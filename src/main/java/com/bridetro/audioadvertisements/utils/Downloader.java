/*
 * Fetches a URL over HTTP and writes the response body to a local file, reporting the outcome as a
 * boolean instead of throwing. downloadFile opens the connection and checks the status code, then
 * passes buffered streams to copy. copy moves the bytes and closes both streams. The connection is
 * disconnected in the finally block on every path, including failures.
 */
package com.bridetro.audioadvertisements.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * Returns true only when the server answers HTTP 200 and the copy completes. Any other status,
     * such as 404 or 500, returns false and never opens the target file. Any IOException is logged
     * and also returns false. The target is opened in overwrite mode, so an existing file is
     * truncated before the new bytes arrive.
     */
    public static boolean downloadFile(String urlString, String absolutePath) {
        boolean isSuccessful = true;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // This is a JVM-wide system property, so it switches off keep-alive for every later
            // HTTP connection in the process, not just this one.
            System.setProperty("http.keepAlive", Boolean.toString(false));
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = urlConnection.getInputStream();
                OutputStream outputStream = new FileOutputStream(absolutePath, false);
                copy(new BufferedInputStream(inputStream), new BufferedOutputStream(outputStream));
            } else {
                isSuccessful = false;
            }
        } catch (IOException e) {
            Log.w(TAG, "something wrong happened", e);
            isSuccessful = false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return isSuccessful;
    }


    /**
     * Copies in 1024-byte chunks until read returns -1, flushing after each chunk. Both streams
     * are closed in finally even when a read or write throws, and the exception still reaches
     * downloadFile.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            out.flush();
        } catch (IOException e) {
            throw e;

        } finally {
            in.close();
            out.close();
        }
    }
}
