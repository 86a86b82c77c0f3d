/*
 * Runs a thread's work chosen by its index: index 13 runs SQWEngine.audioLoop on the target, and
 * any other index returns at once.
 */
package com.raltebex.app;

// The app's Runnable for its threads; index 13 is SQWEngine's audio loop.
public final class IndexedRunnable implements Runnable {
    public final int index;

    public final Object target;

    public IndexedRunnable(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (index) {
            case 13:
                // The target must be a SQWEngine for this index, or the cast throws
                // ClassCastException.
                SQWEngine.audioLoop((SQWEngine) target);
                return;
            default:
                return;
        }
    }
}
