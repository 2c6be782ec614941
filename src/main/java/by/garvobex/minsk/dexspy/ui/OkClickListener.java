/*
 * Listener for the error dialog's OK button that runs an optional callback; null is skipped and
 * the click arguments are unused.
 */
package by.garvobex.minsk.dexspy.ui;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final Runnable callback;

    OkClickListener(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (callback != null) {
            callback.run();
        }
    }
}
