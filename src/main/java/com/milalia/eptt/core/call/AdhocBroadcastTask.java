package com.milalia.eptt.core.call;

import com.milalia.eptt.core.eventqueue.EventQueue;

/**
 * Like AdhocCallTask, but also refused with error 33 when broadcast is not allowed.
 * broadcastAllowed starts false, so setBroadcastAllowed(true) is needed first.
 */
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
        if (!manager.accepting || !manager.broadcastAllowed) {
            manager.observer.error(-1, 33,
                    "originateAdhocBroadcastCall");
            return;
        }
        if (manager.state == 2
                || !manager.network.isLowerLayerUp(false)) {
            manager.observer.error(-1, 19, null);
            return;
        }
        if (manager.freeCalls.size() == 0) {
            manager.observer.error(-1, 35, "No free calls");
            return;
        }
        synchronized (manager.activeCalls) {
            call = (CallImpl) manager.freeCalls.firstElement();
            manager.freeCalls.remove(call);
            manager.activeCalls.add(call);
        }

        // The counter advances after the attempt either way, wrapping from 255 to 0.
        if (call.startBroadcastCall(manager.seqCounter, participants)) {
            if (manager.state == 0) {
                manager.state = 1;
                manager.callbacks.onStateChanged(manager.state);
            }
        } else {
            synchronized (manager.activeCalls) {
                manager.activeCalls.remove(call);
                call.clearState();
                manager.freeCalls.add(call);
            }
            manager.observer.error(-1, 32, "Adhoc broadcast invite failed");
        }
        manager.seqCounter = (manager.seqCounter + 1) % 256;
    }
}
