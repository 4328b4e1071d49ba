/*
 * Extracts each entry of a zip archive into a target directory on a background thread and reports
 * progress as a percent of entries handled. startUnpacking stores the listener and runs the task.
 * The listener then gets progress updates, and at the end onUnpackFinish(false) on success,
 * onUnpackError(-1) on any failure, or onUnpackFinish(true) if the task was cancelled. The
 * listener is dropped after the final callback. As with any AsyncTask, startUnpacking can run only
 * once per instance.
 */
package com.prilano.talkingkote.install;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnpackTask extends AsyncTask<File, Integer, Boolean> {
	
	private static final String TAG = UnpackTask.class.getSimpleName();
	private static final int MAX_PROGRESS = 100;
	
	private OnUnpackProgressListener mListener;
	/**
	 * Entry count of the archive, used as the divisor for progress.
	 */
	private int mTotal;
	/**
	 * Last percent published. Because it starts at 0, a 0% update is never sent.
	 */
	private int mProgress;
	
	public void startUnpacking(File srcFile, File dstdir, OnUnpackProgressListener listener) {
		mListener = listener;
		execute(srcFile, dstdir);
	}
	
	@Override
	protected void onCancelled() {
		if (mListener != null) mListener.onUnpackFinish(true);
		mListener = null;
	}	

	@Override
	protected void onPostExecute(Boolean result) {
		if (mListener != null) {
			if (result) {
				mListener.onUnpackFinish(false);
			} else {
				mListener.onUnpackError(-1);
			}
		}
		mListener = null;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mListener != null) mListener.onUnpackProgress(values[0]);
	}
	
	@Override
	protected Boolean doInBackground(File... params){
		boolean result = false;
		File srcFile = params[0];
		File dstDir = params[1];
		
		// If the target is missing and mkdirs fails, the task aborts before the archive is opened.
		if(!dstDir.exists()) {
			boolean mkdirOk = dstDir.mkdirs();
			if(!mkdirOk) {
				Log.w(TAG, "Error creaing directory for unpacking");
				return false;
			}
		}

		final int bufferSize = 1024*8;
		Enumeration<?> zipFileObjects = null;
		ZipFile zipFile = null;
		int current = 0;
		
		try {
			zipFile = new ZipFile(srcFile);
			zipFileObjects = zipFile.entries();
			// Entries are copied into a list first so their count is known before any is
			// extracted.
			ArrayList<?> objects = Collections.list(zipFileObjects);
			mTotal = objects.size();
			Iterator<?> iterator = objects.iterator();
			
			while (iterator.hasNext()) {
				// Cancellation is checked only between entries, so a file being copied finishes
				// first. After a break, AsyncTask delivers onCancelled instead of onPostExecute.
				if (isCancelled()) break;
				current++;
				ZipEntry zipFileObject = (ZipEntry) iterator.next();
				if (zipFileObject.isDirectory()) {
					File dstPath = entryFile(dstDir, zipFileObject.getName());
					boolean mkdirsOk = dstPath.mkdirs();
					if(!mkdirsOk) {
						//TODO обработать ошибку, когда не создалась папка
					}
					postProgress(current);
				} else {
					File dstFile = entryFile(dstDir, zipFileObject.getName());
					File dstPath = dstFile.getParentFile();
					// Parent directories are created for file entries, since a zip may list a file
					// without a directory entry for it.
					if (!dstPath.exists()) dstPath.mkdirs();
					copy(zipFile.getInputStream(zipFileObject), new BufferedOutputStream(new FileOutputStream(dstFile), bufferSize));
					postProgress(current);
				}
			}		 

			result = true;
			
		} catch (Exception e) {
			// Any failure stops extraction and leaves result false, including an entry that
			// resolves outside the target. Files already written stay on disk.
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ignored) { }
			}
		}
		
		return result;  
	}
	
	/**
	 * Resolves an entry name against the canonical target and throws for any result outside it.
	 * For base /data/out, "a/b.txt" gives /data/out/a/b.txt, while "../x" gives /data/x and
	 * throws. The trailing separator in the prefix stops a sibling such as /data/outside from
	 * matching.
	 */
	private static File entryFile(File dstDir, String name) throws IOException {
		File base = dstDir.getCanonicalFile();
		File file = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!file.equals(base) && !file.getPath().startsWith(prefix)) {
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return file;
	}
	
	private void postProgress(int currentFileIndex) {
		// Progress counts entries, not bytes: entry 3 of 8 gives 3*100/8 = 37. mTotal is at least
		// 1 here, since this runs only inside the entry loop.
		int currentProgress = currentFileIndex * MAX_PROGRESS / mTotal;
		// Publishes only when the integer percent changes, so an archive with many entries sends
		// at most 100 updates.
		if (currentProgress != mProgress) {
			mProgress = currentProgress;
			publishProgress(mProgress);
		}
	}	

	/**
	 * Copies to the end of the stream with a 1 KB buffer, then closes the input stream and then
	 * the output stream.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		try{
			byte[] buffer = new byte[1024];
			int len;
			while( (len = in.read(buffer)) != -1){
				out.write(buffer, 0, len);
			}
		}
		catch(IOException e){
			throw e;
		}
		finally{
			in.close();
			out.close();
		}
	}
	
	/**
	 * AsyncTask delivers these callbacks on the main thread. This task always reports the error
	 * code -1.
	 */
	public interface OnUnpackProgressListener {
		public void onUnpackProgress(int progress);
		public void onUnpackError(int errorCode);
		public void onUnpackFinish(boolean cancelled);
	}

}
