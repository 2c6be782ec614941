/*
 * Holds a write's outcome: a success flag plus a code that write sets to the number of bytes sent,
 * with 0 on failure.
 */
package by.garvobex.dex.transfer;

public class WriteResult {
  private final boolean success;
  private final int code;

  private WriteResult(boolean success, int code) {
      this.success = success;
      this.code = code;
  }

  public static WriteResult failure() {
    return new WriteResult(false, 0);
  }

  public static WriteResult success(int code) {
    return new WriteResult(true, code);
  }

  public boolean isSuccess() {
    return success;
  }
}
