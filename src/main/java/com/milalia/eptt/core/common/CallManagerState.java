/*
 * Defines three call-manager states as codes 0 to 2 (idle, busy and offline) and gives each a
 * title-case display name.
 */
package com.milalia.eptt.core.common;

public final class CallManagerState {
    public static final int IDLE                                = 0;
    public static final int BUSY                                = 1;
    public static final int OFFLINE                             = 2;
    
    /**
     * Any other code, negative or above 2, reads as "Unknown".
     */
    public static String getName(int callManagerState) {
        if (callManagerState == IDLE) {
            return "Idle";
        }
        else if (callManagerState == BUSY) {
            return "Busy";
        }
        else if (callManagerState == OFFLINE) {
            return "Offline";
        }
        else {
            return "Unknown";
        }
    }
}
