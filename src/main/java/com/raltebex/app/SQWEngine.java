/*
 * Wraps a native audio engine from the raltebex library and streams its output through an
 * AudioTrack. Control calls and state queries go straight to native methods. startAudio builds a
 * stereo float track, starts it and launches a thread that repeatedly fills fillBuf with 512
 * native frames and writes them to the track. stopAudio clears the running flag, waits for the
 * thread, then pauses, flushes and releases the track. The two methods share audioRunning,
 * audioThread and audioTrack, and stopAudio undoes what startAudio set up.
 */
package com.raltebex.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import check.Checks;

import app.ui.EngineCompanion;

public final class SQWEngine {
    private final Context context;
    /**
     * Holds interleaved stereo: 1024 floats are 512 frames of two channels, and the same buffer is
     * reused on every loop pass.
     */
    private final float[] fillBuf;
    /**
     * Volatile so the audio thread's loop sees the write from stopAudio and exits.
     */
    private volatile boolean audioRunning;
    private Thread audioThread;
    private AudioTrack audioTrack;
    public static final int BUF_FLOATS = 1024;
    public static final int FRAMES = 512;
    public static final int SAMPLE_RATE = 44100;
    public static final int MODE_OFF = 0;
    public static final int MODE_FULL = 1;
    public static final int MODE_PEAK = 2;
    public static final int MODE_SOLFEGGIO = 3;
    static final String[] SOL_NAMES;
    public static final EngineCompanion Companion = new EngineCompanion();

    static {
        // Runs in the static initializer, so the native methods are bound before any engine
        // exists.
        System.loadLibrary("raltebex");
        SOL_NAMES = new String[]{"147 Hz", "174 Hz", "258 Hz", "285 Hz", "369 Hz", "396 UT", "417 RE", "432 Hz", "528 MI", "639 FA", "741 SOL", "852 LA", "963 SI"};
    }

    public SQWEngine(Context context) {
        Checks.checkParameter(context, "context");
        this.context = context;
        this.fillBuf = new float[BUF_FLOATS];
    }

    // Entry point of the audio thread.
    public static void audioLoop(SQWEngine engine) {
        runAudioLoop(engine);
    }

    public final native void nativeInit();

    public final native void nativeShutdown();

    public final native boolean nativeLoad(String path);

    public final native void nativePlay();

    public final native void nativePause();

    public final native void nativeStop();

    public final native void nativeSeek(float position);

    public final native void nativeSetVolume(float volume);

    public final native void nativeSetMode(int mode);

    public final native int nativeGetMode();

    public final native void nativeSetStrength(int strength);

    public final native int nativeGetStrength();

    public final native void nativeSetSolfeggioIdx(int idx);

    public final native int nativeGetSolfeggioIdx();

    public final native void nativeFillBuffer(float[] out, int frames);

    public final native void nativeGetScopeData(float[] out);

    public final native boolean nativeIsPlaying();

    public final native boolean nativeIsFinished();

    public final native float nativeGetPosition();

    public final native int nativeGetPositionSec();

    public final native int nativeGetDurationSec();

    public final void startAudio() {
        // Stereo float PCM output.
        int bufBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT);
        // The buffer is at least 1024 floats × 4 bytes × 4 = 16384 bytes, which is four fill
        // buffers. The device minimum is used if it is larger.
        AudioTrack track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()).setBufferSizeInBytes(Math.max(bufBytes, BUF_FLOATS * 4 * 4)).setTransferMode(AudioTrack.MODE_STREAM).build();
        this.audioTrack = track;
        track.play();
        // Set before the thread starts; otherwise the loop could read false and exit immediately.
        audioRunning = true;
        Thread t = new Thread(new IndexedRunnable(13, this), "SQW-Audio");
        t.start();
        this.audioThread = t;
    }

    private static void runAudioLoop(SQWEngine engine) {
        Checks.checkParameter(engine, "engine");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (engine.audioRunning) {
            engine.nativeFillBuffer(engine.fillBuf, FRAMES);
            AudioTrack audioTrack = engine.audioTrack;
            if (audioTrack != null) {
                // WRITE_BLOCKING waits until the track accepts all 1024 floats, which paces the
                // loop to the playback rate.
                audioTrack.write(engine.fillBuf, 0, BUF_FLOATS, AudioTrack.WRITE_BLOCKING);
            }
        }
    }

    public final void stopAudio() {
        try {
            audioRunning = false;
            Thread thread = this.audioThread;
            if (thread != null) {
                // Waits at most 500 ms for the loop to finish. An InterruptedException from this
                // join is rethrown unchecked by the catch below.
                thread.join(500);
            }
            this.audioThread = null;
            AudioTrack audioTrack = this.audioTrack;
            if (audioTrack != null) {
                // Each step rereads the field and skips when it is null, so a call with no track
                // only resets state.
                audioTrack.pause();
            }
            AudioTrack audioTrack2 = this.audioTrack;
            if (audioTrack2 != null) {
                audioTrack2.flush();
            }
            AudioTrack audioTrack3 = this.audioTrack;
            if (audioTrack3 != null) {
                audioTrack3.release();
            }
            this.audioTrack = null;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions (such as an interrupted join) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
