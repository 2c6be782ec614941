package by.garvobex.minsk.dexspy.ui;

import by.garvobex.ble.device.DexDevice;
import lib.util.function.convert.Converter;

/**
 * Converter that wraps every DexDevice it is given in a new DexFileItem.
 */
class DexItemWrapperFactory implements Converter<DexDevice, DexFileItem> {
    final DexSettingsActivity activity;

    DexItemWrapperFactory(DexSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public DexFileItem toItem(DexDevice source) {
        return DexFileItem.wrap(source);
    }
}
