/*
 * Routes Android GATT callbacks into one GattSession. A connection stores the gatt in the session
 * and starts service discovery; discovery leads to setupGatt, and the descriptor write that
 * setupGatt issues ends in notifyConnected. Notifications feed the session's input stream, write
 * completions wake the output stream, and a disconnect goes to notifyDisconnected.
 */
package by.garvobex.comm.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

class GattCallback extends BluetoothGattCallback {
    final GattSession session;

    GattCallback(GattSession session) {
        this.session = session;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        Log.d(GattSession.TAG, "onCharacteristicChanged " + characteristic.getUuid());
        // In legacy mode the write and notify characteristics share one UUID, so an incoming
        // notification also releases a writer waiting for its acknowledgement.
        if (session.legacy) {
            if (session.output != null) session.output.onWriteComplete();
        }
        // Both streams stay null until setupGatt has run, so earlier notifications are dropped.
        if (session.input != null) session.input.onDataRead(characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        Log.d(GattSession.TAG, "onCharacteristicWrite " + characteristic.getUuid());
        if (session.output != null) session.output.onWriteComplete();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                Log.d(GattSession.TAG, "BluetoothGatt.STATE_CONNECTED");
                // After cancel(), a late connection is closed at once and not stored in the session
                // again.
                if (!session.userClosed) {
                    session.gatt = gatt;
                    gatt.discoverServices();
                } else {
                    gatt.close();
                }
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                Log.d(GattSession.TAG, "BluetoothGatt.STATE_DISCONNECTED");
                session.notifyDisconnected();
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        Log.d(GattSession.TAG, "onDescriptorWrite " + descriptor.getUuid());
        // The status is not checked; any completed descriptor write reports the session as
        // connected.
        session.notifyConnected();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        session.setupGatt(gatt);
    }
}
