package by.garvobex.minsk.dexspy.ui;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

/**
 * Debouncing base drops rapid repeat taps before they reach onZapButtonClick().
 */
class ZapButtonClickListener extends DebouncingOnClickListener {
    final MainActivity$$ViewInjector injector;
    final MainActivity activity;

    ZapButtonClickListener(MainActivity$$ViewInjector injector, MainActivity activity) {
        this.injector = injector;
        this.activity = activity;
    }

    @Override
    public void doClick(View view) {
        activity.onZapButtonClick();
    }
}
