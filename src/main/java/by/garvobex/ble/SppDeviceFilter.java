/*
 * Guava Predicate that accepts a BluetoothDevice listing the SPP UUID. A device that reports no
 * UUIDs is instead matched by name, ignoring case, against airconsole or blu-dex, and a null name
 * matches neither. DeviceScanner uses it on bonded devices.
 */
package by.garvobex.ble;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

final class SppDeviceFilter implements Predicate {

    public boolean matches(BluetoothDevice device) {
        boolean matches;
        ParcelUuid[] uuids = device.getUuids();
        if (uuids == null) {
            matches = DeviceScanner.containsIgnoreCase(device.getName(), "airconsole")
                    || DeviceScanner.containsIgnoreCase(device.getName(), "blu-dex");
        } else {
            matches = FluentIterable.from(uuids)
                    .anyMatch(new SppUuidFilter());
        }
        return matches;
    }

    @Override
    public boolean apply(Object o) {
        return matches((BluetoothDevice) o);
    }
}
