/*
 * Defines the integer codes for a session's state and converts between a code and its name.
 * getName and parseString mirror each other for codes 0 to 15, so a known state survives a round
 * trip through its name. Anything outside that set maps to "Unknown" or to -1.
 */
package com.milalia.eptt.core.common;

public final class SessionState {

    /**
     * The codes run 0 to 15 with no gaps. Adding a state means adding a case to both getName and
     * parseString, or the round trip breaks.
     */
    public static final int STOPPED = 0;
    public static final int UNREGISTERED = 1;
    public static final int REGISTERING = 2;
    public static final int AUTHENTICATING = 3;
    public static final int IDLE = 4;
    public static final int PRESENCE = 5;
    public static final int GROUP_PRESENCE = 6;
    public static final int UPDATE = 7;
    public static final int LIST_SYNC = 8;
    public static final int CONFIG_UPDATE = 9;
    public static final int PROVISION = 10;
    public static final int NETWORK_OFFLINE = 11;
    public static final int NETWORK_OFFLINE_VOICECALL = 12;
    public static final int NETWORK_OFFLINE_RADIO_OFF = 13;
    public static final int DEREGISTERING = 14;
    public static final int USER_AUTHENTICATION = 15;

    /** Return a human-readable name for the given session state */
    public static final String getName(int state) {
        // For example, 4 gives "IDLE". A code outside 0 to 15, such as 16 or -1, falls to the
        // default.
        switch(state) {
            case STOPPED:                   return "STOPPED";
            case UNREGISTERED:              return "UNREGISTERED";
            case REGISTERING:               return "REGISTERING";
            case AUTHENTICATING:            return "AUTHENTICATING";
            case IDLE:                      return "IDLE";
            case PRESENCE:                  return "PRESENCE";
            case GROUP_PRESENCE:            return "GROUP_PRESENCE";
            case UPDATE:                    return "UPDATE";
            case LIST_SYNC:                 return "LIST_SYNC";
            case CONFIG_UPDATE:             return "CONFIG_UPDATE";
            case PROVISION:                 return "PROVISION";
            case NETWORK_OFFLINE:           return "NETWORK_OFFLINE";
            case NETWORK_OFFLINE_VOICECALL: return "NETWORK_OFFLINE_VOICECALL";
            case NETWORK_OFFLINE_RADIO_OFF: return "NETWORK_OFFLINE_RADIO_OFF";
            case DEREGISTERING:             return "DEREGISTERING";
            case USER_AUTHENTICATION:       return "USER_AUTHENTICATION";

            // "Unknown" is not a case in parseString, so feeding this result back in gives -1, not
            // the original code.
            default:                        return "Unknown";
        }
    }

   /**
     * Parse a human-readable name to the corresponding session state.
     * Returns -1 on parse error.
     **/
    public static final int parseString(String s) {
        // A switch on a String compares with equals, so the match is exact and case-sensitive:
        // "idle" gives -1. A null argument throws NullPointerException instead of returning -1.
        switch (s) {
            case "STOPPED": return STOPPED;
            case "UNREGISTERED": return UNREGISTERED;
            case "REGISTERING": return REGISTERING;
            case "AUTHENTICATING": return AUTHENTICATING;
            case "IDLE": return IDLE;
            case "PRESENCE": return PRESENCE;
            case "GROUP_PRESENCE": return GROUP_PRESENCE;
            case "UPDATE": return UPDATE;
            case "LIST_SYNC": return LIST_SYNC;
            case "CONFIG_UPDATE": return CONFIG_UPDATE;
            case "PROVISION": return PROVISION;
            case "NETWORK_OFFLINE": return NETWORK_OFFLINE;
            case "NETWORK_OFFLINE_VOICECALL": return NETWORK_OFFLINE_VOICECALL;
            case "NETWORK_OFFLINE_RADIO_OFF": return NETWORK_OFFLINE_RADIO_OFF;
            case "DEREGISTERING": return DEREGISTERING;
            case "USER_AUTHENTICATION": return USER_AUTHENTICATION;
            // -1 lies outside 0 to 15, so callers can tell a parse failure apart from every real
            // state.
            default: return -1;
        }
    }
}
