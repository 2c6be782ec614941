/*
 * Filters BLE scan results: each advertisement is parsed, and the device is passed to the scanner
 * only for a bluesnap service UUID, or for the bluedex UUID together with the name Blu-dex in any
 * letter case.
 */
package by.garvobex.comm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import by.garvobex.ble.AdvertisementData;

class BleScanCallback implements BluetoothAdapter.LeScanCallback {
    final LeScanner scanner;

    BleScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
        AdvertisementData ad = AdvertisementData.parse(bytes);

        // Advertisements without a service UUID list are ignored.
        if (ad.getServiceUuids() != null) {
            boolean bluesnap = ad.getServiceUuids().contains(LeScanner.bluesnapUuid.getUuid());
            boolean bluedex = (ad.getServiceUuids().contains(LeScanner.bluedexUuid.getUuid()) &&
                    (ad.getDeviceName() != null && ad.getDeviceName().equalsIgnoreCase("Blu-dex")));

            // The flag passed on is true for a bluedex match, even when bluesnap matched as well.
            if (bluesnap || bluedex) scanner.notifyDevice(bluetoothDevice, bluedex);
        }

    }
}
