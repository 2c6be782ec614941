package by.garvobex.ble;

/**
 * Receives DexDownloader output: progress text through onMessage, the transfer result through
 * onData or onFailure, and onStopped when a stop was requested.
 */
public interface TextListener {

    void onMessage(String message);

    void onData(String data);

    void onFailure(String message);

    void onStopped();
}
