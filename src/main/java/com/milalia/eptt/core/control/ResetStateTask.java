package com.milalia.eptt.core.control;

import com.milalia.eptt.core.eventqueue.EventQueue;

/**
 * Queued task; it changes the controller's DND flags and idle processor only when the queue
 * processes it.
 */
final class ResetStateTask extends EventQueue.QueuedEvent {
    
    private CoreMain controller;
    
    ResetStateTask(CoreMain controller) {
        this.controller = controller;
    }
    
    @Override
    public final void process() {
        // Flag contact and group DND as pending, then reset the idle processor.
        controller.contactDndPending = true;
        controller.groupDndPending = true;
        controller.idleProc.reset();
    }
}
