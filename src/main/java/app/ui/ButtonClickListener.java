/*
 * Routes clicks from the main screen's buttons to static MainActivity handlers, with one listener
 * class serving all of them. Each instance stores a fixed index and the activity, and onClick
 * switches on that index to pass the activity and the clicked view to one handler.
 */
package app.ui;

import android.view.View;

import com.raltebex.app.MainActivity;

// Dispatches the main screen's button clicks by index.
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * Selects the handler. Values 0 to 11 have their own cases, and any other value, such as 12 or
     * a negative number, falls through to toggleLoopClick.
     */
    public final int index;

    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its single handler call, so exactly one handler runs per
        // click.
        int index = this.index;
        MainActivity mainActivity = activity;
        switch (index) {
            case 0:
                MainActivity.modeOffClick(mainActivity, view);
                return;
            case 1:
                MainActivity.modeFullClick(mainActivity, view);
                return;
            case 2:
                MainActivity.modePeakClick(mainActivity, view);
                return;
            case 3:
                MainActivity.prevSolfeggioClick(mainActivity, view);
                return;
            case 4:
                MainActivity.nextSolfeggioClick(mainActivity, view);
                return;
            case 5:
                MainActivity.openFilePickerClick(mainActivity, view);
                return;
            case 6:
                MainActivity.removeSelectedClick(mainActivity, view);
                return;
            case 7:
                MainActivity.clearPlaylistClick(mainActivity, view);
                return;
            case 8:
                MainActivity.playPrevClick(mainActivity, view);
                return;
            case 9:
                MainActivity.togglePlayClick(mainActivity, view);
                return;
            case 10:
                MainActivity.stopClick(mainActivity, view);
                return;
            case 11:
                MainActivity.playNextClick(mainActivity, view);
                return;
            default:
                MainActivity.toggleLoopClick(mainActivity, view);
                return;
        }
    }
}
