/*
 * Defines the integer error codes 0 through 46 as constants and converts between each code and its
 * constant name in both directions. getName maps a number to its name and parseString maps a name
 * back to its number, so for every code c from 0 to 46, parseString(getName(c)) returns c. Numbers
 * outside that range, and names that match no constant, fall to a sentinel in each direction:
 * "UNKNOWN" from getName and -1 from parseString. The class holds no state and every member is
 * static.
 */
package com.milalia.eptt.core.common;

/**
 * Adding a code means adding a constant, raising ERROR_CODE_MAX, and adding a case to both getName
 * and parseString. A case left out of either switch makes that code read as "UNKNOWN" or parse as
 * -1.
 */
public final class ErrorCode {
    /**
     * The codes run without gaps from 0. The switch statements below need them to be compile-time
     * constants with distinct values, because a repeated value would be a duplicate case label and
     * would not compile.
     */
    public static final int AUTH_FAILURE = 0;
    public static final int SERVER_BUSY = 1;
    public static final int SOFTWARE_INVALID = 2;
    public static final int NETWORK_TIMEOUT = 3;
    public static final int NETWORK_FAILURE = 4;
    public static final int FILESYSTEM_FULL = 5;
    public static final int CONTACT_LIST_EMPTY = 6;
    public static final int GROUP_LIST_EMPTY = 7;
    public static final int CONFIG_UPDATE_FAILURE_BUSY = 8;
    public static final int CONFIG_UPDATE_FAILURE_TIMEOUT = 9 ;
    public static final int CONFIG_UPDATE_FAILURE_NO_DATA = 10 ;
    public static final int STARTUP_FAILURE = 11;
    public static final int UPDATE_SERVICE_STATE_FAILURE = 12;
    public static final int UPDATE_PRESENCE_FAILURE = 13;
    public static final int GET_GROUP_MEMBER_PRESENCE_FAILURE = 14;
    public static final int ORIGINATE_ADHOC_CALL_FAILURE = 15;
    public static final int ORIGINATE_GROUP_CALL_FAILURE = 16;
    public static final int LIST_MANAGEMENT_FAILURE = 17;
    public static final int FATAL_ERROR = 18;
    public static final int NETWORK_OFFLINE = 19;
    public static final int UNTRUSTED = 20;
    public static final int KEY_AGREE_FAILED = 21;
    public static final int VP_REQUIRED = 22;
    public static final int SECURITY_ERROR = 23;
    public static final int MESSAGING_FAILURE = 24;
    public static final int SUBSCRIPTION_TIMEOUT = 25;
    public static final int SERVER_AUTH_FAILURE = 26;
    public static final int CONFIG_UPDATE_FAILURE_PROFANITY = 27;
    public static final int ANSWER_CALL_FAILURE = 28;
    public static final int SET_CONTACT_DND_FAILURE = 29;
    public static final int SET_GROUP_DND_FAILURE = 30;
    public static final int SERVER_UNTRUSTED = 31;
    public static final int ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE = 32;
    public static final int OPERATION_NOT_ALLOWED = 33;
    public static final int LOCATION_MANAGEMENT_FAILURE = 34;
    public static final int MAX_CALL_LIMIT = 35;
    public static final int CALL_INVALID = 36;
    public static final int LIST_SYNC_FAILURE = 37;
    /**
     * The codes from 38 to 46 are the highest values, so ERROR_CODE_MAX sits directly after them.
     */
    public static final int CONFIG_UPDATE_FAILURE_INTERNAL = 38;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND = 39;
    public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED = 40;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED = 41;
    public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH = 42;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED = 43;
    public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID = 44;
    public static final int CONFIG_UPDATE_FAILURE_USER_NOT_FOUND = 45;
    public static final int CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING = 46;
    /**
     * One past the last code (46 + 1 = 47), so it works as a count or an exclusive upper bound. It
     * has no case in either switch, so getName(47) yields "UNKNOWN" and
     * parseString("ERROR_CODE_MAX") yields -1.
     */
    public static final int ERROR_CODE_MAX = 47;

    /**
     * Uses a switch rather than an array index, so any int is accepted without a bounds check,
     * negatives included. For example, getName(22) returns "VP_REQUIRED", while getName(-3) and
     * getName(47) both return "UNKNOWN".
     */
    public static String getName(int errorCode) {
        String errorName;
        // Each case assigns errorName and then breaks, so exactly one string is chosen. Without a
        // break, a matched code would fall through and end up with the next case's name.
        switch (errorCode) {
            case AUTH_FAILURE: errorName = "AUTH_FAILURE"; break;
            case SERVER_BUSY: errorName = "SERVER_BUSY"; break;
            case SOFTWARE_INVALID: errorName = "SOFTWARE_INVALID"; break;
            case NETWORK_TIMEOUT: errorName = "NETWORK_TIMEOUT"; break;
            case NETWORK_FAILURE: errorName = "NETWORK_FAILURE"; break;
            case FILESYSTEM_FULL: errorName = "FILESYSTEM_FULL"; break;
            case CONTACT_LIST_EMPTY: errorName = "CONTACT_LIST_EMPTY"; break;
            case GROUP_LIST_EMPTY: errorName = "GROUP_LIST_EMPTY"; break;
            case CONFIG_UPDATE_FAILURE_BUSY: errorName = "CONFIG_UPDATE_FAILURE_BUSY"; break;
            case CONFIG_UPDATE_FAILURE_TIMEOUT: errorName = "CONFIG_UPDATE_FAILURE_TIMEOUT"; break;
            case CONFIG_UPDATE_FAILURE_NO_DATA: errorName = "CONFIG_UPDATE_FAILURE_NO_DATA"; break;
            case STARTUP_FAILURE: errorName = "STARTUP_FAILURE"; break;
            case UPDATE_SERVICE_STATE_FAILURE: errorName = "UPDATE_SERVICE_STATE_FAILURE"; break;
            case UPDATE_PRESENCE_FAILURE: errorName = "UPDATE_PRESENCE_FAILURE"; break;
            case GET_GROUP_MEMBER_PRESENCE_FAILURE: errorName = "GET_GROUP_MEMBER_PRESENCE_FAILURE"; break;
            case ORIGINATE_ADHOC_CALL_FAILURE: errorName = "ORIGINATE_ADHOC_CALL_FAILURE"; break;
            case ORIGINATE_GROUP_CALL_FAILURE: errorName = "ORIGINATE_GROUP_CALL_FAILURE"; break;
            case LIST_MANAGEMENT_FAILURE: errorName = "LIST_MANAGEMENT_FAILURE"; break;
            case FATAL_ERROR: errorName = "FATAL_ERROR"; break;
            case NETWORK_OFFLINE: errorName = "NETWORK_OFFLINE"; break;
            case UNTRUSTED: errorName = "UNTRUSTED"; break;
            case KEY_AGREE_FAILED: errorName = "KEY_AGREE_FAILED"; break;
            case VP_REQUIRED: errorName = "VP_REQUIRED"; break;
            case SECURITY_ERROR: errorName = "SECURITY_ERROR"; break;
            case MESSAGING_FAILURE: errorName = "MESSAGING_FAILURE"; break;
            case SUBSCRIPTION_TIMEOUT: errorName = "SUBSCRIPTION_TIMEOUT"; break;
            case SERVER_AUTH_FAILURE: errorName = "SERVER_AUTH_FAILURE"; break;
            case CONFIG_UPDATE_FAILURE_PROFANITY: errorName = "CONFIG_UPDATE_FAILURE_PROFANITY"; break;
            case ANSWER_CALL_FAILURE: errorName = "ANSWER_CALL_FAILURE"; break;
            case SET_CONTACT_DND_FAILURE: errorName = "SET_CONTACT_DND_FAILURE"; break;
            case SET_GROUP_DND_FAILURE: errorName = "SET_GROUP_DND_FAILURE"; break;
            case SERVER_UNTRUSTED: errorName = "SERVER_UNTRUSTED"; break;
            case ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE: errorName = "ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE"; break;
            case OPERATION_NOT_ALLOWED: errorName = "OPERATION_NOT_ALLOWED"; break;
            case LOCATION_MANAGEMENT_FAILURE: errorName = "LOCATION_MANAGEMENT_FAILURE"; break;
            case MAX_CALL_LIMIT: errorName = "MAX_CALL_LIMIT"; break;
            case CALL_INVALID: errorName = "CALL_INVALID"; break;
            case LIST_SYNC_FAILURE: errorName = "LIST_SYNC_FAILURE"; break;
            case CONFIG_UPDATE_FAILURE_INTERNAL: errorName = "CONFIG_UPDATE_FAILURE_INTERNAL"; break;
            case CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND: errorName = "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND"; break;
            case CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED: errorName = "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED"; break;
            case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED: errorName = "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED"; break;
            case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH: errorName = "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH"; break;
            case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED: errorName = "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED"; break;
            case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID: errorName = "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID"; break;
            case CONFIG_UPDATE_FAILURE_USER_NOT_FOUND: errorName = "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND"; break;
            case CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING: errorName = "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING"; break;
            // Catches every value not listed above. "UNKNOWN" is not a constant name, so passing
            // it back to parseString gives -1.
            default: errorName = "UNKNOWN";
        }
        return errorName;
    }

    /**
     * Matches the whole name exactly and case-sensitively: "NETWORK_OFFLINE" returns 19, while
     * "network_offline" or "UNKNOWN" returns -1. A Java switch on a String dereferences it, so a
     * null name throws NullPointerException instead of returning -1.
     */
    public static int parseString(String name) {
        switch (name) {
            // Every return in this switch yields a value from 0 to 46, so any non-negative result
            // is a valid code that getName turns back into the same string.
            case "AUTH_FAILURE": return AUTH_FAILURE;
            case "SERVER_BUSY": return SERVER_BUSY;
            case "SOFTWARE_INVALID": return SOFTWARE_INVALID;
            case "NETWORK_TIMEOUT": return NETWORK_TIMEOUT;
            case "NETWORK_FAILURE": return NETWORK_FAILURE;
            case "FILESYSTEM_FULL": return FILESYSTEM_FULL;
            case "CONTACT_LIST_EMPTY": return CONTACT_LIST_EMPTY;
            case "GROUP_LIST_EMPTY": return GROUP_LIST_EMPTY;
            case "CONFIG_UPDATE_FAILURE_BUSY": return CONFIG_UPDATE_FAILURE_BUSY;
            case "CONFIG_UPDATE_FAILURE_TIMEOUT": return CONFIG_UPDATE_FAILURE_TIMEOUT;
            case "CONFIG_UPDATE_FAILURE_NO_DATA": return CONFIG_UPDATE_FAILURE_NO_DATA;
            case "STARTUP_FAILURE": return STARTUP_FAILURE;
            case "UPDATE_SERVICE_STATE_FAILURE": return UPDATE_SERVICE_STATE_FAILURE;
            case "UPDATE_PRESENCE_FAILURE": return UPDATE_PRESENCE_FAILURE;
            case "GET_GROUP_MEMBER_PRESENCE_FAILURE": return GET_GROUP_MEMBER_PRESENCE_FAILURE;
            case "ORIGINATE_ADHOC_CALL_FAILURE": return ORIGINATE_ADHOC_CALL_FAILURE;
            case "ORIGINATE_GROUP_CALL_FAILURE": return ORIGINATE_GROUP_CALL_FAILURE;
            case "LIST_MANAGEMENT_FAILURE": return LIST_MANAGEMENT_FAILURE;
            case "FATAL_ERROR": return FATAL_ERROR;
            case "NETWORK_OFFLINE": return NETWORK_OFFLINE;
            case "UNTRUSTED": return UNTRUSTED;
            case "KEY_AGREE_FAILED": return KEY_AGREE_FAILED;
            case "VP_REQUIRED": return VP_REQUIRED;
            case "SECURITY_ERROR": return SECURITY_ERROR;
            case "MESSAGING_FAILURE": return MESSAGING_FAILURE;
            case "SUBSCRIPTION_TIMEOUT": return SUBSCRIPTION_TIMEOUT;
            case "SERVER_AUTH_FAILURE": return SERVER_AUTH_FAILURE;
            case "CONFIG_UPDATE_FAILURE_PROFANITY": return CONFIG_UPDATE_FAILURE_PROFANITY;
            case "ANSWER_CALL_FAILURE": return ANSWER_CALL_FAILURE;
            case "SET_CONTACT_DND_FAILURE": return SET_CONTACT_DND_FAILURE;
            case "SET_GROUP_DND_FAILURE": return SET_GROUP_DND_FAILURE;
            case "SERVER_UNTRUSTED": return SERVER_UNTRUSTED;
            case "OPERATION_NOT_ALLOWED": return OPERATION_NOT_ALLOWED;
            case "LOCATION_MANAGEMENT_FAILURE": return LOCATION_MANAGEMENT_FAILURE;
            case "MAX_CALL_LIMIT": return MAX_CALL_LIMIT;
            // This case comes after MAX_CALL_LIMIT rather than in numeric order. The order of
            // string cases has no effect, but when checking that every constant has a case,
            // compare the two switches by name, not by position.
            case "ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE": return ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE;
            case "CALL_INVALID": return CALL_INVALID;
            case "LIST_SYNC_FAILURE": return LIST_SYNC_FAILURE;
            case "CONFIG_UPDATE_FAILURE_INTERNAL": return CONFIG_UPDATE_FAILURE_INTERNAL;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND": return CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND;
            case "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED": return CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED": return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED;
            case "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH": return CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED": return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED;
            case "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID": return CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID;
            case "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND": return CONFIG_UPDATE_FAILURE_USER_NOT_FOUND;
            case "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING": return CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING;
            // -1 lies below the lowest code, 0, so callers can test for a negative result to
            // detect an unrecognised name.
            default: return -1;
        }
    }
}
