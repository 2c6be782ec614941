package by.garvobex.ble;

import a.a.a.a.k;

import android.os.ParcelUuid;

/**
 * Predicate that is true when a ParcelUuid equals the standard Serial Port Profile UUID.
 */
class SppUuidFilter implements k {
    final SppDeviceFilter outer;

    SppUuidFilter(SppDeviceFilter deviceFilter) {
        outer = deviceFilter;
    }

    public boolean matches(ParcelUuid uuid) {
        return DeviceScanner.SPP_UUID.equals(uuid.getUuid());
    }

    @Override
    public boolean a(Object o) {
        return matches((ParcelUuid) o);
    }
}
