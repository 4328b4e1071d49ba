package com.prilano.vad;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.prilano.speex.Speex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Records 8000 Hz mono from the microphone on its own thread in frames of FRAME_SIZE samples.
 * After an optional noise measuring, the Speex preprocessor decides for each frame whether it is
 * voice: the first voiced frame starts an utterance, END_SILENCE_FRAMES unvoiced frames in a row
 * (or MAX_SPEECH_FRAMES) end it. At the end the task pauses itself and keeps the utterance, with a
 * few frames from before its start, for getAudioDataQueue.
 */
public class AudioRecordTask {

	private static final int SAMPLE_RATE = 8000;
	private static final int FRAME_SIZE = 160;
	private static final int MEASURING_FRAMES = 75;
	private static final int ESTIMATE_FRAMES = 25;
	private static final int PRE_ROLL_FRAMES = 5;
	private static final int END_SILENCE_FRAMES = 10;
	private static final int MIN_SPEECH_FRAMES = 25;
	private static final int MAX_SPEECH_FRAMES = 500;

	private final AudioRecordStateListener listener;
	private final Speex speex = new Speex();
	private final Object lock = new Object();

	private volatile Thread worker;
	/** The thread started last; it has ended before another starts or the Speex state is freed */
	private volatile Thread thread;
	private volatile boolean paused;
	private volatile boolean stopped = true;
	private volatile List<short[]> audioDataQueue = new ArrayList<short[]>();

	public AudioRecordTask(AudioRecordStateListener listener) {
		this.listener = listener;
		speex.init(FRAME_SIZE, SAMPLE_RATE);
	}

	/**
	 * Starts a recording thread with a new AudioRecord; a thread still running stops.
	 */
	public void execute(final boolean measuringNeeded) {
		stopAndReleaseAudioRecord();
		join();
		synchronized (lock) {
			paused = false;
			stopped = false;
			worker = new Thread(new Runnable() {
				@Override
				public void run() {
					record(measuringNeeded);
				}
			}, "AudioRecordTask");
			thread = worker;
			worker.start();
			lock.notifyAll();
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		synchronized (lock) {
			paused = false;
			lock.notifyAll();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * The recording thread releases the AudioRecord and ends; execute starts a new one.
	 */
	public void stopAndReleaseAudioRecord() {
		synchronized (lock) {
			stopped = true;
			worker = null;
			lock.notifyAll();
		}
	}

	/**
	 * Also waits for the recording thread and frees the Speex state; the task is not used again.
	 */
	public void stopAndReleaseEverything() {
		stopAndReleaseAudioRecord();
		join();
		speex.destroy();
	}

	/** Waits for the recording thread, also one already told to stop (it may still use Speex) */
	private void join() {
		Thread running = thread;
		if (running != null && running != Thread.currentThread()) {
			try {
				running.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * The last utterance, as frames of equal length.
	 */
	public List<short[]> getAudioDataQueue() {
		return audioDataQueue;
	}

	public static int getMax(short[] samples) {
		int max = 0;
		for (short sample : samples) {
			max = Math.max(max, Math.abs(sample));
		}
		return max;
	}

	private void waitWhilePaused(Thread self) {
		synchronized (lock) {
			while (paused && worker == self) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// nobody interrupts this thread; the loop checks again
				}
			}
		}
	}

	private void record(boolean measuringNeeded) {
		Thread self = Thread.currentThread();
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SIZE * 2 * 10);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		int measuringLeft = measuringNeeded ? MEASURING_FRAMES : 0;
		LinkedList<short[]> preRoll = new LinkedList<short[]>();
		List<short[]> utterance = null;
		int voiced = 0;
		int silent = 0;
		boolean recording = false;
		boolean failed = audioRecord.getState() != AudioRecord.STATE_INITIALIZED;
		while (!failed && worker == self) {
			if (paused) {
				// A pause drops an unfinished utterance; the microphone is off until resume.
				if (recording) {
					audioRecord.stop();
					recording = false;
				}
				utterance = null;
				preRoll.clear();
				waitWhilePaused(self);
				continue;
			}
			if (!recording) {
				audioRecord.startRecording();
				recording = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
				failed = !recording;
				continue;
			}
			short[] frame = new short[FRAME_SIZE];
			int read = audioRecord.read(frame, 0, FRAME_SIZE);
			if (read < 0) {
				failed = true;
			} else if (read < FRAME_SIZE) {
				continue;
			} else if (measuringLeft > 0) {
				// The first frames start the noise estimate; all go through the preprocessor, so
				// that its speech probability settles on the noise before voice is decided.
				if (measuringLeft > MEASURING_FRAMES - ESTIMATE_FRAMES) {
					speex.update(frame);
				}
				speex.preprocess(frame, 0);
				if (--measuringLeft == 0) {
					listener.onNoiseMeasuringFinished();
				}
			} else {
				boolean voice = speex.preprocess(frame, 0);
				if (utterance == null) {
					preRoll.add(frame);
					if (preRoll.size() > PRE_ROLL_FRAMES) {
						preRoll.removeFirst();
					}
					if (voice) {
						utterance = new ArrayList<short[]>(preRoll);
						preRoll.clear();
						voiced = 1;
						silent = 0;
						listener.onSpeechStarted();
					}
				} else {
					utterance.add(frame);
					if (voice) {
						voiced++;
						silent = 0;
					} else {
						silent++;
					}
					if (silent >= END_SILENCE_FRAMES || utterance.size() >= MAX_SPEECH_FRAMES) {
						audioDataQueue = utterance;
						utterance = null;
						paused = true;
						listener.onSpeechFinished(voiced >= MIN_SPEECH_FRAMES);
					}
				}
			}
		}
		if (recording) {
			audioRecord.stop();
		}
		audioRecord.release();
		if (failed) {
			synchronized (lock) {
				if (worker == self) {
					stopped = true;
					worker = null;
				}
			}
			listener.onInitializationError();
		}
	}
}
