package by.garvobex.minsk.dexspy.ui;

import by.garvobex.ble.device.DexDevice;
import com.google.common.base.Function;

/**
 * Function that wraps every DexDevice it is given in a new DexFileItem.
 */
class DexItemWrapperFactory implements Function<DexDevice, DexFileItem> {

    @Override
    public DexFileItem apply(DexDevice source) {
        return DexFileItem.wrap(source);
    }
}
