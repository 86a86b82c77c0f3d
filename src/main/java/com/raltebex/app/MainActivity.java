/*
 * The player screen. onCreate creates and starts the SQWEngine, wires the playlist and the
 * index-numbered button and seek-bar listeners, and starts the ticker. onDestroy undoes this in
 * reverse. Click handlers are static methods that take the activity, change its state (items,
 * selectedIdx, loop, the adapter's playing and selected rows), call the engine, then refresh
 * views. The ticker polls the engine every 50 ms for scope data, position and the end of a track,
 * and moves to the next row when a track ends.
 */
package com.raltebex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ButtonClickListener;
import app.ui.PlayIndexHandler;
import app.ui.PlaylistAdapter;
import app.ui.PlaylistItem;
import app.ui.SeekBarListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

// The main screen. It is also the ticker's Runnable, run about every 50 ms while it lives.
public final class MainActivity extends Activity implements Runnable {
    // In ButtonClickListener's index order.
    private static final int[] BUTTONS = {R.id.btn_mode_off, R.id.btn_mode_full, R.id.btn_mode_peak,
            R.id.btn_sol_prev, R.id.btn_sol_next, R.id.btn_add, R.id.btn_remove, R.id.btn_clear,
            R.id.btn_prev, R.id.btn_play, R.id.btn_stop, R.id.btn_next, R.id.btn_loop};

    // In SeekBarListener's index order: volume, strength, position.
    private static final int[] SEEK_BARS = {R.id.seek_volume, R.id.seek_strength, R.id.seek_position};

    /**
     * Created in onCreate and shut down in onDestroy. Playing state, position and mode are read
     * back from it each time rather than kept here.
     */
    public SQWEngine engine;
    public final List<PlaylistItem> items = new ArrayList<>();
    public PlaylistAdapter adapter;
    /**
     * -1 means no row is selected. It must be kept in step with adapter.selectedIndex, and
     * clearSelection resets both.
     */
    public int selectedIdx = -1;
    /**
     * While true, the ticker leaves the position bar alone so its progress is not overwritten
     * mid-drag.
     */
    public boolean isSeeking;
    /**
     * When set, playStep wraps past either end of the list.
     */
    public boolean loop;
    public OscilloscopeView scope;
    /**
     * Bound to the main looper, so ticker runs happen on the UI thread and can touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        engine = new SQWEngine(this);
        // The engine is initialised before its audio starts; onDestroy stops the audio before the
        // shutdown, in reverse order.
        engine.nativeInit();
        engine.startAudio();
        adapter = new PlaylistAdapter(items, new PlayIndexHandler(this, 0), new PlayIndexHandler(this, 1));
        RecyclerView playlist = findViewById(R.id.rv_playlist);
        playlist.setLayoutManager(new LinearLayoutManager(this));
        playlist.setAdapter(adapter);
        // Listener index i is the button's position in BUTTONS, so reordering BUTTONS changes
        // which action each button runs.
        for (int i = 0; i < BUTTONS.length; i++) {
            findViewById(BUTTONS[i]).setOnClickListener(new ButtonClickListener(this, i));
        }
        // The same index pairing applies to SEEK_BARS and SeekBarListener.
        for (int i = 0; i < SEEK_BARS.length; i++) {
            ((SeekBar) findViewById(SEEK_BARS[i])).setOnSeekBarChangeListener(new SeekBarListener(this, i));
        }
        ((SeekBar) findViewById(R.id.seek_strength)).setProgress(engine.nativeGetStrength());
        scope = findViewById(R.id.scope);
        // Sets the remove button and the mode display to the engine's starting state before the
        // first tick.
        updateRemoveButton();
        showMode();
        // Posting instead of calling starts the first tick after onCreate returns; each run then
        // reposts itself.
        handler.post(this);
    }

    @Override
    protected void onDestroy() {
        // The callbacks are removed first, so no tick can run against an engine that is being shut
        // down.
        handler.removeCallbacks(this);
        engine.stopAudio();
        engine.nativeShutdown();
        super.onDestroy();
    }

    // The ticker: scope, position, time, and moving on at a track's end.
    @Override
    public void run() {
        // The engine fills the view's own sample array, and invalidate then redraws it from that
        // array.
        engine.nativeGetScopeData(scope.samples);
        scope.invalidate();
        // Position is a 0..1 fraction scaled to bar progress, for example 0.75 becomes 750.
        if (!isSeeking) {
            ((SeekBar) findViewById(R.id.seek_position)).setProgress((int) (engine.nativeGetPosition() * 1000));
        }
        ((TextView) findViewById(R.id.tv_time)).setText(clock(engine.nativeGetPositionSec()) + " / " + clock(engine.nativeGetDurationSec()));
        // The engine is stopped before moving on. At the last row without loop, playIndex gets an
        // out-of-range index and does nothing, so playback stays stopped.
        if (engine.nativeIsFinished()) {
            engine.nativeStop();
            playStep(1);
        }
        showPlaying();
        // Reposting about every 50 ms keeps the ticker alive until onDestroy removes it.
        handler.postDelayed(this, 50);
    }

    /**
     * Minutes and zero-padded seconds, for example 125 gives "2:05".
     */
    private static String clock(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * An out-of-range index is ignored. A failed load shows a toast and leaves
     * adapter.playingIndex and the current track as they were. Only a successful load plays the
     * track and marks its row.
     */
    public void playIndex(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        PlaylistItem item = items.get(index);
        if (!engine.nativeLoad(item.path)) {
            Toast.makeText(this, "Cannot play " + item.displayName, Toast.LENGTH_SHORT).show();
            return;
        }
        engine.nativePlay();
        adapter.playingIndex = index;
        adapter.notifyDataSetChanged();
        showPlaying();
    }

    // Plays the row `step` away from the playing one; past either end only when loop is on.
    public void playStep(int step) {
        // With nothing playing, playingIndex is -1, so a step of 1 gives row 0. With 3 rows
        // playing row 2, a step of 1 gives 3: with loop, floorMod turns it into 0; without loop,
        // playIndex ignores it.
        int index = adapter.playingIndex + step;
        // The isEmpty check avoids floorMod by zero, which would throw ArithmeticException.
        if (loop && !items.isEmpty()) {
            index = Math.floorMod(index, items.size());
        }
        playIndex(index);
    }

    public void updateRemoveButton() {
        findViewById(R.id.btn_remove).setEnabled(selectedIdx >= 0);
    }

    // The play button and the playing row follow the engine.
    public void showPlaying() {
        boolean playing = engine.nativeIsPlaying();
        // Views are updated only on a change, so the 50 ms ticker does not rebind the whole list
        // on every run.
        if (adapter.isPlaying != playing) {
            adapter.isPlaying = playing;
            ((Button) findViewById(R.id.btn_play)).setText(playing ? "Pause" : "Play");
            adapter.notifyDataSetChanged();
        }
    }

    // The active mode's button, or the tone's name in solfeggio mode, is shown at full alpha.
    public void showMode() {
        int mode = engine.nativeGetMode();
        // Button i is lit when the mode equals i, so the first three BUTTONS must follow the
        // MODE_OFF, MODE_FULL and MODE_PEAK values.
        for (int i = 0; i < 3; i++) {
            findViewById(BUTTONS[i]).setAlpha(i == mode ? 1f : 0.4f);
        }
        TextView tone = findViewById(R.id.tv_solfeggio);
        tone.setAlpha(mode == SQWEngine.MODE_SOLFEGGIO ? 1f : 0.4f);
        // The current tone's name is always shown; it is only dimmed outside solfeggio mode.
        tone.setText(SQWEngine.SOL_NAMES[engine.nativeGetSolfeggioIdx()]);
    }

    public void setMode(int mode) {
        engine.nativeSetMode(mode);
        showMode();
    }

    public void stepSolfeggio(int step) {
        // floorMod wraps both ways, so stepping back from index 0 gives the last name. Choosing a
        // tone also switches to solfeggio mode.
        engine.nativeSetSolfeggioIdx(Math.floorMod(engine.nativeGetSolfeggioIdx() + step, SQWEngine.SOL_NAMES.length));
        setMode(SQWEngine.MODE_SOLFEGGIO);
    }

    public static void modeOffClick(MainActivity activity, View view) {
        activity.setMode(SQWEngine.MODE_OFF);
    }

    public static void modeFullClick(MainActivity activity, View view) {
        activity.setMode(SQWEngine.MODE_FULL);
    }

    public static void modePeakClick(MainActivity activity, View view) {
        activity.setMode(SQWEngine.MODE_PEAK);
    }

    public static void prevSolfeggioClick(MainActivity activity, View view) {
        activity.stepSolfeggio(-1);
    }

    public static void nextSolfeggioClick(MainActivity activity, View view) {
        activity.stepSolfeggio(1);
    }

    /**
     * Asks for one or more openable audio documents; the result arrives in onActivityResult.
     */
    public static void openFilePickerClick(MainActivity activity, View view) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result without data, adds nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A multiple selection arrives as ClipData and a single pick as getData, so ClipData is
        // checked first.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                addFile(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            addFile(data.getData());
        }
        // One redraw after all the files are added, not one per file.
        adapter.notifyDataSetChanged();
    }

    // The engine loads a path, so the picked file is copied into the cache folder first.
    private void addFile(Uri uri) {
        // The last path segment is the fallback name when the provider gives no display name.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // createTempFile gives each copy a unique name, so two picks with the same display
            // name do not overwrite each other.
            File file = File.createTempFile("track", null, getCacheDir());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // A row is added only after the copy succeeds. A failed copy shows a toast and adds no
            // row.
            items.add(new PlaylistItem(file.getPath(), name));
        } catch (IOException e) {
            Toast.makeText(this, "Cannot read " + name, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A selection outside the list does nothing.
     */
    public static void removeSelectedClick(MainActivity activity, View view) {
        int selected = activity.selectedIdx;
        if (selected < 0 || selected >= activity.items.size()) {
            return;
        }
        activity.items.remove(selected);
        PlaylistAdapter adapter = activity.adapter;
        // Removing the playing row stops the engine. Removing a row above it shifts it down: if
        // row 2 is playing and row 0 is removed, row 1 is playing.
        if (selected == adapter.playingIndex) {
            activity.engine.nativeStop();
            adapter.playingIndex = -1;
        } else if (selected < adapter.playingIndex) {
            adapter.playingIndex--;
        }
        activity.clearSelection();
    }

    /**
     * Stops before clearing, so no track keeps playing without a row.
     */
    public static void clearPlaylistClick(MainActivity activity, View view) {
        activity.engine.nativeStop();
        activity.items.clear();
        activity.adapter.playingIndex = -1;
        activity.clearSelection();
    }

    /**
     * Resets both copies of the selection, disables remove, redraws the rows and brings the play
     * button in line with the engine.
     */
    private void clearSelection() {
        selectedIdx = -1;
        adapter.selectedIndex = -1;
        updateRemoveButton();
        adapter.notifyDataSetChanged();
        showPlaying();
    }

    public static void playPrevClick(MainActivity activity, View view) {
        activity.playStep(-1);
    }

    /**
     * Pauses when playing. Resumes the loaded track when a row is marked as playing. Otherwise
     * starts the selected row, or row 0 when none is selected (max(-1, 0) is 0); an empty list
     * makes playIndex do nothing.
     */
    public static void togglePlayClick(MainActivity activity, View view) {
        SQWEngine engine = activity.engine;
        if (engine.nativeIsPlaying()) {
            engine.nativePause();
        } else if (activity.adapter.playingIndex >= 0) {
            engine.nativePlay();
        } else {
            activity.playIndex(Math.max(activity.selectedIdx, 0));
        }
        activity.showPlaying();
    }

    /**
     * playingIndex is kept, so a later Play goes through nativePlay on the same row.
     */
    public static void stopClick(MainActivity activity, View view) {
        activity.engine.nativeStop();
        activity.showPlaying();
    }

    public static void playNextClick(MainActivity activity, View view) {
        activity.playStep(1);
    }

    /**
     * The clicked view is the loop button, so its text shows the new state.
     */
    public static void toggleLoopClick(MainActivity activity, View view) {
        activity.loop = !activity.loop;
        ((Button) view).setText(activity.loop ? "Loop on" : "Loop off");
    }
}
