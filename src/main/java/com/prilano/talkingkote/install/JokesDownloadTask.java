package com.prilano.talkingkote.install;

import android.os.AsyncTask;

import com.prilano.talkingkote.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one file in the background and resumes a partial file left on disk. Listener callbacks
 * run on the UI thread and are dropped after the first finish or error.
 */
public class JokesDownloadTask extends AsyncTask<String, Integer, Boolean> implements DownloadTask {

	private static final String TAG = JokesDownloadTask.class.getSimpleName();
	
	private OnDownloadProgressListener mListener;
	private long mTotalSize;
	
	@Override
	public void startDownload(String srcUrl, String dstPath, OnDownloadProgressListener listener) {
		mListener = listener;
		execute(srcUrl, dstPath);
	}

	@Override
	public void cancel() {
		// Does not interrupt the thread. The copy loop stops at its next isCancelled check, and
		// onCancelled reports onDownloadFinish(true).
		cancel(false);
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) mListener.onDownloadFinish(true);
		mListener = null;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mListener != null) {
			if (result) {
				mListener.onDownloadFinish(false);
			} else {
				mListener.onDownloadError(-1);
			}
		}
		mListener = null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mListener != null) mListener.onDownloadProgress(values[0]);
	}	
	
	/*
	 * params[0] - package url
	 * params[1] - dst file path
	 */
	@Override
	protected Boolean doInBackground(String... params) {		
		System.setProperty("http.keepAlive", Boolean.toString(false));
		
		String dstFileName = params[1];
		String packageUrlString = params[0];
		
		if (packageUrlString == null || isCancelled()) return false;
		
		Log.v(TAG, "Start downloading %s", packageUrlString);
		
		URL url = null;
		
		try { 
			url = new URL(packageUrlString);
		} catch (MalformedURLException e) {
			Log.e(TAG,"url string "+packageUrlString+" is malformed");
		}
		
		if (url == null) return false;
		
		File dstFile = new File(dstFileName);
		long lastByte = 0;
		
		// The length of an existing file is the resume offset.
		if (dstFile.exists()) lastByte = dstFile.length();
		
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// Asks only for bytes not yet on disk. For example, 4000 bytes on disk sends
			// "bytes=4000-".
			if (lastByte > 0) urlConnection.setRequestProperty("Range", "bytes=" + lastByte + "-");
			System.setProperty("http.keepAlive", Boolean.toString(false));
			urlConnection.connect();
			
			int response = urlConnection.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
				// A 200 reply carries the whole file (the Range header was ignored), so it is
				// written from the start.
				if (response == HttpURLConnection.HTTP_OK) lastByte = 0;
				// The whole file's size is the remaining length plus the bytes already held. For
				// example, 4000 + 6000 = 10000. An unknown length (-1, a chunked reply) leaves the
				// total at -1, and the copy reads to the end of the stream without progress.
				int length = urlConnection.getContentLength();
				mTotalSize = (length < 0) ? -1 : length + lastByte;
				if (length != 0) {
					 // Opens in append mode when resuming a 206 reply, so the existing bytes are kept.
					 copy(new BufferedInputStream(urlConnection.getInputStream()), 
							 new BufferedOutputStream(new FileOutputStream(dstFileName, lastByte > 0)), lastByte);
				}
			} else if (response != 416 || lastByte == 0) {
				// Any other status fails, except 416 to a Range header: the file on disk is whole.
				urlConnection.disconnect();
				return false;
			}
			urlConnection.disconnect();
		} catch (IOException e) {
			Log.e(TAG, "something wrong happened", e);
			return false;
		}
		
		
		return true;
	}
	
    private void copy(InputStream in, OutputStream out, long offset) throws IOException {
        try{
        	int progress = 0;
        	byte[] buffer = new byte[10240];
            int len;
            // Cancellation is checked between 10 KB reads. The partial file stays on disk for the
            // next resume.
            while(((len = in.read(buffer)) != -1) && !isCancelled()) {
                out.write(buffer, 0, len);
                offset += len;
                // The percentage covers the whole file, including resumed bytes. For example, 5000
                // of 10000 gives 50. It is published only when it changes.
                int currentProgress = mTotalSize > 0 ? (int)(offset*100/mTotalSize) : 0;
                if (currentProgress != progress) {
                	progress = currentProgress;
                	publishProgress(progress);
                }
            }
        }
        catch(IOException e) {
            throw e;
        }
        finally {
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }		

}
