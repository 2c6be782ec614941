package by.garvobex.ble.device;

import lib.common.util.optional.Maybe;

/**
 * Provides ability to save or read current dex device
 */
public interface DexDeviceStore {
	/**
	 * Yields the saved device, or an empty Maybe when none is stored.
	 */
	Maybe load();

	/**
	 * Overwrites any previously saved device.
	 */
	void save(DexDevice device);
}
