/*
 * Robolectric tests that drive MainActivity through its views: clicks, long clicks on playlist
 * rows, seek-bar drags and picker results. Most tests stop the audio thread in launchWith and pull
 * audio by hand with fill, then advance the main looper with tick so the activity's ticker runs
 * once. Rows are read back as PlaylistViewHolder after a forced layout. destroy tears the activity
 * down after each test.
 */
package com.raltebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.PlaylistViewHolder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SQWEngine engine;

    // Starts the app as Android does, from the launcher intent of its manifest.
    private void launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.raltebex.app");
        // Checks that the manifest's launcher entry resolves to MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so onCreate has started audio and posted the
        // ticker.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        engine = activity.engine;
    }

    // Starts the app with its audio thread stopped, so that the test drives the engine itself,
    // and picks an 8000 Hz mono file of `frames` samples of 0.25 for each name.
    private void launchWith(int frames, String... names) throws IOException {
        launch();
        // With the audio thread stopped, position and track end change only when the test calls
        // fill.
        engine.stopAudio();
        click(R.id.btn_add);
        // The add button launches the picker; its intent is kept so a result can be delivered for
        // it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        float[] samples = new float[frames];
        Arrays.fill(samples, 0.25f);
        ClipData clip = null;
        for (String name : names) {
            // Format 1 is 16-bit PCM, mono, at 8000 Hz, so 8000 frames last one second.
            File file = SQWEngineTest.wav(new File(tmp.getRoot(), name), 1, 1, 8000, samples);
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            // The first file creates the ClipData and later files are added to it, giving one
            // multi-file pick.
            if (clip == null) {
                clip = new ClipData("audio", new String[]{"audio/*"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the result as if the picker returned, so onActivityResult copies every file
        // into the playlist.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @After
    public void destroy() {
        // controller is null when a test has already destroyed the activity itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Measuring and laying out at 800 by 800 makes RecyclerView create and bind rows. Without it
     * findViewHolderForAdapterPosition has nothing to return, and after a change the layout
     * rebinds the rows.
     */
    private PlaylistViewHolder row(int position) {
        RecyclerView list = activity.findViewById(R.id.rv_playlist);
        int size = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 800, 800);
        return (PlaylistViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private String status(int position) {
        return row(position).statusView.getText().toString();
    }

    /**
     * Runs the full start, change and stop sequence that a user drag produces, with fromUser set
     * to true.
     */
    private void drag(int id, int progress) {
        SeekBar bar = activity.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Advancing the main looper by 50 ms runs the activity's ticker once.
     */
    private void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Pulls one buffer of FRAMES frames from the engine, standing in for the stopped audio thread.
     */
    private void fill() {
        engine.nativeFillBuffer(new float[SQWEngine.BUF_FLOATS], SQWEngine.FRAMES);
    }

    /**
     * Pulls audio until the engine stops, then ticks so the ticker sees the finished track and
     * moves on.
     */
    private void playToEnd() {
        while (engine.nativeIsPlaying()) {
            fill();
        }
        tick();
    }

    /**
     * The engine's audio thread is found by its name.
     */
    private static boolean audioThreadAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("SQW-Audio"));
    }

    @Test
    public void startsFromLauncherAndStopsOnDestroy() {
        launch();
        assertTrue(activity.findViewById(R.id.rv_playlist).isShown());
        // The strength bar starts at the engine's own strength, 50.
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seek_strength)).getProgress());
        assertTrue(audioThreadAlive());
        controller.pause().stop().destroy();
        controller = null;
        // onDestroy stopped the audio, so the thread is gone.
        assertFalse(audioThreadAlive());
    }

    @Test
    public void addsPickedFilesAsNumberedRowsAndCancelAddsNothing() throws IOException {
        // Rows are numbered from 1, so row 1 reads "2.", and the name is the picked file's display
        // name.
        launchWith(100, "one.wav", "two.wav");
        assertEquals("2.", row(1).numberView.getText().toString());
        assertEquals("two.wav", row(1).nameView.getText().toString());
        click(R.id.btn_add);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A cancelled pick leaves the two rows.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(2, activity.adapter.getItemCount());
    }

    @Test
    public void rowClickPlaysAndRowsShowFourStyles() throws IOException {
        // Playing row ▶, paused playing row –, selected row ×, plain row empty.
        launchWith(100, "a.wav", "b.wav", "c.wav");
        row(0).itemView.performClick();
        assertTrue(engine.nativeIsPlaying());
        assertEquals("▶", status(0));
        // The engine is playing, so the play button pauses.
        click(R.id.btn_play);
        assertEquals("–", status(0));
        row(1).itemView.performLongClick();
        assertEquals("×", status(1));
        assertEquals("", status(2));
    }

    @Test
    public void longClickTogglesSelectionAndRemoveButton() throws IOException {
        launchWith(100, "a.wav");
        View remove = activity.findViewById(R.id.btn_remove);
        // No row is selected at first; a second long click on the same row clears the selection.
        assertFalse(remove.isEnabled());
        row(0).itemView.performLongClick();
        assertTrue(remove.isEnabled());
        row(0).itemView.performLongClick();
        assertEquals(-1, activity.selectedIdx);
        assertFalse(remove.isEnabled());
    }

    @Test
    public void removeKeepsNumberingAndPlayingRow() throws IOException {
        // Row 2 plays and row 0 is removed: the playing row moves to 1, reads "2.", keeps ▶ and
        // the selection is cleared. Removing that row then stops playback.
        launchWith(100, "a.wav", "b.wav", "c.wav");
        row(2).itemView.performClick();
        row(0).itemView.performLongClick();
        click(R.id.btn_remove);
        assertEquals("2.", row(1).numberView.getText().toString());
        assertEquals("c.wav", row(1).nameView.getText().toString());
        assertEquals("▶", status(1));
        assertEquals(-1, activity.adapter.selectedIndex);
        row(1).itemView.performLongClick();
        click(R.id.btn_remove);
        assertEquals(-1, activity.adapter.playingIndex);
        assertFalse(engine.nativeIsPlaying());
    }

    @Test
    public void clearEmptiesListAndStops() throws IOException {
        launchWith(100, "a.wav", "b.wav");
        row(1).itemView.performClick();
        click(R.id.btn_clear);
        assertEquals(0, activity.adapter.getItemCount());
        assertFalse(engine.nativeIsPlaying());
    }

    @Test
    public void playPausesResumesAndStopRewinds() throws IOException {
        // 8000 frames at 8000 Hz is one second, so one fill does not reach the end. Pause keeps
        // the position, resume continues from it, and stop rewinds to 0.
        launchWith(8000, "a.wav");
        click(R.id.btn_play);
        assertEquals("Pause", text(R.id.btn_play));
        fill();
        click(R.id.btn_play);
        assertEquals("Play", text(R.id.btn_play));
        float paused = engine.nativeGetPosition();
        assertTrue(paused > 0);
        click(R.id.btn_play);
        assertTrue(engine.nativeIsPlaying());
        assertEquals(paused, engine.nativeGetPosition(), 0f);
        click(R.id.btn_stop);
        assertEquals(0f, engine.nativeGetPosition(), 0f);
        assertFalse(engine.nativeIsPlaying());
    }

    @Test
    public void prevAndNextWrapOnlyWithLoop() throws IOException {
        // From row 1, next goes to 2 and a second next stays at 2. With loop on, next wraps to 0
        // and prev wraps back to 2.
        launchWith(100, "a.wav", "b.wav", "c.wav");
        row(1).itemView.performClick();
        click(R.id.btn_next);
        click(R.id.btn_next);
        assertEquals(2, activity.adapter.playingIndex);
        click(R.id.btn_loop);
        click(R.id.btn_next);
        assertEquals(0, activity.adapter.playingIndex);
        click(R.id.btn_prev);
        assertEquals(2, activity.adapter.playingIndex);
    }

    @Test
    public void trackEndMovesOnAndWrapsOnlyWithLoop() throws IOException {
        // Each track is 100 frames. The end of row 0 moves on to row 1, and the end of the last
        // row stops playback without loop.
        launchWith(100, "a.wav", "b.wav");
        row(0).itemView.performClick();
        playToEnd();
        assertEquals(1, activity.adapter.playingIndex);
        playToEnd();
        assertFalse(engine.nativeIsPlaying());
        click(R.id.btn_loop);
        assertEquals("Loop on", text(R.id.btn_loop));
        // playingIndex is still 1, so Play restarts row 1 with nativePlay; its end then wraps to
        // row 0 and keeps playing.
        click(R.id.btn_play);
        playToEnd();
        assertEquals(0, activity.adapter.playingIndex);
        assertTrue(engine.nativeIsPlaying());
    }

    @Test
    public void positionBarSeeksAndFollowsPlayback() throws IOException {
        // 16000 frames at 8000 Hz is two seconds. A drag to 500 of 1000 seeks to 0.5. After a seek
        // to 0.75, one tick sets progress to 750 and the time to 1.5 s of 2 s, shown as "0:01 /
        // 0:02".
        launchWith(16000, "a.wav");
        click(R.id.btn_play);
        drag(R.id.seek_position, 500);
        assertEquals(0.5f, engine.nativeGetPosition(), 1e-4f);
        engine.nativeSeek(0.75f);
        tick();
        assertEquals(750, ((SeekBar) activity.findViewById(R.id.seek_position)).getProgress());
        assertEquals("0:01 / 0:02", text(R.id.tv_time));
    }

    @Test
    public void volumeAndStrengthBarsReachTheEngine() throws IOException {
        // With volume 50 the 0.25 samples come out at 0.125, and strength 80 reaches the engine.
        launchWith(100, "a.wav");
        click(R.id.btn_play);
        drag(R.id.seek_volume, 50);
        drag(R.id.seek_strength, 80);
        assertEquals(80, engine.nativeGetStrength());
        float[] out = new float[2];
        engine.nativeFillBuffer(out, 1);
        assertEquals(0.125f, out[0], 1e-4f);
    }

    @Test
    public void modeAndSolfeggioButtonsSetAndShowTheMode() {
        // The full button lights at alpha 1 while off is dimmed. sol next switches to solfeggio
        // mode, and two prev clicks step back past the first name.
        launch();
        click(R.id.btn_mode_full);
        assertEquals(SQWEngine.MODE_FULL, engine.nativeGetMode());
        assertEquals(1f, activity.findViewById(R.id.btn_mode_full).getAlpha(), 0f);
        assertTrue(activity.findViewById(R.id.btn_mode_off).getAlpha() < 1f);
        click(R.id.btn_sol_next);
        assertEquals(SQWEngine.MODE_SOLFEGGIO, engine.nativeGetMode());
        assertEquals("174 Hz", text(R.id.tv_solfeggio));
        click(R.id.btn_sol_prev);
        click(R.id.btn_sol_prev);
        assertEquals("963 SI", text(R.id.tv_solfeggio));
    }

    @Test
    public void tickerFeedsTheOscilloscope() throws IOException {
        // One fill of constant 0.25 samples then one tick: the newest scope slot, 255, holds 0.25.
        launchWith(1000, "a.wav");
        click(R.id.btn_play);
        fill();
        tick();
        assertEquals(0.25f, activity.scope.samples[255], 1e-4f);
    }

    @Test
    public void refusedFileShowsToastAndPlaysNothing() throws IOException {
        // A zero-frame file is refused by the engine: the toast names it, no row is playing and
        // the engine is idle.
        launchWith(0, "empty.wav");
        row(0).itemView.performClick();
        assertEquals("Cannot play empty.wav", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, activity.adapter.playingIndex);
        assertFalse(engine.nativeIsPlaying());
    }
}
