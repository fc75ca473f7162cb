/*
 * Queued event that applies one message's status change locally and then reports it to the server.
 * A DELETED status purges the message from both caches when caching is on. Any other status
 * updates the cached metadata when it is present. Unopened counts are adjusted and pushed to the
 * observer along the way. A STATUS_MESSAGE transaction is enqueued unless the cached metadata
 * already held the same status.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;

final class StatusMessageTask extends EventQueue.QueuedEvent {

    private MessageManagerImpl manager;
    private final int messageId;
    private final int status;
    
    StatusMessageTask(MessageManagerImpl manager, int messageId, int status) {
        this.manager = manager;
        this.messageId = messageId;
        this.status = status;
    }
    
    @Override
    public final void process() {
        if(!manager.enabled) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED,"statusMessage");
            return;
        }
        Debug.debug3(Debug.DEBUG, "MM: statusMessage: mid=", Integer.toString(messageId), ", status=", Integer.toString(status));
        
        // May be null when the metadata is not cached; each branch below checks for that before
        // using it.
        MessageMetaData temp = manager.findCachedMetaData(messageId);
        
        boolean submitStatusUpdate = true;
        
        if(status == MessageMetaData.Status.DELETED) {
            if(manager.platformInfo.messageCacheEnabled) {
                
                //update the cached unopened count
                if(temp != null && temp.status == MessageMetaData.Status.UNOPENED
                        && manager.unopenedMessages > 0) {
                    manager.unopenedMessages--;
                    manager.observer.notify(manager.totalMessages - 1, manager.unopenedMessages);
                }
                
                //clean up the caches for this message
                manager.removeFromMessageCache( messageId );
                manager.removeFromMetaDataCache( messageId );
            
            }
            
        } else if(temp != null) {
            
            // A repeated status suppresses the server transaction. A change to OPENED with caching
            // on also decrements the unopened count, and the total is reported unchanged.
            if(temp.status != status) {
                //only do this if the status is actually new
                temp.status = status;
            
                //check to update the unopened count
                if(manager.platformInfo.messageCacheEnabled
                        && status == MessageMetaData.Status.OPENED
                        && manager.unopenedMessages > 0) {
                    manager.unopenedMessages--;
                    manager.observer.notify(manager.totalMessages, manager.unopenedMessages);
                }
            } else {
                Debug.debug1(Debug.DEBUG, "MM: Status unchanged for mid: ", Integer.toString(messageId));
                submitStatusUpdate = false;
            }
        } //else we dont have the meta data, just send
        
        if(submitStatusUpdate) {
            MessageManagerImpl.MessageTransaction temp2 = manager.new MessageTransaction();
            temp2.type = MessagingTransactionType.STATUS_MESSAGE;
            temp2.messageId = messageId;
            temp2.addPostParam("COMMAND", "StatusMessage");
            temp2.addPostParam("MID",Integer.toString(messageId));
            temp2.addPostParam("STATUS", MessageMetaData.Status.toString(status));
            manager.enqueue(temp2);
        }
    }
}
