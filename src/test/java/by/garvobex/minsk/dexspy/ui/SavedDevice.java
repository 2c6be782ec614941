package by.garvobex.minsk.dexspy.ui;

import by.garvobex.ble.device.DexDevice;
import by.garvobex.ble.device.SharedPrefsDexDeviceStore;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The device store keeps its first instance in a static field, which outlives a Robolectric test:
 * each test starts from a new one, with the given device saved, or none.
 */
final class SavedDevice {

    static void set(DexDevice device) throws Exception {
        Field instance = SharedPrefsDexDeviceStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (device != null) {
            SharedPrefsDexDeviceStore.getInstance(RuntimeEnvironment.getApplication()).save(device);
        }
    }
}
