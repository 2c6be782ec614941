/*
 * Opens an RFCOMM socket to one device on whatever thread runs it, then hands the result to a
 * listener held through a weak reference. run cancels discovery, connects with the SPP UUID,
 * retries once on failure, and then reports either the connected socket or the failure.
 */
package by.garvobex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class SocketConnector implements Runnable {
    /**
     * Weak, so the connector does not keep its listener alive; a collected listener simply misses
     * the result. setListener must be called before run, since run reads this reference.
     */
    private WeakReference listenerRef;

    private final BluetoothDevice device;

    public SocketConnector(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Skipped when there is no adapter or it is turned off.
     */
    private void cancelDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled()) {
            adapter.cancelDiscovery();
        }
    }

    private void notifySocket(BluetoothSocket socket) {
        SocketListener listener = (SocketListener) listenerRef.get();
        if (listener != null) listener.onSocket(socket);
    }

    private void notifyFailure() {
        SocketListener listener = (SocketListener) listenerRef.get();
        if (listener != null) listener.onConnectFailed();
    }

    public void setListener(SocketListener listener) {
        listenerRef = new WeakReference(listener);
    }

    @Override
    public void run() {
        cancelDiscovery();

        try {
            // Each attempt uses a fresh socket. After the second failure the listener gets
            // onConnectFailed.
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(DeviceScanner.SPP_UUID);
            socket.connect();
            notifySocket(socket);
        } catch (IOException e) {
            Log.e(SppSession.TAG, "can't connect to socket", e);

            // one more attempt before reporting the failure
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(DeviceScanner.SPP_UUID);
                socket.connect();
                notifySocket(socket);
            } catch (IOException e2) {
                Log.e(SppSession.TAG, "can't connect to socket", e2);
                notifyFailure();
            }
        }
    }
}
