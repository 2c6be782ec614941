/*
 * Every Connection and TextListener call is empty here, so this object can be passed wherever a
 * Connection is required. setListener stores a single listener, which only connect uses.
 */
package by.garvobex.ble;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection that does nothing: it has no streams, and closing or cancelling it has no effect. Only
 * connect reaches the listener.
 */
public class NullConnection implements Connection {

    /**
     * May stay null; connect checks it before calling.
     */
    private ConnectionListener listener;

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onData(String data) {
    }

    @Override
    public void onStopped() {
    }

    @Override
    public void startDownload() {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public InputStream getInputStream() {
        // Null, not an empty stream, for both input and output.
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void clearInput() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void connect() {
        if (listener != null) {
            listener.onFailure("");
        }
    }
}
