/*
 * Single-method contract that maps a frequency and a time since voice start to an integer level.
 */
package com.prilano.talkingkote.util;

public interface SoundLevelProvider {
	int getSoundLevel(int frequency, int timeFromVoiceStart);
}
