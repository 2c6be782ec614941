/*
 * Reads advertisement UUID bytes into a UUID: a 16- or 32-bit value goes into the top 32 bits of
 * the base UUID, and any other length throws.
 */
package by.garvobex.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * UUIDs as an advertisement carries them: 2, 4 or 16 bytes, little-endian; the short ones stand
 * on the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB.
 */
public final class UuidUtil {

    public static UUID toUuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        switch (bytes.length) {
            case 2:
                // Masking keeps the value unsigned: bytes f0 ff read as the short -16 and become
                // 0xfff0.
                return onBase(buffer.getShort() & 0xFFFFL);
            case 4:
                return onBase(buffer.getInt() & 0xFFFFFFFFL);
            case 16:
                long least = buffer.getLong();
                // The less significant long comes first in little-endian order, so it is read
                // before the more significant one.
                return new UUID(buffer.getLong(), least);
            default:
                throw new IllegalArgumentException("uuid of " + bytes.length + " bytes");
        }
    }

    private static UUID onBase(long shortUuid) {
        return new UUID((shortUuid << 32) | 0x1000L, 0x800000805F9B34FBL);
    }
}
