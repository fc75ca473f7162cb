/*
 * Queued event that stores a new sort order on the message manager and then redelivers the cached
 * list through the manager. When messaging is disabled, the stored order is left unchanged and
 * OPERATION_NOT_ALLOWED is reported.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

final class SetSortOrderTask extends EventQueue.QueuedEvent {
    
    private MessageManagerImpl manager;
    private final int sortOrder;
    
    SetSortOrderTask(MessageManagerImpl manager, int order) {
        this.manager = manager;
        this.sortOrder = order;
    }
    
    @Override
    public final void process() {
        if(!manager.enabled) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "setSortOrder");
            return;
        }
        
        manager.sortOrder = sortOrder;
        
        manager.deliverCachedList();
    }
    
}
