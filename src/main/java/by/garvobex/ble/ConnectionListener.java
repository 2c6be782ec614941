/*
 * Callbacks for connect success or failure, messages, data, errors and disconnects.
 */
package by.garvobex.ble;

public interface ConnectionListener {

    void onConnected(Connection connection);

    void onMessage(String message);

    void onData(String data);

    void onFailure(String message);

    void onConnectFailed();

    void onDisconnected();
}
