/*
 * Queued request that adds several contacts in one addContact submission. Like the single-contact
 * task, it is gated on contactsEnabled and the network's lower layer, and failures go to the
 * owner's observer.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class AddContactsTask extends EventQueue.QueuedEvent {

    private ContactListManager owner;
    private final String[] contacts;

    AddContactsTask(ContactListManager parent, String[] contacts)  {
        super();
        owner = parent;
        this.contacts = contacts;
    }

    public final void process() {
        if (!owner.contactsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addContacts");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            String contactStr = "";
            // Names are joined with commas and no trailing separator, so {"ann","bob"} gives
            // "ann,bob"; an empty array sends an empty name.
            for (int i = 0; i < contacts.length; i++) {
                if (i > 0)
                    contactStr += ",";
                contactStr += contacts[i];
            }

            Hashtable additionalParams = new Hashtable(2);
            additionalParams.put("page", "addContact");
            additionalParams.put("name", contactStr);
            owner.submit(owner.url, additionalParams);
        }
    }
}
