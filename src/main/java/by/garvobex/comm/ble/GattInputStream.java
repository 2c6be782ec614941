/*
 * Byte queue between GATT notifications and a blocking reader: onDataRead appends every received
 * byte, and read takes them one at a time, waiting at most 100 ms each.
 */
package by.garvobex.comm.ble;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GattInputStream extends InputStream {
    private static final String TAG = GattInputStream.class.getSimpleName();

    BlockingQueue buffer = new LinkedBlockingQueue<>();

    void onDataRead(byte[] data) {
        Log.d(TAG, "onDataRead");
        for (byte aData : data) {
            // Masking stores values from 0 to 255, so a byte of -1 reads back as 255.
            buffer.add((aData & 0xFF));
        }
    }

    @Override
    public int available() {
        int size = buffer.size();
        Log.d(TAG, "available: " + size);
        return size;
    }

    @Override
    public int read() throws IOException {
        Log.d(TAG, "read");
        try {
            Integer res = (Integer) buffer.poll(100, TimeUnit.MILLISECONDS);
            // An empty queue after the wait throws rather than returning -1, so read never reports
            // end of stream.
            if (res == null) throw new IOException("timeout, no element found");
            return res;
        } catch (InterruptedException e) {
            throw new IOException("read operation was interrupted");
        }
    }
}
