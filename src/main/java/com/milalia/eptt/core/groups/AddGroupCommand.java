/*
 * Queued command that asks the contact-list server to add a group. process runs later on the event
 * queue and checks the owner's group switch and lower-layer state at that moment. It then either
 * reports an error through the owner's observer or submits a page request to the owner's URL.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class AddGroupCommand extends EventQueue.QueuedEvent {
    
    private ContactListManager owner;
    private final String groupName;

    AddGroupCommand(ContactListManager parent, String groupName)  {
        super();
        owner = parent;
        this.groupName = groupName;
    }

    /**
     * Disabled groups give error 33 and a down lower layer gives error 19. Otherwise
     * page=addGroup is submitted for groupName.
     */
    public final void process() {
        if (!owner.groupsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "addGroup");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(2);
            additionalParams.put("page", "addGroup");
            // groupName must be non-null, because Hashtable rejects null values.
            additionalParams.put("name", groupName);
            owner.submit(owner.url, additionalParams);
        }
    }
}
