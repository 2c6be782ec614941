/*
 * Starts and stops the platform's legacy LE scan and forwards found devices, starts and stops to
 * one ScanListener. scanCallback and stopTask are both built around this scanner, and notifyDevice
 * is the package-visible way to report a device. A scan given a duration ends through stopTask on
 * the main looper, and stop() cancels that pending task. Each call reads the listener once into a
 * local, so it can be swapped or cleared at any time.
 */
package by.garvobex.comm.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import by.garvobex.ble.device.DexDevice;
import by.garvobex.ble.device.DeviceType;
import by.garvobex.ble.scan.BleScanner;
import by.garvobex.ble.scan.ScanListener;

import java.util.UUID;

/**
 * Legacy LE scan that reports devices advertising the service UUIDs below.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LeScanner extends BleScanner {
    /**
     * Service UUIDs of interest: bluedexUuid is the 16-bit value 0xfff0 on the Bluetooth base
     * UUID, and bluesnapUuid is a full 128-bit UUID.
     */
    public static final ParcelUuid bluesnapUuid =
            new ParcelUuid(UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a"));
    public static final ParcelUuid bluedexUuid =
            new ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805F9B34FB"));

    /**
     * Main-looper handler, so the timed stop runs on the main thread whichever thread started the
     * scan.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance serves every scan, so removeCallbacks in stop() finds the one that startScan
     * posted.
     */
    private final Runnable stopTask = new ScanStopTask(this);

    /**
     * stopLeScan has to get the same callback object that startLeScan got, which is why one
     * instance is kept for the scanner's life.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BleScanCallback(this);

    /**
     * Taken once at construction. With no adapter it is null, and the first scan call throws.
     */
    private final BluetoothAdapter adapter;

    private ScanListener scanListener;

    public LeScanner() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Builds a new DexDevice from the platform device's address and name on every call and does
     * not drop repeats of the same device.
     */
    final void notifyDevice(BluetoothDevice device, boolean bluedex) {
        // Both kinds are reported as BLE_BLUESNAP; the bluedex flag tells them apart.
        DexDevice dexDevice = DexDevice.of(device.getAddress(),
                device.getName(), DeviceType.BLE_BLUESNAP, bluedex);

        // Local copy, so a concurrent setListener(null) cannot null it between the check and the
        // call.
        ScanListener listener = scanListener;
        if (listener != null) {
            listener.onDeviceFound(dexDevice);
        }
    }

    @Override
    public void stop() {
        adapter.stopLeScan(scanCallback);
        // Cancels a pending timed stop, so a manual stop is not followed by a second
        // onScanStopped.
        handler.removeCallbacks(stopTask);
        ScanListener listener = scanListener;
        if (listener != null) listener.onScanStopped();
    }

    @Override
    public void startScan(int duration) {
        adapter.startLeScan(scanCallback);
        // duration is in milliseconds. Zero or negative scans until stop() is called.
        if (duration > 0) handler.postDelayed(stopTask, duration);
        ScanListener listener = scanListener;
        if (listener != null) listener.onScanStarted();
    }

    @Override
    public void setListener(ScanListener listener) {
        this.scanListener = listener;
    }
}
