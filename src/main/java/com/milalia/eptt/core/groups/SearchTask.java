/*
 * Queued contact or group search. The groups flag selects both the enabled flag that is checked
 * and the search page requested. A request that passes the checks asks for up to
 * MAX_SEARCH_RESULTS items on the chosen page.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;

import java.util.Hashtable;

final class SearchTask extends EventQueue.QueuedEvent {
    
    private ContactListManager owner;
    private final boolean groupSearch;
    private final int page;
    private final String query;

    SearchTask(ContactListManager parent, boolean groups, int page, String query)  {
        super();
        owner = parent;
        groupSearch = groups;
        this.page = page;
        this.query = query;
    }

    public final void process() {
        if ((groupSearch && !owner.groupsEnabled) || (!groupSearch && !owner.contactsEnabled))
            owner.observer.error(ErrorCode.OPERATION_NOT_ALLOWED, "hideGroup");
        else if (!owner.network.isLowerLayerUp(false))
            owner.observer.error(ErrorCode.NETWORK_OFFLINE, null);
        else {
            Hashtable additionalParams = new Hashtable(4);
            additionalParams.put("page", groupSearch ? "searchGroups" : "searchContacts");
            additionalParams.put("itemsPerPage", Integer.toString(ContactListManager.MAX_SEARCH_RESULTS));
            // Stored before submitting so that the owner's search-result parsing computes the
            // slice for this page. The server receives the page one lower, so page 1 goes out as
            // 0.
            owner.currentPage = page;
            additionalParams.put("pageNumber", Integer.toString(page - 1));
            additionalParams.put("name", query);
            owner.submit(owner.url, additionalParams);
        }
    }
}
