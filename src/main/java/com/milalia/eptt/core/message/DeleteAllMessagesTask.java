/*
 * Queued event that, when the message manager is enabled, enqueues a DELETE_ALL transaction
 * carrying COMMAND=DeleteAll. Otherwise it reports OPERATION_NOT_ALLOWED to the manager's observer
 * and stops. This event changes no local cache state.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;

final class DeleteAllMessagesTask extends EventQueue.QueuedEvent {
    
    private MessageManagerImpl manager;
    
    DeleteAllMessagesTask(MessageManagerImpl manager) {
        this.manager = manager;
    }
    
    @Override
    public final void process() {
        // Checked when the queue runs this event rather than at construction, so the manager's
        // state at that later moment decides the outcome.
        if(!manager.enabled) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"deleteAllMessages");
            return;
        }
        
        Debug.debug0(Debug.DEBUG, "MM: deleteAllMessages");
        
        //just send the server transaction, and let it fail or not
        
        //submit the new transaction
        MessageManagerImpl.MessageTransaction temp = manager.new MessageTransaction();
        temp.type = MessagingTransactionType.DELETE_ALL;
        temp.addPostParam("COMMAND", "DeleteAll");
        manager.enqueue(temp);
    }   
}
