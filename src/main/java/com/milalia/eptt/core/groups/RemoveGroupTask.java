/*
 * Queued request that removes a group. At process time it reports OPERATION_NOT_ALLOWED when
 * groups are disabled, or NETWORK_OFFLINE when the network's lower layer is down. Otherwise it
 * submits a removeGroup request with the group name.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class RemoveGroupTask extends EventQueue.QueuedEvent {
    
    private ContactListManager owner;
    private final String groupName;

    RemoveGroupTask(ContactListManager parent, String groupName)  {
        super();
        owner = parent;
        this.groupName = groupName;
    }

    public final void process() {
        if (!owner.groupsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "hideGroup");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(2);
            additionalParams.put("page", "removeGroup");
            additionalParams.put("name", groupName);
            owner.submit(owner.url, additionalParams);
        }
    }
}
