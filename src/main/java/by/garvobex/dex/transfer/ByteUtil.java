package by.garvobex.dex.transfer;

/** Narrows an int value to a byte */
public class ByteUtil {
	/**
	 * Keeps only the low 8 bits, so 0xFF gives -1 and 0x104 gives 4.
	 */
	public static byte toByte(int d) {
		return (byte) d;
	}

}
