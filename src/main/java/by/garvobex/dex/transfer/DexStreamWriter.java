/*
 * Writes byte arrays to the connection's OutputStream. Each write joins the arrays into a scratch
 * buffer, clears pending input, writes, flushes, and then logs the bytes under "S". Acks alternate
 * between DLE '0' and DLE '1' by a counter: sendNextAck advances it, while sendResponse resends
 * the current ack for code 0 or sends a NAK otherwise. DexParser calls sendNextAck after a good
 * frame and sendResponse from its failure path. Any write exception becomes a shared failure
 * result, and clearInput and flush swallow IOException.
 */
package by.garvobex.dex.transfer;

import by.garvobex.ble.Connection;
import by.garvobex.ble.log.ByteLog;

import java.io.IOException;
import java.io.OutputStream;

/** Writes DEX frames and control codes to the connection */
public class DexStreamWriter {
    /**
     *
     * Constants
     */
    private static final WriteResult failure = WriteResult.failure();
    /**
     *
     * Variables
     */
    private ByteLog logger;
    /**
     * Non-null only while write is running; it is allocated there and cleared in its finally
     * block.
     */
    private byte[] buffer = null; // scratchpad
    /**
     * Index 0 is DLE '0' and index 1 is DLE '1'; toggle % 2 picks one.
     */
    private byte[][] acks = new byte[][]{
        {0x10, 0x30}, {0x10, 0x31}};

    /**
     * Starts at 1, so the first sendNextAck raises it to 2 and sends acks[0], and the next sends
     * acks[1]. After the first, sendResponse(0) resends acks[0].
     */
    private int toggle = 1;

    private final Connection connection;
    private final OutputStream output;

    public DexStreamWriter(Connection connection) {
        this.connection = connection;
        this.output = connection.getOutputStream();
    }
    /**
     *
     * Helper
     */
    private void logWrite(byte[] bytes) {
        if (logger != null) {
            logger.appendBytes("S", bytes);
        }
    }

    /**
     * Adds up the array lengths: {0x10, 0x30} plus {0x05} gives 3.
     */
    private int totalLength(byte[]... arrays) {
        int length = 0;
        for (byte[] b : arrays) {
            length += b.length;
        }
        return length;
    }

    public WriteResult sendCodeDelayed(int code) {
        delay();
        return sendCode(code);
    }

    /**
     * option must be 0 or 1, the only indexes into acks.
     */
    private WriteResult sendAckFrame(int option) {
        // Waits 10 ms, writes, then flushes.
        final WriteResult write = sendWithDelay(acks[option]);
        flush();
        return write;
    }

    /**
     * Copies the arrays back to back in argument order; buffer must already hold totalLength
     * bytes.
     */
    private void fillBuffer(byte[]... arrays) {
        int currentIndex = 0;
        for (byte[] bytes : arrays) {
            System.arraycopy(bytes, 0, buffer, currentIndex, bytes.length);
            currentIndex += bytes.length;
        }
    }

    private void clearBuffer() {
        this.buffer = null;
    }

    private void allocBuffer(int bufferLength) {
        this.buffer = new byte[bufferLength]; // scratchpad
    }

    /**
     * Each write clears the input first and flushes after. Bytes are logged only if the write did not
     * throw.
     */
    private void flushBuffer() throws IOException {
        // Any input that arrived before the write is dropped, so a reply read afterwards comes
        // after these bytes.
        clearInput();
        output.write(buffer);
        flush();
        logWrite(buffer);
    }

    private void pause(final int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignore) {
            // received an interrupt
        }
    }

    private void delay() {
        pause(10);
    }

    /**
     *
     * Main logic
     */

    public WriteResult sendNextAck() {
        // Increments first and then takes the remainder, so the ack alternates on every call.
        return sendAckFrame(++toggle % 2);
    }

    public WriteResult sendByte(byte value) {
        return write(new byte[]{value});
    }

    public WriteResult sendResponse(int code) {
        // The code comes from ParserCallback.getErrorCode through DexParser's failure path; any
        // nonzero value sends a NAK.
        return code == 0 ? sendAckFrame(toggle % 2) : sendNak();
    }

    public WriteResult sendWithDelay(byte[]... bytes) {
        delay();
        return write(bytes);
    }
    /**
     *
     * Setters
     */

    public void setLogger(ByteLog logger) {
        this.logger = logger;
    }

    public WriteResult write(byte[]... arrays) {
        try {
            allocBuffer(totalLength(arrays));
            fillBuffer(arrays);
            flushBuffer();
            // buffer is read here before finally clears it, so the success code is the number of
            // bytes sent.
            return WriteResult.success(buffer.length);
        } catch (Exception e) {
            return failure;
        }
        finally {
            clearBuffer();
        }
    }

    /**
     * Discards the input received so far, ignoring IOException.
     */
    public void clearInput() {
        try {
            connection.clearInput();
        } catch (IOException ignored) { }
    }

    private WriteResult sendNak() {
        return sendCodeDelayed(21); // NAK
    }

    public WriteResult sendCode(int code) {
        // Only the low 8 bits are kept: 5 gives 0x05, and so does 261.
        final byte output = (byte) code;
        return sendByte(output);
    }

    public void flush() {
        try {
            connection.flush();
        } catch (IOException ignored) { }
    }
}
