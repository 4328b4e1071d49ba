/*
 * Keeps one process-wide SoundPool and a map from file name to loaded sound id. Files are
 * preloaded with addSound and later played by name at the current media volume. getInstance builds
 * the single instance on its first call. play, stop, pause and resume then all act on that one
 * pool, which holds at most one stream at a time.
 */
package com.prilano.talkingkote.sounds;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.prilano.talkingkote.util.Log;

import java.io.File;
import java.util.HashMap;

public class InternalSoundPlayer {
	private static final String TAG = InternalSoundPlayer.class.getSimpleName();
	private static InternalSoundPlayer mInstance;
	
	private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	private static final int MAX_STREAMS = 1;
	
	/**
	 * With only one stream allowed, starting a sound while another plays makes the pool drop the
	 * older stream.
	 */
	private final SoundPool mSoundPool = new SoundPool(MAX_STREAMS, STREAM_TYPE, 0);	
	private final HashMap<String, Integer> mSoundMap = new HashMap<String, Integer>();
	
	private int mCurrentSoundId;
	/**
	 * Holds -1 whenever no stream is tracked; stop relies on this to skip the pool call.
	 */
	private int currentStreamId = -1;
	private final AudioManager mAudioManager;
	
	private InternalSoundPlayer(Context context) {
		this.mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
	
	/**
	 * Only the first caller's context is used; contexts passed on later calls are ignored.
	 */
	public static InternalSoundPlayer getInstance(Context context) {
		if (mInstance == null) {
			synchronized(InternalSoundPlayer.class) {
				if (mInstance == null) {
					mInstance = new InternalSoundPlayer(context);		
				}
			}
		}
		return mInstance;
	}
	
	public void play(String sound) {
		if (mAudioManager == null) {
			Log.w(TAG, "audio manager not initialized");
		}
		
		if (!mSoundMap.containsKey(sound)) {
			Log.w(TAG, "%s sound not found", sound);
		} else {
			mCurrentSoundId = mSoundMap.get(sound);		
			float streamVolume = mAudioManager.getStreamVolume(STREAM_TYPE);
			// Scales the volume index to the range 0..1, so index 7 of a maximum of 15 gives about
			// 0.47 for both channels.
			streamVolume = streamVolume / mAudioManager.getStreamMaxVolume(STREAM_TYPE);
			currentStreamId = mSoundPool.play(mCurrentSoundId, streamVolume, streamVolume, 1, 0, 1);
			
			Log.i(TAG, "playing sound %s (%d)", sound, mCurrentSoundId);
		}
	}
	
	public void stop() {
		if (currentStreamId != -1) {
			mSoundPool.stop(currentStreamId);
			currentStreamId = -1;
		}
	}

	public void pause() {
		mSoundPool.autoPause();
	}

	public void resume() {
		mSoundPool.autoResume();
	}
	
	/**
	 * Entries are keyed by file name alone. A name whose stored id is 0 or below, meaning an
	 * earlier load failed, is loaded again; a name with a positive id is left as it is.
	 */
	public void addSound(File file) {
		if (mSoundMap.containsKey(file.getName())) {
			int soundId = mSoundMap.get(file.getName());
			if (soundId <= 0) {
				soundId = mSoundPool.load(file.getAbsolutePath(), 1);
				Log.i(TAG, "Updating sound sound [%s] (%d)", file.getAbsolutePath(), soundId);
				mSoundMap.remove(file.getName());
				mSoundMap.put(file.getName(), soundId);
			}
		} else {
			int soundId = mSoundPool.load(file.getAbsolutePath(), 1);
			Log.i(TAG, "Adding sound sound [%s] (%d)", file.getAbsolutePath(), soundId);
			mSoundMap.put(file.getName(), soundId);			
		}
	}
}
