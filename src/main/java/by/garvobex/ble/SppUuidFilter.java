/*
 * Predicate true when a ParcelUuid holds DeviceScanner.SPP_UUID; SppDeviceFilter applies it with
 * anyMatch.
 */
package by.garvobex.ble;

import com.google.common.base.Predicate;

import android.os.ParcelUuid;

class SppUuidFilter implements Predicate {

    public boolean matches(ParcelUuid uuid) {
        return DeviceScanner.SPP_UUID.equals(uuid.getUuid());
    }

    @Override
    public boolean apply(Object o) {
        return matches((ParcelUuid) o);
    }
}
