/*
 * Holds the main activity so that openDexSettings() can be posted as a plain Runnable and run
 * later.
 */
package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable whose only effect is opening the settings screen from the main activity.
 */
class OpenSettingsTask implements Runnable {
    final MainActivity activity;

    OpenSettingsTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.openDexSettings();
    }
}
