/*
 * Holds the signaling retry settings: five timer values and three resend limits, all public,
 * mutable and with no checks. logTimers writes each value to the debug log.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.platform.Debug;

public final class SignalingTimers {

    /**
     * These values are stored and logged with no units or range applied here.
     */
    public int resendTimer;
    public int floorResendTimer;
    public int supervisionTimer;
    public int floorTakenPingTimer;
    public int helloResendTimer;

    /**
     * Upper limits on retries. They are plain ints with no default beyond 0.
     */
    public int maxResends;
    public int maxHelloResends;
    public int maxFloorResends;

    /**
     * Logs each field on its own line at DEBUG so the whole set can be checked.
     */
    public final void logTimers() {
        Debug.debug1(Debug.DEBUG, "resendTimer: ", resendTimer);
        Debug.debug1(Debug.DEBUG, "floorResendTimer: ", floorResendTimer);
        Debug.debug1(Debug.DEBUG, "supervisionTimer: ", supervisionTimer);
        Debug.debug1(Debug.DEBUG, "floorTakenPingTimer: ", floorTakenPingTimer);
        Debug.debug1(Debug.DEBUG, "helloResendTimer: ", helloResendTimer);
        Debug.debug1(Debug.DEBUG, "maxResends: ", maxResends);
        Debug.debug1(Debug.DEBUG, "maxHelloResends: ", maxHelloResends);
        Debug.debug1(Debug.DEBUG, "maxFloorResends: ", maxFloorResends);
    }

}
