package com.prilano.speex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

// In Robolectric's sandbox like the other users of the library: a JVM loads it in one class loader.
@RunWith(RobolectricTestRunner.class)
public class SpeexTest {

    /** Background noise: Gaussian with standard deviation 100. */
    public static short[] noise(Random random, int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            samples[i] = (short) (random.nextGaussian() * 100);
        }
        return samples;
    }

    /** A voiced sound from sample {@code from} on: six harmonics of a 110..170 Hz gliding pitch. */
    public static short[] speech(int from, int length) {
        short[] samples = new short[length];
        for (int i = 0; i < length; i++) {
            double t = (from + i) / 8000.0;
            double phase = 2 * Math.PI * 140 * t - 20 * Math.cos(2 * Math.PI * 1.5 * t);
            double value = 0;
            for (int h = 1; h <= 6; h++) {
                value += Math.sin(h * phase) / h;
            }
            samples[i] = (short) (value * 6000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)));
        }
        return samples;
    }

    @Test
    public void preprocessTellsSpeechFromNoise() {
        Speex speex = new Speex();
        speex.init(160, 8000);
        Random random = new Random(1);
        for (int i = 0; i < 75; i++) {
            short[] frame = noise(random, 160);
            if (i < 25) {
                speex.update(frame);
            }
            speex.preprocess(frame, 0);
        }
        assertFalse(speex.preprocess(noise(random, 160), 0));
        short[] twoFrames = speech(0, 320);
        assertTrue(speex.preprocess(twoFrames, 160));
        assertTrue(speex.encode(twoFrames));
        speex.destroy();
    }
}
