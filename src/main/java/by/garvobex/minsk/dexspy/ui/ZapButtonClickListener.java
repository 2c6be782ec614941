/*
 * Click listener that forwards a click to MainActivity's zap handler. Its debouncing base drops
 * rapid repeat clicks before doClick runs.
 */
package by.garvobex.minsk.dexspy.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ZapButtonClickListener extends DebouncingOnClickListener {
    final MainActivity activity;

    ZapButtonClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onZapButtonClick();
    }
}
