/*
 * Queued event that marks all messages as read. When the message cache is enabled, it changes each
 * cached UNOPENED metadata entry to OPENED and zeroes the unopened counter. Then, whether the
 * cache is enabled or not, it enqueues a MARK_ALL_AS_READ transaction. Disabled messaging reports
 * OPERATION_NOT_ALLOWED and changes nothing.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;

final class MarkAllAsReadTask extends EventQueue.QueuedEvent {

    private MessageManagerImpl manager;
    
    MarkAllAsReadTask(MessageManagerImpl manager) {
        this.manager = manager;
    }
    
    @Override
    public final void process() {
        if(!manager.enabled) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"markAllMessagesAsRead");
            return;
        }
        
        Debug.debug0(Debug.DEBUG, "MM: markAllAsRead");
                
        //mark the meta data as read,
        if(manager.platformInfo.messageCacheEnabled) {
            int i = 0;
            // Walks all cacheSize slots and skips null ones, so a partly filled cache is handled.
            for(;i < MessageManagerImpl.cacheSize; i++){
                if(manager.metaDataCache[i] != null && manager.metaDataCache[i].status == MessageMetaData.Status.UNOPENED) {
                    manager.metaDataCache[i].status = MessageMetaData.Status.OPENED;
                }
            }
            // Set straight to zero rather than counted down, because every cached unopened entry
            // was just opened. The observer is not notified of the new count here.
            manager.unopenedMessages = 0;
        }
        
        //submit the new transaction
        MessageManagerImpl.MessageTransaction temp = manager.new MessageTransaction();
        temp.type = MessagingTransactionType.MARK_ALL_AS_READ;
        temp.addPostParam("COMMAND", "MarkAllAsRead");
        manager.enqueue(temp);
    }   
}
