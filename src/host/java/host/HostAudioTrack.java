package host;

import android.media.AudioTrack;
import android.os.SystemClock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's speaker: a track plays its samples in the time they last by the device's clock
 * (SystemClock), so a write waits while the track's buffer is full and the playback head moves on
 * as the time passes. What the tracks play is kept, 16-bit PCM at the first track's rate, for a WAV file.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private static AudioFormat playedFormat;

    @RealObject
    private AudioTrack track;
    private long framesWritten;
    /** When, in µs of uptime, the frames written have played */
    private long endUs;

    @Implementation
    @Override
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
        int written = super.native_write_byte(data, offset, size, format, blocking);
        int frameSize = 2 * track.getChannelCount();
        synchronized (HostAudioTrack.class) {
            if (playedFormat == null) {
                playedFormat = new AudioFormat(track.getSampleRate(), 16, track.getChannelCount(), true, false);
            }
            played.write(data, offset, written);
        }
        long bufferUs = track.getBufferSizeInFrames() * 1000000L / track.getSampleRate();
        long untilUs;
        synchronized (this) {
            framesWritten += written / frameSize;
            endUs = Math.max(endUs, SystemClock.uptimeMillis() * 1000)
                    + written / frameSize * 1000000L / track.getSampleRate();
            untilUs = endUs - bufferUs;
        }
        // a full buffer: the write returns when what does not fit has room, as the head moves on
        while (SystemClock.uptimeMillis() * 1000 < untilUs) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return written;
    }

    @Implementation
    @Override
    protected synchronized int getPlaybackHeadPosition() {
        long leftUs = Math.max(0, endUs - SystemClock.uptimeMillis() * 1000);
        return (int) (framesWritten - leftUs * track.getSampleRate() / 1000000L);
    }

    /** Writes what was played as WAV; false when nothing was */
    static synchronized boolean writeWav(File file) throws IOException {
        if (playedFormat == null) {
            return false;
        }
        byte[] pcm = played.toByteArray();
        file.getAbsoluteFile().getParentFile().mkdirs();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), playedFormat,
                pcm.length / playedFormat.getFrameSize()), AudioFileFormat.Type.WAVE, file);
        return true;
    }
}
