/*
 * Forwards list item clicks to the settings activity, passing only the clicked position; the
 * parent, view and row id are ignored.
 */
package by.garvobex.minsk.dexspy.ui;

import android.view.View;
import android.widget.AdapterView;

class DexSettingsItemClickListener implements AdapterView.OnItemClickListener {
    final DexSettingsActivity activity;

    DexSettingsItemClickListener(DexSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        activity.onListItemClick(position);
    }
}
