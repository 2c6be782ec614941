package by.garvobex.ble;

/**
 * Receives DexDownloader output: progress text through onMessage, the transfer result through
 * onError or onStatus, and onDone when a stop was requested.
 */
public interface TextListener {

    void onMessage(String message);

    void onError(String message);

    void onStatus(String message);

    void onDone();
}
