/*
 * Wraps an output stream so that each write call runs under one private lock, keeping bytes from
 * concurrent writers from interleaving; flush and close pass straight through without taking the
 * lock.
 */
package by.garvobex.ble;

import java.io.IOException;
import java.io.OutputStream;

public class LockedOutputStream extends OutputStream {
    private final OutputStream delegate;

    /**
     * Private monitor, so code outside the class cannot hold it and stall writers.
     */
    private final Object lock = new Object();

    public LockedOutputStream(OutputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void write(int i) throws IOException {
        synchronized (lock) {
            delegate.write(i);
        }
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        synchronized (lock) {
            delegate.write(bytes);
        }
    }

    @Override
    public void write(byte[] bytes, int i, int i2) throws IOException {
        synchronized (lock) {
            delegate.write(bytes, i, i2);
        }
    }
}
