/*
 * Converts between bytes and text: a single byte to a two-character hex string, and byte arrays to
 * and from US-ASCII strings.
 */
package by.garvobex.ble.log;

import java.io.UnsupportedEncodingException;

public class HexUtil {

    public static String toHex(byte b) {
        // Width 2 pads with a space, not a zero, so 10 gives " A" and -1 gives "FF".
        return String.format("%2X", b);
    }

    public static String toAscii(byte[] bytes) {
        String result = "";
        try {
            result = new String(bytes, 0, bytes.length, "US-ASCII");
        } catch (UnsupportedEncodingException ignored) {
        }
        return result;
    }

    public static byte[] toBytes(String s) {
        byte[] bytes = new byte[0];
        try {
            bytes = s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException ignored) {
        }
        return bytes;
    }
}
