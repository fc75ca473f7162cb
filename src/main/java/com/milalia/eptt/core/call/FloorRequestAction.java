/*
 * Queued event that requests the floor on a started call after clearing the missed flag; an
 * unstarted call yields CALL_INVALID to the call manager observer.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue.QueuedEvent;

final class FloorRequestAction extends QueuedEvent
{
    private CallImpl controller;

    FloorRequestAction(CallImpl controller) {
        this.controller = controller;
    }

    @Override
    public final void process() {
        if (!this.controller.callStarted) {
            this.controller.callManagerObserver.error(this.controller.index, ErrorCode.CALL_INVALID, "FloorRequest");
            return;
        }
        if (this.controller.callHistEntry != null) {
            this.controller.callHistEntry.missed = false;
        }
        // A false return from requestFloor becomes floorDeny, but only if a call observer is
        // registered.
        if (!this.controller.floorControl.requestFloor() && this.controller.observer != null) {
            this.controller.observer.floorDeny();
        }
    }
} // FloorRequestAction
