/*
 * Defines the integer-valued feature keys 0 through 4, the bounds and defaults for their values,
 * and a name table indexed by key. getName turns a key into its constant name. getValidValue
 * checks a value against the range for its key and replaces anything outside that range with the
 * key's default, rather than moving it to the nearer bound.
 */
package com.milalia.eptt.core.common;

public final class FeatureKeyInt {
    public static final int FK_DEFAULT_VIEW = 0;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD = 1;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD = 2;
    public static final int FK_CALL_PRIORITY = 3;
    public static final int FK_MESSAGE_PURGE_TIME = 4;
    public static final int NUM_FEATURE_KEYS = 5;

    // 0 = contacts 1 = groups  2 = messages  3 = maps  4 = recent
    public static final int FK_DEFAULT_VIEW_CONTACTS = 0;
    public static final int FK_DEFAULT_VIEW_GROUPS = 1;
    public static final int FK_DEFAULT_VIEW_MESSAGES = 2;
    public static final int FK_DEFAULT_VIEW_MAPS = 3;
    public static final int FK_DEFAULT_VIEW_RECENT = 4;
    /**
     * Exclusive upper bound, so the valid view values are 0 to 4.
     */
    public static final int FK_DEFAULT_VIEW_SIZE = 5;

    /**
     * getValidValue returns this only for a negative key, which passes the key < length test but
     * matches no case.
     */
    public static final int FK_INVALID_VALUE = -1;

    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MIN = 30;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MAX = 255;
    /**
     * The default equals the maximum, so any rejected sample period, whether too low or too high,
     * becomes 255.
     */
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT = FK_LOC_TRACKING_SAMPLE_PERIOD_MAX;

    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MIN = 5;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MAX = 12;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT = 10;

    public static final int FK_MESSAGE_PURGE_TIME_DEFAULT = 0;

    public static final String FEATURE_KEYS[] = new String[] {
        "FK_DEFAULT_VIEW",
        "FK_LOC_TRACKING_SAMPLE_PERIOD",
        "FK_LOC_TRACKING_REPORT_PERIOD",
        "FK_CALL_PRIORITY",
        "FK_MESSAGE_PURGE_TIME",
    };

    /**
     * Follows the same bounds rule as FeatureKey.getName: a key of 5 or more gives
     * "FK_INT_UNKNOWN", and a negative key throws ArrayIndexOutOfBoundsException.
     */
    public static final String getName(int key) {
        String str;
        if (key < FEATURE_KEYS.length) {
            str = FEATURE_KEYS[key];
        } else {
            str = "FK_INT_UNKNOWN";
        }
        return str;
    }

    // Keys past the end of the table pass the value through unchanged.
    public static final int getValidValue(int key, int value) {
        int v = value;
        if (key < FEATURE_KEYS.length) {
            switch (key) {
            case FK_DEFAULT_VIEW:
                if (value >= 0 && value < FK_DEFAULT_VIEW_SIZE) {
                    v = value;
                } else {
                    // An out-of-range view such as 7 or -1 falls back to contacts (0).
                    v = FK_DEFAULT_VIEW_CONTACTS;
                }
                break;

            case FK_LOC_TRACKING_SAMPLE_PERIOD:
                if (value >= FK_LOC_TRACKING_SAMPLE_PERIOD_MIN &&
                        value <= FK_LOC_TRACKING_SAMPLE_PERIOD_MAX) {
                    v = value;
                } else {
                    // For example, 100 is kept, while both 20 and 300 become 255.
                    v = FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT;
                }
                break;

            case FK_LOC_TRACKING_REPORT_PERIOD:
                if (value >= FK_LOC_TRACKING_REPORT_PERIOD_MIN &&
                        value <= FK_LOC_TRACKING_REPORT_PERIOD_MAX) {
                    v = value;
                } else {
                    // Out-of-range values are replaced, not moved to the nearer bound: 4 becomes
                    // 10 rather than the minimum 5, and 13 becomes 10 rather than 12.
                    v = FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT;
                }
                break;

            case FK_CALL_PRIORITY:
                // Priority accepts 0 to 3 inclusive, so 4 or -2 becomes 1.
                if (value >= 0 && value <= 3) {
                    v = value;
                } else {
                    v = 1;
                }
                break;

            case FK_MESSAGE_PURGE_TIME:
                // Any non-negative purge time is kept, however large; only a negative value such
                // as -5 resets to 0.
                if (value >= 0) {
                    v = value;
                } else {
                    v = FK_MESSAGE_PURGE_TIME_DEFAULT;
                }
                break;

            default:
                v = FK_INVALID_VALUE;
                break;
            }
        }
        return v;
    }
}
