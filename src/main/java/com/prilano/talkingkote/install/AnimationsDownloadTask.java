/*
 * Downloads an animation archive in two HTTP steps on a background thread. doInBackground fetches
 * an XML index into memory through getData, and getPackagePath parses it with
 * AnimationPackagesXMLHandler to pick the package whose height is nearest the screen height. copy
 * then streams that package to the destination file, resuming from any bytes already on disk.
 * doInBackground sets mTotalSize before copy reads it to turn bytes into percentages. Results
 * reach the listener on the UI thread through onProgressUpdate, onPostExecute and onCancelled.
 */
package com.prilano.talkingkote.install;

import android.content.Context;
import android.os.AsyncTask;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AnimationsDownloadTask extends AsyncTask<String, Integer, Boolean> implements DownloadTask {
	
	private static final String TAG = AnimationsDownloadTask.class.getSimpleName();
	/**
	 * Set by startDownload before execute and cleared after the final finish or error callback.
	 */
	private OnDownloadProgressListener mListener;
	/**
	 * Expected full size of the file in bytes, counting the bytes already on disk, or -1 when the
	 * server sends no length; only the background thread writes and reads it.
	 */
	private long mTotalSize;
	private Context mContext;
	/**
	 * Screen height compared against each package height in getPackagePath.
	 */
	private final int mHeight; 
	
	public AnimationsDownloadTask(Context context, int screenHeight) {
		mContext = context; 
		mHeight = screenHeight;
	}
	
	@Override
	public void startDownload(String urlString, String dstFileName, OnDownloadProgressListener listener) {
		mListener = listener;
		this.execute(urlString, dstFileName);
	}

	@Override
	public void cancel() {
		// Passing false leaves the worker thread uninterrupted; doInBackground, copy and getData
		// poll isCancelled between steps and reads instead.
		this.cancel(false);
	}
	
	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onDownloadFinish(true);
		}
		mListener = null;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (mListener != null) {
			if (result) {
				mListener.onDownloadFinish(false);
			}
			else {
				mListener.onDownloadError(-1);
			}
		}
		mListener = null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mListener != null) {
			mListener.onDownloadProgress(progress[0]);
		}
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// Sets a JVM-wide system property that turns off HTTP connection reuse; it is set again
		// before each connect.
		System.setProperty("http.keepAlive", Boolean.toString(false));
		boolean result;
		String urlString = params[0];
		String dstFileName = params[1];
		
		Log.v(TAG, "Start downloading %s", urlString);
		// Null here means a bad URL, a status other than 200 or an IO error.
		byte[] data = getData(urlString);
		do {
			if (data == null || isCancelled()) {
				result = false;
				break;
			}
			// Null when the index could not be parsed or lists no usable package.
			String packagePath = getPackagePath(data);
			// The chosen path is relative and is appended to the same api_base prefix that
			// InstallationManager puts on the index URL.
			String packageUrlString = (packagePath != null) ? mContext.getString(R.string.api_base) + packagePath : null;
			if (packageUrlString == null || isCancelled()) {
				result = false;
				break;
			}
			
			URL url = null;
			Log.v(TAG, "Start downloading %s", packageUrlString);
			try {
				url = new URL(packageUrlString);
			}
			catch (MalformedURLException ex) {
				Log.e(TAG, "url string " + packageUrlString + " is malformed");
			}
			if (url == null) {
				result = false;
				break;
			}
			// An existing file is taken as an earlier partial download, and its length becomes the
			// resume offset.
			File dstFile = new File(dstFileName);
			long totalSize = 0;
			if (dstFile.exists()) {
				totalSize = dstFile.length();
			}
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// resume a partially downloaded file
				if (totalSize > 0) {
					urlConnection.setRequestProperty("Range", "bytes=" + totalSize + "-");
				}
				System.setProperty("http.keepAlive", Boolean.toString(false));
				urlConnection.connect();
				int response = urlConnection.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
					// A 200 reply carries the whole file (the server ignored the Range header), so
					// it is written from the start.
					if (response == HttpURLConnection.HTTP_OK) {
						totalSize = 0;
					}
					// The content length counts only the bytes still to come, so the existing
					// length is added. Example: 3000 bytes on disk plus a content length of 7000
					// gives mTotalSize 10000. It is -1 when unknown (a chunked reply); mTotalSize
					// is then -1 and copy reads to the end of the stream without progress.
					int length = urlConnection.getContentLength();
					mTotalSize = (length < 0) ? -1 : length + totalSize;
					// Skips the copy only when nothing remains.
					if (length != 0) {
						InputStream in = urlConnection.getInputStream();
						in = new BufferedInputStream(in);
						// Appends to the bytes on disk only for a 206 reply to the Range header and
						// truncates otherwise.
						FileOutputStream out = new FileOutputStream(dstFileName, totalSize > 0);
						copy(in, new BufferedOutputStream(out), totalSize);
					}
				}
				// Any other status fails, except 416 to a Range header: the file on disk is whole.
				else if (response != 416 || totalSize == 0) {
					urlConnection.disconnect();
					return false;
				}
				urlConnection.disconnect();
			}
			catch (IOException ex) {
				Log.e(TAG, "something wrong happened", ex);
				return false;
			}
			result = true;
		}
		while (false);
		
		return result;
	}
	
	/**
	 * Copies in 10240-byte reads, counting from currentSize so a resumed download reports overall
	 * progress, and publishes a percentage only when it changes. Example: with mTotalSize 10000
	 * and currentSize 3000, reading 1000 bytes gives 4000 * 100 / 10000 = 40. A cancel ends the
	 * loop after the current chunk without an exception and leaves a partial file for the next run
	 * to resume.
	 */
	private void copy(InputStream in, OutputStream out, long currentSize) throws IOException {
		try {
			byte[] buffer = new byte[10240];
			int len;
			int currentProgress = 0;
			while ((len = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, len);
				currentSize += len;
				int progress = (mTotalSize > 0) ? (int) (currentSize * 100 / mTotalSize) : 0;
				if (progress != currentProgress) {
					currentProgress = progress;
					publishProgress(currentProgress);
				}
			}
		}
		catch (IOException ex) {
			throw ex;
		}
		finally {
			// Both streams are closed even when a write or in.close() fails; an exception from
			// close() replaces the original one.
			try {
				in.close();
			}
			finally {
				out.close();
			}
		}
	}
	
	/**
	 * Reads a whole response into a byte array and accepts only status 200. After a cancel
	 * mid-read it returns the bytes read so far, which the caller drops through its isCancelled
	 * check. Close failures are swallowed so they do not discard data already read.
	 */
	private byte[] getData(String urlString) {
		URL url = null;
		try {
			url = new URL(urlString);
		}
		catch (MalformedURLException ex) {
			Log.e(TAG, "url string " + urlString + " is malformed");
		}
		if (url == null) {
			return null;
		}
		
		byte[] result = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			System.setProperty("http.keepAlive", Boolean.toString(false));
			urlConnection.connect();
			int response = urlConnection.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, "wrong response code  - %d", response);
				return null;
			}
			in = new BufferedInputStream(urlConnection.getInputStream());
			byte[] buffer = new byte[10240];
			out = new ByteArrayOutputStream(buffer.length);
			int len;
			while ((len = in.read(buffer)) != -1 && !isCancelled()) {
				out.write(buffer, 0, len);
			}
			result = out.toByteArray();
		}
		catch (IOException ex) {
			Log.e(TAG, "something wrong  with %s", urlString);
			result = null;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ignored) { }
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ignored) { }
			}
		}
		return result;
	}
	
	/**
	 * Returns the path attribute of the package nearest the screen height, or null. If parsing
	 * fails partway, packages collected before the error are still considered. Example: with a
	 * screen height of 800 and packages of heights 720 and 1080, the differences 80 and 280 pick
	 * 720; on a tie the strict comparison keeps the earlier package.
	 */
	private String getPackagePath(byte[] rawXmlData) {
		ByteArrayInputStream in = new ByteArrayInputStream(rawXmlData);
		AnimationPackagesXMLHandler handler = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handler matches localName, which SAX fills only with namespace processing on
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			try {
				// Turning off external entities stops the parser from fetching outside resources
				// named in the downloaded XML.
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException ex) {
				// the parser does not support these features
			}
			handler = new AnimationPackagesXMLHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		}
		catch (Exception ex) {
			Log.w(TAG, "unable to parse raw xml data", ex);
		}
		if (handler != null) {
			List<AnimationPackage> packages = handler.getAnimationPackages();
			if (!packages.isEmpty()) {
				// pick the package whose height is closest to the screen height
				AnimationPackage res = null;
				for (AnimationPackage ap : packages) {
					if (res == null || Math.abs(mHeight - ap.getHeight()) < Math.abs(mHeight - res.getHeight())) {
						res = ap;
					}
				}
				Log.i(TAG, "Choosing animation package width = %d, height = %d", res.getWidth(), res.getHeight());
				return res.getUrlString();
			}
		}
		
		return null;
	}
	
	private static class AnimationPackage {
		
		private int width, height;
		private String urlString;
		
		public AnimationPackage(int width, int height, String urlString) {
			this.width = width;
			this.height = height;
			this.urlString = urlString;  
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public String getUrlString() {
			return urlString;
		}
	}
	
	/**
	 * Collects an AnimationPackage, in document order, for each AnimationPackage element at any
	 * depth that has width, height and path attributes. Elements missing one of them, or with a
	 * non-integer width or height, are skipped.
	 */
	private static class AnimationPackagesXMLHandler extends DefaultHandler {
		
		private List<AnimationPackage> packages = new LinkedList<AnimationPackage>();
		private static final String ANIMATION_PACKAGE_TAG = "AnimationPackage";
		private static final String WIDTH_ATTRIBUTE = "width";
		private static final String HEIGHT_ATTRIBUTE = "height";
		private static final String PATH_ATTRIBUTE = "path";
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (ANIMATION_PACKAGE_TAG.equals(localName)) {
				String width = attributes.getValue(WIDTH_ATTRIBUTE);
				String height = attributes.getValue(HEIGHT_ATTRIBUTE);
				String path = attributes.getValue(PATH_ATTRIBUTE);
				if (width != null && height != null && path != null) {
					try {
						packages.add(new AnimationPackage(Integer.parseInt(width), Integer.parseInt(height), path));
					}
					catch (NumberFormatException ex) {
						//if parsing fails just skip it				
					}
				}
			}
		}
		
		public List<AnimationPackage> getAnimationPackages() {
			return packages;
		}
	}
}
