/*
 * Forwards slider changes to the activity's SQWEngine, with one listener class serving three
 * sliders picked by index. Only user-made changes reach the engine, so progress set from code is
 * not sent back. Each forwarding branch reads activity.engine and throws through
 * Checks.throwUninitialized if it is still null. For the position slider, the touch callbacks also
 * raise and clear activity.isSeeking around a drag.
 */
package app.ui;

import android.widget.SeekBar;

import check.Checks;

import com.raltebex.app.MainActivity;
import com.raltebex.app.SQWEngine;

// Index 0 controls volume, 1 strength, anything else the playback position.
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int index;

    public final MainActivity activity;

    public SeekBarListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        SQWEngine engine;
        switch (index) {
            case 0:
                Checks.checkParameter(seekBar, "sb");
                if (fromUser) {
                    engine = activity.engine;
                    if (engine == null) {
                        Checks.throwUninitialized("engine");
                        // throw null ends the branch, so the engine call is never reached with a
                        // null engine.
                        throw null;
                    }
                    // Progress is divided by 100, so 75 becomes a volume of 0.75.
                    engine.nativeSetVolume(progress / 100f);
                    return;
                }
                return;
            case 1:
                Checks.checkParameter(seekBar, "sb");
                if (fromUser) {
                    engine = activity.engine;
                    if (engine == null) {
                        Checks.throwUninitialized("engine");
                        throw null;
                    }
                    // Strength receives the raw progress value with no scaling.
                    engine.nativeSetStrength(progress);
                    return;
                }
                return;
            default:
                Checks.checkParameter(seekBar, "sb");
                if (fromUser) {
                    engine = activity.engine;
                    if (engine == null) {
                        Checks.throwUninitialized("engine");
                        throw null;
                    }
                    // Position is progress over 1000, so 500 becomes 0.5.
                    engine.nativeSeek(progress / 1000f);
                    return;
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (index) {
            case 0:
                Checks.checkParameter(seekBar, "sb");
                return;
            case 1:
                Checks.checkParameter(seekBar, "sb");
                return;
            default:
                Checks.checkParameter(seekBar, "sb");
                // Only the position slider sets this flag, while the user holds it;
                // onStopTrackingTouch clears it.
                activity.isSeeking = true;
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (index) {
            case 0:
                Checks.checkParameter(seekBar, "sb");
                return;
            case 1:
                Checks.checkParameter(seekBar, "sb");
                return;
            default:
                Checks.checkParameter(seekBar, "sb");
                activity.isSeeking = false;
                return;
        }
    }
}
