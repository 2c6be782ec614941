/*
 * Holds its activity so that the connect() call can be queued as a plain Runnable and run later.
 */
package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable whose only effect is calling connect() on the activity.
 */
class ConnectTask implements Runnable {
    final DexActivity activity;

    ConnectTask(DexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.connect();
    }
}
