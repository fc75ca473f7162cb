package com.milalia.eptt.core.call;

import com.milalia.eptt.core.eventqueue.EventQueue.QueuedEvent;

/**
 * Queued event that ends a call. process runs later on the event queue, so the call state is
 * checked then, not when the event is queued.
 */
final class EndCallAction extends QueuedEvent
{
    private CallImpl controller;
    private final int index;

    /**
     * index is the index passed to Call.endCall. It may differ from controller.index.
     */
    EndCallAction(CallImpl controller,final int index) {
        this.controller = controller;
        this.index = index;
    }

    @Override
    public final void process() {
        // Ending a call that has not started reports code 36 to the call manager observer instead.
        if (!this.controller.callStarted) {
            this.controller.callManagerObserver.error(this.controller.index, 36, "EndCall");
            return;
        }
        // The user acted on the call, so it is not logged as missed.
        if (this.controller.callHistEntry != null) {
            this.controller.callHistEntry.missed = false;
        }
        // Uses the index stored at construction, not controller.index.
        this.controller.floorControl.endCall(this.index);
    }
} // EndCallAction

// end of file
