/*
 * Runs an ad hoc broadcast origination on the event queue. process() checks the manager's flags,
 * the network and the free pool, then moves a free call to the active list and starts it. If the
 * start fails, the call goes back to the free list and the observer gets an error.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

final class AdhocBroadcastTask extends EventQueue.QueuedEvent {
    private CallManagerImpl manager;
    private final String[] participants;

    AdhocBroadcastTask(final CallManagerImpl manager, final String[] participants) {
        super();
        this.manager = manager;
        this.participants = participants;
    }

    @Override
    public void process() {
        CallImpl call;
        // Both flags must be set. broadcastAllowed starts false in the manager, so broadcasts are
        // refused until setBroadcastAllowed(true) is called.
        if (!manager.accepting || !manager.broadcastAllowed) {
            manager.observer.error(-1, ErrorCode.OPERATION_NOT_ALLOWED,
                    "originateAdhocBroadcastCall");
            return;
        }
        if (manager.state == CallManagerState.OFFLINE
                || !manager.network.isLowerLayerUp(false)) {
            manager.observer.error(-1, ErrorCode.NETWORK_OFFLINE, null);
            return;
        }
        if (manager.freeCalls.size() == 0) {
            manager.observer.error(-1, ErrorCode.MAX_CALL_LIMIT, "No free calls");
            return;
        }
        synchronized (manager.activeCalls) {
            call = (CallImpl) manager.freeCalls.firstElement();
            manager.freeCalls.remove(call);
            manager.activeCalls.add(call);
        }

        if (call.startBroadcastCall(manager.seqCounter, participants)) {
            if (manager.state == CallManagerState.IDLE) {
                manager.state = CallManagerState.BUSY;
                manager.callbacks.onStateChanged(manager.state);
            }
        } else {
            synchronized (manager.activeCalls) {
                manager.activeCalls.remove(call);
                call.clearState();
                manager.freeCalls.add(call);
            }
            manager.observer.error(-1, ErrorCode.ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE, "Adhoc broadcast invite failed");
        }
        // The counter advances after the attempt whether the start succeeded or not, wrapping
        // within 0..255 (255 becomes 0). The early returns above leave it unchanged.
        manager.seqCounter = (manager.seqCounter + 1) % 256;
    }
}
