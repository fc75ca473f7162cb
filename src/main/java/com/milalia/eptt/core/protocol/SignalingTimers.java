package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.platform.Debug;

/**
 * Mutable holder for timer values and resend limits. Every field stays 0 until assigned, and no
 * units or ranges are enforced here.
 */
public final class SignalingTimers {

    public int resendTimer;
    public int floorResendTimer;
    public int supervisionTimer;
    public int floorTakenPingTimer;
    public int helloResendTimer;

    public int maxResends;
    public int maxHelloResends;
    public int maxFloorResends;

    /**
     * Writes each field on its own line at debug level 8.
     */
    public final void logTimers() {
        Debug.debug1(8, "resendTimer: ", resendTimer);
        Debug.debug1(8, "floorResendTimer: ", floorResendTimer);
        Debug.debug1(8, "supervisionTimer: ", supervisionTimer);
        Debug.debug1(8, "floorTakenPingTimer: ", floorTakenPingTimer);
        Debug.debug1(8, "helloResendTimer: ", helloResendTimer);
        Debug.debug1(8, "maxResends: ", maxResends);
        Debug.debug1(8, "maxHelloResends: ", maxHelloResends);
        Debug.debug1(8, "maxFloorResends: ", maxFloorResends);
    }

}
