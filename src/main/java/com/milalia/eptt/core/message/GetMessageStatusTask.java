/*
 * Queued event that requests the delivery-state details of one message id, gated on the manager's
 * refreshPending flag. It enqueues a GET_MESSAGE_STATE transaction unless one for the same id is
 * already queued. If one is already queued, it only restarts the manager's transaction processing,
 * and only when the processor is idle or backing off.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;

final class GetMessageStatusTask extends EventQueue.QueuedEvent {
    
    private MessageManagerImpl manager;
    private final int messageId;
    
    GetMessageStatusTask(MessageManagerImpl manager, int messageId) {
        this.manager = manager;        
        this.messageId = messageId;
    }
    
    @Override
    public final void process() {
        if(!manager.refreshPending) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"getMessageDeliveryStatus");
            return;
        }
        
        Debug.debug0(Debug.DEBUG, "MM: getMessageStatus");
        
        //first try the transaction already queued list, dont have more than one queued at a time
        if(!manager.isTransactionQueued(MessagingTransactionType.GET_MESSAGE_STATE, messageId)){
            Debug.debug1(Debug.DEBUG, "MM: GetMessageState: ", Integer.toString(messageId));
            MessageManagerImpl.MessageTransaction temp = manager.new MessageTransaction();
            temp.type = MessagingTransactionType.GET_MESSAGE_STATE;
            temp.messageId = messageId;
            temp.addPostParam("COMMAND", "GetMessageStateDetails");
            temp.addPostParam("MID",Integer.toString(messageId));
            manager.enqueue(temp);
            return;
        }
        
        // No duplicate is added. When the processor is IDLE or BACKOFF, the backoff timer is
        // cancelled before kick, so the queued request is retried now rather than after the delay.
        // In any other state nothing is done, because the processor is already working.
        if(manager.getState() == TransactionProcessorState.IDLE
                || manager.getState() == TransactionProcessorState.BACKOFF) {
            Debug.debug2(Debug.DEBUG, "MM: GetMessageStatus: ", Integer.toString(messageId), " already queued. Kicking trans proc");

            //try to kick off the transaction
            manager.cancelBackoffTimer();
            manager.kick();
        }
    }
}
