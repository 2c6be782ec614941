/*
 * Holds the outcome of a read: a success flag, the count of valid bytes and the buffer. The count
 * can be smaller than the buffer's length. A failure carries a count of 0 and null data, so
 * getByteAt and getData only make sense after isSuccess.
 */
package by.garvobex.dex.transfer;

public class ReadResult {
  private final boolean success;
  private final int length;
  private final byte[] data;

  private ReadResult(final boolean success, final int length, final byte[] data) {
    this.success = success;
    this.length = length;
    this.data = data;
  }

  /**
   * @param length bytes read
   * @param data the read buffer
   * @return read result
   */
  static ReadResult ok(final int length, final byte[] data) {
    return new ReadResult(true, length, data);
  }

  static ReadResult failure() {
    return new ReadResult(false, 0, null);
  }

  /**
   * Checks only the array bounds, not length, so an unfilled slot past length reads as 0.
   */
  public byte getByteAt(int index) {
    return data[index];
  }

  public boolean isSuccess() {
    return success;
  }

  public int getLength() {
    return length;
  }

  public byte[] getData() {
    return data;
  }
}
