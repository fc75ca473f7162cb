package com.milalia.eptt.core.floor;

import com.milalia.eptt.core.platform.Util;

/**
 * One-button ("hot-line") floor helper of the call manager. It drives a single group call through
 * its {@link Listener}: attach the call to a target, request and release the floor, end the call.
 * The Util is kept for the helper's timers.
 */
public class FloorControl {

    /**
     * Implemented by the call manager, which owns the call the helper drives.
     */
    public interface Listener {
        /** Start a group call to target and keep it as the helper's call. */
        void attachFloorCall(String target);

        /** End the helper's call. */
        void endFloorCall();

        void requestFloor();

        void releaseFloor();
    }

    private final Util util;

    private final Listener listener;

    public FloorControl(final Util util, final Listener listener) {
        this.util = util;
        this.listener = listener;
    }
}
