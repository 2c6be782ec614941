/*
 * Sends bytes to one GATT characteristic, one write at a time. Each write sets the characteristic
 * value, starts writeCharacteristic and then waits on a private lock until onWriteComplete signals
 * it or a timeout passes: 2000 ms when withResponse is set, otherwise 100 ms. A timeout is not an
 * error, so writing goes on either way.
 */
package by.garvobex.comm.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattOutputStream extends OutputStream {
    private static final String TAG = GattOutputStream.class.getSimpleName();

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final boolean withResponse;

    private final Object lock = new Object();

    public GattOutputStream(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean withResponse) {
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.withResponse = withResponse;
    }

    private static void checkBounds(byte[] buffer, int offset, int count) {
        // Only the upper bound is checked: offset 5 and count 10 on a 12-byte buffer give 15 > 12
        // and throw.
        if (offset + count > buffer.length) {
            throw new IllegalArgumentException("offset + count is too large, " +
                    "offset= " + offset + ", count= " + count + ", buffer.length= " + buffer.length);
        }
    }

    private void writeAndWait() throws IOException {
        try {
            boolean initiated = gatt.writeCharacteristic(characteristic);
            if (initiated) {
                awaitAck();
            } else {
                // A false return means nothing was sent, so it becomes an IOException.
                throw new IOException("write operation wasn't initiated by gatt");
            }
        } catch (InterruptedException e) {
            throw new IOException("write operation was interrupted");
        }
    }

    private void awaitAck() throws InterruptedException {
        synchronized (lock) {
            if (withResponse) {
                lock.wait(2000);
            } else {
                lock.wait(100);
            }
        }
    }

    private void signalWritten() {
        synchronized (lock) {
            // Wakes one thread waiting in awaitAck.
            lock.notify();
        }
    }

    void onWriteComplete() {
        signalWritten();
    }

    @Override
    public void write(int i) throws IOException {
        Log.d(TAG, "write " + i);
        // Only the low 8 bits of i are sent, as a one-byte write.
        byte[] data = { (byte) (i & 0xFF) };
        characteristic.setValue(data);
        writeAndWait();
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        checkBounds(buffer, offset, count);
        int end = offset + count;
        // send in chunks of at most 20 bytes
        while (offset < end) {
            // For example, 45 bytes go out as 20, 20 and 5, each in its own write that is awaited
            // before the next one starts.
            int length = Math.min(20, end - offset);
            byte[] data = new byte[length];
            System.arraycopy(buffer, offset, data, 0, length);
            characteristic.setValue(data);
            writeAndWait();
            offset += length;
        }
    }
}
