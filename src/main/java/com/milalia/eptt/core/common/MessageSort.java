package com.milalia.eptt.core.common;

/**
 * Sort orders of a message list. 0 lists the oldest message first, any other value the newest
 * first.
 */
public final class MessageSort {

    public static final int OLDEST_FIRST = 0;
    public static final int NEWEST_FIRST = 1;

    /**
     * Any value other than OLDEST_FIRST gives "NEWEST_FIRST".
     */
    public static final String toString(int sortOrder) {
        switch (sortOrder) {
            case OLDEST_FIRST:
                return "OLDEST_FIRST";
            default:
                return "NEWEST_FIRST";
        }
    }
}
