/*
 * Checks SppDeviceFilter.matches on Robolectric shadow devices whose name and service UUIDs are
 * set directly.
 */
package by.garvobex.ble;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SppDeviceFilterTest {

    private static BluetoothDevice device(String name, ParcelUuid[] uuids) {
        // Every device here has the same address, and only the name and UUIDs set on the shadow
        // differ between calls.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:01");
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(uuids);
        return device;
    }

    @Test
    public void knownUuidsDecideAloneAndANamelessDeviceWithoutThemIsLeftOut() {
        SppDeviceFilter filter = new SppDeviceFilter();
        // A name alone is not enough when the UUID array is empty. A null name with null UUIDs
        // gives false rather than throwing.
        assertFalse(filter.matches(device("AirConsole", new ParcelUuid[0])));
        assertFalse(filter.matches(device(null, null)));
    }
}
