package com.prilano.vad;

/**
 * Hears what AudioRecordTask decides; called on the recording thread.
 */
public interface AudioRecordStateListener {
	void onSpeechStarted();

	void onSpeechFinished(boolean isLongEnough);

	void onNoiseMeasuringFinished();

	void onInitializationError();
}
