package by.garvobex.dex.transfer;

import java.util.Arrays;

/**
 * DEX packet parser.
 */
public class DexParser {
    /**
     * Each buffer holds 8192 bytes. A frame that would exceed either one aborts the transfer.
     */
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Byte buffer that is used for packet scanning and error detection.
     **/
    private byte[] scanBuffer = new byte[BUFFER_SIZE];
    /**
     * Byte buffer that is used to cache the printable received data
     **/
    private byte[] dataBuffer = new byte[BUFFER_SIZE];
    /**
     * Current scan buffer index
     */
    private int scanPos = 0;
    /**
     * Current data buffer index
     */
    private int dataPos = 0;

    private final DexStreamWriter writer;
    private final ParserCallback callback;
    private final DexStreamReader reader;

    private final String receiveIdPattern;
    private final String sendIdPattern;

    /**
     * Running CRC over the frame body. Once the two trailing CRC bytes are folded in, zero means a
     * match.
     */
    private int crc = 0;
    /**
     * Any state other than READ_DEX is final and turns parse() into a no-op.
     */
    private ParseState state = ParseState.READ_DEX;

    private final DexCrc checksum;

    public DexParser(DexStreamWriter writer, DexStreamReader reader, DexCrc checksum, ParserCallback callback, String receiveIdPattern, String sendIdPattern) {
        this.writer = writer;
        this.reader = reader;
        this.checksum = checksum;
        this.callback = callback;
        this.receiveIdPattern = receiveIdPattern;
        this.sendIdPattern = sendIdPattern;
    }

    /**
     * Discards the last bytes from the scan buffer
     *
     * @param count The number of bytes
     */
    private void discard(final int count) {
        // Requires count <= scanPos. The freed slots are zeroed before the position moves back.
        Arrays.fill(scanBuffer, scanPos - count, scanPos, ByteUtil.toByte(0)); // reset bytes to ZERO
        scanPos -= count;
    }

    /**
     * Detect the end of transmission character
     *
     * @param data The data
     * @return TRUE if EOT character is detected, otherwise false
     */
    private boolean isEot(final byte data) {
        return data == ByteUtil.toByte(0x04);
    }

    /**
     * Processes each byte of the current frame
     *
     * @param data The current data byte
     */
    private void processByte(byte data) {
        // An ENQ as the very first byte of a frame aborts the transfer.
        if ((scanPos == 0) && (data == ByteUtil.toByte(0x05))) {
            fail();
        } else if (isHeaderByte(data)) {
            // Checked before appending so neither buffer is written past its end.
            if ((scanPos >= scanBuffer.length) || (dataPos >= dataBuffer.length)) {
                fail();
                return;
            }
            // The CRC covers the raw byte, not the normalized one kept in the scan buffer.
            crc = DexCrc.updateCrc(crc, data);
            appendScan(normalize(data));
            // Only printable ASCII, LF and CR reach the data buffer. Bytes 0x80 and above are
            // negative here and are excluded.
            if (((data >= 0x20) && (data <= 0x7e)) || (data == 0x0A) || (data == 0x0D)) {
                appendData(data);
            }
            // scanPos is at least 3 here, so looking two bytes back stays in range.
            if (isFrameEnd()) {
                handleFrame();
            } else {
                handleTail();
            }
        }
    }

    /**
     * Collects the frame header (DLE followed by STX or SOH) into the scan buffer
     *
     * @param data The current data byte
     * @return TRUE if the byte follows a complete frame header, otherwise false
     */
    private boolean isHeaderByte(final byte data) {
        // Returns false for the two header bytes themselves, so they are stored but not
        // checksummed. Bytes that arrive before a complete header are dropped.
        boolean isHeaderByte = false;
        if ((scanPos == 0) && (data == ByteUtil.toByte(0x10))) {
            appendScan(data);
        } else if ((scanPos == 1) && ((data == ByteUtil.toByte(0x02)) || (data == ByteUtil.toByte(0x01)))) {
            appendScan(data);
        } else if ((scanPos >= 2) && (scanBuffer[0] == ByteUtil.toByte(0x10))
            && ((scanBuffer[1] == ByteUtil.toByte(0x02)) || (scanBuffer[1] == ByteUtil.toByte(0x01)))) {
            isHeaderByte = true;
        }
        return isHeaderByte;
    }

    /**
     * Normalizes the DEX data: <ul>
     * <li>Replaces the NUL character with a SPACE character</li>
     * <li>Replaces the `255` character with a SPACE character</li>
     * </ul>
     *
     * @param data The raw data byte
     * @return the character stored in the scan buffer
     */
    private byte normalize(final byte data) {
        byte result = data;
        // Masking with 0xFF compares unsigned, so the signed byte -1 counts as 255.
        if ((result == ((byte) 0)) || ((result & 0xFF) == 255)) {
            result = ((byte) 32);
        }
        return result;
    }

    /**
     * Checks whether or not the transfer has finished
     *
     * @return TRUE if reading is over, otherwise false
     */
    private boolean isFinished() {
        return state != ParseState.READ_DEX;
    }

    /**
     * Signal start of a new DEX packet
     */
    private void signalStart() {
        callback.onStart();
    }

    /**
     * Appends a byte to the scan buffer
     *
     * @param data The current byte
     */
    private void appendScan(byte data) {
        scanBuffer[scanPos] = data;
        scanPos++;
    }

    /**
     * Appends the current data byte to the user data buffer
     *
     * @param data The current data byte
     */
    private void appendData(byte data) {
        dataBuffer[dataPos] = data;
        dataPos++;
    }

    /**
     * Detects the end of the current packet (DLE followed by ETB or ETX)
     *
     * @return TRUE is packet end is detected, otherwise false
     */
    private boolean isFrameEnd() {
        // Reads the two most recent bytes, older one first: DLE, then ETB or ETX.
        final byte previous = scanBuffer[scanPos - 2];
        final byte last = scanBuffer[scanPos - 1];
        return (previous == ByteUtil.toByte(0x10)) && ((last == ByteUtil.toByte(0x17)) || (last == ByteUtil.toByte(0x03)));
    }

    /**
     * Reads the two CRC bytes and checks the current frame
     */
    private void handleFrame() {

        // The frame end bytes are already in the CRC. The next two bytes must bring it to zero,
        // and fewer than two within the timeout aborts.
        ReadResult read = reader.readFrame(2);
        if (read.isSuccess() && (read.getLength() == 2)) {
            crc = DexCrc.updateCrcFrame(crc, read.getByteAt(0));
            crc = DexCrc.updateCrcFrame(crc, read.getByteAt(1));
            if (crc == 0) {
                // The callback hears the result before the reply is sent.
                callback.onFinish(0);
                succeed();
            } else {
                callback.onFinish(1);
                fail();
            }
        } else {
            fail();
        }
    }

    /**
     * Checks for exit codes in the trailer
     */
    private void handleTail() {
        // DLE ENQ aborts. DLE 0x16 is removed from the scan buffer but stays in the CRC.
        final byte previous = scanBuffer[scanPos - 2];
        final byte last = scanBuffer[scanPos - 1];
        if ((previous == ByteUtil.toByte(0x10)) && (last == ByteUtil.toByte(0x05))) {
            fail();
        } else if ((previous == ByteUtil.toByte(0x10)) && (last == ByteUtil.toByte(0x16))) {
            discard(2);
        }
    }

    /**
     * Report error to the DEX server
     */
    private void fail() {
        // onAbort runs before getErrorCode is read. The reply is written between clearInput(), which
        // drops stale input, and flush(). The state is set last, whatever the send
        // result.
        callback.onAbort();
        writer.clearInput();
        writer.sendResponse(callback.getErrorCode());
        writer.flush();
        state = ParseState.DONE_WITH_ERROR;
    }

    /**
     * Report success the DEX server
     */
    private void succeed() {
        // A matched CRC ends in DONE_WITH_ERROR if the ACK cannot be written.
        writer.clearInput();
        WriteResult write = writer.sendNextAck();
        writer.flush();
        state = write.isSuccess() ? ParseState.DONE_SUCCESSFUL : ParseState.DONE_WITH_ERROR;
    }

    /**
     * @return The current packet state
     */
    public ParseState getState() {
        return state;
    }

    /**
     * @return The currently received DEX data
     */
    public byte[] getData() {
        // Returns a copy of the printable bytes received so far, or an empty array when there are
        // none.
        byte[] data = new byte[dataPos];
        if (dataPos > 0) {
            System.arraycopy(dataBuffer, 0, data, 0, dataPos);
        }
        return data;
    }

    /**
     * Parse until all bytes are consumed
     *
     * @return The current packet state
     */
    public ParseState parse() {
        // After the transfer ends, further calls return the final state without reading.
        if (isFinished()) {
            return state;
        }
        // Reads at most one byte, waiting up to 4 s, so one call consumes at most one byte.
        ReadResult frame = reader.readFrame();
        final int length = frame.getLength();
        // A timeout with no byte aborts the whole transfer.
        if (!frame.isSuccess() || (length < 1)) {
            fail();
            return state;
        }
        final byte[] data = frame.getData();
        for (int index = 0; index < length; index++) {
            final byte rawByte = data[index];
            // An EOT while no frame is in progress only signals start and is never parsed.
            if ((index == 0) && (scanPos == 0) && isEot(rawByte)) {
                signalStart();
            } else {
                processByte(rawByte);
            }
        }
        return state;
    }
}
