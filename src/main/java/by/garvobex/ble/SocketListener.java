/*
 * Reports either the Bluetooth socket obtained or a failed connection attempt.
 */
package by.garvobex.ble;

import android.bluetooth.BluetoothSocket;

interface SocketListener {

    void onSocket(BluetoothSocket socket);

    void onConnectFailed();
}
