/*
 * SamplePLayer calls onPlaybackStarted after play starts and onPlaybackFinished after release.
 */
package com.prilano.vad;

public interface PlaybackListener {
	void onPlaybackStarted();

	void onPlaybackFinished();
}
