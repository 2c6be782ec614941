/*
 * Serial-port connection to one Bluetooth device behind the Connection interface. create resolves
 * the address, and connect hands the blocking socket connect to a SocketConnector thread, whose
 * result comes back here through onSocket or onConnectFailed. onSocket stores the streams and
 * reports onConnected. startDownload then runs a DexDownloader with this session on its own
 * thread, and onData or onFailure close the session before forwarding. Listener callbacks go
 * through a weak reference and stop once userClosed is set.
 */
package by.garvobex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * RFCOMM session to one device. Once cancel() sets userClosed, no listener callbacks go out, and
 * every teardown goes through close().
 */
public class SppSession implements SocketListener, Connection {
    public final BluetoothDevice device;

    /**
     * Both ID patterns and the logging flag are only passed on to each DexDownloader.
     */
    private final String receiveIdPattern;
    private final String sendIdPattern;
    private final boolean logging;

    public static final String TAG = SppSession.class.getSimpleName();

    /**
     * Starts out referring to null, so callbacks that come before setListener are dropped rather
     * than throwing; being weak, it also lets the listener be collected.
     */
    private WeakReference listenerRef =
            new WeakReference(null);

    private InputStream inputStream;
    private OutputStream outputStream;

    private BluetoothSocket socket;

    private DexDownloader downloader;

    /**
     * userClosed is set only by cancel and silences the listener; closed is set by every close and
     * marks that teardown has happened.
     */
    private boolean userClosed;
    private boolean closed;

    private SppSession(BluetoothDevice device, String receiveIdPattern, String sendIdPattern, boolean logging) {
        this.device = device;
        this.receiveIdPattern = receiveIdPattern;
        this.sendIdPattern = sendIdPattern;
        this.logging = logging;
        this.userClosed = false;
        this.closed = false;
    }

    public static Connection create(String address, String receiveIdPattern, String sendIdPattern, boolean logging) {
        try {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().
                    getRemoteDevice(address);
            return new SppSession(device, receiveIdPattern, sendIdPattern, logging);
        } catch (NullPointerException | IllegalArgumentException e) {
            // no adapter or invalid address
            return new NullConnection();
        }
    }

    public static Connection openDevice(String address) {
        // No ID patterns, so the defaults apply, and no byte log.
        return create(address, null, null, false);
    }

    /**
     * The blocking connect runs on its own thread, and its result comes back on that thread
     * through onSocket or onConnectFailed.
     */
    private void connectSocket() {
        SocketConnector connector = new SocketConnector(device);
        connector.setListener(this);
        new Thread(connector).start();
    }

    private void notifyReady() {
        // The weak reference is read on each call, so a collected listener is skipped.
        ConnectionListener listener = (ConnectionListener) listenerRef.get();
        if (listener != null && !userClosed) listener.onConnected(this);
    }

    @Override
    public void connect() {
        connectSocket();
    }

    /**
     * Synchronized together with cancel. A socket that arrives while cancel runs is either stored
     * before userClosed is set, and then closed by cancel, or closed here.
     */
    @Override
    public synchronized void onSocket(BluetoothSocket socket) {
        try {
            // A socket that finishes connecting after cancel() is closed instead of kept.
            if (!userClosed) {
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                this.socket = socket;
                notifyReady();
            } else {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "can't get streams from the socket", e);
            // Failure to get the streams is reported like a failed connect; the socket itself has
            // not been stored at this point.
            onConnectFailed();
        }
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listenerRef = new WeakReference(listener);
    }

    @Override
    public void onMessage(String message) {
        ConnectionListener listener = (ConnectionListener) listenerRef.get();
        if (listener != null && !userClosed) listener.onMessage(message);
    }

    @Override
    public void onStopped() {
        Log.d(TAG, "SppSerialCommSession: OnStopped");
    }

    @Override
    public void onData(String data) {
        // closed is never cleared, so only the first result tears down; the listener is still told
        // each time unless userClosed.
        if (!closed) close();
        ConnectionListener listener = (ConnectionListener) listenerRef.get();
        if (listener != null && !userClosed) listener.onData(data);
    }

    @Override
    public void onConnectFailed() {
        ConnectionListener listener = (ConnectionListener) listenerRef.get();
        if (listener != null && !userClosed) listener.onConnectFailed();
    }

    @Override
    public void startDownload() {
        // Any earlier downloader is told to stop before the new one is started.
        if (downloader != null) downloader.stop();
        downloader = new DexDownloader(this, receiveIdPattern, sendIdPattern, logging);
        new Thread(downloader).start();
    }

    @Override
    public void onFailure(String message) {
        // Same teardown-then-forward order as onData.
        if (!closed) close();
        ConnectionListener listener = (ConnectionListener) listenerRef.get();
        if (listener != null && !userClosed) {
            listener.onFailure(message);
        }
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public OutputStream getOutputStream() {
        return outputStream;
    }

    @Override
    public void close() {
        // Set first, so that onData and onFailure skip this teardown once it has begun.
        closed = true;
        if (downloader != null) {
            downloader.stop();
            downloader = null;
        }
        // Only a connected socket is closed, but the reference is cleared either way; the stream
        // fields stay set.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "can't disconnect from socket", e);
            }
        }
        socket = null;
    }

    /**
     * Shares the monitor with onSocket; see there.
     */
    @Override
    public synchronized void cancel() {
        userClosed = true;
        close();
    }

    @Override
    public void clearInput() throws IOException {
        // Discards only what is buffered at this moment by skipping available() bytes; bytes that
        // arrive afterwards are kept.
        inputStream.skip(inputStream.available());
    }

    @Override
    public void flush() throws IOException {
        outputStream.flush();
    }
}
