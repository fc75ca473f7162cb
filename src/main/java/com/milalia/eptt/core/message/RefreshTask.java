/*
 * Queued event with no enabled or pending check of its own; it simply tells the message manager to
 * refresh its status list.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.eventqueue.EventQueue;

final class RefreshTask extends EventQueue.QueuedEvent {
    
    private MessageManagerImpl manager;
    
    RefreshTask(MessageManagerImpl manager) {
        this.manager = manager;
    }
    
    @Override
    public final void process() {
        manager.refreshStatusList();
    }
}
