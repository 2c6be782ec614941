/*
 * BLE implementation of Connection for one device address, in a current or a legacy layout chosen
 * by the legacy flag, which picks the service and characteristic UUIDs. openGatt only stores
 * settings. connect resolves the adapter and device and calls connectGatt with a GattCallback,
 * which later calls setupGatt and then notifyConnected or notifyDisconnected. setupGatt creates
 * the input and output streams, and startDownload runs a DexDownloader with this session on its
 * own thread. Listener calls stop after cancel sets userClosed, and close releases the gatt.
 */
package by.garvobex.comm.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import by.garvobex.ble.Connection;
import by.garvobex.ble.ConnectionListener;
import by.garvobex.ble.DexDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattSession implements Connection {
    static final String TAG = GattSession.class.getSimpleName();

    private static final UUID serviceUuid = UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a");

    private static final UUID writeUuid = UUID.fromString("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
    private static final UUID notifyUuid = UUID.fromString("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");

    private static final UUID legacyServiceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805F9B34FB");

    /**
     * Legacy write and notify share one UUID, so the legacy layout uses a single characteristic
     * for both directions.
     */
    private static final UUID legacyWriteUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB");
    private static final UUID legacyNotifyUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB");

    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * turns notifications on at the device.
     */
    private static final UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final Context context;

    private final String receiveIdPattern;
    private final String sendIdPattern;
    private final boolean logging;

    /**
     * Also sets the write wait: legacy sessions wait up to 2000 ms per write, others 100 ms.
     */
    final boolean legacy;

    /**
     * Package-private so GattCallback can set it when the connection comes up; close clears it.
     */
    BluetoothGatt gatt;
    private BluetoothDevice device;
    GattOutputStream output;
    GattInputStream input;
    /**
     * Held strongly, unlike the weak reference in SppSession.
     */
    private ConnectionListener listener;

    private DexDownloader downloader;

    /**
     * Read by GattCallback to close a connection that completes after cancel.
     */
    boolean userClosed;

    private boolean closed;

    private GattSession(String address, boolean legacy, Context context, String receiveIdPattern, String sendIdPattern, boolean logging) {
        this.address = address;
        this.legacy = legacy;
        this.context = context;
        this.receiveIdPattern = receiveIdPattern;
        this.sendIdPattern = sendIdPattern;
        this.logging = logging;
        this.userClosed = false;
        this.closed = false;
    }

    public static Connection openGatt(String address, boolean legacy, Context context) {
        return openGatt(address, legacy, context, null, null, false);
    }

    public static Connection openGatt(String address, boolean legacy, Context context, String receiveIdPattern, String sendIdPattern, boolean logging) {
        return new GattSession(address, legacy, context, receiveIdPattern, sendIdPattern, logging);
    }

    /**
     * A missing service, as after a failed discovery, is reported as a failed connect. Assumes
     * both characteristics exist in it. The streams exist only after this runs, so the getters
     * return null until then.
     */
    void setupGatt(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(legacy ? legacyServiceUuid : serviceUuid);
        if (service == null) {
            notifyConnectFailed();
            return;
        }
        BluetoothGattCharacteristic notifyCharacteristic =
                service.getCharacteristic(legacy ? legacyNotifyUuid : notifyUuid);
        // Notifications are enabled both locally and on the device through the descriptor write,
        // and the resulting onDescriptorWrite is what reports the connection.
        gatt.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(descriptorUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
        BluetoothGattCharacteristic writeCharacteristic =
                service.getCharacteristic(legacy ? legacyWriteUuid : writeUuid);
        // The legacy flag is passed as withResponse, which only selects the wait timeout in
        // GattOutputStream.
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        output = new GattOutputStream(gatt, writeCharacteristic, legacy);
        input = new GattInputStream();
    }

    private void notifyConnectFailed() {
        if (listener != null && !userClosed) listener.onConnectFailed();
    }

    private void connectGatt() {
        // autoConnect is false, so Android tries a direct connection instead of waiting for the
        // device to show up. The returned gatt is stored now and stored again by GattCallback once
        // the connection is up.
        gatt = device.connectGatt(context, false, new GattCallback(this));
    }

    final void notifyConnected() {
        if (listener != null && !userClosed) {
            listener.onConnected(this);
        } else {
            // With no listener, or after cancel(), a finished connection is torn down rather than
            // reported.
            close();
        }
    }

    final void notifyDisconnected() {
        // Teardown happens at most once; after it, the listener hears of the disconnect unless the
        // session was cancelled.
        if (!closed) close();
        if (listener != null && !userClosed) {
            listener.onDisconnected();
        }
    }

    @Override
    public void connect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Retries once after about a second when no adapter exists. If there is still none, the
        // listener gets onConnectFailed and no connect is tried.
        if (adapter == null) {
            try {
                // Waits on this session's monitor, so the thread blocks for up to one second; an
                // interrupt ends the wait early and is ignored.
                waitMillis(1000);
            } catch (Exception e) {
                //ignore
            }
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                notifyConnectFailed();
                return;
            }
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and that
        // exception reaches the caller.
        device = adapter.getRemoteDevice(address);
        connectGatt();
    }

    public synchronized void waitMillis(long wait) throws InterruptedException {
        // Object.wait needs this object's monitor, hence synchronized; it returns after the
        // timeout unless something notifies this session.
        this.wait(wait);
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String message) {
        if (listener != null && !userClosed) listener.onMessage(message);
    }

    @Override
    public void onStopped() {}

    @Override
    public void onData(String data) {
        if (!closed) close();
        if (listener != null && !userClosed) listener.onData(data);
    }

    @Override
    public void startDownload() {
        // The downloader is kept so that close can stop it.
        downloader = new DexDownloader(this, receiveIdPattern, sendIdPattern, logging);
        new Thread(downloader).start();
    }

    @Override
    public void onFailure(String message) {
        if (!closed) close();
        if (listener != null && !userClosed) listener.onFailure(message);
    }

    @Override
    public InputStream getInputStream() {
        return input;
    }

    @Override
    public OutputStream getOutputStream() {
        return output;
    }

    @Override
    public void close() {
        // closed is never cleared, so onData, onFailure and notifyDisconnected tear down
        // only the first time. Nulling gatt makes repeated calls harmless.
        closed = true;
        if (downloader != null) {
            downloader.stop();
            downloader = null;
        }
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }

    @Override
    public void cancel() {
        // Set before close, so a callback running during teardown already sees the session as
        // cancelled.
        userClosed = true;
        close();
    }

    @Override
    public void clearInput() throws IOException {
        // Drops only the bytes queued at this moment, by skipping available() of them.
        input.skip(input.available());
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }
}
