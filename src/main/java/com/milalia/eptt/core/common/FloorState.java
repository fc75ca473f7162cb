/*
 * Declares floor state codes as plain int constants 0 through 6, with no name lookup or count
 * constant.
 */
package com.milalia.eptt.core.common;

public final class FloorState {
    public static final int IDLE = 0;
    public static final int REQUEST = 1;
    public static final int GRANTED = 2;
    public static final int TAKEN = 3;
    public static final int GRANTED_IMPLICIT = 4;
    public static final int RELEASE = 5;
    public static final int REQUEST_OVERRIDE = 6;
}
