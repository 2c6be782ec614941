/*
 * Holds its activity so that a finishWithResult() call can be posted as a plain Runnable and run
 * later.
 */
package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable whose only effect is calling finishWithResult() on the activity.
 */
class CancelTask implements Runnable {
    final DexActivity activity;

    CancelTask(DexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finishWithResult();
    }
}
