/*
 * Guava Function that turns a BluetoothDevice into an SPP-typed DexDevice with the same address
 * and name; DeviceScanner applies it to filtered bonded devices.
 */
package by.garvobex.ble;

import com.google.common.base.Function;

import android.bluetooth.BluetoothDevice;

import by.garvobex.ble.device.DeviceType;
import by.garvobex.ble.device.DexDevice;

class DeviceInfoMapper implements Function {

    public DexDevice map(BluetoothDevice device) {
        return DexDevice.of(device.getAddress(), device.getName(), DeviceType.SPP);
    }

    @Override
    public Object apply(Object o) {
        return map((BluetoothDevice) o);
    }
}
