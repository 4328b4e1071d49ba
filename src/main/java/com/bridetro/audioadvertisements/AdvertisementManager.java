/*
 * Manages audio advertisements for the app. Static helpers start AdvertisementService, download
 * the JSON metadata file into external storage and swap it into place, and parse it into a Bundle.
 * An instance built from the Bundle the service broadcasts decides when to play and which item to
 * play. Its counters live in the instance and are sent back to the service after each change so
 * the service can persist them. A typical cycle is isTimeForPlayback, then pickAdvertisementPlay,
 * then buildCurrentItemFile, then advertisementPlayed, with incrementEventCounter called on each
 * counted event.
 */
package com.bridetro.audioadvertisements;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.bridetro.audioadvertisements.utils.Downloader;
import com.bridetro.audioadvertisements.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementManager {

	/**
	 * Keys shared by parseItems, the service and click handling; the button object's text and
	 * action entries end up as top-level item keys.
	 */
	public interface ItemConstants {

		String CAMPAIGN_PARAMETERS = "campaignParameters";
		String CUSTOM_URL = "customUrl";
		
		String ITEMS = "items";
		String SHOW_AFTER = "showAfter";
		String REPEAT_AFTER = "repeatAfter";
		String DOWNLOAD_BASE_URL = "downloadBaseUrl";
		
		String ID = "id";
		String FILE = "file";
		String BUTTON = "button";
		String TEXT = "text";
		String ACTION = "action";
		String MD5 = "md5";
	}
	
	private static final String TAG = "AdvertisementManager";
	
	private static final String ADVERTISEMENT_FILE_NAME = "advertisement_items.json";
	private static final String DOWNLOAD_FILE_FORMAT = "download_%s";
	
	private final Bundle mParams;
	
	private final ArrayList<Bundle> mItems;
	private final int mShowAfter;
	private final int mRepeatAfter;
	
	/**
	 * Rises with events until it reaches mShowAfter and then stays there; mRepeatCounter counts
	 * the events after that and is reset to 0 by advertisementPlayed.
	 */
	private int mFirstStartCounter;
	private int mRepeatCounter;
	
	private boolean mFirstItemShown;
	
	/**
	 * Index where the next round-robin search in pickAdvertisementPlay begins.
	 */
	private int mCurrentItem;
	
	/**
	 * Expects the shape broadcast with ACTION_ITEMS_LOADED: an "items" Bundle holding the list and
	 * thresholds, plus both counters at the top level.
	 */
	public AdvertisementManager(Bundle params) {
		mParams = params;
		
		Bundle itemsInfo = mParams.getBundle("items");
		mItems = itemsInfo.getParcelableArrayList("items");
		mShowAfter = itemsInfo.getInt("showAfter");
		mRepeatAfter = itemsInfo.getInt("repeatAfter");
		
		mFirstStartCounter = mParams.getInt(AdvertisementService.EXTRA_FIRST_START_COUNTER);
		mRepeatCounter = mParams.getInt(AdvertisementService.EXTRA_REPEAT_COUNTER);
		
		// Restored counters already at the threshold mean the first ad was due, so repeat spacing
		// applies from the start.
		mFirstItemShown = mFirstStartCounter >= mShowAfter;
		mCurrentItem = 0;
		// A random start spreads plays across items between instances; an empty list keeps 0,
		// which pickAdvertisementPlay never reads.
		if (mItems.size() != 0) {
			mCurrentItem = new Random().nextInt(mItems.size());			
		}
	}
	
	/**
	 * Requests to load all of the ads items and save them on the 
	 * external storage asynchronously.
	 * 
	 * NOTE: this method does not load the files but triggers {@link AdvertisementService}
	 * to perform those operations. 
	 */
	public final static void loadAdsAsync(Context context, String itemsFileDownloadUrl) {
		Log.v(TAG, "loadAdsAsync");
		
		Intent intent = new Intent(context, AdvertisementService.class);
		intent.setAction(AdvertisementService.ACTION_LOAD);

		Bundle extras = new Bundle();
		// The service reads this URL for MSG_LOAD and answers with an ACTION_ITEMS_LOADED
		// broadcast only if some audio file is usable.
		extras.putString(AdvertisementService.EXTRA_ITEMS_FILE_DOWNLOAD_URL, itemsFileDownloadUrl);
		intent.putExtras(extras);
		
		context.startService(intent);
	}
	
	/**
	 * Loads items from the metadata file.
	 * 
	 * @return {@link Bundle} that contains information and all the items 
	 * loaded from json file. Or <code>null</code> if file was not found or 
	 * could not be read.
	 */
	public static Bundle loadFromFile(Context context) {
		Log.v(TAG, "loadFromFile");
		// A missing or unreadable file gives null here and malformed JSON is caught below, so
		// callers see null for both.
		byte[] fileBuffer = readItemsFile(context);
		if (fileBuffer != null) {
			try {
				Bundle advertisements = parseItems(fileBuffer);
				Log.v(TAG, "loadFromFile: OK");
				return advertisements;
			} catch (JSONException e) {
				Log.w(TAG, "error ", e);
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Parses raw bytes that contains json encoded metadata that 
	 * describes all of the advertisements items.
	 * 
	 * @return {@link Bundle} with metadata
	 */
	private static Bundle parseItems(byte[] bytes) throws JSONException {
		Log.v(TAG, "parseItems");
		String data = new String(bytes);
		
		JSONObject root = new JSONObject(data);
		Bundle result = new Bundle();
		
		JSONObject parameters = root.getJSONObject("parameters");
		result.putInt(ItemConstants.SHOW_AFTER, parameters.getInt(ItemConstants.SHOW_AFTER));
		result.putInt(ItemConstants.REPEAT_AFTER, parameters.getInt(ItemConstants.REPEAT_AFTER));
		result.putString(ItemConstants.DOWNLOAD_BASE_URL, parameters.getString("downloadBaseUrl"));
				
		JSONArray items = root.getJSONArray("items");
		ArrayList<Bundle> itemsParsed = new ArrayList<Bundle>(items.length());
		for (int index = 0; index < items.length(); index++) {
			Bundle itemBundle = new Bundle();
			JSONObject itemObject = items.getJSONObject(index);
			
			@SuppressWarnings("unchecked")
			Iterator<String> itemKeys = itemObject.keys();
			// String values are copied under their own key, and the "button" object becomes text
			// plus optional campaignParameters and customUrl; any other non-string value is
			// dropped. Example:
			// {"id":"a.b","file":"x.mp3","button":{"text":"Get","action":{"customUrl":"u"}}} gives
			// keys id, file, text, customUrl.
			while (itemKeys.hasNext()) {
				String key = itemKeys.next();
				Object object = itemObject.get(key);
				if (object instanceof String) {
					itemBundle.putString(key, (String)object);
				} else {
					if (key.equalsIgnoreCase("button")) {
						JSONObject buttonObject = (JSONObject)object;
						itemBundle.putString(ItemConstants.TEXT, buttonObject.getString(ItemConstants.TEXT));
						
						JSONObject buttonAction = buttonObject.getJSONObject(ItemConstants.ACTION);
						if (buttonAction.has(ItemConstants.CAMPAIGN_PARAMETERS)) {
							itemBundle.putString(ItemConstants.CAMPAIGN_PARAMETERS, buttonAction.getString(ItemConstants.CAMPAIGN_PARAMETERS));
						}
						
						if (buttonAction.has(ItemConstants.CUSTOM_URL)) {
							itemBundle.putString(ItemConstants.CUSTOM_URL, buttonAction.getString(ItemConstants.CUSTOM_URL));
						}
					}
				}
			}
			itemsParsed.add(itemBundle);
		}
		result.putParcelableArrayList(ItemConstants.ITEMS, itemsParsed);
		
		return result;
	}
	
	/**
	 * Downloads metadata file and replaces the local copy with it.
	 * 
	 * @return <code>true</code> if a local metadata file exists afterwards
	 */
	public static boolean updateItemsFile(String itemsFileDownloadUrl, Context context) {
		
		boolean storageUpdated = false;
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			File targetFile = new File(dir, ADVERTISEMENT_FILE_NAME);
		
			// Downloading to a side file keeps a failed or partial download away from the working
			// file; a leftover from an earlier run is removed first.
			String tempFileName = String.format(DOWNLOAD_FILE_FORMAT, targetFile.getName());
			File tempFile = new File(dir, tempFileName);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			
			boolean success = Downloader.downloadFile(itemsFileDownloadUrl, tempFile.getAbsolutePath());
			if (success) {
				updateStorage(tempFile, context);			
			}

			tempFile = new File(dir, tempFileName);
			if (tempFile.exists()) {
				tempFile.delete();
			}
			
			targetFile = new File(dir, ADVERTISEMENT_FILE_NAME);
			// True whenever a working file exists, so an older copy still counts when the download
			// fails.
			storageUpdated = targetFile.exists();
		}
		return storageUpdated;
	}
	
	/**
	 * Moves the working file aside under the .old name, then renames the temp file into its place,
	 * renaming the old copy back if that fails. Returns true when the temp file was moved in, and
	 * also when it was missing.
	 */
	private static boolean updateStorage(File tempFile, Context context) {
		
		boolean storageUpdated = false;
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			File oldFile = new File(dir, ADVERTISEMENT_FILE_NAME + ".old");
		
			File targetFile = new File(dir, ADVERTISEMENT_FILE_NAME);
			boolean renamed = true; 
			if (targetFile.exists()) {
				renamed = targetFile.renameTo(oldFile);
				if (!renamed) {
					Log.w(TAG, "updateStorage: failed renamed current file");
				}
			}
			
			if (renamed) {
				if (tempFile.exists() && !tempFile.renameTo(targetFile)) {
					Log.w(TAG, "updateStorage: failed renamed temp file to working one");
					oldFile.renameTo(targetFile);
				} else {
					Log.v(TAG, "updateStorage: renamed temp file to working one");
					storageUpdated = true;
				}
			}
		}
		
		return storageUpdated;
	}
		
	/**
	 * Reads metadata file from the local file system.
	 * 
	 * @return raw bytes or <code>null</code>
	 */
	private static byte[] readItemsFile(Context context) {
		Log.v(TAG, "readItemsFile");
		FileInputStream fileInputStream = null;

		// Reads 1024-byte chunks until read returns -1; a missing file throws
		// FileNotFoundException, an IOException, so it also yields null.
		byte[] buffer = new byte[1024];
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		File externalFilesStorage = context.getExternalFilesDir(null);
		File file = new File(externalFilesStorage, ADVERTISEMENT_FILE_NAME);	
		
		try {
			fileInputStream = new FileInputStream(file);
			
			while (true) {
				int n = fileInputStream.read(buffer);
				if (n == -1) {
					break;
				}
				
				baos.write(buffer, 0, n);
			}
		} catch (IOException e) {
			Log.w(TAG, "error ", e);
			return null;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					// ignore 
				}
			}
			
			try {
				baos.close();
			} catch (IOException e) {
				// ignore 
			}
		}
		
		return baos.toByteArray();
	}
	
	public static void stopService(Context context) {
		Intent intent = new Intent(context, AdvertisementService.class);
		context.stopService(intent);
	}
	
	/**
	 * With showAfter 3 and repeatAfter 2, the third event allows the first play; after
	 * advertisementPlayed two more events are needed.
	 */
	public boolean isTimeForPlayback() {
		boolean playbackTime = true;
		if (mFirstItemShown) {
			playbackTime = mRepeatCounter >= mRepeatAfter;
		} else {
			playbackTime = mFirstStartCounter >= mShowAfter;
		}
		
		return playbackTime;
	}
	
	private boolean isInstalled(String packageId, Context context) {
		PackageManager pm = context.getPackageManager();
		
		try {
			pm.getPackageInfo(packageId, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Round-robin from mCurrentItem: returns the first item whose id is not an installed package,
	 * or null for an empty list or all installed. Example with 3 items and mCurrentItem 1: item 1
	 * is installed and item 2 is not, so the loop stops at startItem 2 with counter 1, item 2 is
	 * returned and mCurrentItem wraps to 0.
	 */
	public Bundle pickAdvertisementPlay(Context context) {
		
		if (mItems.size() == 0) {
			return null;
		}
		
		Bundle result = null;
		int startItem = mCurrentItem;
		int counter = 0;
		
		// counter limits the search to one lap; after a full lap startItem is back at its start,
		// so mCurrentItem stays unchanged.
		while (counter != mItems.size()) {
			result = mItems.get(startItem);
			
			boolean isInstalled = isInstalled(result.getString(ItemConstants.ID), context);
			if (!isInstalled) {
				break;
			}
			
			if (startItem >= mItems.size() - 1) {
				startItem = 0;
			} else {
				startItem++;
			}
			counter++;
		}

		// advance to the next item to be used as a first item on the next request.
		if (mCurrentItem != startItem) {
			mCurrentItem = startItem;
		}

		// every item is installed: nothing to play
		Bundle itemToPlay = counter == mItems.size() ? null : result;
		
		if (itemToPlay == null)
			return null;
		
		// verifies whether current item is the last in the items
		// and setup for the next
		if (mCurrentItem >= mItems.size() - 1) {
			mCurrentItem = 0;
		} else {
			mCurrentItem++;
		}
		
		return itemToPlay;
	}
	
	/**
	 * Gives the audio file under sounds/advertisements only if it exists and its name does not
	 * resolve outside that folder.
	 */
	public File buildCurrentItemFile(Bundle item, Context context) {
		File rootDir = context.getExternalFilesDir("sounds");
		File dir = new File(rootDir, "advertisements");
		
		String fileName = item.getString(ItemConstants.FILE);
		
		File audioFile = new File(dir, fileName);
		
		if (!isInsideFolder(dir, audioFile)) {
			return null;
		}
		
		return audioFile.exists() ? audioFile : null;
	}
	
	/**
	 * The trailing separator makes "../x.mp3", a sibling like "advertisements2" and the folder
	 * itself all fail the prefix test.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Increments counter each time when an event that 
	 * should effect some advertisement happens.
	 */
	public void incrementEventCounter(Context context) {
		increaseCounter();
		counterChanged(context);
	}
	
	/**
	 * Once the first counter reaches mShowAfter, every later event goes to mRepeatCounter.
	 */
	private void increaseCounter() {
		if (mFirstStartCounter < mShowAfter) {
			mFirstStartCounter++;
		} else {
			mRepeatCounter++;
		}
	}
	
	/**
	 * Acts appropriately after some advertisement was played.
	 * Adjusts counters.
	 */
	public void advertisementPlayed(Context context) {
		// A play before the threshold leaves mFirstItemShown false, so isTimeForPlayback keeps
		// using the first-start counter.
		if (mFirstStartCounter >= mShowAfter) {
			mFirstItemShown = true;
		}
		mRepeatCounter = 0;
		
		counterChanged(context);
	}
	
	/**
	 * The service writes these to its preferences on its background thread; the next load
	 * broadcast carries them into a new manager.
	 */
	private void counterChanged(Context context) {
		// save latest values to shared preferences automatically.
		
		Intent intent = new Intent(context, AdvertisementService.class);
		intent.setAction(AdvertisementService.ACTION_CHANGE_COUNTER);
		
		Bundle extras = new Bundle();
		extras.putInt(AdvertisementService.EXTRA_FIRST_START_COUNTER, mFirstStartCounter);
		extras.putInt(AdvertisementService.EXTRA_REPEAT_COUNTER, mRepeatCounter);
		intent.putExtras(extras);
		
		context.startService(intent);
	}
	
	public void handleAdvertisementClicked(Bundle currentItem, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		String packageId = currentItem.getString(AdvertisementManager.ItemConstants.ID);
		String campaignParameters = "";
		
		// The store page opens when campaignParameters is set or neither key is; only an item with
		// customUrl and no campaign parameters opens its own URL.
		if (currentItem.containsKey(ItemConstants.CAMPAIGN_PARAMETERS) || 
				!(currentItem.containsKey(ItemConstants.CAMPAIGN_PARAMETERS) || currentItem.containsKey(ItemConstants.CUSTOM_URL))) {

			if (currentItem.containsKey(AdvertisementManager.ItemConstants.CAMPAIGN_PARAMETERS)) {
				campaignParameters = currentItem.getString(AdvertisementManager.ItemConstants.CAMPAIGN_PARAMETERS);
				if (!campaignParameters.startsWith("&")) {
					campaignParameters = "&" + campaignParameters;
				}
			}
			
			try {
				intent.setData(Uri.parse("market://details?id=" + packageId + campaignParameters));
				context.startActivity(intent);
			} catch(ActivityNotFoundException e) {
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageId + 
						campaignParameters));
				context.startActivity(intent);
			}
			
			Log.v(TAG, "opening Google Play: " + intent.getDataString());
			
		} else {
			// opening custom URL:
			if (currentItem.containsKey(ItemConstants.CUSTOM_URL)) {
				String customUrl = currentItem.getString(ItemConstants.CUSTOM_URL);
				
				intent.setData(Uri.parse(customUrl));
				context.startActivity(intent);

				Log.v(TAG, "opening : " + intent.getDataString());
			}
		}
	}
}
