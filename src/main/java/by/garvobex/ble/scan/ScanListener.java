/*
 * Callbacks a scanner sends for each found device and for scan start and stop.
 */
package by.garvobex.ble.scan;

import by.garvobex.ble.device.DexDevice;

public interface ScanListener {

    void onDeviceFound(DexDevice device);

    void onScanStarted();

    void onScanStopped();
}
