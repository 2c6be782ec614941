/*
 * Decorator that forwards every call to another Connection. It adds one lock around clearInput and
 * flush and wraps the output stream so that writes are serialized.
 */
package by.garvobex.ble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only clearInput and flush are serialized, on one shared lock. All other calls pass straight
 * through.
 */
public class SynchronizedSession implements Connection {
    /**
     * The wrapped session; every method delegates to it.
     */
    private final Connection session;

    /**
     * Shared by clearInput and flush, so clearing input and flushing output from different threads
     * never overlap.
     */
    private final Object lock = new Object();

    public SynchronizedSession(Connection session) {
        this.session = session;
    }

    @Override
    public void connect() {
        session.connect();
    }

    @Override
    public void setListener(ConnectionListener listener) {
        session.setListener(listener);
    }

    @Override
    public void onMessage(String message) {
        session.onMessage(message);
    }

    @Override
    public void onStopped() {
        session.onStopped();
    }

    @Override
    public void onData(String data) {
        session.onData(data);
    }

    @Override
    public void startDownload() {
        session.startDownload();
    }

    @Override
    public void onFailure(String message) {
        session.onFailure(message);
    }

    @Override
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call returns a new LockedOutputStream with its own lock, so writes are serialized
        // only among callers that share one returned stream.
        return new LockedOutputStream(session.getOutputStream());
    }

    @Override
    public void close() {
        session.close();
    }

    @Override
    public void cancel() {
        session.cancel();
    }

    @Override
    public void clearInput() throws IOException {
        synchronized (lock) {
            session.clearInput();
        }
    }

    @Override
    public void flush() throws IOException {
        synchronized (lock) {
            session.flush();
        }
    }
}
