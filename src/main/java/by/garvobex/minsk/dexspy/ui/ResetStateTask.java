package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable whose only effect is calling connect() on the activity.
 */
class ResetStateTask implements Runnable {
    final DexActivity activity;

    ResetStateTask(DexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.connect();
    }
}
