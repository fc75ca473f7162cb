/*
 * Client for the server's contact and group list operations. Each public ListManager call only
 * wraps its arguments in a task and enqueues it on the EventQueue. The task later checks the
 * enabled flags and network on the queue thread, then submits a parameter table, reading this
 * class's package-private fields. Server replies arrive in onResponse, which parses a leading
 * numeric code and reports a ListManagementResult to the observer, or parses search results for
 * code 7. ProtocolCallbacks supplies the session token and signing flag, so setSession must
 * precede any transaction that needs them.
 */
package com.milalia.eptt.core.groups;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ListManagementResult;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.transaction.TransactionProcessor;

/*****************************************************************************************
 * Manages list management transactions with the server.  
 * 
 * The server provides contact and group list management (creates, modify, add, delete, etc).
 * This class provides the client request mechanism for these requests.
 * 
 * Logging tag: "LM"
 ****************************************************************************************/

public final class ContactListManager extends TransactionProcessor implements ListManager {
    
    /**
     * Supplies the transaction password and whether requests must be signed; it is read only
     * through ProtocolCallbacks.
     */
    public interface Session
    {
        public boolean isReady();
        // returns the token used as the transaction password
        public String getToken();
    };

    /**
     * Discards every callback, so code can call observer without null checks whether or not a real
     * observer is registered.
     */
    final class NullObserver implements Observer {
        
        public final void error(int code, String msg) {
        }
        
        public final void result(int code) {
        }
        
        public final void searchResults(int numMatches, int pageNumber, String[] usernames, String[] status) {
        }

        public final void stateChange(int newState) {
        }
    }

    /**
     * Listener handed to TransactionProcessor in the constructor; each method forwards to this
     * manager's session or observer.
     */
    final class ProtocolCallbacks implements ProcessorListener {
        
        private ContactListManager owner;

        private ProtocolCallbacks() {
            owner = ContactListManager.this;
        }

        public final String getPassword() {
            return owner.session.getToken();
        }

        public final void onStateChanged(int state) {
            owner.observer.stateChange(state);
        }

        /**
         * Turns processor error codes into observer.result statuses: 6 gives 13, 4 or 5 give 2,
         * and any other code gives 14. observer.error is not called here.
         */
        public final void onError(int errorCode, String msg) {
            Observer observer;
            int status;
            if (errorCode == 6) {
                observer = owner.observer;
                status = 13;
            }
            else if (errorCode == 4 || errorCode == 5) {
                observer = owner.observer;
                status = 2;
            }
            else {
                observer = owner.observer;
                status = 14;
            }

            observer.result(status);
        }

        /**
         * Signing is required exactly when the session reports it is ready.
         */
        public final boolean requiresSigning() {
            return owner.session.isReady();
        }
    }

    // Max number of search results per page
    static final int MAX_SEARCH_RESULTS = 1000;

    private NullObserver nullObserver = null;
    private ProtocolCallbacks callbacks = null;
    private EventQueue eventQueue;
    /**
     * Tasks call isLowerLayerUp on it before every submission.
     */
    Network network;
    // contact list manager callbacks
    Observer observer = null;
    
    // session reference
    private Session session = null;
    

    // page number of the current search
    int currentPage = 1;
    
    // are these features enabled?
    boolean contactsEnabled = true;
    /**
     * Checked when group tasks and group searches run; contactsEnabled plays the same role for
     * contact tasks and contact searches.
     */
    boolean groupsEnabled = true;

    /*
     * ========================= contact list manages private methods ========================
     */

    private void parseSearchResults(String remaining) 
    {
        // Expects the text after the result code as
        // "<count>\n<name>:<status>\t<name>:<status>\t..." and reports the page given by
        // currentPage. For "2\nann:on\tbob:off\t" on page 1 it delivers count 2, usernames {ann,
        // bob} and status {on, off}. A null input, a missing or non-numeric count, or a count of
        // zero or less reports zero results with null arrays.
        int count;
        int itemsPerPage;
        String[] usernames = null;
        String[] status = null;

        if (remaining == null) {
            observer.searchResults(0, 0, null, null);
            return;
        }
        
        //parse the count then build the return arrays
        int delim = remaining.indexOf('\n');
        if (delim >= 0) {
            try {
                count = Integer.parseInt(remaining.substring(0, delim));
            } catch (NumberFormatException nfe) {
                Debug.debug1(Debug.WARN, "LM: ", nfe.toString());
                observer.searchResults(0, 0, null, null);
                return;
            }
            Debug.debug1(Debug.DEBUG, "LM: Result count: ", Integer.toString(count));
        }
        else {
            Debug.debug0(Debug.WARN, "LM: Could not find result count delimeter");
            observer.searchResults(0, 0, null, null);
            return;
        }
        
        if (count <= 0)
        {
            Debug.debug1(Debug.WARN, "LM: Results size error: ", Integer.toString(count));
            observer.searchResults(0, 0, null, null);
            return;
        }

        // Pages round up, so 2500 results give 3 pages.
        int numPages = count / MAX_SEARCH_RESULTS + (count % MAX_SEARCH_RESULTS > 0 ? 1: 0);
        Debug.debug5(Debug.DEBUG,
                     "LM: pages: ", Integer.toString(numPages),
                     ", results: ", Integer.toString(count), ", results/page: ", Integer.toString(MAX_SEARCH_RESULTS));
        // Items belonging to the current page: with 2500 results, page 2 leaves 1500, which is
        // capped to 1000, and page 3 leaves 500.
        int remainingItems = count - (currentPage - 1) * MAX_SEARCH_RESULTS;
        if (remainingItems > MAX_SEARCH_RESULTS) {
            itemsPerPage = MAX_SEARCH_RESULTS;
            Debug.debug3(Debug.DEBUG, "LM: Reduce max ", Integer.toString(remainingItems), " -> ", Integer.toString(itemsPerPage)); 
        }
        else itemsPerPage = remainingItems;

        // Arrays are sized for the whole page. Entries the text does not supply stay null, and the
        // observer still receives the total count rather than the number parsed.
        usernames = new String[itemsPerPage];
        status = new String[itemsPerPage];
    
        int i = 0;
        // Each pass reads a name ending at ':' and then a status ending at a tab, so an entry
        // without its trailing tab is not stored.
        while (delim > 0 && delim < remaining.length() && i < itemsPerPage) {
            int start = delim + 1;

            delim = remaining.indexOf(':', start);
            // Running out of separators ends the parse. After one or more entries, the page parsed
            // so far is reported; before any entry, zero results are reported.
            if (delim < 0) {
                if (i > 0) {
                    Debug.debug7(Debug.DEBUG, "LM: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(numPages),
                                 ", Count ", Integer.toString(i), "/", Integer.toString(count));
                    observer.searchResults(count, currentPage, usernames, status);
                }
                else  {
                    Debug.debug0(Debug.WARN, "LM: Could not find username");
                    observer.searchResults(0, 0, null, null);
                }
                return;
            }
            usernames[i] = remaining.substring(start, delim);
            Debug.debug3(Debug.DEBUG, "LM: Name ", Integer.toString(i), ": ", usernames[i]);
            start = delim + 1;  // skip the ':'
            delim = remaining.indexOf('\t', start);
            // Same rule as the missing ':' case: a partial page if anything was parsed, otherwise
            // zero results.
            if (delim < 0) {
                if (i > 0) {
                    Debug.debug7(Debug.DEBUG, "LM: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(numPages), ", Count ", Integer.toString(i), "/", Integer.toString(count));
                    observer.searchResults(count, currentPage, usernames, status);
                }
                else {
                    Debug.debug0(Debug.WARN, "LM: Could not find description");
                    observer.searchResults(0, 0, null, null);
                }
                return;
            }
            status[i] = remaining.substring(start, delim);
            Debug.debug3(Debug.DEBUG, "LM: Desc[", Integer.toString(i), "]: ", status[i]);

            Debug.debug5(Debug.DEBUG, "LM: loc: ", Integer.toString(delim), ", ",
                                                 Integer.toString(i), ", ", Integer.toString(count));
            i++;
        }

        Debug.debug7(Debug.DEBUG, "LM: SearchResults: Page ", Integer.toString(currentPage), "/", Integer.toString(numPages),
                     ", Count ", Integer.toString(i), "/", Integer.toString(count));
        observer.searchResults(count, currentPage, usernames, status);
    }

    /*
     * ========================= contact list manager methods ========================
     */
    
    public ContactListManager(EventQueue queue, Network network, Util util, VoicePrivacy voicePrivacy) {
        super(queue, network, util, voicePrivacy);
        // The null-object observer is installed first, so observer is non-null from construction
        // on.
        nullObserver = new NullObserver();
        observer = nullObserver;
        callbacks = new ProtocolCallbacks();
        super.setListener(callbacks);
        super.setLogTag("LM");
        this.eventQueue = queue;
        this.network = network;
    }

    public final void setSession(Session session)
    {
        this.session = session;
    }
    
    public final void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }
    
    /**
     * Decodes the bytes with the platform default charset and takes the result code as the text
     * before the earliest ':', space, CR or LF. For "23:list full" the code is 23 and the observer
     * gets FAILURE_CONTACT_LIST_FULL. For "7 2\nann:on\t" the code is 7 and "2\nann:on\t" goes to
     * parseSearchResults.
     */
    protected final void onResponse(byte[] data) {
        int substringIndex = 0;

        String content = new String(data);
        
        // structure is:
        //  <responseCode> <content>
        // or
        //  <responseCode>:<content>
        Debug.debug3(Debug.DEBUG, "LM: Result len: ", String.valueOf(content.length()), ", data: ", content);
        substringIndex = content.indexOf(':');
        int spaceIndex = 0;
        // Space, CR and LF count only past index 0, while ':' counts anywhere. Each replaces the
        // candidate only if it comes earlier or no separator was found yet.
        if ((spaceIndex = content.indexOf(' ')) > 0 && (spaceIndex < substringIndex || substringIndex < 0)  )
            substringIndex = spaceIndex;
        if ((spaceIndex = content.indexOf('\r')) > 0 && (spaceIndex < substringIndex || substringIndex < 0) )
            substringIndex = spaceIndex;
        if ((spaceIndex = content.indexOf('\n')) > 0 && (spaceIndex < substringIndex || substringIndex < 0) )
            substringIndex = spaceIndex;
        if (substringIndex >= 0) {
            Debug.debug3(Debug.DEBUG, "LM: Index: ", Integer.toString(substringIndex),
                                     ", substring: ", content.substring(0, substringIndex));
        }
        else {
            // A reply with no separator at all, such as a bare "1", gives FAILURE_UNKNOWN without
            // parsing a code.
            Debug.debug0(Debug.WARN, "LM: Could not find result code");
            observer.result(ListManagementResult.FAILURE_UNKNOWN);
            return;
        }
        int resultCode = -1;

        // parse the code
        try {
            resultCode = Integer.parseInt(content.substring(0, substringIndex));
        } catch (NumberFormatException nfe) {
            // A non-numeric prefix leaves resultCode at -1, which the default branch reports as
            // FAILURE_NAME_UNKNOWN.
            Debug.debug1(Debug.WARN, "LM: ", nfe.toString());
        }
        Debug.debug1(Debug.DEBUG, "LM: Result Code: ", Integer.toString(resultCode));

        // Several server codes share one outcome, and any code not listed goes to the default
        // branch.
        switch (resultCode)
       {
       case 1:
       case 2:
       case 4:
       case 5:
       case 9:
       case 11:
       case 13:
       case 15:
       case 17:
       case 19:
       case 34:
       case 35:
       case 40:
           observer.result(ListManagementResult.SUCCESS);
           break;
       case 7:
           // Everything after the separator is the search payload.
           parseSearchResults(content.substring(substringIndex + 1));
           break;
       case 8:
           observer.result(ListManagementResult.FAILURE_NO_RESULTS);
           break;
       case 23:
           observer.result(ListManagementResult.FAILURE_CONTACT_LIST_FULL);
           break;
       case 24:
           observer.result(ListManagementResult.FAILURE_INVALID_GROUP_NAME);
           break;
       case 25:
           observer.result(ListManagementResult.FAILURE_GROUP_LIST_FULL);
           break;
       case 26:
    	   Debug.debug0(Debug.WARN,"Authentication Problem");
           observer.result(ListManagementResult.FAILURE_USER_AUTHENTICATION);
           break;
       case 10:
       case 12:
       case 14:
       case 16:
       case 18:
       case 20:
       case 21:
           observer.result(ListManagementResult.FAILURE_NOT_ALLOWED);
           break;
       case 22:
           observer.result(ListManagementResult.FAILURE_GROUP_MEMBER_LIST_FULL);
           break;
       case 29:
           observer.result(ListManagementResult.FAILURE_GROUP_DELETE_VIOLATION);
           break;
       case 32:
           observer.result(ListManagementResult.FAILURE_GLOBAL_LIST_FULL);
           break;
       case 33:
           observer.result(ListManagementResult.FAILURE_USERNAME_TAKEN);
           break;
       case 38:
           observer.result(ListManagementResult.BULK_CONTACT_NONE_FOUND);
           break;
       case 47:
           observer.result(ListManagementResult.FAILURE_DUPLICATE_NAME);
           break;
       default:
           observer.result(ListManagementResult.FAILURE_NAME_UNKNOWN);
           break;
       }
    }

    /**
     * Returns at once. The enabled and network checks and the request happen when the queue thread
     * processes the task, and the outcome reaches the observer. The other list operations below
     * follow the same pattern.
     */
    public final void addContact(String contactName) {
        AddContactTask addContactCommand = new AddContactTask(this, contactName);
        eventQueue.enqueue(addContactCommand);
    }

    public final void addContacts(String[] contactNames) {
        AddContactsTask addContactsCommand = new AddContactsTask(this, contactNames);
        eventQueue.enqueue(addContactsCommand);
    }
  
    public final void addGroup(String groupName) {
        AddGroupCommand addGroupCommand = new AddGroupCommand(this, groupName);
        eventQueue.enqueue(addGroupCommand);
    }

    public final void addMembersToGroup(String groupName, String[] membersToAdd) {
        AddMembersCommand addMembersCommand = new AddMembersCommand(this,groupName,membersToAdd);
        eventQueue.enqueue(addMembersCommand);
    }
   
    public final void setGroupsEnabled(boolean enabled) {
        this.groupsEnabled = enabled;
    }

    public final void cancelListManagementTransaction() {
        // Delegates to the cancelTransaction inherited from TransactionProcessor.
        cancelTransaction();
    }

    public final void contactAddResponse(String username, String response) {
        ContactResponseTask contactResponseCommand = new ContactResponseTask(this,username,response);
        eventQueue.enqueue(contactResponseCommand);
    }

    public final void createMemberGroup(String groupName, String[] memberNames) {
        CreateGroupCommand createGroupCommand = new CreateGroupCommand(this,groupName,memberNames);
        eventQueue.enqueue(createGroupCommand);
    }
    
    public final void createPersonalGroup(String groupName, String[] memberNames) {
        CreatePersonalGroupTask createPersonalGroupCommand = new CreatePersonalGroupTask(this,groupName,memberNames);
        eventQueue.enqueue(createPersonalGroupCommand);
    }

    public final void deleteContacts(String[] contactNames) {
        DeleteContactsTask deleteContactsCommand = new DeleteContactsTask(this, contactNames);
        eventQueue.enqueue(deleteContactsCommand);
    }

    public final void deleteGroup(String groupName) {
        DeleteGroupTask deleteGroupCommand = new DeleteGroupTask(this, groupName);
        eventQueue.enqueue(deleteGroupCommand);
    }

    public final void deleteMembersFromGroup(String groupName, String[] membersToRemove) {
        DeleteMembersTask deleteMembersCommand = new DeleteMembersTask(this,groupName,membersToRemove);
        eventQueue.enqueue(deleteMembersCommand);
    }

    public final void hideGroup(String groupName) {
        HideGroupCommand hideGroupCommand = new HideGroupCommand(this, groupName);
        eventQueue.enqueue(hideGroupCommand);
    }

    // register a responder to deal with contact list manager responses
    public final void registerObserver(Observer observer)
    {
        // A null argument restores the NullObserver, keeping observer non-null.
        if (observer != null)
            this.observer = observer;
        else
            this.observer = nullObserver;
    }
    
    public final void removeGroup(String groupName) {
        RemoveGroupTask removeGroupCommand = new RemoveGroupTask(this, groupName);
        eventQueue.enqueue(removeGroupCommand);
    }

    public final void search(boolean isPersonal,String pattern, int pageNumber) {
        // isPersonal becomes SearchTask's groups flag, so true selects a group search gated by
        // groupsEnabled. pageNumber counts from 1 here.
        SearchTask task = new SearchTask(this, isPersonal, pageNumber, pattern);
        eventQueue.enqueue(task);
    }
}
