/*
 * Runs requests from AdvertisementManager one at a time on a private HandlerThread. A load request
 * refreshes and parses the metadata file, downloads and checks each item's audio file, and
 * broadcasts ACTION_ITEMS_LOADED with the surviving items and the stored counters. That broadcast
 * has the Bundle shape the AdvertisementManager constructor reads. A counter request writes both
 * counters to private SharedPreferences, and the next load broadcast reads them back.
 */
package com.bridetro.audioadvertisements;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bridetro.audioadvertisements.AdvertisementManager.ItemConstants;
import com.bridetro.audioadvertisements.utils.Downloader;
import com.bridetro.audioadvertisements.utils.FileUtils;
import com.bridetro.audioadvertisements.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Performs the following operations in background:
 * 
 * - fetches ads info from remote location for items file.
 * - downloads ad items to the external storage
 * - stores counters of events for the ads items
 * 
 */
public class AdvertisementService extends Service implements Handler.Callback {

	/**
	 * The first two actions are requests handled here; the third names the broadcast sent after a
	 * load.
	 */
	public static final String ACTION_LOAD = "com.bridetro.audioadvertisements.ACTION_LOAD";
	public static final String ACTION_CHANGE_COUNTER = "com.bridetro.audioadvertisements.ACTION_CHANGE_COUNTER";
	public static final String ACTION_ITEMS_LOADED = "com.bridetro.audioadvertisements.ACTION_ITEMS_LOADED";

	public static final String EXTRA_ITEMS_FILE_DOWNLOAD_URL = "extra_items_file_download_url";
	public static final String EXTRA_FIRST_START_COUNTER = "extra_first_start_counter";
	public static final String EXTRA_REPEAT_COUNTER = "extra_repeat_counter";
	
	private static final String TAG = "AdvertisementService";
	
	private static final String ADVERTISEMENT_PREFERENCES = "advertisement_preferences"; 
	
	private static final String KEY_FIRST_START_COUNTER = "key_first_start_counter";
	private static final String KEY_REPEAT_COUNTER = "key_repeat_counter";
	
	private static final int MSG_LOAD = 0x01;
	private static final int MSG_UPDATE_COUNTER = 0x02;
	
	private Handler mHandler;
	private SharedPreferences mPreferences;
	
	/**
	 * Parsed metadata from the latest load, read and written only on the handler thread.
	 */
	private Bundle mAdvertisements;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand: intent=%s", intent);

		if (intent != null) {
			String action = intent.getAction();
			
			// Intents without an action, like a null intent on a sticky restart, are ignored
			// before the thread is created.
			if (TextUtils.isEmpty(action)) {
				return START_STICKY;
			}
			
			setupFieldsIfNeeded();
			
			if (action.equalsIgnoreCase(ACTION_LOAD)) {
				// Extras travel as msg.obj and are handled in arrival order on the single
				// background thread, so loads and counter writes never overlap.
				mHandler.obtainMessage(MSG_LOAD, intent.getExtras()).sendToTarget();
			} else if (action.equalsIgnoreCase(ACTION_CHANGE_COUNTER)) {
				mHandler.obtainMessage(MSG_UPDATE_COUNTER, intent.getExtras()).sendToTarget();
			}
		}
		
		return START_STICKY;
	}
	
	/**
	 * Created on the first actionable intent; onDestroy clears mHandler so a later start builds a
	 * new thread.
	 */
	private void setupFieldsIfNeeded() {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("AdvertisementService thread");
			thread.start();
			
			Looper looper = thread.getLooper();
			mHandler = new Handler(looper, this);
		}
		
		if (mPreferences == null) {
			mPreferences = getSharedPreferences(ADVERTISEMENT_PREFERENCES, MODE_PRIVATE);
		}
	}
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		
		if (mHandler != null) {
			// Quitting ends the thread and discards messages still queued.
			mHandler.getLooper().quit();
			mHandler = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		Log.v(TAG, "handleMessage: what=%d", msg.what);
		
		if (msg.what == MSG_LOAD) {
			// we should load items list and download items
			String itemsFileDownloadUrl = ((Bundle)msg.obj).getString(EXTRA_ITEMS_FILE_DOWNLOAD_URL);
			loadAdvertisementsFromFile(itemsFileDownloadUrl);
		} else if(msg.what == MSG_UPDATE_COUNTER) {
			Bundle bundle = (Bundle)msg.obj;
			
			int firstStartCounter = bundle.getInt(EXTRA_FIRST_START_COUNTER);
			int repeatCounter = bundle.getInt(EXTRA_REPEAT_COUNTER);
			
			updateCounters(firstStartCounter, repeatCounter);
		}else {
			// Only the two codes posted by onStartCommand are expected here.
			throw new Error("Unknown message " + msg);
		}
		
		return true;
	}
	
	private void updateCounters(int firstStartCounter, int repeatCounter) {
		Log.v(TAG, "updateCounters: firstStartCounter=%d, repeatCounter=%d", firstStartCounter, 
				repeatCounter);
		
		// commit writes synchronously, which runs on the handler thread rather than the main
		// thread.
		mPreferences.edit().putInt(KEY_FIRST_START_COUNTER, firstStartCounter).commit();
		mPreferences.edit().putInt(KEY_REPEAT_COUNTER, repeatCounter).commit();
	}
	
	private void loadAdvertisementsFromFile(String itemsFileDownloadUrl) {
		// The result is not needed: loadFromFile reads whatever working copy exists, so an older
		// metadata file still serves when the download fails.
		AdvertisementManager.updateItemsFile(itemsFileDownloadUrl, getApplicationContext());
		
		mAdvertisements = AdvertisementManager.loadFromFile(getApplicationContext());

		if (mAdvertisements != null && mAdvertisements.containsKey(ItemConstants.ITEMS)) {
			Log.v(TAG, "loadAdvertisementsFromFile: items count=%d", mAdvertisements.getParcelableArrayList(ItemConstants.ITEMS).size());
			
			// download items:
			
			boolean someAdsDownloaded = downloadAudioFiles();
			Log.v(TAG, "loadAdvertisementsFromFile: some files are downloaded=%b",
					someAdsDownloaded);
			
			// Check whether some ads files are downloaded.
			// If yes, than notifies any listeners and the caller 
			// should request play any file if there are any in the file system.
			if(someAdsDownloaded) {
				// broadcast event about downloaded audio files:
				Intent events = new Intent(ACTION_ITEMS_LOADED);
				
				Bundle data = new Bundle();
				// Items go under "items" beside both counters, the layout AdvertisementManager's
				// constructor reads.
				data.putBundle(ItemConstants.ITEMS, mAdvertisements);
				// Both counters default to 0 until the first counter update has been stored.
				data.putInt(EXTRA_FIRST_START_COUNTER, mPreferences.getInt(KEY_FIRST_START_COUNTER, 0));
				data.putInt(EXTRA_REPEAT_COUNTER, mPreferences.getInt(KEY_REPEAT_COUNTER, 0));
				
				events.putExtras(data);
				
				sendBroadcast(events);
			}
		} else {
			Log.v(TAG, "loadAdvertisementsFromFile: NO items");
		}
	}
	
	/**
	 * An existing file is kept if it verifies; otherwise it is deleted and downloaded again. A
	 * missing file is downloaded, and a download that fails verification is deleted. Returns true
	 * if at least one file ends up valid.
	 */
	private boolean downloadAudioFiles() {
		File soundsFolder = getExternalFilesDir("sounds");
		if (soundsFolder == null) {
			return false;
		}
		
		File advertisementsFolder = new File(soundsFolder, "advertisements");
		if (!advertisementsFolder.exists()) {
			if (!advertisementsFolder.mkdirs()) {
				Log.w(TAG, "downloadAudioFiles: failed to create advertisements folder");
				return false;
			}
		}
		
		// withAppendedPath encodes the file name as one path segment, so base .../ads with x.mp3
		// gives .../ads/x.mp3.
		String downloadBaseUrl = mAdvertisements.getString(ItemConstants.DOWNLOAD_BASE_URL);
		Uri downloadBaseUri = Uri.parse(downloadBaseUrl);
		
		ArrayList<Bundle> items = mAdvertisements.getParcelableArrayList(ItemConstants.ITEMS);
		// Failed items are removed from this copy, not from the list being iterated, which would
		// throw ConcurrentModificationException. The copy then replaces the items in
		// mAdvertisements, so the broadcast lists only items with a valid file.
		ArrayList<Bundle> verifiedItems = new ArrayList<Bundle>(items);

		Log.v(TAG, "downloadAudioFiles: items to process %d", items.size());
		
		boolean someFilesDownloaded = false;
		
		for(Bundle item : items) {

			String itemId = item.getString(ItemConstants.ID);
			String fileName = item.getString(ItemConstants.FILE);
			
			File file = new File(advertisementsFolder, fileName);
			
			// Same canonical-path test as AdvertisementManager, so a name like ../x.mp3 never
			// reaches the downloader.
			if (!isInsideFolder(advertisementsFolder, file)) {
				Log.w(TAG, "downloadAudioFiles: file name is outside of the advertisements folder");
				
				verifiedItems.remove(item);
				continue;
			}
			
			Log.v(TAG, "downloadAudioFiles: processing=%s, fileExists=%b", 
					fileName, file.exists());

			if (file.exists()) {
				// verify
				boolean isValid = verifyFile(file, item);
				if (isValid) {
					Log.v(TAG, "downloadAudioFiles: current file is ok");
					someFilesDownloaded = true;
					continue;
				} else {
					// need to delete current file and download again
					boolean success = new File(advertisementsFolder, fileName).delete();
					if (!success) {
						Log.w(TAG, "downloadAudioFiles: unable to remove current file");
						
						verifiedItems.remove(item);
						continue;
					} else {
						Uri path = Uri.withAppendedPath(downloadBaseUri, fileName);
						Log.v(TAG, "downloadAudioFiles: downloading from %s", path.toString());
						
						success = Downloader.downloadFile(path.toString(), file.getAbsolutePath());
						
						if (!success) {
							Log.w(TAG, "downloadAudioFiles: unable to download");
							
							verifiedItems.remove(item);
							continue;
						} else {
							isValid = verifyFile(file, item);
							if (isValid) {
								Log.v(TAG, "downloadAudioFiles: downloaded file is ok");
								someFilesDownloaded = true;
								continue;
							} else {
								Log.w(TAG, "downloadAudioFiles: downloaded file verification fails");
								
								verifiedItems.remove(item);
								// remove the created file
								new File(advertisementsFolder, fileName).delete();
								continue;
							}
						}
					}
				}
			} else {
				// need to download
				Uri path = Uri.withAppendedPath(downloadBaseUri, fileName);
				Log.v(TAG, "downloadAudioFiles: downloading from %s", path.toString());
				
				boolean success = Downloader.downloadFile(path.toString(), file.getAbsolutePath());
				
				if (!success) {
					Log.w(TAG, "downloadAudioFiles: unable to download");
					
					verifiedItems.remove(item);
					continue;
				} else {
					boolean isValid = verifyFile(file, item);
					if (isValid) {
						Log.v(TAG, "downloadAudioFiles: downloaded file is ok");
						someFilesDownloaded = true;
						continue;
					} else {
						Log.w(TAG, "downloadAudioFiles: downloaded file verification fails");
						
						verifiedItems.remove(item);
						// remove the created file
						new File(advertisementsFolder, fileName).delete();
						continue;
					}
				}
				
			}
		}
		
		mAdvertisements.putParcelableArrayList(ItemConstants.ITEMS, verifiedItems);
		
		return someFilesDownloaded;
	}
	
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * A false result makes downloadAudioFiles delete and re-download the file or drop the item;
	 * otherwise FileUtils.verifyCheckSum, given the file path and the item's md5 string, decides.
	 */
	private boolean verifyFile(File file, Bundle item) {
		boolean isValid = true;
		
		// if no md5 info is provided the file is accepted without verification.
		if (!item.containsKey(ItemConstants.MD5)) {
			Log.v(TAG, "verifyFile: no md5 info was specified so skipping verification");
			isValid = true;
		} else {
			String hexFileMd5 = item.getString(ItemConstants.MD5);
			Log.v(TAG, "verifyFile: verifying hash ...");
			isValid = FileUtils.verifyCheckSum(file.getAbsolutePath(), hexFileMd5);
		}
		return isValid;
	}
}
