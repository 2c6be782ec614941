/*
 * Receives found devices and scan start and stop events from DeviceScanner.
 */
package by.garvobex.ble;

import by.garvobex.ble.device.DexDevice;

public abstract interface ScanListener {

    void onDeviceFound(DexDevice device);

    void onScanStarted();

    void onScanStopped();
}
