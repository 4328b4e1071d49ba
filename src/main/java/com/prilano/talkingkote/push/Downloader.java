/*
 * Static helpers for fetching a remote file. downloadFile saves the body of a GET reply to a local
 * path, and getAvailableModifiedDate reads the file's Last-Modified time with a HEAD request.
 */
package com.prilano.talkingkote.push;

import com.prilano.talkingkote.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

public class Downloader {
	
	private static final String TAG = Downloader.class.getSimpleName(); 
	
	/**
	 * Returns true only for a 200 reply whose body was written in full. Any other status, or an
	 * IOException, gives false. The target file is truncated and overwritten, not appended to.
	 */
	public static boolean downloadFile (String url, String absolutePath) {

		Log.v(TAG, "downloadFile: url=%s, absolutePath=%s", url, absolutePath);
		
		boolean isSuccessful = true;
		
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL (url).openConnection();
            
            // Sets the JVM-wide http.keepAlive property to false before connecting, which affects
            // this and later HttpURLConnection requests in the process.
            System.setProperty("http.keepAlive", Boolean.toString(false));
            urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			if(responseCode == HttpURLConnection.HTTP_OK) {
			    FileOutputStream localFileStream = new FileOutputStream(absolutePath, false);
			    copy(new BufferedInputStream(urlConnection.getInputStream()), new BufferedOutputStream(localFileStream));
			 } else {
				 isSuccessful = false;
			 }
		    urlConnection.disconnect();
		} catch (IOException e) {
			Log.w(TAG, "something wrong happened", e);
			isSuccessful = false;
		}
        
		return isSuccessful;
	}
	
    /**
     * Flushes after every 1 KB chunk, so bytes reach the file as they arrive. The finally block
     * closes both streams when a read or write fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try{
        	byte[] buffer = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            out.flush();
        }
        catch(IOException e) {
            throw e;
        }
        finally {
            in.close();
            out.close();
        }
    }

    public static Calendar getAvailableModifiedDate(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// A HEAD request returns only headers, so no body is transferred.
		con.setRequestMethod("HEAD");
		Calendar availableDate = null;
		int responseCode = con.getResponseCode();
		// A non-200 reply is logged and yields null rather than an exception.
		if (responseCode != HttpURLConnection.HTTP_OK) {
			Log.w(TAG, "unable to get file info from server: responseCode=%d, url=%s", responseCode, url);
		} else {
			// getLastModified returns 0 when the header is absent, which gives a calendar set at
			// the epoch.
			long availableFileModifiedDate = con.getLastModified();
			// The calendar's zone is GMT, but the instant set from the milliseconds is the same in
			// any zone.
			availableDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			availableDate.setTimeInMillis(availableFileModifiedDate);
		}
		return availableDate;
	}
}
