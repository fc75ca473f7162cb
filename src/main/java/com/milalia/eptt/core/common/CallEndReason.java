/*
 * Defines integer codes for why a call ended, numbered 0 to 19, and converts between each code and
 * its upper-case name in both directions. getName turns a code into text, while getValue parses a
 * name back into a code. The two are not exact inverses, since only getName handles UNKNOWN.
 */
package com.milalia.eptt.core.common;

public final class CallEndReason {
    /**
     * Codes run from 0 to 19 without gaps, and getName's switch needs a case for any code added
     * here.
     */
    public static final int UNKNOWN = 0;
    public static final int NO_RESOURCES = 1;
    public static final int USER_INITIATED = 2;
    public static final int UNAVAILABLE = 3;
    public static final int SIGNED_OUT = 4;
    public static final int NOT_RESPONDING = 5;
    public static final int BUSY = 6;
    public static final int LIST_NOT_SYNCED = 7;
    public static final int GROUP_FULL = 8;
    public static final int NO_PRIVS = 9;
    public static final int DND = 10;
    public static final int CIRCUIT_CALL = 11;
    public static final int CALL_DROPPED = 12;
    public static final int CRYPTO_ERROR = 13;
    public static final int SILENT = 14;
    public static final int USER_REJECT = 15;
    public static final int NO_ANSWER = 16;
    public static final int OVERRIDE = 17;
    public static final int DUPLICATE_GROUP = 18;
    public static final int REMOVED_FROM_GROUP = 19;
    
    /**
     * Returns the constant's own name. Any value outside 0 to 19 falls to the default and reads as
     * UNKNOWN, the same as code 0; for example, the -1 from a failed getValue does this.
     */
    public static String getName(int callEndReason) {
        switch (callEndReason) {
            case UNKNOWN:
                return "UNKNOWN";
            case NO_RESOURCES:
                return "NO_RESOURCES";
            case USER_INITIATED:
                return "USER_INITIATED";
            case UNAVAILABLE:
                return "UNAVAILABLE";
            case SIGNED_OUT:
                return "SIGNED_OUT";
            case NOT_RESPONDING:
                return "NOT_RESPONDING";
            case BUSY:
                return "BUSY";
            case LIST_NOT_SYNCED:
                return "LIST_NOT_SYNCED";
            case GROUP_FULL:
                return "GROUP_FULL";
            case NO_PRIVS:
                return "NO_PRIVS";
            case DND:
                return "DND";
            case CIRCUIT_CALL:
                return "CIRCUIT_CALL";
            case CALL_DROPPED:
                return "CALL_DROPPED";                
            case CRYPTO_ERROR:
                return "CRYPTO_ERROR";
            case SILENT:
                return "SILENT";
            case USER_REJECT:
                return "USER_REJECT";
            case NO_ANSWER:
                return "NO_ANSWER";
            case OVERRIDE:
                return "OVERRIDE";
            case DUPLICATE_GROUP:
                return "DUPLICATE_GROUP";
            case REMOVED_FROM_GROUP:
                return "REMOVED_FROM_GROUP";
            default:
                return "UNKNOWN";
        }
    }
    
    /**
     * Compares the name with each constant in turn, ignoring case, so "busy" and "Busy" both give
     * 6. A null name matches nothing, because equalsIgnoreCase returns false for null, and so it
     * ends at -1.
     */
    public static int getValue(String name) {
        if ("NO_RESOURCES".equalsIgnoreCase(name)) {
            return NO_RESOURCES;
        }
        else if ("USER_INITIATED".equalsIgnoreCase(name)) {
            return USER_INITIATED;
        }
        else if ("UNAVAILABLE".equalsIgnoreCase(name) || "UNAVAILAILABLE".equalsIgnoreCase(name)) {
            return UNAVAILABLE;
        }
        else if ("SIGNED_OUT".equalsIgnoreCase(name)) {
            return SIGNED_OUT;
        }
        else if ("NOT_RESPONDING".equalsIgnoreCase(name)) {
            return NOT_RESPONDING;
        }
        else if ("BUSY".equalsIgnoreCase(name)) {
            return BUSY;
        }
        else if ("LIST_NOT_SYNCED".equalsIgnoreCase(name)) {
            return LIST_NOT_SYNCED;
        }
        else if ("GROUP_FULL".equalsIgnoreCase(name)) {
            return GROUP_FULL;
        }
        else if ("NO_PRIVS".equalsIgnoreCase(name)) {
            return NO_PRIVS;
        }
        else if ("DND".equalsIgnoreCase(name)) {
            return DND;
        }
        else if ("CIRCUIT_CALL".equalsIgnoreCase(name)) {
            return CIRCUIT_CALL;
        }
        else if ("CALL_DROPPED".equalsIgnoreCase(name)) {
            return CALL_DROPPED;                
        }
        else if ("CRYPTO_ERROR".equalsIgnoreCase(name)) {
            return CRYPTO_ERROR;
        }
        else if ("SILENT".equalsIgnoreCase(name)) {
            return SILENT;
        }
        else if ("USER_REJECT".equalsIgnoreCase(name)) {
            return USER_REJECT;
        }
        else if ("NO_ANSWER".equalsIgnoreCase(name)) {
            return NO_ANSWER;
        }
        else if ("OVERRIDE".equalsIgnoreCase(name)) {
            return OVERRIDE;
        }
        else if ("DUPLICATE_GROUP".equalsIgnoreCase(name)) {
            return DUPLICATE_GROUP;
        }
        else if ("REMOVED_FROM_GROUP".equalsIgnoreCase(name)) {
            return REMOVED_FROM_GROUP;
        }          
        else {
            // Any unmatched name, including "UNKNOWN" itself, yields -1 rather than UNKNOWN (0),
            // which lets a caller tell a failed parse apart from a reported unknown reason.
            return -1;
        }
    }
}
