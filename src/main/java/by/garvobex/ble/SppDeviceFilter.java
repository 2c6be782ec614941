package by.garvobex.ble;

import a.a.a.a.k;
import a.a.a.b.f;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

/**
 * Matches a bonded device by its advertised SPP UUID. When no UUIDs are cached, it falls back to
 * name substrings.
 */
final class SppDeviceFilter implements k {

    public boolean matches(BluetoothDevice device) {
        boolean matches;
        ParcelUuid[] uuids = device.getUuids();
        // getUuids() can be null before service discovery, so the name is the only clue left.
        if (uuids == null) {
            matches = DeviceScanner.containsIgnoreCase(device.getName(), "airconsole")
                    || DeviceScanner.containsIgnoreCase(device.getName(), "blu-dex");
        } else {
            matches = f.a(uuids)
                    .b(new SppUuidFilter(this));
        }
        return matches;
    }

    @Override
    public boolean a(Object o) {
        // Delegates to matches. The cast requires a BluetoothDevice element.
        return matches((BluetoothDevice) o);
    }
}
