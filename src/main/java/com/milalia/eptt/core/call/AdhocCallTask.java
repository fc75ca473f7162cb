/*
 * Queued ad hoc origination that runs the same checks as the broadcast task but needs only
 * accepting. It takes a free call into the active list and starts it with the caller's type and
 * member list. If the start fails, it puts the call back and reports an error to the observer.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

/**
 * Ad hoc origination run on the event queue, with the same checks and error codes as
 * startGroupCall. The callType field holds the call type given to originateAdhocCall.
 */
final class AdhocCallTask extends EventQueue.QueuedEvent {
    private CallManagerImpl manager;
    private final int callType;
    private final String[] participants;

    AdhocCallTask(final CallManagerImpl manager, final int callType, final String[] participants) {
        super();
        this.manager = manager;
        this.callType = callType;
        this.participants = participants;
    }

    @Override
    public void process() {
        CallImpl call;

        if (!manager.accepting) {
            manager.observer.error(-1, ErrorCode.OPERATION_NOT_ALLOWED,"originateAdhocCall");
            return;
        }

        if (manager.state == CallManagerState.OFFLINE || !manager.network.isLowerLayerUp(false)) {
            manager.observer.error(-1, ErrorCode.NETWORK_OFFLINE, null);
            return;
        }
        if (manager.freeCalls.size() == 0) {
            manager.observer.error(-1, ErrorCode.MAX_CALL_LIMIT, "No free calls");
            return;
        }
        // The call is removed from freeCalls and added to activeCalls in one block under the
        // activeCalls monitor, so other code holding that lock sees both lists change together.
        synchronized (manager.activeCalls) {
            call = (CallImpl) manager.freeCalls.firstElement();
            manager.freeCalls.remove(call);
            manager.activeCalls.add(call);
        }

        if (call.startAdhocCall(manager.seqCounter, callType, participants)) {
            // Only an IDLE manager turns BUSY and is announced. A BUSY manager stays quiet, and an
            // OFFLINE one was already rejected above.
            if (manager.state == CallManagerState.IDLE) {
                manager.state = CallManagerState.BUSY;
                manager.callbacks.onStateChanged(manager.state);
            }
        } else {
            // clearState runs before the call rejoins freeCalls, so the next origination starts
            // from a reset call.
            synchronized (manager.activeCalls) {
                manager.activeCalls.remove(call);
                call.clearState();
                manager.freeCalls.add(call);
            }
            manager.observer.error(-1, ErrorCode.ORIGINATE_ADHOC_CALL_FAILURE, "Adhoc invite failed");
        }
        // startAdhocCall received the current value. The counter then advances mod 256 whether or
        // not the start succeeded.
        manager.seqCounter = (manager.seqCounter + 1) % 256;
    }
}
