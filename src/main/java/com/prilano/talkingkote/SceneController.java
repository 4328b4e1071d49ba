/*
 * Coordinates the talking scene: it records the user through an AudioRecordTask, replays the
 * recording with a changed voice or plays a canned response, and keeps the AnimationEngine in
 * step. Audio and animation callbacks arrive on other threads and mostly just post MessageId
 * messages to a handler on a private HandlerThread, so handleMessage does the work serially on
 * that thread. A typical cycle runs START_RECORDER, then START_LISTENING when speech begins, then
 * STOP_RECORDER followed by START_PLAYER or PLAYBACK_FINISHED. Recording restarts when the
 * animation reports IDLE. The isPaused flag and the audioState field decide whether queued
 * messages still take effect.
 */
package com.prilano.talkingkote;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.HandlerThread;
import android.os.Message;

import com.prilano.soundtouch.SoundTouchHelper;
import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.animation.AnimationEngine.State;
import com.prilano.talkingkote.animation.AnimationEngine.StateChangeListener;
import com.prilano.talkingkote.sounds.InternalSoundPlayer;
import com.prilano.talkingkote.sounds.ResponseManager;
import com.prilano.talkingkote.statistics.StatisticsManager;
import com.prilano.talkingkote.util.Log;
import com.prilano.talkingkote.util.PreferencesHelper;
import com.prilano.talkingkote.voices.Voice;
import com.prilano.talkingkote.voices.VoiceManager;
import com.prilano.vad.AudioRecordStateListener;
import com.prilano.vad.AudioRecordTask;
import com.prilano.vad.PlaybackListener;
import com.prilano.vad.SamplePLayer;

import java.util.Date;
import java.util.List;
import java.util.Random;

public class SceneController implements StateChangeListener,
		Callback,
		AudioRecordStateListener,
		PlaybackListener {

	/**
	 * Maps each message kind to the int carried in Message.what; handleMessage converts back with
	 * valueOf(int).
	 */
	private enum MessageId {
		START_RECORDER(1),
		STOP_ANY_AUDIO_OPERATION(2),
		START_PLAYER(3),
		STOP_RECORDER(4),
		PLAYBACK_FINISHED(5),
		START_LISTENING(6),
		START_ANIMATION(7),
		PAUSE(8),
		RESUME(9),
		NOISE_MEASURING_FINISHED(10),
		DESTROY(11);

		private int value;

		private MessageId(int aValue) {
			value = aValue;
		}

		/**
		 * Overloads the enum's built-in valueOf(String) with a linear search over values(),
		 * returning null for an int no constant carries.
		 */
		public static MessageId valueOf(int aValue) {
			for (MessageId messageId : values()) {
				if (messageId.getIntValue() == aValue) {
					return messageId;
				}
			}
			return null;
		}

		public int getIntValue() {
			return value;
		}
	}

	public interface SceneStatusListener {
		public void onAudioInputError();

		public void onSceneStarted();
	}

	private static final String TAG = SceneController.class.getSimpleName();
	/**
	 * Set only by startResponse while isRecordingVideo is true, and cleared at the start of every
	 * response or player run.
	 */
	private String lastSampleFilePath;
	/**
	 * At the 8000 Hz rate used for playback, demo-mode replay is cut to 3 s, which is 24000
	 * samples.
	 */
	private static final int MAX_DURATION_IN_SECONDS = 3;
	/**
	 * Target peak for loudness normalization in startPlayer, also handed to samplePlayer as its
	 * maximum level.
	 */
	public static final int MAX_PCM_LEVEL = 25000;

	/**
	 * Toggled only by startRecording and stopRecording; it decides whether a response's file name
	 * is kept.
	 */
	private boolean isRecordingVideo;

	private VoiceManager mVoiceManager;
	private PreferencesHelper mPreferences;
	private ResponseManager mResponseManager;

	private Context mContext;
	private AudioManager audioManager;
	/**
	 * Bound to the controller thread's looper, so every posted message is handled on that one
	 * thread, in the order it was sent.
	 */
	private Handler handler;

	private AnimationEngine animationEngine;

	private SamplePLayer samplePlayer;

	/**
	 * Only RECORDING lets a queued START_RECORDER actually start the recorder; IDLE makes
	 * handleMessage drop it.
	 */
	private enum AudioState {RECORDING, IDLE}

	private Voice mCurrentVoice;

	/**
	 * Null until the first START_RECORDER is handled, and set back to null by
	 * onInitializationError and handleDestroy so a fresh task is built next time.
	 */
	private AudioRecordTask audioTask;
	private short[] lastSample;
	private StatisticsManager statisticsManager;

	private Random mRandom;

	public SceneController(AnimationEngine aAnimationEngine, Context applicationContext, InternalSoundPlayer internalSoundPlayer, StatisticsManager statisticsManager, PreferencesHelper preferencesHelper) {
		mContext = applicationContext;
		mPreferences = preferencesHelper;
		HandlerThread controllerThread = new HandlerThread("SceneController handler thread");
		controllerThread.start();
		handler = new Handler(controllerThread.getLooper(), this);
		animationEngine = aAnimationEngine;
		animationEngine.setStateChangedListener(this);
		audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
		// samplePlayer is still null inside the constructor, so this branch runs on every
		// construction.
		if (samplePlayer == null) {
			samplePlayer = new SamplePLayer(audioManager, animationEngine);
			samplePlayer.setMaxLevel(MAX_PCM_LEVEL);
		}
		mRandom = new Random(new Date().getTime());
		// The same player that plays samples also feeds sound levels to the animation.
		animationEngine.setSoundLevelProvider(samplePlayer);
		mResponseManager = new ResponseManager(mContext, animationEngine);
		noiseMeasured = false;
		this.statisticsManager = statisticsManager;
	}

	private boolean mIsInDemoMode = false;
	private boolean mDestroyed = false;

	public boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * There are three cases: with no task, a new one is created and executed; a paused but not
	 * stopped task is resumed; a paused or stopped one is executed again. A running task is left
	 * alone.
	 */
	private void startRecorder(boolean measuringNeeded) {
		Log.v(TAG, "startRecorder: measuringNeeded=%b", measuringNeeded);
		if (audioTask == null) {
			audioTask = new AudioRecordTask(this);
			audioTask.execute(measuringNeeded);
		} else if (audioTask.isPaused() && !audioTask.isStopped()) {
			audioTask.resume();
		} else if (audioTask.isPaused() || audioTask.isStopped()) {
			Log.v(TAG, "startRecorder: restarting recorder");
			audioTask.execute(measuringNeeded);
		} else {
			Log.v(TAG, "startRecorder: recorded already started");
		}
	}

	@Override
	public void onSoundStateChanged(State aState, boolean soundIsPlaying) {
		Log.v(TAG, "onSoundStateChanged: state=%s, isPlaying=%b", aState, soundIsPlaying);
		// Only the IDLE animation state matters here. While a sound plays, recording is paused.
		// Once it stops, the recorder is started again if none exists or it is paused, with no
		// delay.
		if (aState == State.IDLE) {
			if (soundIsPlaying) {
				if (audioTask != null) {
					goToAudioState(AudioState.IDLE);
					stopAnyAudio();
				}
			} else {
				if (audioTask == null) {
					goToAudioState(AudioState.RECORDING);
					handler.obtainMessage(MessageId.START_RECORDER.getIntValue()).sendToTarget();
				} else if (audioTask.isPaused()) {
					goToAudioState(AudioState.RECORDING);
					handler.obtainMessage(MessageId.START_RECORDER.getIntValue()).sendToTarget();
				}
			}
		}
	}

	/**
	 * audioState is written from callback threads and read by handleMessage on the handler thread.
	 */
	private void goToAudioState(AudioState aState) {
		Log.v(TAG, "goToAudioState: state=%s", aState);
		audioState = aState;
	}

	@Override
	public void onStateChanged(State aAnimationState) {
		Log.v(TAG, "onStateChanged: state=%s", aAnimationState);
		// When the animation returns to IDLE and a recorder already exists, recording is
		// rescheduled after 300 ms. If the state goes back to IDLE before then, handleMessage
		// drops the message.
		if (aAnimationState == State.IDLE) {
			if (audioTask != null) {
				goToAudioState(AudioState.RECORDING);
				Message msg = handler.obtainMessage(MessageId.START_RECORDER.getIntValue());
				handler.sendMessageDelayed(msg, 300);
			}
		} else if (aAnimationState == State.INTERACTIVITY ||
				aAnimationState == State.REPLAYING ||
				aAnimationState == State.RESPONDING) {
			// Set before stopping audio so that a START_RECORDER already in the queue sees IDLE
			// and is ignored.
			goToAudioState(AudioState.IDLE);
			if (audioTask != null) {
				stopAnyAudio();
			}
		} else if (aAnimationState == State.TALKING) {

		} else if (aAnimationState == State.LISTENING) {

		}
	}

	private AudioState audioState = AudioState.IDLE;
	private boolean isPaused = false;
	private boolean noiseMeasured;


	@Override
	public boolean handleMessage(Message message) {
		MessageId messageId = MessageId.valueOf(message.what);
		boolean handled = true;
		Log.v(TAG, "handleMessage: %s, isPaused=%b", messageId, isPaused);
		// VoiceManager is built lazily on the handler thread at the first message. The current
		// voice is read only here, so mCurrentVoice keeps that first voice.
		if (mVoiceManager == null) {
			mVoiceManager = new VoiceManager(mContext, mPreferences);
			mCurrentVoice = mVoiceManager.getCurrentVoice();
		}
		// Messages that arrive while paused are consumed and lost, not deferred; only DESTROY
		// still gets through so teardown always happens.
		if (isPaused
				&& messageId != MessageId.DESTROY) {
			return true;
		}
		switch (messageId) {
			case START_RECORDER:
				if (audioState == AudioState.IDLE) {
					Log.v(TAG, "handleMessage: recrding interrupted");
				} else {
					// arg1 is 1 only for the message posted by start(true), which asks the
					// recorder to measure background noise first.
					boolean measuringNeeded = message.arg1 == 1;
					startRecorder(measuringNeeded);
				}
				break;
			case STOP_ANY_AUDIO_OPERATION:
				stopAnyAudio();
				break;
			case START_PLAYER:
				stopAnyAudio();
				statisticsManager.logTalking();
				// Processing and playback run on their own thread, so the handler thread stays
				// free to take STOP and PLAYBACK_FINISHED messages.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// nextInt() % 5 lies between -4 and 4. Only 0 plays a response, roughly
						// one call in five; every other value, negative ones included, replays the
						// recording.
						int rslt = mRandom.nextInt() % 5;
						if (rslt == 0) {
							startResponse();
						} else {
							startPlayer(mIsInDemoMode);
						}
					}
				}).start();

				break;
			case PLAYBACK_FINISHED:
				stopAnyAudio();
				animationEngine.stopTalking();
				animationEngine.stopResponse();
				animationEngine.stopListening();
				break;
			case STOP_RECORDER:
				stopAnyAudio();
				break;
			case START_LISTENING:
				statisticsManager.logListening();
				animationEngine.startListening();
				break;
			case START_ANIMATION:
				animationEngine.start();
				break;

			case NOISE_MEASURING_FINISHED:
				// The scene counts as started only once the noise flag has been set by
				// onNoiseMeasuringFinished and a listener has been given through start(listener).
				if (noiseMeasured && sceneStatusListener != null) {
					sceneStatusListener.onSceneStarted();
				}
				break;
			case DESTROY:
				handleDestroy();
				break;
			default:
				Log.v(TAG, "handleMessage: message unhandled");
				handled = false;
				break;
		}
		return handled;
	}

	private short[] getLastSample() {
		return lastSample;
	}

	/**
	 * Starts playback of one of the response files
	 */
	private void startResponse() {
		Log.v(TAG, "startResponse");
		// clear old name, because it'll be new file
		lastSampleFilePath = null;
		// The response manager reports this controller as the playback listener, so its end also
		// arrives as onPlaybackFinished.
		String fileName = mResponseManager.playResponse(this);
		Log.v(TAG, "lastSampleFilePath " + fileName);
		// only if we in record mode, we should put name of last sample
		if (isRecordingVideo) {
			lastSampleFilePath = fileName;
		}
	}

	/**
	 * Start playing recorded audio samples
	 */
	private void startPlayer(boolean isInDemoMode) {
		Log.v(TAG, "startPlayer: isInDemoMode=%b", isInDemoMode);
		lastSampleFilePath = null;
		// audioTask must be non-null here. START_PLAYER is posted only from onSpeechFinished,
		// which the recording task calls back.
		List<short[]> recordedSamples = audioTask.getAudioDataQueue();
		if (recordedSamples.size() == 0) {
			Log.w(TAG, "startPlayer: recordedSamples size ZERO!!!");
			handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
			return;
		}
		int amount = recordedSamples.size();
		// Assumes every frame has the length of the first; for example 10 frames of 160 samples
		// give a 1600-sample buffer.
		short[] inSample = new short[recordedSamples.get(0).length * amount];
		int position = 0;
		for (short[] sample : recordedSamples) {
			System.arraycopy(sample, 0, inSample, position, sample.length);
			position += sample.length;
		}
		Voice voice = mCurrentVoice;
		if (voice == null) {
			Log.w(TAG, "startPlayer: current voice null!!!");
			handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
			return;
		}
		int maxValue = AudioRecordTask.getMax(inSample);
		// A silent recording has peak 0, which is replaced with 1 so the division below cannot be
		// by zero.
		maxValue = maxValue == 0 ? 1 : maxValue;
		Log.v(TAG, "startPlayer: peakValue=%d", maxValue);
		double coef = 1;
		if (maxValue < MAX_PCM_LEVEL) {
			// e.g. peak 10000 gives 25000 / 10000 = 2.5; peaks at or above 25000 keep coef 1.
			coef = (double) MAX_PCM_LEVEL / maxValue;
		}
		for (int i = 0; i < inSample.length; i++) {
			// Each sample is scaled by the normalization factor and the voice's magnifier, then
			// clamped to the short range; for example 20000 × 2.5 × 1 = 50000 becomes 32767.
			double newValue = inSample[i] * coef * voice.getLevelMagnifier();
			int newIntValue = (int) Math.round(newValue);
			if (newIntValue <= Short.MAX_VALUE && newIntValue >= Short.MIN_VALUE) {
				inSample[i] = (short) newIntValue;
			} else {
				if (newIntValue > Short.MAX_VALUE) {
					inSample[i] = Short.MAX_VALUE;
				} else if (newIntValue < Short.MIN_VALUE) {
					inSample[i] = Short.MIN_VALUE;
				}
			}
		}
		Log.v(TAG, "startPlayer: original sample size=%d", inSample.length);
		if (isInDemoMode) {
			// Cutting happens after normalization and before pitch processing, so the cut length
			// is measured on the raw-rate buffer.
			inSample = cutToMaxDuration(inSample);
			Log.v(TAG, "startPlayer: after adding attenuation size=%d", inSample.length);
		}
		// 8000 is the sample rate also assumed by cutToMaxDuration.
		SoundTouchHelper soundTouchHelper = new SoundTouchHelper(8000,
				voice.getPitch(),
				voice.getRateChange(),
				voice.getTempoChange());

		// The processed buffer is kept in lastSample until playback finishes or the scene is
		// destroyed.
		lastSample = soundTouchHelper.processSample(inSample);
		Log.v(TAG, "startPlayer: precessed sample size=%d", lastSample.length);
		this.samplePlayer.playRecordedSamples(lastSample, this, lastSample);
	}

	/**
	 * Cuts a long audio sample (8000 Hz, duration >= MAX_DURATION_IN_SECONDS)
	 * down to MAX_DURATION_IN_SECONDS seconds
	 *
	 * @return original sample if duration less than MAX_DURATION_IN_SECONDS seconds and original sample cut to length of
	 * MAX_DURATION_IN_SECONDS seconds, in other case
	 */
	private short[] cutToMaxDuration(short[] inSample) {
		// Integer division truncates: 23999 samples give duration 2 and stay whole, while 30000
		// give 3 and are cut to the first 24000.
		int duration = inSample.length / 8000;
		if (duration >= MAX_DURATION_IN_SECONDS) {
			int newLength = 8000 * MAX_DURATION_IN_SECONDS;
			short[] cutSample = new short[newLength];
			System.arraycopy(inSample, 0, cutSample, 0, newLength);
			inSample = cutSample;
		}
		return inSample;
	}

	/**
	 * Stop any audio operation - recording, sample playback, response playback.
	 */
	public void stopAnyAudio() {
		// Pauses rather than releases the recorder, so startRecorder can later resume the same
		// task.
		Log.v(TAG, "stopAnyAudio:");
		if (audioTask != null) {
			audioTask.pause();
		}
		if (samplePlayer != null) {
			samplePlayer.stop();
		}
		if (mResponseManager != null) {
			mResponseManager.pause();
		}
	}

	/**
	 * When speech starts means that recording started.
	 * Give the command to start listening animation
	 */
	@Override
	public void onSpeechStarted() {
		Log.v(TAG, "onSpeechStarted:");
		// Called from the recording task; the animation change is done on the handler thread.
		handler.obtainMessage(MessageId.START_LISTENING.getIntValue()).sendToTarget();
	}

	/**
	 * Stop recording.
	 * Start playback if the speech was long enough,
	 * otherwise just finish playback.
	 */
	@Override
	public void onSpeechFinished(boolean isLongEnough) {
		Log.v(TAG, "onSpeechFinished: isLongEnough=%b", isLongEnough);
		// STOP_RECORDER is queued before the follow-up message, so the recorder is paused before
		// playback or the finish handling runs.
		handler.obtainMessage(MessageId.STOP_RECORDER.getIntValue()).sendToTarget();
		if (isLongEnough) {
			handler.obtainMessage(MessageId.START_PLAYER.getIntValue()).sendToTarget();
		} else {
			handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
		}
	}

	@Override
	public void onNoiseMeasuringFinished() {
		Log.v(TAG, "onNoiseMeasuringFinished:");
		// The flag is set before posting, so NOISE_MEASURING_FINISHED, queued after
		// START_ANIMATION, sees it as true.
		noiseMeasured = true;
		handler.obtainMessage(MessageId.START_ANIMATION.getIntValue()).sendToTarget();
		handler.obtainMessage(MessageId.NOISE_MEASURING_FINISHED.getIntValue()).sendToTarget();
	}

	@Override
	public void onInitializationError() {
		// Runs directly on the calling thread. Clearing audioTask makes the next START_RECORDER
		// build a new task instead of reusing the failed one.
		Log.v(TAG, "onInitializationError:");
		if (audioTask != null) {
			audioTask.stopAndReleaseAudioRecord();
			audioTask = null;
		}
		if (sceneStatusListener != null) {
			sceneStatusListener.onAudioInputError();
		}
	}

	public void startRecording() {
		isRecordingVideo = true;
	}

	public void stopRecording() {
		isRecordingVideo = false;
	}

	private SceneStatusListener sceneStatusListener;

	private void handleDestroy() {
		// Runs on the handler thread. Quitting its looper at the end means no later message is
		// handled.
		mDestroyed = true;
		if (audioTask != null) {
			audioTask.stopAndReleaseEverything();
			audioTask = null;
		}
		if (samplePlayer != null) {
			samplePlayer.deInit();
		}
		if (mResponseManager != null) {
			mResponseManager.destroy();
		}
		sceneStatusListener = null;
		lastSample = null;
		handler.getLooper().quit();
		audioManager = null;
		animationEngine = null;
	}

	public void onActivityDestroy() {
		// Posted rather than called directly, so teardown runs after messages already queued. It
		// also runs while paused, since DESTROY bypasses the pause check.
		handler.obtainMessage(MessageId.DESTROY.getIntValue()).sendToTarget();
	}

	@Override
	public void onPlaybackStarted() {
		Log.v(TAG, "onPlaybackStarted:");
	}

	@Override
	public void onPlaybackFinished() {
		Log.v(TAG, "onPlaybackFinished:");
		// The finish is handled on the handler thread; the buffer reference is dropped right away.
		handler.obtainMessage(MessageId.PLAYBACK_FINISHED.getIntValue()).sendToTarget();
		lastSample = null;
	}

	public void start(SceneStatusListener listener) {
		// Called for the first start, which asks for noise measurement; onStartActivity restarts
		// without it through start(false).
		Log.v(TAG, "start: first start");
		this.sceneStatusListener = listener;
		start(true);
	}

	private void start(boolean measuringNoise) {
		// audioState is set before posting so that handleMessage does not drop the START_RECORDER
		// as interrupted.
		goToAudioState(AudioState.RECORDING);
		Message message = handler.obtainMessage(MessageId.START_RECORDER.getIntValue());
		message.arg1 = measuringNoise ? 1 : 0;
		message.sendToTarget();
		isPaused = false;
	}

	public void pause() {
		Log.v(TAG, "pause");
		// Calling pause twice is harmless. The flag is set before audio stops, so any messages
		// already queued are dropped.
		if (isPaused) {
			Log.v(TAG, "pause: already paused");
		} else {
			isPaused = true;
			stopAnyAudio();
			if (animationEngine != null) {
				animationEngine.pause(false);
			}
		}
	}

	public void resume() {
		Log.v(TAG, "resume");
		// Only clears the pause and resumes the animation. Recording comes back through the
		// animation's state callbacks, not from here.
		if (!isPaused) {
			Log.w(TAG, "resume: NOT paused");
		} else {
			if (animationEngine != null) {
				animationEngine.resume();
			}
			isPaused = false;
		}
	}

	public void onActivityStop() {
		Log.v(TAG, "onActivityStop");
		// The AudioRecord is released on stop, but audioTask is kept, so a later start goes
		// through its paused or stopped branch in startRecorder.
		if (!isPaused) {
			pause();
		}
		if (audioTask != null) {
			audioTask.stopAndReleaseAudioRecord();
		}
	}

	public void onStartActivity() {
		Log.v(TAG, "onStartActivity");
		// If the scene was paused, it only resumes; otherwise recording restarts without a new
		// noise measurement.
		if (isPaused) {
			Log.v(TAG, "onStartActivity: we are paused so just resuming");
			resume();
		} else {
			start(false);
		}
	}
}
