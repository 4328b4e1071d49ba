package com.prilano.talkingkote.voices;

/**
 * How the cat changes what it heard: pitch in semitones, rate and tempo change in percent, and a
 * loudness factor.
 */
public class Voice {

	private final float pitch;
	private final float rateChange;
	private final float tempoChange;
	private final float levelMagnifier;

	public Voice(float pitch, float rateChange, float tempoChange, float levelMagnifier) {
		this.pitch = pitch;
		this.rateChange = rateChange;
		this.tempoChange = tempoChange;
		this.levelMagnifier = levelMagnifier;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRateChange() {
		return rateChange;
	}

	public float getTempoChange() {
		return tempoChange;
	}

	public float getLevelMagnifier() {
		return levelMagnifier;
	}
}
