/*
 * Integer codes for the states a transaction processor moves through, with getName turning a code
 * into a label for logs.
 */
package com.milalia.eptt.core.common;

/**
 * States of a TransactionProcessor.
 */
public final class TransactionProcessorState {

    public static final int IDLE          = 0;
    public static final int PROCESSING    = 1;
    public static final int PAUSED        = 2;
    /**
     * ContactListSync.start resumes from PAUSE_PENDING as well as PAUSED, so a pause that has not
     * yet taken effect can still be undone.
     */
    public static final int PAUSE_PENDING = 3;
    public static final int BACKOFF       = 4;

    /**
     * Any value outside 0 to 4 gives "Unknown".
     */
    public static final String getName(int state) {
        switch (state) {
            case IDLE:
                return "IDLE";
            case PROCESSING:
                return "PROCESSING";
            case PAUSED:
                return "PAUSED";
            case PAUSE_PENDING:
                return "PAUSE_PENDING";
            case BACKOFF:
                return "BACKOFF";
            default:
                return "Unknown";
        }
    }
}
