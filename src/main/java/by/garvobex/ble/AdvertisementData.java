package by.garvobex.ble;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Parsed view of a BLE advertisement or scan response. It keeps the raw bytes whether or not
 * parsing succeeded.
 */
public final class AdvertisementData {

    private final List services;
    private final SparseArray manufacturerData;
    private final Map serviceData;
    private final String localName;
    private final int advertisingFlags;
    private final int txPower;
    private final byte[] rawBytes;

    /**
     * Constructs an AdvertisementData with the given information.
     *
     * @param serviceUuids        The services.
     * @param manufacturerData    Manufacturer specific data.
     * @param serviceData         Service data.
     * @param advertisingFlags    The advertising flags advertised.
     * @param txPowerLevel        Tx power level advertised.
     * @param deviceName          Name of the remote device.
     * @param rawBytes            The raw bytes contained in the scan record.
     */
    private AdvertisementData(List serviceUuids, SparseArray manufacturerData,
                              Map serviceData, int advertisingFlags,
                              int txPowerLevel, String deviceName, byte[] rawBytes) {
        // References are stored as given. rawBytes is the caller's array, so changes to it show
        // through.
        this.services = serviceUuids;
        this.manufacturerData = manufacturerData;
        this.serviceData = serviceData;
        this.localName = deviceName;
        this.advertisingFlags = advertisingFlags;
        this.txPower = txPowerLevel;
        this.rawBytes = rawBytes;
    }

    /**
     * Splits one AD field into UUIDs of uuidLength bytes. dataLength is expected to be a multiple
     * of uuidLength. The return value is not used by parse, which advances by dataLength itself.
     */
    private static int parseRecords(byte[] scanRecord, int currentPos, int dataLength, int uuidLength, List serviceUUIDs) {
        while (dataLength > 0) {
            byte[] uuidBytes = copyBytes(scanRecord, currentPos, uuidLength);
            serviceUUIDs.add(UuidUtil.toUuid(uuidBytes));
            dataLength -= uuidLength;
            currentPos += uuidLength;
        }
        return currentPos;
    }

    /**
     * Parse scan record bytes to {@link AdvertisementData}.
     *
     * All numerical multi-byte entities and values shall use little-endian <strong>byte</strong>
     * order.
     *
     * @param scanRecord The scan record of Bluetooth LE advertisement and/or scan response.
     * @return AdvertisementData, null if the scan record is null.
     */
    public static AdvertisementData parse(byte[] scanRecord) {
        // Null input gives null, not an empty record.
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        // -1 and Integer.MIN_VALUE mean the field was absent, because real values never take them.
        int advertiseFlag = -1;
        List serviceUuids = new ArrayList();
        String localName = null;
        int txPowerLevel = Integer.MIN_VALUE;

        SparseArray manufacturerData = new SparseArray();
        Map serviceData = new HashMap();

        try {
            while (currentPos < scanRecord.length) {
                // length is unsigned int.
                int length = scanRecord[currentPos++] & 0xFF;
                // A zero length byte ends the record, so trailing zero padding is not parsed as
                // fields.
                if (length == 0) {
                    break;
                }
                // Note the length includes the length of the field type itself.
                int dataLength = length - 1;
                // fieldType is unsigned int.
                int fieldType = scanRecord[currentPos++] & 0xFF;
                switch (fieldType) {
                    // AD types follow the Bluetooth assigned numbers. 1 is flags; 2..7 are 16-,
                    // 32- and 128-bit service UUID lists; 8/9 are the short or complete name; 10
                    // is Tx power; 22 is 16-bit service data; 255 is manufacturer data.
                    case 1:
                        advertiseFlag = scanRecord[currentPos] & 0xFF;
                        break;
                    case 2:
                    case 3:
                        // Example: bytes 03 03 0D 18 give length 3 and dataLength 2, so one 16-bit
                        // UUID is read and currentPos then moves 2 bytes to the next field.
                        parseRecords(scanRecord, currentPos, dataLength, 2, serviceUuids);
                        break;
                    case 4:
                    case 5:
                        parseRecords(scanRecord, currentPos, dataLength, 4, serviceUuids);
                        break;
                    case 6:
                    case 7:
                        parseRecords(scanRecord, currentPos, dataLength, 16, serviceUuids);
                        break;
                    case 8:
                    case 9:
                        // Decoded with the platform default charset.
                        localName = new String(copyBytes(scanRecord, currentPos, dataLength));
                        break;
                    case 10:
                        // Signed byte, so the value ranges from -128 to 127 dBm.
                        txPowerLevel = scanRecord[currentPos];
                        break;
                    case 22:
                        // The first two bytes of the service data are service data UUID in little
                        // endian. The rest bytes are service data.
                        int serviceUuidLength = 2;
                        // A field shorter than 2 bytes gives a negative copy length. The exception
                        // lands in the catch and yields an empty record.
                        byte[] serviceDataUuidBytes = copyBytes(scanRecord, currentPos,
                                serviceUuidLength);
                        UUID serviceDataUuid = UuidUtil.toUuid(serviceDataUuidBytes);

                        byte[] serviceDataArray = copyBytes(scanRecord,
                                currentPos + serviceUuidLength, dataLength - serviceUuidLength);
                        serviceData.put(serviceDataUuid, serviceDataArray);
                        break;
                    case 255:
                        // The first two bytes of the manufacturer specific data are
                        // manufacturer ids in little endian.
                        int manufacturerId = ((scanRecord[currentPos + 1] & 0xFF) << 8) +
                                (scanRecord[currentPos] & 0xFF);
                        byte[] manufacturerDataBytes = copyBytes(scanRecord, currentPos + 2,
                                dataLength - 2);
                        manufacturerData.put(manufacturerId, manufacturerDataBytes);
                        break;
                    default:
                        // Just ignore, we don't handle such data type.
                        break;
                }
                // Always skip the whole field, whatever the handler read, so unknown types are
                // passed over correctly.
                currentPos += dataLength;
            }

            // Callers see null, not an empty list, when no service UUIDs were advertised.
            if (serviceUuids.isEmpty()) {
                serviceUuids = null;
            }

            return new AdvertisementData(serviceUuids, manufacturerData, serviceData,
                    advertiseFlag, txPowerLevel, localName, scanRecord);
        } catch (Exception e) {
            Log.e("ScanRecord", "unable to parse scan record: " + Arrays.toString(scanRecord));
            // As the record is invalid, ignore all the parsed results for this packet
            // and return an empty record with raw scanRecord bytes in results
            return new AdvertisementData(null, null, null, -1, Integer.MIN_VALUE, null, scanRecord);
        }
    }

    // Helper method to extract bytes from byte array.
    private static byte[] copyBytes(byte[] data, int start, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, start, b, 0, length);
        return b;
    }

    public List getServiceUuids() {
        return services;
    }

    public String getDeviceName() {
        return localName;
    }
}
