/*
 * Describes one numbered run of JPEG frames under a type's folder and decodes a single frame on
 * demand. The folder is the parent path plus the list name, and the optional sound keeps its file
 * name and path. getFileName turns a 1-based frame number into a three-digit file name and
 * memoises it, and loadBitmap reads that name and decodes it with the caller's options.
 */
package com.prilano.talkingkote.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilano.talkingkote.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AnimationList {

	private static final String TAG = AnimationList.class.getSimpleName(); 
	private final String mName;
	private final int mCount;
	private final String mPath;
	private final String mSound;
	private final String mSoundFilePath;
	private final String typeName;
	
	/**
	 * Maps a frame number to its built path. getFileName fills it lazily and never clears it, so
	 * it holds at most mCount entries.
	 */
	private HashMap<Integer, String> filenameCache = new HashMap<Integer, String>();
	
	public AnimationList(String aTypeName, String name, int count, String parentPath, File sound) {
		mName = name;
		mCount = count;
		mPath = String.format("%s/%s", parentPath, name);
		if (sound != null) {
			mSound = sound.getName();
			mSoundFilePath = sound.getPath();
		} else {
			mSound = null;
			mSoundFilePath = null;
		}
		typeName = aTypeName;
	}

	public String getAnimationTypeName() {
		return typeName;
	}
	
	public String getName() {
		return mName;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public String getPathFormat() {
		// The doubled percent survives this first format as a literal %03d, so the caller can
		// format it again with a frame number. Example: parent base/cat and name idle give
		// base/cat/idle/%03d.jpg.
		return String.format("%s/%%03d.jpg", mPath);
	}

	public String getSound() {
		return mSound;
	}
	
	public String getSoundFilePath() {
		return mSoundFilePath;
	}
	
	/*
	 * Builds (and caches) the path of the frame with the given
	 * 1-based number, or returns null if the number is out of range.
	 */
	private String getFileName(int number) {
		String fileName = null;
		
		if (number > 0 && number <= mCount) {
			if (filenameCache.containsKey(number))
				fileName = filenameCache.get(number);
			else {
				// Example: number 7 with path base/cat/idle gives base/cat/idle/007.jpg; numbers
				// above 999 simply get more digits.
				fileName = String.format("%s/%03d.jpg", mPath, number);
				filenameCache.put(number, fileName);
			}
		}
		
		return fileName;
	}
	
	public Bitmap loadBitmap(Context context, int number, BitmapFactory.Options options) {
		String filename = getFileName(number);
		Bitmap bitmap = null;
		InputStream in = null;
		
		if (filename != null) { 
			try {
				// A leading slash marks an absolute file path, and anything else is read from the
				// app's assets. An IOException or an out-of-range number leaves the result null.
				if (filename.startsWith("/")) {
					in = new BufferedInputStream(new FileInputStream(filename));
				} else {
					in = context.getAssets().open(filename);
				}
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				Log.w(TAG, "loadBitmap ", e);
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						Log.w(TAG, "loadBitmap: in stream close ", e);
					}
			}
		}
		
		return bitmap;
	}
	
}
