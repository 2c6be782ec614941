/*
 * Immutable value for one device: address, name, type and a special flag, built only through the
 * of factories. equals and hashCode both use all four fields, so two devices that differ only in
 * the flag are unequal and land in different hash buckets.
 */
package by.garvobex.ble.device;

/**
 * Value object describing a DEX device.
 */

public class DexDevice {
    private final String address;
    private final String name;
    private final DeviceType type;

    /*
     * Marks devices that need special handling.
      */
    private final boolean special;

    private DexDevice(String address, String name, DeviceType type, boolean special) {
        this.address = address;
        this.name = name;
        this.type = type;
        this.special = special;
    }

    /**
     * Defaults special to false, so of(a, n, t) equals of(a, n, t, false).
     */
    public static DexDevice of(String address, String name, DeviceType type) {
        return of(address, name, type, false);
    }

    public static DexDevice of(String address, String name, DeviceType type, boolean special) {
        return new DexDevice(address, name, type, special);
    }

    public DeviceType getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isSpecial() {
        return special;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DexDevice other = (DexDevice) o;

        // Address must be non-null, because equals and hashCode call methods on it directly; a
        // scanned or stored device may have no name.
        return address.equals(other.address) && (name != null ? name.equals(other.name) : other.name == null) && (special == other.special) && (type == other.type);
    }

    /**
     * Combines the fields with the usual 31 multiplier; a null name adds 0, and the flag adds 1231
     * when true and 1237 when false, the values Boolean.hashCode gives.
     */
    @Override public int hashCode() {
        int result = address.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + type.hashCode();
        result = 31 * result + (special ? 1231 : 1237);
        return result;
    }

    /**
     * Leaves out the special flag, so two unequal devices can print the same text.
     */
    @Override public String toString() {
        return "DexDevice{" +
            "mAddress='" + address + '\'' +
            ", mName='" + name + '\'' +
            ", mType=" + type +
            '}';
    }
}
