/*
 * Queued request that adds one contact. When the queue thread processes it, it reports
 * OPERATION_NOT_ALLOWED if contacts are disabled, or NETWORK_OFFLINE if the network's lower layer
 * is down. Otherwise it submits an addContact request carrying the name to the owner's URL.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class AddContactTask extends EventQueue.QueuedEvent {
    private ContactListManager owner;
    private final String contact;
    
    AddContactTask(ContactListManager contactListManager, String contact)  {
        super();
        owner = contactListManager;
        this.contact = contact;
    }

    public final void process() {
        // The checks run at process time, so an enable flag changed after enqueueing still
        // applies.
        if (!owner.contactsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addContact");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(2);
            additionalParams.put("page", "addContact");
            additionalParams.put("name", contact);
            owner.submit(owner.url, additionalParams);
        }
    }
}
