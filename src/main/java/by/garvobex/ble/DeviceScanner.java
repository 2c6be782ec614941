/*
 * Collects devices from two sources into one set. The first is bonded devices that pass
 * SppDeviceFilter, mapped to DexDevice. The second is whatever the BleScanner it registers with
 * reports. Only scanner finds and scan start and stop are forwarded to the optional listener.
 * getDevices returns an immutable snapshot.
 */
package by.garvobex.ble;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import by.garvobex.ble.device.DexDevice;
import by.garvobex.ble.scan.BleScanner;
import by.garvobex.ble.scan.ScanListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class DeviceScanner implements ScanListener {

    /**
     * Standard Bluetooth Serial Port Profile UUID; SppUuidFilter compares device UUIDs against it.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final Predicate deviceFilter = new SppDeviceFilter();

    private final BluetoothAdapter adapter;
    private final BleScanner bleScanner;
    /**
     * Paired and scanned devices share this set, with duplicates decided by DexDevice equality; it
     * is never cleared, so repeated start calls only add.
     */
    private Set devices;
    private boolean enabled;
    /**
     * Package-level listener, distinct from the scan.ScanListener this class implements; may be
     * null.
     */
    private by.garvobex.ble.ScanListener listener;

    public DeviceScanner() {
        devices = new HashSet();
        enabled = true;
        adapter = BluetoothAdapter.getDefaultAdapter();
        bleScanner = BleScanner.create();
        bleScanner.setListener(this);
    }

    private void addDevice(DexDevice device) {
        devices.add(device);
        if (listener != null) {
            listener.onDeviceFound(device);
        }
    }

    /**
     * A null text or part gives false rather than an exception; both sides are lowercased with the
     * default locale.
     */
    static boolean containsIgnoreCase(String text, String part) {
        if ((text == null) || (part == null)) {
            return false;
        }
        return text.toLowerCase().contains(part.toLowerCase());
    }

    private Set getPairedDevices() {
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        // With no bonded set available, an empty ImmutableSet.of() is used in its place.
        if (bondedDevices == null) {
            return ImmutableSet.of();
        }
        return FluentIterable.from(bondedDevices)
                .filter(deviceFilter)
                .transform(new DeviceInfoMapper())
                .toSet();
    }

    public void stop() {
        bleScanner.stop();
    }

    public void start(int timeout) {
        // Paired devices join the set without an onDeviceFound call; only BLE finds reach the
        // listener.
        devices.addAll(getPairedDevices());
        bleScanner.startScan(timeout);
    }

    @Override
    public void onDeviceFound(DexDevice device) {
        addDevice(device);
    }

    public void setListener(by.garvobex.ble.ScanListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ImmutableSet getDevices() {
        return ImmutableSet.copyOf(devices);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onScanStarted() {
        if (listener != null) {
            listener.onScanStarted();
        }
    }

    @Override
    public void onScanStopped() {
        if (listener != null) {
            listener.onScanStopped();
        }
    }
}
