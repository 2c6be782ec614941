package by.garvobex.ble.device;

import java.util.Optional;

/**
 * Provides ability to save or read current dex device
 */
public interface DexDeviceStore {
	/**
	 * Yields the saved device, or an empty Optional when none is stored.
	 */
	Optional<DexDevice> load();

	/**
	 * Overwrites any previously saved device.
	 */
	void save(DexDevice device);
}
