package by.garvobex.ble;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection that does nothing: it has no streams, and opening or flushing it has no effect. Only
 * reset reaches the listener.
 */
public class NullConnection implements Connection {

    private ConnectionListener listener;

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onDone() {
    }

    @Override
    public void close() {
    }

    @Override
    public void onStatus(String message) {
    }

    @Override
    public InputStream getInputStream() {
        // Callers get null here and must not read from it.
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public void open() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void reset() {
        // Reset may come before any listener is set, so it is a no-op then.
        if (listener != null) {
            listener.onStatus("");
        }
    }
}
