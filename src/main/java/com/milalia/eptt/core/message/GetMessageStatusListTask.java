/*
 * Queued event that asks the manager to request the message status list. It is gated on
 * refreshPending rather than enabled, and reports OPERATION_NOT_ALLOWED when no refresh is
 * pending.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

final class GetMessageStatusListTask extends EventQueue.QueuedEvent {
    
    private MessageManagerImpl manager;
    
    GetMessageStatusListTask(MessageManagerImpl manager) {
        this.manager = manager;
    }
    
    @Override
    public final void process() {
        if(!manager.refreshPending) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"getMessageStatusList");
            return;
        }
        
        manager.requestStatusList();
    }

}
