package by.garvobex.dex.transfer;

/** Handles the life cycle of the parser for business purpose. */
public interface ParserCallback {
    /**
     * Inform that a frame has been checked.
     *
     * @param code 0 if the CRC matched, 1 otherwise
     */
    void onFinish(int code);

    /**
     * @return The current error code sent to the DEX server
     */
    int getErrorCode();

    /**
     * Inform that the transfer starts with an EOT byte.
     */
    void onStart();

    /**
     * Inform that the transfer is aborted.
     */
    void onAbort();
}
