/*
 * Plays a randomly chosen response phrase file from the external sounds folder alongside the
 * response animation, and tells the caller's PlaybackListener when playback ends. The phrase file
 * names come from a string array resource.
 */
package com.prilano.talkingkote.sounds;

import android.content.Context;
import android.net.Uri;

import com.prilano.talkingkote.R;
import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.sounds.SoundFilePlayer.OnStatusChangeListener;
import com.prilano.talkingkote.sounds.SoundFilePlayer.PlayerStatus;
import com.prilano.vad.PlaybackListener;

import java.io.File;
import java.util.Date;
import java.util.Random;

public class ResponseManager implements OnStatusChangeListener {
	
	private Context mContext;
	private AnimationEngine mAnimationEngine;
	private SoundFilePlayer mSoundFilePlayer;
	private String[] responsePhrases;
	private PlaybackListener playbackListener;
	
	private Random mRandom;
	
	public ResponseManager(Context context, AnimationEngine animationEngine) {
		mSoundFilePlayer = new SoundFilePlayer(context);
		mSoundFilePlayer.setOnStatusChangeListener(this);
		responsePhrases = context.getResources().getStringArray(R.array.response_phrases);
		
		this.mContext = context;
		this.mAnimationEngine = animationEngine;
		mRandom = new Random(new Date().getTime());
	}

	/**
	 * The listener is replaced before start, and start first stops any running playback. An
	 * earlier response still playing therefore reports its stop to this new listener.
	 */
	public String playResponse(PlaybackListener playbackListener) {
		this.playbackListener = playbackListener;

		File dir = mContext.getExternalFilesDir("sounds");
		File soundFile = new File(dir, responsePhrases[mRandom.nextInt(responsePhrases.length)]);
		Uri fileUrl = Uri.parse("file://" + soundFile.getAbsolutePath());

		InternalSoundPlayer player = InternalSoundPlayer.getInstance(mContext);
		player.addSound(soundFile);
		
		synchronized(this) {
			mSoundFilePlayer.start(fileUrl);
			mAnimationEngine.startResponse();
		}
		
		return soundFile.getAbsolutePath();
	}
	
	public void pause() {
		// Stops rather than pauses, so the listener also receives onPlaybackFinished.
		if (mSoundFilePlayer != null && mSoundFilePlayer.isPlaying()) {
			mSoundFilePlayer.stop();
		}
	}

	public void destroy() {
		// Releases the player; no response plays after this.
		mSoundFilePlayer.destroy();
	}

	@Override
	public void onPlaybackStatus(PlayerStatus status, String url) {
		// Only the stopped status is forwarded; playing and error reports are ignored here.
		switch (status) {
			case STATUS_STOPPED:
				if (playbackListener != null) {
					playbackListener.onPlaybackFinished();
				}
				break;
		}
	}
}
