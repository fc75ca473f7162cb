/*
 * Queued event that delivers one message by id and prefers the manager's cache. When messaging is
 * enabled, a cached copy goes straight to the observer. Otherwise a GET_MESSAGE transaction is
 * enqueued, unless one for that id is already queued; in that case an idle or backing-off
 * processor is restarted instead.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;

final class GetMessageTask extends EventQueue.QueuedEvent {
 
    private MessageManagerImpl manager;
    private final int messageId;
    
    GetMessageTask(MessageManagerImpl manager, int messageId) {
        this.manager = manager;
        this.messageId = messageId;
    }
    
    @Override
    public final void process() {
        if(manager.enabled == false) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"getMessage");
            return;
        }
        
        //first see if this message is already cached
        Message temp = manager.getCachedMessage(messageId);

        // A cache hit returns before any transaction check, so no network request is made for
        // messages already held.
        if(temp != null){
            manager.observer.message(temp);
            return;
        }
        
        //then we want to not get a duplicate transaction for the same message
        if(!manager.isTransactionQueued(MessagingTransactionType.GET_MESSAGE, messageId)) {
            Debug.debug1(Debug.DEBUG, "MM: GetMessage: ", Integer.toString(messageId));
            MessageManagerImpl.MessageTransaction temp2 = manager.new MessageTransaction();
            temp2.type = MessagingTransactionType.GET_MESSAGE;
            temp2.messageId = messageId;
            temp2.addPostParam("COMMAND", "GetMessage");
            temp2.addPostParam("MID",Integer.toString(messageId));
            manager.enqueue(temp2);
            return;
        }
        
        // Cancelling the backoff timer before kick makes the already-queued transaction run
        // immediately instead of waiting out the delay. Processor states other than IDLE and
        // BACKOFF are left alone, so a running transaction is not disturbed.
        if(manager.getState() == TransactionProcessorState.IDLE
                || manager.getState() == TransactionProcessorState.BACKOFF) {
            Debug.debug2(Debug.DEBUG, "MM: GetMessage: ", Integer.toString(messageId), " already queued. Kicking trans proc");

            //try to kick off the transaction
            manager.cancelBackoffTimer();
            manager.kick();
        
        }
    }
}
