package by.garvobex.ble.scan;

import android.os.Build;
import android.util.Log;

import by.garvobex.comm.ble.LeScanner;

public abstract class BleScanner {

    private static final String TAG = BleScanner.class.getSimpleName();

    /**
     * Picks the implementation by platform level: JELLY_BEAN_MR2 and later get the LE scanner,
     * by.garvobex.comm.ble.LeScanner, earlier versions get LegacyScanner.
     */
    public static BleScanner create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Log.d(TAG, "ble is available");
            return new LeScanner();
        }
        Log.d(TAG, "ble isn't available");
        return new LegacyScanner();
    }

    public abstract void stop();

    public abstract void startScan(int milliseconds);

    public abstract void setListener(ScanListener listener);
}
