/*
 * Defers a group-call origination to the event queue. process() calls the manager's startGroupCall
 * and discards the returned call, so failures reach only the observer.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.eventqueue.EventQueue;

final class GroupCallTask extends EventQueue.QueuedEvent {
    private CallManagerImpl manager;
    private final String target;

    GroupCallTask(final CallManagerImpl manager, final String target) {
        super();
        this.manager = manager;
        this.target = target;
    }

    @Override
    public void process() {
        manager.startGroupCall(target);
    }
}
