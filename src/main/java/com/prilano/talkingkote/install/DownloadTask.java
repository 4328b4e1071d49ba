/*
 * Contract for a one-shot file download that reports percentages, an error code, or a finish with
 * a cancelled flag to a listener.
 */
package com.prilano.talkingkote.install;

public interface DownloadTask {
	
	void startDownload(String urlString, String dstFileName, OnDownloadProgressListener listener);
	
	void cancel();
	
	public static interface OnDownloadProgressListener {
		
		void onDownloadProgress(int progress);
		
		void onDownloadError(int code);
		
		void onDownloadFinish(boolean cancelled);
	}
}
