package com.prilano.soundtouch;

/**
 * Changes pitch (semitones), rate and tempo (percent) of 16-bit mono samples with the SoundTouch
 * library through the JNI library soundtouch_jni.
 */
public class SoundTouchHelper {

	static {
		System.loadLibrary("soundtouch_jni");
	}

	private final int sampleRate;
	private final float pitch;
	private final float rateChange;
	private final float tempoChange;

	public SoundTouchHelper(int sampleRate, float pitch, float rateChange, float tempoChange) {
		this.sampleRate = sampleRate;
		this.pitch = pitch;
		this.rateChange = rateChange;
		this.tempoChange = tempoChange;
	}

	public short[] processSample(short[] samples) {
		return process(sampleRate, pitch, rateChange, tempoChange, samples);
	}

	private static native short[] process(int sampleRate, float pitch, float rateChange,
			float tempoChange, short[] samples);
}
