/*
 * Dialog button listener that runs its stored Runnable on click; a null callback is skipped, and
 * the dialog and button index are ignored.
 */
package by.garvobex.minsk.dexspy.ui;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener {
    final Runnable callback;

    NegativeClickListener(Runnable callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (callback != null) {
            callback.run();
        }
    }
}
