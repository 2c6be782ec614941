/*
 * Holds its activity so that a retry goes through the activity's scheduling step whenever the
 * Runnable runs.
 */
package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable that calls scheduleConnect(), not connect(), on the activity.
 */
class TryAgainTask implements Runnable {
    final DexActivity activity;

    TryAgainTask(DexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scheduleConnect();
    }
}
