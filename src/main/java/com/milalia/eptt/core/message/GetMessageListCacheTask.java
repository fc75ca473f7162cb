/*
 * Queued event that asks the message manager to deliver its cached message list if messaging is
 * enabled. Otherwise the observer gets OPERATION_NOT_ALLOWED, tagged getMessageListCache.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

final class GetMessageListCacheTask extends EventQueue.QueuedEvent {

    private MessageManagerImpl manager;
    
    GetMessageListCacheTask(MessageManagerImpl manager) {
        this.manager = manager;
    }
    
    @Override
    public final void process() {
        if(manager.enabled == false) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"getMessageListCache");
            return;
        }
        manager.deliverCachedList();
    }

}
