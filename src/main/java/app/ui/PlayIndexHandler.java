/*
 * Turns a playlist position delivered through the Callback interface into an activity action.
 * Index 0 starts playback at that position. Any other index stores the position as the activity's
 * selectedIdx and then refreshes the remove button. The argument is cast to Number, so a
 * non-Number value fails at the cast.
 */
package app.ui;

import callback.Callback;

import com.raltebex.app.MainActivity;

import lambda.LambdaBase;

import result.NoValue;

// Index 0 plays the given playlist position, any other index selects it.
public final class PlayIndexHandler extends LambdaBase implements Callback {
    public final int index;

    public final MainActivity activity;

    public PlayIndexHandler(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final NoValue call(Object obj) {
        // Both outer branches run the same body, so the inner switch on the same index makes the
        // decision. NoValue.INSTANCE is returned in every case.
        switch (index) {
            case 0:
            {
                int intValue = ((Number) obj).intValue();
                switch (index) {
                    case 0:
                        activity.playIndex(intValue);
                        break;
                    default:
                        activity.selectedIdx = intValue;
                        activity.updateRemoveButton();
                        break;
                }
                return NoValue.INSTANCE;
            }
            default:
            {
                int intValue = ((Number) obj).intValue();
                switch (index) {
                    case 0:
                        activity.playIndex(intValue);
                        break;
                    default:
                        activity.selectedIdx = intValue;
                        activity.updateRemoveButton();
                        break;
                }
                return NoValue.INSTANCE;
            }
        }
    }
}
