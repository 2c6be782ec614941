/*
 * Wires up MainActivity's views. inject stores the version text view and attaches click listeners
 * to the settings and zap buttons. reset clears only the text view field, since the buttons are
 * not kept in fields.
 */
package by.garvobex.minsk.dexspy.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cranems.vmdexspy.R;

public class MainActivity$$ViewInjector implements ButterKnife.Injector
{

    public MainActivity$$ViewInjector()
    {
    }

    public void inject(ButterKnife.Finder paramFinder, final MainActivity target, Object obj)
    {
        // Each listener gets the activity as its target, and findRequiredView fails if a button id
        // is missing from the layout.
        target.mTextViewAppVersion = (TextView)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.textViewAppVersion, "field 'mTextViewAppVersion'"), R.id.textViewAppVersion, "field 'mTextViewAppVersion'");
        ((View)paramFinder.findRequiredView(obj, R.id.buttonDexSettings, "method 'onDexSettingsButtonClick'")).setOnClickListener(new SettingsButtonClickListener(target));
        ((View)paramFinder.findRequiredView(obj, R.id.buttonZap, "method 'onZapButtonClick'")).setOnClickListener(new ZapButtonClickListener(target));
    }

    @Override
    public void inject(ButterKnife.Finder paramFinder, Object obj, Object obj1)
    {
        // Casts and delegates to the typed inject.
        inject(paramFinder, (MainActivity)obj, obj1);
    }

    @Override
    public void reset(Object obj)
    {
        reset((MainActivity)obj);
    }

    public void reset(MainActivity mainactivity)
    {
        mainactivity.mTextViewAppVersion = null;
    }
}
