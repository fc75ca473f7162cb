/*
 * Queued reply to a contact-add request. At process time it reports OPERATION_NOT_ALLOWED when
 * contacts are disabled, or NETWORK_OFFLINE when the network's lower layer is down. Otherwise it
 * submits a contactAddResponse request carrying the contact name and the response text as
 * ContactName and Response.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class ContactResponseTask extends EventQueue.QueuedEvent {

    private ContactListManager owner;
    private final String contactName;
    private final String response;

    ContactResponseTask(ContactListManager contactListManager, String contactName, String response)  {
        super();
        owner = contactListManager;
        this.contactName = contactName;
        this.response = response;
    }

    public final void process() {
        if (!owner.contactsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "contactAddResponse");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(3);
            additionalParams.put("page", "contactAddResponse");
            additionalParams.put("ContactName", contactName);
            additionalParams.put("Response",response);
            owner.submit(owner.url, additionalParams);
        }
    }
}
