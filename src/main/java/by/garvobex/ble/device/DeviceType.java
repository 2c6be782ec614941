/*
 * Maps each device type to the int code 0 or 1 and back, so a type can be stored as a number;
 * fromValue rejects any other int with IllegalArgumentException.
 */
package by.garvobex.ble.device;

/** Enum, that restricts DEX device type */

public enum DeviceType {
    SPP,
    BLE_BLUESNAP;

    /**
     * Reverses getValue: fromValue(1) gives BLE_BLUESNAP, and an int such as 2 throws.
     */
    public static DeviceType fromValue(int value) {
        switch (value) {
            case 0:
                return SPP;
            case 1:
                return BLE_BLUESNAP;
            default:
                throw new IllegalArgumentException("unknown int value: " + value);
        }
    }

    public int getValue() {
        switch (this) {
            case SPP:
                return 0;
            case BLE_BLUESNAP:
                return 1;

            default:
                throw new IllegalArgumentException("unknown enum type: " + this);
        }
    }
}
