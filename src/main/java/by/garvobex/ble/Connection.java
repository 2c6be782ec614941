/*
 * Contract for a stream link that can be connected, flushed, cleared and closed; as a TextListener
 * it also receives a download's text results.
 */
package by.garvobex.ble;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection extends TextListener {

    void setListener(ConnectionListener listener);

    void startDownload();

    InputStream getInputStream();

    OutputStream getOutputStream();

    void close();

    void cancel();

    void clearInput() throws IOException;

    void flush() throws IOException;

    void connect();
}
