/*
 * Queued request that creates a personal group. It is gated on groupsEnabled and the network's
 * lower layer, and errors go to the owner's observer. When both checks pass, it submits a
 * createPersonalGroup request with the group name and optional members.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class CreatePersonalGroupTask extends EventQueue.QueuedEvent {
    
    private ContactListManager owner;
    private final String groupName;
    private final String[] members; 
    
    CreatePersonalGroupTask(ContactListManager parent, String groupName, String[] members)  {
        super();
        owner = parent;
        this.groupName = groupName;
        this.members = members;
    }

    public final void process() {
        if (!owner.groupsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "createPersonalGroup");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(3);
            additionalParams.put("page", "createPersonalGroup");
            additionalParams.put("name", groupName);
            // A null or empty member array omits the members parameter, so the request carries
            // only page and name. Otherwise the names are comma-joined, so {"ann","bob"} gives
            // "ann,bob".
            if (members != null && members.length > 0) {
                String membersStr = "";
                for (int i = 0; i < members.length; i++) {
                    if (i > 0)
                        membersStr += ",";
                    membersStr += members[i];
                }
                additionalParams.put("members", membersStr);
    
            }
            owner.submit(owner.url, additionalParams);
        }
    }
}
