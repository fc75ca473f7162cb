/*
 * Queued event that fetches the message list of the stored list type through the manager when
 * messaging is enabled, passing false as the second argument. When messaging is disabled it
 * reports OPERATION_NOT_ALLOWED for getMessageList instead.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

final class GetMessageListTask extends EventQueue.QueuedEvent {
        
    private MessageManagerImpl manager;
    private final int listType;
    
    GetMessageListTask(MessageManagerImpl manager, int listType) {
        this.manager = manager;
        this.listType = listType;
    }

    @Override
    public final void process() {
        if(manager.enabled == false) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"getMessageList");
            return;
        }
        manager.fetchMessageList(listType, false);
    }

}
