/*
 * Queued event that ends a call with the reason given to its constructor. When processed, an
 * unstarted call is reported as CALL_INVALID to the call manager observer; otherwise the history
 * entry is marked not missed and floor control ends the call.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue.QueuedEvent;

final class EndCallAction extends QueuedEvent
{
    private CallImpl controller;
    private final int reason;

    /**
     * reason is the reason passed to Call.endCall.
     */
    EndCallAction(CallImpl controller,final int reason) {
        this.controller = controller;
        this.reason = reason;
    }

    @Override
    public final void process() {
        if (!this.controller.callStarted) {
            this.controller.callManagerObserver.error(this.controller.index, ErrorCode.CALL_INVALID, "EndCall");
            return;
        }
        // The history entry may be null, so the flag is cleared only when an entry exists.
        if (this.controller.callHistEntry != null) {
            this.controller.callHistEntry.missed = false;
        }
        // Uses the reason stored at construction.
        this.controller.floorControl.endCall(this.reason);
    }
} // EndCallAction

// end of file
