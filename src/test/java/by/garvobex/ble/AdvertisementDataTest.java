/*
 * Feeds AdvertisementData.parse raw bytes made of length-type-value fields and checks the service
 * UUIDs and the name it reports.
 */
package by.garvobex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementDataTest {

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void parsesServiceListsOfEachSizeAndTheName() {
        // Each length byte counts the type byte and the payload. Flags (0x01) are skipped, 0x03,
        // 0x05 and 0x07 hold 16-, 32- and 128-bit UUIDs low byte first, and 0x09 holds the name.
        // The trailing zero bytes leave the result unchanged.
        AdvertisementData data = AdvertisementData.parse(bytes(
                2, 0x01, 0x06,
                5, 0x03, 0xf0, 0xff, 0x0d, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0x2a, 0xde, 0x27, 0x6a, 0x5a, 0x81, 0x27, 0x96,
                0xbd, 0x49, 0x70, 0xa5, 0x23, 0x8f, 0x5f, 0x17,
                4, 0x09, 'D', 'E', 'X',
                0, 0, 0));
        // The UUIDs come out in field order, with the short ones placed on the base UUID.
        assertEquals(Arrays.asList(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("175f8f23-a570-49bd-9627-815a6a27de2a")), data.getServiceUuids());
        assertEquals("DEX", data.getDeviceName());
    }

    @Test
    public void aFieldRunningPastTheEndLeavesNothingParsed() {
        // The second field claims 17 bytes but only three follow, which loses even the name parsed
        // before it. A flags-only advertisement also gives null, not an empty list.
        AdvertisementData data = AdvertisementData.parse(bytes(4, 0x09, 'D', 'E', 'X', 17, 0x07, 0x2a, 0xde));
        assertNull(data.getServiceUuids());
        assertNull(data.getDeviceName());
        assertNull(AdvertisementData.parse(bytes(2, 0x01, 0x06)).getServiceUuids());
    }
}
