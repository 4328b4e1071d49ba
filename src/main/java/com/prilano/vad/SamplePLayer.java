package com.prilano.vad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.prilano.talkingkote.animation.AnimationEngine;
import com.prilano.talkingkote.util.SoundLevelProvider;

/**
 * Plays 8000 Hz mono samples through an AudioTrack with the talking animation, and gives the
 * animation the loudness at the playing position.
 */
public class SamplePLayer implements SoundLevelProvider {

	private static final int SAMPLE_RATE = 8000;
	/** 0.1 s: the granularity of writing, stopping and of the sound level. */
	private static final int CHUNK = 800;

	private final AnimationEngine animationEngine;
	private int maxLevel = Short.MAX_VALUE;
	private volatile boolean stopped;
	private volatile AudioTrack audioTrack;
	private volatile short[] levelSamples;

	/** The AudioManager is not needed: the samples play on the music stream. */
	public SamplePLayer(AudioManager audioManager, AnimationEngine animationEngine) {
		this.animationEngine = animationEngine;
	}

	/** The peak that gives the highest sound level. */
	public void setMaxLevel(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	/**
	 * Plays on the calling thread and returns when the samples have played or stop was called;
	 * levelSamples give the sound level at each playing position.
	 */
	public void playRecordedSamples(short[] samples, PlaybackListener listener, short[] levelSamples) {
		int bufferSize = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK * 2);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		stopped = false;
		this.levelSamples = levelSamples;
		audioTrack = track;
		track.play();
		listener.onPlaybackStarted();
		animationEngine.startTalking();
		byte[] bytes = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			bytes[2 * i] = (byte) samples[i];
			bytes[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		for (int offset = 0; offset < bytes.length && !stopped; offset += CHUNK * 2) {
			track.write(bytes, offset, Math.min(CHUNK * 2, bytes.length - offset));
		}
		while (!stopped && track.getPlaybackHeadPosition() < samples.length) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		audioTrack = null;
		track.stop();
		track.release();
		listener.onPlaybackFinished();
	}

	public void stop() {
		stopped = true;
	}

	public void deInit() {
		stop();
		levelSamples = null;
	}

	/**
	 * The peak of the next CHUNK samples from the playing position, scaled from 0..maxLevel into
	 * minLevel..maxSoundLevel; minLevel when nothing plays.
	 */
	@Override
	public int getSoundLevel(int minLevel, int maxSoundLevel) {
		AudioTrack track = audioTrack;
		short[] samples = levelSamples;
		if (track == null || samples == null) {
			return minLevel;
		}
		int position = Math.min(track.getPlaybackHeadPosition(), samples.length);
		int peak = 0;
		for (int i = position; i < Math.min(position + CHUNK, samples.length); i++) {
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		return minLevel + Math.min(maxSoundLevel - minLevel, peak * (maxSoundLevel - minLevel) / maxLevel);
	}
}
