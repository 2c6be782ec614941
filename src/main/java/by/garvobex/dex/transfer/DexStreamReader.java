/*
 * Reads DEX bytes from the connection's InputStream into a fresh buffer on each call. It polls
 * available() until a byte arrives or the timeout runs out, then returns whatever was collected as
 * a ReadResult. A single pushback byte, saved when a two-byte response read gets only one byte, is
 * served before any stream byte. readResponse also checks handshake replies: DLE followed by the
 * expected alternating digit is accepted, and DLE ';' triggers an ENQ and another read. An
 * optional ByteLog records each read under "R".
 */
package by.garvobex.dex.transfer;

import by.garvobex.ble.Connection;
import by.garvobex.ble.log.ByteLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the DEX byte stream from the connection.
 */
public class DexStreamReader {
  /**
   *
   * Constants
   */
  private static final byte[] digitBytes = {0x30, 0x31}; //  "0" and "1" ASCII characters
  /**
   *
   * Variables
   */
  private byte[] buffer;
  /**
   * Number of bytes collected so far; buffer.length is the requested size.
   */
  private int bufferLength;
  /**
   * -1 means no pushback; any other value is an unsigned byte from 0 to 255.
   */
  private int pushback = -1;

  private ByteLog logger;

  private final InputStream input;

  public DexStreamReader(Connection connection) {
    this.input = connection.getInputStream();
  }

  /**
   *
   * Helper
   */
  private int readInto(final byte[] buffer, final int startIndex, final int length) throws IOException {
    // The pushback byte goes first at startIndex and stream bytes follow it, so with a pushback of
    // 0x10 and length 1 the stream is not touched at all.
    int bytesRead = 0;
    int newStart = startIndex;
    if (pushback >= 0) {
      buffer[startIndex] = (byte) pushback;
      clearPushback();
      bytesRead++;
      newStart++;
    }

    if (bytesRead < length) {
      bytesRead += input.read(buffer, newStart, length);
    }
    // Logs from startIndex, so the pushback byte is included in the log.
    logRead(bytesRead, startIndex, buffer);
    return bytesRead;
  }

  /**
   * Checks response data for handshake codes.
   */
  private ReadResult resolveFrame(ReadResult read, int i, DexStreamWriter writer) {
    boolean ok = false;
    if (read.getByteAt(0) == ByteUtil.toByte(0x10) /** DLE */) {
      // The parity of i picks the expected digit: i = 3 expects '1' (0x31) and i = 4 expects '0'
      // (0x30).
      if (read.getByteAt(1) == digitBytes[i % 2]) {
        ok = true;
      } else if (read.getByteAt(1) == ByteUtil.toByte(0x3B)) {
        // Answers a DLE ';' reply with ENQ and reads again with the same i, so each further DLE
        // ';' repeats this step.
        writer.sendCode(5); // ENQ
        return readResponse(i, writer);
      } else {
        ok = false;
      }
    }
    // A first byte other than DLE leaves ok false and yields a failure.
    return ok ? read : ReadResult.failure();
  }

  private void logRead(int bytesRead, int startIndex, byte[] buffer) {
    if (logger != null) {
      byte[] bytes = new byte[bytesRead];
      System.arraycopy(buffer, startIndex, bytes, 0, bytesRead);
      logger.appendBytes("R", bytes);
    }
  }

  private void clearBuffer() {
    this.buffer = null;
    this.bufferLength = 0;
  }

  private void allocBuffer(final int bufferLength) {
    this.buffer = new byte[bufferLength];
    this.bufferLength = 0;
  }

  /**
   * Polls every 20 ms until enough bytes are available. With a timeout of 4000 that is about 200
   * polls, or roughly 4 s, before giving up. It sleeps once more before checking for a negative
   * remainder.
   */
  private void fillUntil(int requiredBytes, long timeout) throws IOException {
    while (true) {
      if (available() >= requiredBytes) {
        break;
      }
      long newTimeout = timeout -20;
      pause(20);
      if (newTimeout < 0) {
        break;
      }
      timeout = newTimeout;
    }
  }

  /**
   * Reads one byte at a time, and each byte gets the full timeout again, so n bytes can take up to
   * n timeouts. It stops early when nothing arrives in time or a read does not return exactly 1.
   */
  private void fillBuffer(final long timeout) throws IOException {
    while (bufferLength < buffer.length) {
      fillUntil(1, timeout);
      if (available() < 1) {
        break;
      }
      int bytesRead = readInto(buffer, bufferLength, 1);
      if (bytesRead == 1) {
        bufferLength = bufferLength + bytesRead;
      } else {
        break;
      }
    }
  }

  /**
   * A saved pushback counts as one available byte, so fillUntil returns at once when one is
   * waiting.
   */
  private int available() throws IOException {
    return (pushback != -1 ? 1 : 0) + input.available();
  }

  private void pause(final long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException ignore) {
      // received an interrupt
    }
  }

  private void clearPushback() {
    pushback = -1;
  }

  /**
   *
   * Main logic
   */

  /**
   * Reads a single byte.
   * 4s timeout is used.
   */
  public ReadResult readFrame() {
    // Waits up to 4000 ms for the byte.
    return readWithTimeout(1, 4000);
  }

  public ReadResult readFrame(int length) {
    return readWithTimeout(length, 4000);
  }

  /**
   * The result is a success even when fewer bytes than requested arrived, including none; only an
   * exception gives failure. The returned array stays valid after clearBuffer, because clearBuffer
   * only nulls the field.
   */
  public ReadResult readWithTimeout(int length, long timeout) {
    try {
      allocBuffer(length);
      fillBuffer(timeout);
      return ReadResult.ok(bufferLength, buffer);
    } catch (Exception read) {
      return ReadResult.failure();
    }
    finally {
      clearBuffer();
    }
  }

  public ReadResult readResponse(int i, DexStreamWriter writer) {
    // If only one byte arrives, it is saved as pushback and failure is returned, so the next read
    // sees that byte first.
    ReadResult read = readFrame(2);
    if (read.isSuccess() && (read.getLength() == 2)) {
      return resolveFrame(read, i, writer);
    } else {
      if (read.isSuccess() && (read.getLength() == 1)) {
        setPushback(read.getByteAt(0));
      }
    }
    return ReadResult.failure();
  }

  public ReadResult readWithTimeout(long timeout) {
    return readWithTimeout(1, timeout);
  }

  /**
   *
   * Setters
   */

  public void setPushback(final byte pushback) {
    // Masking keeps 0xFF as 255 rather than -1, which would otherwise read as no pushback.
    this.pushback = pushback & 0xFF;
  }

  public void setLogger(ByteLog logger) {
    this.logger = logger;
  }
}
