/*
 * Queued request that deletes contacts in a single deleteContact submission. It is gated on
 * contactsEnabled and the network's lower layer, and failures are reported through the owner's
 * observer.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class DeleteContactsTask extends EventQueue.QueuedEvent {

    private ContactListManager owner;
    private final String[] contacts; 

    DeleteContactsTask(ContactListManager parent, String[] contacts)  {
        super();
        owner = parent;
        this.contacts = contacts;
    }

    public final void process() {
        if (!owner.contactsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "deleteContacts");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(2);

            String contactStr = "";
            // Names are comma-joined without a trailing comma, so {"ann","bob"} gives "ann,bob";
            // an empty array sends an empty name.
            for (int i = 0; i < contacts.length; i++) {
                if (i > 0)
                    contactStr += ",";
                contactStr += contacts[i];
            }

            additionalParams.put("page", "deleteContact");
            additionalParams.put("name", contactStr);
            owner.submit(owner.url, additionalParams);
        }
    }
}
