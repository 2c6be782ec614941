package by.garvobex.minsk.dexspy.ui;

/**
 * Runnable that calls scheduleConnect(), not connect(), on the activity.
 */
class StartProcessTask implements Runnable {
    final DexActivity activity;

    StartProcessTask(DexActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.scheduleConnect();
    }
}
