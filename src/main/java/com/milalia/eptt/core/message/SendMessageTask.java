/*
 * Queued event that turns a Message into a SEND_MESSAGE transaction when messaging is enabled. The
 * template id is always sent. Group and contact recipients are added only when they are non-null,
 * and text and image bodies only when the message type bits select them. The finished transaction
 * is then enqueued on the manager.
 */
package com.milalia.eptt.core.message;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;

final class SendMessageTask extends EventQueue.QueuedEvent {
    
    private MessageManagerImpl manager;
    private final Message message;
    
    SendMessageTask(MessageManagerImpl manager, Message message) {
        this.manager = manager;        
        this.message = message;
    }
    
    @Override
    public final void process() {
        if(!manager.enabled) {
            manager.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "sendMessage");
            return;
        }
        
        MessageManagerImpl.MessageTransaction temp = manager.new MessageTransaction();
        temp.type = MessagingTransactionType.SEND_MESSAGE;
        temp.addPostParam("COMMAND", "SendMessage");
        temp.addPostParam("TEMPLATEID", Integer.toString(message.templateId));
        
        if(message.receiverGroup != null) {
            temp.addPostParam("TOGROUP", message.receiverGroup);
            Debug.debug1(Debug.DEBUG, "MM: SendMessage to ", message.receiverGroup);
        }
        
        if(message.receiverContacts != null) {
            // Contacts are joined with commas and no trailing separator, so a, b, c becomes a,b,c;
            // an empty array yields an empty TOCONTACTS value.
            String list = "";
            
            int i = 0;
            for(; i < message.receiverContacts.length; i++) {
                if(i > 0) list = list + ",";
                list = list + message.receiverContacts[i];
            }
            
            temp.addPostParam("TOCONTACTS", list);
            
            Debug.debug1(Debug.DEBUG, "MM: SendMessage to ", list);
        }
        
        // Bit 1 of type selects a text body and bit 2 an image body. Type 3 sends both, and type 0
        // sends neither.
        if((message.type & 1) == 1) {
            temp.addPostParam("TEXTMSG", message.message);
        }
        
        if((message.type & 2) == 2) {
            temp.addPostParam("IMAGEMSG", message.imageMessage);
        }
        
        manager.enqueue(temp);
    }
}
