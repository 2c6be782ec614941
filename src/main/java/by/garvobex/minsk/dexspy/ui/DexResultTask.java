/*
 * Completes a download on the activity's side by writing into its package-visible logText and
 * mTextViewLog. Because it sets view text, it has to run on the main thread.
 */
package by.garvobex.minsk.dexspy.ui;

import android.app.Activity;
import android.content.Intent;

class DexResultTask implements Runnable {
    final DexActivity activity;
    final String dex;

    DexResultTask(DexActivity activity, String dex) {
        this.activity = activity;
        this.dex = dex;
    }

    @Override
    public void run() {
        // Stored first so the returned extra and the on-screen log show the same text.
        activity.logText = dex;

        // Started for a result: hand the text back under the DEX_FILE extra and close. Otherwise
        // show it in place of the log.
        if (activity.isCalledForResult()) {
            Intent intent = new Intent();
            // The caller has to read the text under exactly this key, and the activity test reads
            // it back from the result intent.
            intent.putExtra("by.garvobex.minsk.servicetech.DEX_FILE", activity.logText);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        else {
            activity.showStatus("\n");
            activity.mTextViewLog.setText(activity.logText);
            // Runs after the text is in place, and the activity test then finds the email action
            // in the toolbar menu.
            activity.showMenu();
        }
    }
}
