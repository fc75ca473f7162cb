/*
 * Queued command that asks the contact-list server to create a group, optionally with initial
 * members. process runs later on the event queue and checks the owner's group switch and
 * lower-layer state then. It either reports an error through the owner's observer or submits the
 * request to the owner's URL.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class CreateGroupCommand extends EventQueue.QueuedEvent {
    
    private ContactListManager owner;
    private final String groupName;
    private final String[] members;

    CreateGroupCommand(ContactListManager parent, String groupName, String[] members)  {
        super();
        owner = parent;
        this.groupName = groupName;
        this.members = members;
    }

    /**
     * Disabled groups give error 33 and a down lower layer gives error 19. Otherwise
     * page=createMemberGroup is submitted for groupName with the comma-joined members; a null or empty
     * array omits the members parameter.
     */
    public final void process() {
        if (!owner.groupsEnabled)
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "createMemberGroup");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            // Capacity 3 covers the page, name and optional members entries.
            Hashtable additionalParams = new Hashtable(3);
            additionalParams.put("page", "createMemberGroup");
            // groupName must be non-null, since Hashtable rejects null values.
            additionalParams.put("name", groupName);
            if (members != null && members.length > 0) {
                String membersStr = "";
                // Builds the list by repeated concatenation, so {"x","y"} becomes "x" and then
                // "x,y".
                for (int i = 0; i < members.length; i++) {
                    if (i > 0)
                        membersStr = membersStr + ",";
                    membersStr = membersStr + members[i];
                }
                additionalParams.put("members", membersStr);
            }
            owner.submit(owner.url, additionalParams);
        }
    }
}
