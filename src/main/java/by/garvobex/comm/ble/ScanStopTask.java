/*
 * Runnable whose only action is stopping the LeScanner it holds.
 */
package by.garvobex.comm.ble;

class ScanStopTask implements Runnable {
    final LeScanner scanner;

    ScanStopTask(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        scanner.stop();
    }
}
