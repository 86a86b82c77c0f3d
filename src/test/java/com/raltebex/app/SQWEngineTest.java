/*
 * Robolectric tests that call SQWEngine's native methods directly, with no audio thread. Each test
 * writes a small WAV with wav, loads it, and pulls stereo output with nativeFillBuffer to check
 * decoding, resampling, track end, the modes, the scope and refused files. init and shutdown
 * bracket every test.
 */
package com.raltebex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQWEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SQWEngine engine;

    @Before
    public void init() {
        engine = new SQWEngine(RuntimeEnvironment.getApplication());
        engine.nativeInit();
    }

    @After
    public void shutdown() {
        engine.nativeShutdown();
    }

    // Writes a WAV file: format 1 is 16-bit PCM, 3 is 32-bit float; samples are interleaved.
    static File wav(File file, int format, int channels, int rate, float... samples) throws IOException {
        // Builds a 44-byte header: the RIFF size is 36 plus the data, the fmt chunk is 16 bytes,
        // and the byte rate is rate × channels × bytes. For mono 16-bit at 8000 Hz that is a byte
        // rate of 16000 and a block of 2.
        int bytes = format == 1 ? 2 : 4;
        int size = samples.length * bytes;
        ByteBuffer b = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16);
        b.putShort((short) format).putShort((short) channels).putInt(rate).putInt(rate * channels * bytes);
        b.putShort((short) (channels * bytes)).putShort((short) (bytes * 8)).put("data".getBytes()).putInt(size);
        for (float s : samples) {
            if (format == 1) {
                // PCM scales by 32768, so 0.5 is written as 16384.
                b.putShort((short) Math.round(s * 32768));
            } else {
                b.putFloat(s);
            }
        }
        Files.write(file.toPath(), b.array());
        return file;
    }

    private float[] fill(int frames) {
        // Output is interleaved stereo, two floats per frame.
        float[] out = new float[frames * 2];
        engine.nativeFillBuffer(out, frames);
        return out;
    }

    private void play(int format, int channels, int rate, float... samples) throws IOException {
        assertTrue(engine.nativeLoad(wav(tmp.newFile(), format, channels, rate, samples).getPath()));
        engine.nativePlay();
    }

    @Test
    public void loadAndPlayGiveBackPcmAndFloatSamples() throws IOException {
        float[] samples = {0.5f, -0.25f, 0.125f, 0.75f};
        assertTrue(engine.nativeLoad(wav(tmp.newFile(), 1, 2, 44100, samples).getPath()));
        // Before play a loaded track gives silence. After play, PCM comes back within the 16-bit
        // rounding and float comes back exactly.
        assertArrayEquals(new float[4], fill(2), 0f);
        engine.nativePlay();
        assertArrayEquals(samples, fill(2), 1e-4f);
        play(3, 2, 44100, samples);
        assertArrayEquals(samples, fill(2), 0f);
    }

    @Test
    public void monoAtHalfRatePlaysAtTrueSpeed() throws IOException {
        // 44100 mono samples at 22050 Hz last two seconds. Output frames pair up as both channels,
        // and the frame between two source samples is their midpoint, 0.0025. One second of output
        // is half the track, and a seek to -1 clamps to 0.
        float[] samples = new float[44100];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (i % 100) / 200f;
        }
        play(1, 1, 22050, samples);
        assertEquals(2, engine.nativeGetDurationSec());
        float[] out = fill(44100);
        assertArrayEquals(new float[]{0f, 0f, 0.0025f, 0.0025f, 0.005f, 0.005f}, Arrays.copyOf(out, 6), 1e-4f);
        assertEquals(1, engine.nativeGetPositionSec());
        assertEquals(0.5f, engine.nativeGetPosition(), 1e-4f);
        engine.nativeSeek(-1f);
        assertEquals(0f, engine.nativeGetPosition(), 0f);
    }

    @Test
    public void endSetsFinishedWithSilenceAndPlayRestarts() throws IOException {
        // Two frames of 0.5 then silence; the engine reports finished and not playing, and play
        // restarts from the first sample.
        play(1, 1, 44100, 0.5f, 0.5f);
        assertArrayEquals(new float[]{0.5f, 0.5f, 0.5f, 0.5f, 0f, 0f, 0f, 0f}, fill(4), 1e-4f);
        assertTrue(engine.nativeIsFinished());
        assertFalse(engine.nativeIsPlaying());
        engine.nativePlay();
        assertEquals(0.5f, fill(1)[0], 1e-4f);
    }

    @Test
    public void fullAndPeakFlattenAtStrength() throws IOException {
        // Peak mode at the starting strength turns the 0.8 channel into 0.55 and leaves 0.2. Full
        // mode at strength 100 sets both to 1.
        float[] samples = {0.8f, 0.2f};
        play(3, 2, 44100, samples);
        engine.nativeSetMode(SQWEngine.MODE_PEAK);
        assertArrayEquals(new float[]{0.55f, 0.2f}, fill(1), 1e-5f);
        play(3, 2, 44100, samples);
        engine.nativeSetMode(SQWEngine.MODE_FULL);
        engine.nativeSetStrength(100);
        assertArrayEquals(new float[]{1f, 1f}, fill(1), 1e-5f);
    }

    @Test
    public void solfeggioMixesSquareWaveAtTone() throws IOException {
        // A silent source isolates the square wave, whose level at strength 100 is ±0.5.
        play(1, 1, 44100, new float[200]);
        engine.nativeSetMode(SQWEngine.MODE_SOLFEGGIO);
        engine.nativeSetSolfeggioIdx(8);
        engine.nativeSetStrength(100);
        float[] out = fill(84);
        // 528 Hz: a period of 83.5 frames, the first 42 of them high.
        assertEquals(0.5f, out[0], 1e-6f);
        assertEquals(0.5f, out[2 * 41 + 1], 1e-6f);
        assertEquals(-0.5f, out[2 * 42], 1e-6f);
        assertEquals(-0.5f, out[2 * 83], 1e-6f);
        // The next frame, 84, is past one 83.5-frame period, so the wave is high again.
        assertEquals(0.5f, fill(1)[0], 1e-6f);
    }

    @Test
    public void scopeKeepsLastOutputOldestFirst() throws IOException {
        // 600 floats in stereo make 300 frames. The scope keeps the last 256 frames as left and
        // right averages, newest last: slot 255 is frame 299 (out 598 and 599), and slot 0 is
        // frame 44 (out 88 and 89).
        float[] samples = new float[600];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = i / 1000f;
        }
        play(3, 2, 44100, samples);
        float[] out = fill(300);
        float[] scope = new float[256];
        engine.nativeGetScopeData(scope);
        assertEquals((out[598] + out[599]) / 2, scope[255], 1e-6f);
        assertEquals((out[88] + out[89]) / 2, scope[0], 1e-6f);
    }

    @Test
    public void refusedFilesLeaveTheTrackPlaying() throws IOException {
        play(1, 1, 44100, 0.5f, 0.25f);
        File text = tmp.newFile();
        Files.write(text.toPath(), "not a wave file at all, just text".getBytes());
        assertFalse(engine.nativeLoad(new File(tmp.getRoot(), "missing.wav").getPath()));
        assertFalse(engine.nativeLoad(text.getPath()));
        assertFalse(engine.nativeLoad(wav(tmp.newFile(), 1, 1, 44100).getPath()));
        assertTrue(engine.nativeIsPlaying());
        assertEquals(0.5f, fill(1)[0], 1e-4f);
    }
}
