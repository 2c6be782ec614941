package by.garvobex.dex.transfer;

/** Represents the state of the current DEX parser */
public enum ParseState {
    /**
     * Transfer and parsing in progress
     */
    READ_DEX,
    /**
     * Transfer finished successfully
     */
    DONE_SUCCESSFUL,
    /**
     * Transfer finished and failed
     */
    DONE_WITH_ERROR
}
