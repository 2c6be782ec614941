/*
 * Checks the selection mark of DeviceAdapter rows, built through getView with no recycled view,
 * against the selected address.
 */
package by.garvobex.minsk.dexspy.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import by.garvobex.ble.device.DeviceType;
import by.garvobex.ble.device.DexDevice;

import com.cranems.vmdexspy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {

    private static int mark(DeviceAdapter adapter, int position) {
        View row = adapter.getView(position, null, new FrameLayout(adapter.getContext()));
        // Returns only the mark's visibility, and each call builds a fresh row for the given
        // position.
        return row.findViewById(R.id.imageView).getVisibility();
    }

    @Test
    public void marksOnlyTheRowOfTheSelectedAddress() {
        DeviceAdapter adapter = new DeviceAdapter(RuntimeEnvironment.getApplication());
        adapter.add(DexFileItem.wrap(DexDevice.of("00:00:00:00:00:01", "First", DeviceType.SPP)));
        adapter.add(DexFileItem.wrap(DexDevice.of("00:00:00:00:00:02", "Second", DeviceType.SPP)));
        // Before any selection no row shows the mark, and the mark is INVISIBLE rather than GONE,
        // so the row keeps its space for it.
        assertEquals(View.INVISIBLE, mark(adapter, 0));
        assertEquals(View.INVISIBLE, mark(adapter, 1));

        // Selection goes by address string, and only the row whose device has that address turns
        // VISIBLE.
        adapter.setSelectedAddress("00:00:00:00:00:02");
        assertEquals(View.INVISIBLE, mark(adapter, 0));
        assertEquals(View.VISIBLE, mark(adapter, 1));
    }
}
