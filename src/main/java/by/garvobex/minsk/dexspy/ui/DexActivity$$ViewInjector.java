/*
 * Binds DexActivity's log text view, scroll view and toolbar from the given source into its
 * fields. reset nulls all three, and the Object overloads cast and delegate to the typed methods.
 */
package by.garvobex.minsk.dexspy.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cranems.vmdexspy.R;

public class DexActivity$$ViewInjector implements ButterKnife.Injector
{

    public DexActivity$$ViewInjector()
    {
    }

    public void inject(ButterKnife.Finder paramFinder, final DexActivity target, Object obj)
    {
        // Each findRequiredView fails when its id is absent, so all three views must exist in the
        // layout passed in.
        target.mTextViewLog = (TextView)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.textViewLog, "field 'mTextViewLog'"), R.id.textViewLog, "field 'mTextViewLog'");
        target.mScrollView = (ScrollView)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.scroller, "field 'mScrollView'"), R.id.scroller, "field 'mScrollView'");
        target.mToolbar = (Toolbar)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    }

    @Override
    public void inject(ButterKnife.Finder paramFinder, Object obj, Object obj1)
    {
        inject(paramFinder, (DexActivity)obj, obj1);
    }

    @Override
    public void reset(Object obj)
    {
        reset((DexActivity)obj);
    }

    public void reset(DexActivity dexactivity)
    {
        // Clears the references so the target no longer holds the views.
        dexactivity.mTextViewLog = null;
        dexactivity.mScrollView = null;
        dexactivity.mToolbar = null;
    }
}
