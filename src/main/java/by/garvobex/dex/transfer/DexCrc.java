/*
 * Computes the DEX block check byte by byte with a shift-and-xor loop and no table. crc sums whole
 * blocks, and toBytes orders the result for sending.
 */
package by.garvobex.dex.transfer;

/**
 * The DEX/UCS block check: CRC-16 with the reflected polynomial 0xA001, starting at 0, over a
 * block's data and its closing ETX or ETB but not its DLE characters. The two check bytes go low
 * byte first, so folding the received pair into the running CRC gives 0.
 */
public class DexCrc {

    /**
     * Folds one byte of a block into crc; a DLE leaves it as it is.
     */
    public static int updateCrc(int crc, byte data) {
        return data == ByteUtil.toByte(0x10) ? crc : updateCrcFrame(crc, data);
    }

    /**
     * Folds any byte, a check byte included, into crc.
     */
    public static int updateCrcFrame(int crc, byte data) {
        // The mask stops a negative byte from sign-extending, which keeps crc within 16 bits.
        crc ^= data & 0xFF;
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    public int crc(byte[][] parts) {
        int crc = 0;
        // The parts are read as one run, so where a block is split does not change the result.
        for (byte[] part : parts) {
            for (byte data : part) {
                crc = updateCrc(crc, data);
            }
        }
        return crc;
    }

    public byte[] toBytes(int crc) {
        // Low byte first: 0xBB3D becomes 3D BB.
        return new byte[]{(byte) crc, (byte) (crc >> 8)};
    }
}
