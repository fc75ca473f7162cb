/*
 * Defines five call states as codes 0 to 4, from idle through invite, trying and ringing to
 * in-call, and converts between each code and its upper-case name.
 */
package com.milalia.eptt.core.common;

public final class CallState {

    public static final int IDLE    = 0;
    public static final int INVITE  = 1;
    public static final int TRYING  = 2;
    public static final int RINGING = 3;
    public static final int IN_CALL = 4;

    public static final String getName(int callState) {
        switch (callState) {
            case IDLE:
                return "IDLE";
            case INVITE:
                return "INVITE";
            case TRYING:
                return "TRYING";
            case RINGING:
                return "RINGING";
            case IN_CALL:
                return "IN_CALL";
            default:
                return "Unknown";
        }
    }
    
    /**
     * Matching is exact and case-sensitive, so "ringing" gives -1, and so does the "Unknown" that
     * getName returns. A null name throws NullPointerException, because a switch on a String
     * dereferences it.
     */
    public static final int parseString(String name) {
        switch (name) {
            case "IDLE":
                return IDLE;
            case "INVITE":
                return INVITE;
            case "TRYING":
                return TRYING;
            case "RINGING":
                return RINGING;
            case "IN_CALL":
                return IN_CALL;
            default:
                return -1;
        }
    }
    
}
