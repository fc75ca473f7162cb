/*
 * Declares the feature key indices 0 through 21 and maps each index to its constant name through
 * the FEATURE_KEYS table. The table is indexed by the key itself, so its strings must follow the
 * numeric constants in exactly the same order.
 */
package com.milalia.eptt.core.common;

public final class FeatureKey {
    public static final int FK_REPORT_LOCATION = 0;
    public static final int FK_SHOW_MAP = 1;
    public static final int FK_ALLOW_USER_DEACTIVATE = 2;
    public static final int FK_ALLOW_LM_CONTACTS = 3;
    public static final int FK_ALLOW_LM_GROUPS = 4;
    public static final int FK_ENABLE_PM_STATS = 5;
    public static final int FK_ENABLE_ACT = 6;
    public static final int FK_MESSAGING = 7;
    public static final int FK_ADHOC_BROADCAST_CALL = 8;
    public static final int FK_ALLOW_LOCATION_DISABLE = 9;
    public static final int FK_FORCE_DUTY_MODE = 10;
    public static final int FK_SHOW_CONTACTS = 11;
    public static final int FK_SHOW_GROUPS = 12;
    public static final int FK_SHOW_RECENT = 13;
    public static final int FK_SHOW_SETTINGS = 14;
    public static final int FK_SENT_MESSAGE_STATUS = 15;
    public static final int FK_ALLOW_VOICE_RECORD = 16;
    public static final int FK_ALLOW_REFRESH = 17;
    public static final int FK_ALLOW_DND = 18;
    public static final int FK_LOC_TRACKING_ENABLED = 19;
    public static final int FK_ALLOW_PTT = 20;
    public static final int FK_SEND_DEBUG_LOG = 21;
    /**
     * Equals the length of FEATURE_KEYS (22). A new key needs a constant, a higher count and a
     * name appended at the matching index.
     */
    public static final int NUM_FEATURE_KEYS = 22;

    /**
     * Java allows the trailing comma after the last entry and it adds no element, so the array
     * holds 22 names.
     */
    public static final String FEATURE_KEYS[] = {
        "FK_REPORT_LOCATION",
        "FK_SHOW_MAP",
        "FK_ALLOW_USER_DEACTIVATE",
        "FK_ALLOW_LM_CONTACTS",
        "FK_ALLOW_LM_GROUPS",
        "FK_ENABLE_PM_STATS",
        "FK_ENABLE_ACT",
        "FK_MESSAGING",
        "FK_ADHOC_BROADCAST_CALL",
        "FK_ALLOW_LOCATION_DISABLE",
        "FK_FORCE_DUTY_MODE",
        "FK_SHOW_CONTACTS",
        "FK_SHOW_GROUPS",
        "FK_SHOW_RECENT",
        "FK_SHOW_SETTINGS",
        "FK_SENT_MESSAGE_STATUS",
        "FK_ALLOW_VOICE_RECORD",
        "FK_ALLOW_REFRESH",
        "FK_ALLOW_DND",
        "FK_LOC_TRACKING_ENABLED",
        "FK_ALLOW_PTT",
        "FK_SEND_DEBUG_LOG",
    };

    /**
     * Only the upper bound is checked: getName(21) returns "FK_SEND_DEBUG_LOG" and getName(22)
     * returns "FK_UNKNOWN". A negative key is used directly as an index and throws
     * ArrayIndexOutOfBoundsException, so callers must pass a non-negative key.
     */
    public static final String getName(int key) {
        String str;
        if (key < FEATURE_KEYS.length) {
            str = FEATURE_KEYS[key];
        } else {
            str = "FK_UNKNOWN";
        }
        return str;
    }
}
