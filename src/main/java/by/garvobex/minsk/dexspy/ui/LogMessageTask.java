package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable that passes message to the activity's error display.
 */
class LogMessageTask implements Runnable {
    final DexActivity activity;
    final String message;

    LogMessageTask(DexActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showError(message);
    }
}
