package by.garvobex.ble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only connect and disconnect are serialized, on one shared lock. All other calls pass straight
 * through.
 */
public class SynchronizedSession implements Connection {
    private final Connection session;

    private final Object lock = new Object();

    public SynchronizedSession(Connection session) {
        this.session = session;
    }

    @Override
    public void reset() {
        session.reset();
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
    public void onDone() {
        session.onDone();
    }

    @Override
    public void onError(String message) {
        session.onError(message);
    }

    @Override
    public void close() {
        session.close();
    }

    @Override
    public void onStatus(String message) {
        session.onStatus(message);
    }

    @Override
    public InputStream getInputStream() {
        return session.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call returns a new wrapper with its own lock, so writes are serialized only among
        // callers that share one returned stream.
        return new LockedOutputStream(session.getOutputStream());
    }

    @Override
    public void open() {
        session.open();
    }

    @Override
    public void flush() {
        session.flush();
    }

    @Override
    public void connect() throws IOException {
        synchronized (lock) {
            session.connect();
        }
    }

    @Override
    public void disconnect() throws IOException {
        synchronized (lock) {
            session.disconnect();
        }
    }
}
