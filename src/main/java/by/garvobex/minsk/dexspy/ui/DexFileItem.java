/*
 * Wraps a DexDevice for list display: the device address becomes the title and its name the
 * subtitle, and toString joins them with a comma.
 */
package by.garvobex.minsk.dexspy.ui;

import by.garvobex.ble.device.DexDevice;

public class DexFileItem {
    private DexDevice wrapped;

    private DexFileItem(DexDevice wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * This is the only way to create an item, since the constructor is private.
     */
    public static DexFileItem wrap(DexDevice wrapped) {
        return new DexFileItem(wrapped);
    }

    public String getTitle() {
        return wrapped.getAddress();
    }

    public String getSubtitle() {
        return wrapped.getName();
    }

    public DexDevice getSource() {
        return wrapped;
    }

    @Override
    public String toString() {
        return getTitle() + ", " + getSubtitle();
    }
}
