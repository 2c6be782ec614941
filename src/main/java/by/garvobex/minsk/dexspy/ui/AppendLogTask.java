/*
 * Runnable that adds the given text to the activity's log view on a new line, then scrolls the log
 * to the bottom.
 */
package by.garvobex.minsk.dexspy.ui;

import android.view.View;

class AppendLogTask implements Runnable {
    final DexActivity activity;
    final String text;

    AppendLogTask(DexActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        activity.mTextViewLog.append("\n");
        activity.mTextViewLog.append(text);

        // Scrolling only after appending keeps the newest entry visible.
        activity.mScrollView.fullScroll(View.FOCUS_DOWN);
    }
}
