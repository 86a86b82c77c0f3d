package androidx.activity;

import com.raltebex.app.SQWEngine;

// The app's Runnable for its threads; index 13 is SQWEngine's audio loop.
public final class d_2 implements Runnable {
    public final int index;

    public final Object target;

    public d_2(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (index) {
            case 13:
                SQWEngine.audioLoop((SQWEngine) target);
                return;
            default:
                return;
        }
    }
}
