/*
 * Defines two string-valued feature key indices with a name lookup table, plus a check that
 * rejects null, empty and "0" as group names.
 */
package com.milalia.eptt.core.common;

public final class FeatureKeyString {
    public static final int FK_TOOLBAR_EMERGENCY_CALL = 0;
    public static final int FK_TOOLBAR_REQUEST_TO_TALK = 1;
    public static final int NUM_FEATURE_KEYS = 2;

    public static final String INVALID_GROUP_NAME = "0";

    public static final String FEATURE_KEYS[] = new String[] {
        "FK_TOOLBAR_EMERGENCY_CALL",
        "FK_TOOLBAR_REQUEST_TO_TALK",
    };

    public static final String getName(int key) {
        String str;
        if (key < FEATURE_KEYS.length) {
            str = FEATURE_KEYS[key];
        } else {
            str = "FK_STR_UNKNOWN";
        }
        return str;
    }

    /**
     * Compares with equals, so only the exact string "0" is rejected; "00" and " " both pass.
     */
    public static final boolean isValidGroupNameFormat(String name) {
        return (name != null) && (name.length() > 0) && !name.equals(INVALID_GROUP_NAME);
    }

}
