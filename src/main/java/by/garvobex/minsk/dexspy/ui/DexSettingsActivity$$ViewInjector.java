/*
 * Binds DexSettingsActivity's list view and toolbar from the given source and hooks list clicks up
 * for the target. reset nulls both fields, and the Object overloads cast and delegate to the typed
 * methods.
 */
package by.garvobex.minsk.dexspy.ui;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cranems.vmdexspy.R;

public class DexSettingsActivity$$ViewInjector implements ButterKnife.Injector
{

    public DexSettingsActivity$$ViewInjector()
    {
    }

    public void inject(ButterKnife.Finder paramFinder, final DexSettingsActivity target, Object obj)
    {
        // One lookup serves both the mListView field and the DexSettingsItemClickListener that
        // receives item clicks for the target.
        View view = (View)paramFinder.findRequiredView(obj, R.id.list, "field 'mListView' and method 'onListItemClick'");
        target.mListView = (ListView)paramFinder.castView(view, R.id.list, "field 'mListView'");
        ((AdapterView)view).setOnItemClickListener(new DexSettingsItemClickListener(target));
        target.mToolbar = (Toolbar)paramFinder.castView((View)paramFinder.findRequiredView(obj, R.id.toolbar, "field 'mToolbar'"), R.id.toolbar, "field 'mToolbar'");
    }

    @Override
    public void inject(ButterKnife.Finder paramFinder, Object obj, Object obj1)
    {
        inject(paramFinder, (DexSettingsActivity)obj, obj1);
    }

    @Override
    public void reset(Object obj)
    {
        reset((DexSettingsActivity)obj);
    }

    public void reset(DexSettingsActivity dexsettingsactivity)
    {
        // The click listener set in inject stays on the list; only the fields are cleared.
        dexsettingsactivity.mListView = null;
        dexsettingsactivity.mToolbar = null;
    }
}
