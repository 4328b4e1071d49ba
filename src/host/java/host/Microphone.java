/*
 * Feeds a Robolectric AudioRecord with sound, and blocks each read for as long as that sound would
 * last. Robolectric asks for one source per AudioRecord. Each source serves the queued speech
 * samples first, then low Gaussian noise once they run out, and sleeps for as long as those
 * samples would take to play. say decodes a WAV file, mixes it to mono, resamples it to the rate
 * of the latest AudioRecord, and replaces the queue. rate, speech and position are shared under
 * the instance lock, so say can run on another thread while reads go on; call it after get, or it
 * resamples to the default 8000 Hz.
 */
package host;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone: a quiet room, or the samples of a WAV file spoken into it. Reads block for as
 * long as the samples last, as a real recording does.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {

    /**
     * Fixed seed 1 makes the noise the same on every run; scaled by 30, it stays far below
     * full-scale speech.
     */
    private final Random noise = new Random(1);
    private int rate = 8000;
    private short[] speech = new short[0];
    private int position;

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
        // Never less than one channel, so the modulo and the division in read never see zero.
        final int channels = Math.max(1, record.getChannelCount());
        synchronized (this) {
            // Each new AudioRecord overwrites the rate, so the last one created decides the
            // resampling rate.
            rate = record.getSampleRate();
        }
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return read(data, offset, size, channels);
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // size counts bytes, so half as many 16-bit samples are read; with an odd size,
                // the last byte is left untouched.
                short[] samples = new short[size / 2];
                int n = read(samples, 0, samples.length, channels);
                // Little-endian to match the 16-bit PCM order; n always equals samples.length,
                // because read returns size.
                ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(samples, 0, n);
                return n * 2;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                byte[] bytes = new byte[size];
                // Fills a temporary array and copies it in, which moves the buffer's position on
                // by n.
                int n = readInByteArray(bytes, 0, size, blocking);
                buffer.put(bytes, 0, n);
                return n;
            }
        };
    }

    private int read(short[] data, int offset, int size, int channels) {
        int sampleRate;
        synchronized (this) {
            sampleRate = rate;
            for (int i = 0; i < size; i++) {
                // Each frame's channels repeat one speech sample, while the noise is drawn anew
                // for every sample.
                short sample = position < speech.length ? speech[position] : (short) (noise.nextGaussian() * 30);
                // position advances only after a frame's last channel; with 2 channels, i=0 and
                // i=1 both get speech[position], then it moves on.
                if ((i + 1) % channels == 0 && position < speech.length) {
                    position++;
                }
                data[offset + i] = sample;
            }
        }
        try {
            // Sleeps outside the lock so say is not held up; e.g. 1600 shorts at 16000 Hz in mono
            // sleep 100 ms.
            Thread.sleep(size * 1000L / (sampleRate * channels));
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the read still reports the full size.
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** Queues the file's sound at the recording's rate; returns its length in ms */
    synchronized long say(File wav) throws IOException, UnsupportedAudioFileException {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            AudioFormat from = in.getFormat();
            // Converts to signed 16-bit little-endian PCM at the file's own rate and channel
            // count.
            AudioFormat pcm = new AudioFormat(from.getSampleRate(), 16, from.getChannels(), true, false);
            byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
            int channels = from.getChannels(), frames = bytes.length / 2 / channels;
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            double[] mono = new double[frames];
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    // Averages the channels by adding each sample divided by the channel count.
                    mono[f] += buffer.getShort() / (double) channels;
                }
            }
            // linear resampling to the rate the app records at
            double step = from.getSampleRate() / rate;
            // Truncated count; one second of 44100 frames gives 16000 samples.
            short[] samples = new short[(int) (frames / step)];
            for (int i = 0; i < samples.length; i++) {
                double at = i * step;
                int j = (int) at;
                // The last frame interpolates with itself, so j+1 never goes past the end.
                double next = j + 1 < frames ? mono[j + 1] : mono[j];
                // at=2.75 gives mono[2] plus 75% of the step to mono[3].
                samples[i] = (short) (mono[j] + (next - mono[j]) * (at - j));
            }
            // Replaces any speech not yet read, and reading restarts at its first sample.
            speech = samples;
            position = 0;
            // Length in ms at the recording rate; 16000 samples at 16000 Hz give 1000.
            return samples.length * 1000L / rate;
        }
    }
}
