/*
 * Plays one sound file from the external sounds folder while driving the talking animation.
 * Construction logs the play and preloads the file, and start hands the file to a SoundFilePlayer.
 * That player's status callbacks begin the repeating talking codes once playback is reported
 * playing, and send the closing code once it stops or fails. After talking begins, the controller
 * also listens for any animation start; such a start marks it interrupted and tears the player
 * down. The interrupted flag keeps the resulting stop from sending the closing code.
 */
package com.prilano.talkingkote.sounds;

import android.content.Context;
import android.net.Uri;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.AnimationEngine.OnAnimationStartListener;
import com.prilano.talkingkote.sounds.SoundFilePlayer.OnStatusChangeListener;
import com.prilano.talkingkote.sounds.SoundFilePlayer.PlayerStatus;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;

import java.io.File;
import java.util.LinkedList;
import java.util.Set;

public class JokePlayerController implements OnStatusChangeListener, OnAnimationStartListener {
	
	private static final String TAG = JokePlayerController.class.getSimpleName();
	
	private StatisticsManager mStatisticsManager;
	private Context mContext;
	private File mSoundFile;
	private Uri mFileUrl;
	
	private LinkedList<String> mAnimationCodes;
	private AnimationEngine mAnimationEngine;
	
	private SoundFilePlayer mSoundFilePlayer;
	private boolean mInterrupted = false;
	private boolean destroyed;
	private boolean started;

	public JokePlayerController(Context context, AnimationEngine animationEngine, String fileName, StatisticsManager statisticsManager) {
		mSoundFilePlayer = new SoundFilePlayer(context);

		this.mContext = context;
		this.mStatisticsManager = statisticsManager;
		
		if (animationEngine == null) {
			throw new IllegalArgumentException("animationEngine can't be null");
		}
		
		this.mAnimationEngine = animationEngine;
		// Copies the talking sequence. The last code ends talking and the rest start it, so the
		// sequence needs at least one code.
		this.mAnimationCodes = new LinkedList<String>(animationEngine.getAnimationCodesBySequenceName("talking"));
		
		File dir = mContext.getExternalFilesDir("sounds");
		this.mSoundFile = new File(dir, fileName);
		this.mStatisticsManager.logSoundPlayed(fileName);
		
		InternalSoundPlayer player = InternalSoundPlayer.getInstance(mContext);
		player.addSound(mSoundFile);
		
		this.mFileUrl = Uri.parse("file://" + mSoundFile.getAbsolutePath());
	}
	
	public boolean isFinished() {
		// True only after playback has been reported playing at least once and has since left the
		// playing state.
		return !mSoundFilePlayer.isPlaying() && started;
	}

	public void finish() {
		Log.v(TAG, "finish");
		mAnimationEngine.removeOnAnimationStartListener(this);
		destroy();
	}

	public void start() {
		Log.v(TAG, "start");
				
		mSoundFilePlayer.setOnStatusChangeListener(this);
		mSoundFilePlayer.start(this.mFileUrl);
		// Cleared here so isFinished stays false until the asynchronously prepared player reports
		// playing.
		this.started = false;
	}

	public void destroy() {
		Log.v(TAG, "destroy");
		// Guards against releasing the player twice, for example when finish follows an earlier
		// destroy.
		if ( ! destroyed) {
			destroyed = true;
			mSoundFilePlayer.destroy();
		}
	}
	
	public boolean hasAnimationType(String animationType) {
		return this.mAnimationCodes.contains(animationType);
	}

	@Override
	public Set<String> getDispatchedCodes(boolean haveNestedCodes) {
		return null;
	}

	@Override
	public void onAnimationStart() {
		Log.v(TAG, "onAnimationStart");
		// Set before finish so that the stopped status triggered by destroy does not send the
		// closing talking code.
		mInterrupted = true;
		if (! isFinished()) {
			finish();
		}
	}

	@Override
	public void onPlaybackStatus(PlayerStatus status, String url) {
		Log.v(TAG, "onPlaybackStatus: status=%s, url=%s", status, url);

		if (status == PlayerStatus.STATUS_PLAYING) {
			if (this.started) {
				Log.v(TAG, "onPlaybackStatus: already playing");
			} else {
				startTalking();
				this.started = true;

			}
		} else if (status == PlayerStatus.STATUS_ERROR) {
			if (this.started) {
				stopTalking();
			}
		} else if (status == PlayerStatus.STATUS_STOPPED) {
			if ( ! this.mInterrupted) {
				if (this.started) {
					stopTalking();
				}
			}
		}
	}

	private void stopTalking() {
		Log.v(TAG, "stop joke");

		// Launches repeating animation stop sequence. We assume that the
		// last animation in the talking animation sequence contains code
		// necessary to stop animation.
		String animationStopCode = this.mAnimationCodes.getLast();
		mAnimationEngine.interrupt(animationStopCode);
	}

	private void startTalking() {
		Log.v(TAG, "startDanceAnimation");

		mAnimationEngine.addOnAnimationStartListener(this);

		// Launches repeating animation start sequence. We assume that the first
		// animations in the repeating sequence contain codes necessary to start
		// animation.
		LinkedList<String> codes = new LinkedList<String>(this.mAnimationCodes);
		// For codes [a, b, c], a and b repeat here while c is kept for stopTalking; with a single
		// code the repeated list is empty.
		codes.removeLast();
		mAnimationEngine.interruptAndRepeat(codes);
	}
}
