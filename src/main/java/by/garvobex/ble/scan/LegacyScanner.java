/*
 * Scanner for platforms without LE scanning. startScan reports a start and then, through stop, a
 * stop right away, with no device callbacks in between. Both callbacks need a listener to be set
 * first.
 */
package by.garvobex.ble.scan;

public class LegacyScanner extends BleScanner {

    private ScanListener listener;

    @Override
    public void stop() {
        if (listener != null) {
            listener.onScanStopped();
        }
    }

    @Override
    public void startScan(int milliseconds) {
        if (listener != null) {
            listener.onScanStarted();
        }
        stop();
    }

    @Override
    public void setListener(ScanListener listener) {
        this.listener = listener;
    }
}
