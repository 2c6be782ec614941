/*
 * Captures the message at construction, so the text shown is the one given when the task was made,
 * whenever the task runs.
 */
package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable that passes message to the activity's error display.
 */
class ShowErrorTask implements Runnable {
    final DexActivity activity;
    final String message;

    ShowErrorTask(DexActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.showError(message);
    }
}
