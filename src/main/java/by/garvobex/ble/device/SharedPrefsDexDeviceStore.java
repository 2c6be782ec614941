/*
 * Keeps one DexDevice in a private SharedPreferences file under the keys address, type, name and
 * special, and rebuilds it on load. A missing address means nothing is stored. getInstance hands
 * out one shared store built on the application context.
 */
package by.garvobex.ble.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Optional;

public class SharedPrefsDexDeviceStore implements DexDeviceStore {
	private static DexDeviceStore instance;
	private final Context context;

	public SharedPrefsDexDeviceStore(Context ctx) {
		this.context = ctx;
	}

	/**
	 * The first caller's application context is kept; later calls return that same store whatever
	 * context they pass.
	 */
	public static DexDeviceStore getInstance(Context context) {
		if (instance == null) {
			instance = new SharedPrefsDexDeviceStore(context.getApplicationContext());
		}
		return instance;
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences("dex_device_prefs", Context.MODE_PRIVATE);
	}

	@Override public Optional<DexDevice> load() {
		SharedPreferences sharedPrefs = getPreferences();
		String address = sharedPrefs.getString("address", null);
		// A missing type key reads as 0, which is SPP; a stored int other than 0 or 1 makes
		// fromValue throw.
		DeviceType type = DeviceType.fromValue(sharedPrefs.getInt("type", 0));
		String name = sharedPrefs.getString("name", null);
		boolean special = sharedPrefs.getBoolean("special", false);
		// Only the address decides emptiness, so leftover name or type keys without an address
		// still give an empty Optional.
		return address == null ? Optional.empty() : Optional.of(DexDevice.of(address, name, type, special));
	}

	/**
	 * commit writes synchronously; putString with a null name removes the key, so load reads the
	 * name back as null.
	 */
	@Override public void save(DexDevice device) {
		getPreferences().edit()
			.putString("address", device.getAddress())
			.putInt("type", device.getType().getValue())
			.putString("name", device.getName())
			.putBoolean("special", device.isSpecial())
			.commit();
	}

}
