/*
 * Keeps the contact list, group list, ad hoc list and per-group member lists in memory, backs them
 * with cache files and do-not-disturb (DnD) files in the DB, and reports results to
 * ListCacheListener objects. Work is queued as load, fetch and user-load requests and as per-list
 * row queues. processNext drives this work one step at a time, and only while the state machine is
 * idle. Each step moves to a busy state (load, store, DnD load, DnD store or fetch). DB
 * completions arrive as events on the EventQueue and ContactListSync results arrive through
 * SyncListener; the current state's handler records the outcome, returns to idle and calls
 * processNext again. Protocol version 3 fetches whole lists through ContactListSync, while other
 * versions build and update lists from queued rows.
 */
package com.milalia.eptt.core.listcache;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.contacts.ContactListSync;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Pim;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.EpttProtocol.ListRowListener.ListRow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public final class ListCache {
    /**
     * Queue onto which DB callbacks and version-3 list deliveries are posted, so they are handled
     * later from the queue rather than inside the callback.
     */
    private EventQueue dispatcher = null;
    private DbObserver dbObserver = new DbObserver();

    /**
     * Registered ListCacheListener objects; every notification loops over them by index, in
     * registration order.
     */
    private Vector listeners = new Vector();
    private ContactList contactList = null;
    private GroupList groupList = null;
    private GroupMemberList adhocList = null;
    /**
     * Member lists keyed by group id as an autoboxed Integer. Entries may be temporary empty
     * lists, lists built from rows, lists loaded from files or fetched lists, and the flush timer
     * evicts clean ones.
     */
    private Hashtable memberLists = new Hashtable(3);
    /**
     * One queue of ListRow objects per row id, 511 in all. Index 0 feeds the contact list, 1 the
     * group list, 2 the ad hoc list and 3 to 510 the member list with that group id; queueRows
     * drops rows with a larger id.
     */
    private Vector rowQueues[] = null;

    /**
     * One instance per state; setState swaps the state field between them instead of creating new
     * ones.
     */
    private IdleState idleState = new IdleState();
    private LoadState loadState = new LoadState();
    private StoreState storeState = new StoreState();
    private DndLoadState dndLoadState = new DndLoadState();
    private DndStoreState dndStoreState = new DndStoreState();
    private FetchState fetchState = new FetchState();

    /**
     * Current state. Every DB event, sync callback and action request from processNext goes
     * through it, and only IdleState accepts actions.
     */
    private CacheState state = idleState;
    /**
     * Token from onTokenReceived. While tokenDirty is set, processNext writes it to the database
     * once no list is waiting to be stored, and only below protocol version 3.
     */
    private int token = 0;
    private boolean tokenDirty = false;
    /**
     * Type and id of the list the busy state is working on. IdleState sets them before leaving
     * idle and they are reset to -1 on completion; for the contact and group lists the id is the
     * type itself.
     */
    private int currentType = 0;
    private int currentGid = 0;

    /**
     * Lists owed to listeners: an entry stays here until the list is delivered through
     * onListLoaded or reported through onListError.
     */
    private Vector userLoads = new Vector(3);
    /**
     * Lists still to be read from their cache file; processNext serves the first one before
     * anything else.
     */
    private Vector loadRequests = new Vector(3);
    /**
     * Flags asking processNext to load (Load) or write (Store) the DnD file of the contact or
     * group list.
     */
    private boolean contactDndLoad = false;
    private boolean contactDndStore = false;
    private boolean groupDndLoad = false;
    private boolean groupDndStore = false;
    private ContactListSync listSync = null;
    private SyncListener syncListener = new SyncListener();
    /**
     * Selects the processing path: 3 fetches lists from ContactListSync, and any other value works
     * from queued rows. reset sets it back to 2.
     */
    private int protocolVersion = 2;

    /**
     * Pending fetches for protocol version 3; each one carries the version that was requested.
     */
    private Vector fetchRequests = new Vector(3);
    /**
     * Set by queueRows when non-ad-hoc rows arrive and cleared by onTokenReceived. While it is
     * set, the version-2 path of processNext does nothing.
     */
    private boolean syncInProgress = false;

    /**
     * Evicts unmodified member lists once its five-minute delay, scheduled on each member list
     * load or fetch, runs out.
     */
    private FlushTimer flushTimer = new FlushTimer();

    private DB database = null;
    private Pim pim = null;
    private Util util = null;
    private JsonParser parser = null;

    /**
     * Receives cache results. The error codes passed to onListError are plain numbers chosen by
     * the handlers below, and onStateChanged gets the 0 to 5 codes given to setState.
     */
    public static interface ListCacheListener {
        public void onListLoaded(List list);
        public void onListError(int error, int type, int gid);
        public void onStateChanged(int state);
    }

    /**
     * Registers the DB observer, creates every row queue so later code can index them without null
     * checks, and creates and starts ContactListSync with SyncListener as its callback. network
     * and vp are only passed on to ContactListSync.
     */
    public ListCache(EventQueue dispatcher, Network network, DB database, Pim pim, Util util,
            VoicePrivacy vp, JsonParser parser) {
        this.dispatcher = dispatcher;
        this.database = database;
        this.pim = pim;
        this.util = util;
        this.parser = parser;

        database.registerObserver(dbObserver);
        // 511 queues, one per row id from 0 to 510; queueRows, isIdle, stop, reset and processNext
        // all use the same bound.
        rowQueues = new Vector[511];
        for (int i = 0; i < 511; i++)
            rowQueues[i] = new Vector();

        listSync = new ContactListSync(dispatcher, network, util, parser, vp);
        listSync.setListener(syncListener);
        listSync.start();
    }

    /**
     * Clears syncInProgress so the version-2 path can resume, and writes 0 as the persisted token
     * at once. The new value stays in memory until a processNext pass finds no dirty list to
     * store, so the token is written only after the lists. Until then getToken, which reads the
     * database, returns 0.
     */
    public final void onTokenReceived(int token) {
        this.syncInProgress = false;
        this.tokenDirty = true;
        this.token = token;
        this.database.storeToken(0);

        processNext();
    }

    /**
     * Same as requestListVersion without forcing, so a list already in memory at the given version
     * or newer is not fetched again.
     */
    public final void requestList(int type, int gid, int version) {
        requestListVersion(type, gid, version, false);
    }

    /**
     * Acts only under protocol version 3 and ignores the call otherwise. A fetch is queued when
     * the list is missing, older than version, or force is set. If the list is not in memory, a
     * load request is queued too, so the cached file is read first and cancels the fetch when its
     * version matches. Example: contact list in memory at version 4, request for version 6 → fetch
     * queued; request for version 4 → nothing happens.
     */
    public final void requestListVersion(int type, int gid, int version, boolean force) {
        if (protocolVersion == 3) {
            if (type == Protocol.LIST_TYPE_CONTACT) {
                if (contactList == null || contactList.version < version || force) {
                    // For the contact and group lists the request id is the type itself, matching
                    // how IdleState sets currentGid.
                    if (contactList == null)
                        addLoadRequest(type, type);

                    addFetchRequest(type, gid, version);
                    processNext();
                }
            } else if (type == Protocol.LIST_TYPE_GROUP) {
                if (groupList == null || groupList.version < version || force) {
                    if (groupList == null)
                        addLoadRequest(type, type);

                    addFetchRequest(type, gid, version);
                    processNext();
                }
            } else {
                GroupMemberList groupMemberList = getMemberList(gid);
                if (groupMemberList == null || groupMemberList.version < version || force) {
                    if (groupMemberList == null)
                        addLoadRequest(type, gid);

                    addFetchRequest(type, gid, version);
                    processNext();
                }
            }
        }
    }

    public final void addListener(ListCacheListener listener) {
        listeners.addElement(listener);
    }

    public final void updateContact(String oldName, String newName) {
        listSync.updateContact(oldName, newName);
    }

    /**
     * Files each row into the queue for its row id and skips ids of 511 or more. Ad hoc rows (id
     * 2) are applied at once. Otherwise syncInProgress is set, and the rows wait until
     * onTokenReceived lets processNext apply them. When a batch contains ad hoc rows, rows for
     * other lists in that batch stay queued without syncInProgress being set.
     */
    public final void queueRows(ListRow[] rows) {
        boolean adhocRow = false;

        for (int i = 0; i < rows.length; i++) {
            Debug.debug7(Debug.DEBUG, "LC: QueueRow(", Integer.toString(i), "): ", Integer.toString(rows[i].rowId), ":", Integer.toString(rows[i].rowVersion), ":", rows[i].rowName);
            if (rows[i].rowId < 511) {
                rowQueues[rows[i].rowId].addElement(rows[i]);
                if (rows[i].rowId == 2)
                    adhocRow = true;
            }
        }

        if (adhocRow)
            processRowQueue(2);
        else
            syncInProgress = true;
    }

    /**
     * Clears all pending requests and queues a load plus a user load for the contact and group
     * lists. The DnD load flags are set so each DnD file is applied once its list is in memory.
     * Always returns true.
     */
    public final boolean start() {
        Debug.debug0(Debug.DEBUG, "LC: start");
        loadRequests.removeAllElements();
        userLoads.removeAllElements();
        fetchRequests.removeAllElements();

        addLoadRequest(Protocol.LIST_TYPE_CONTACT, 0);
        addUserLoad(Protocol.LIST_TYPE_CONTACT, 0);
        contactDndLoad = true;

        addLoadRequest(Protocol.LIST_TYPE_GROUP, 0);
        addUserLoad(Protocol.LIST_TYPE_GROUP, 0);
        groupDndLoad = true;

        processNext();
        return true;
    }

    /**
     * Queues a load and a user load for the member list gid under the member-list type, whatever
     * type is passed. Listeners get the list once processNext has it in memory. Always returns
     * true.
     */
    public final boolean loadList(int type, int gid) {
        Debug.debug3(Debug.DEBUG, "LC: LoadList: ", Integer.toString(3), ":", Integer.toString(gid));
        addLoadRequest(Protocol.LIST_TYPE_GROUP_LIST_BASE, gid);
        addUserLoad(Protocol.LIST_TYPE_GROUP_LIST_BASE, gid);
        processNext();
        return true;
    }

    /**
     * Returns false when no contact list is in memory or states is null. Entries are matched by
     * name, and only those whose flag actually changes set contactDndStore; processNext is then
     * run so the DnD file can be rewritten.
     */
    public final boolean applyContactDnd(DndState[] states) {
        if (contactList == null || states == null) {
            Debug.debug0(Debug.WARN, "LC: Contact list null setting contact DnD ");
            return false;
        }

        boolean dndChanged = false;
        for (int i = 0; i < states.length; i++) {
            ContactList.Entry entry = null;
            int idx = contactList.getIndexOfEntry(states[i].name);
            if (idx >= 0)
                entry = (ContactList.Entry)contactList.getEntry(idx);

            if (entry != null) {
                if (entry.dndOn != states[i].state) {
                    entry.dndOn = states[i].state;
                    contactDndStore = true;
                    dndChanged = true;
                }
            } else {
                Debug.debug1(Debug.WARN, "LC: Name not found setting contact DnD for ", states[i].name);
            }
        }

        if (dndChanged)
            processNext();

        // Listeners get the contact list after processNext, even when nothing changed or some
        // names were unknown.
        for (int i = 0, n = listeners.size(); i < n; i++) {
            ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
            listener.onListLoaded(contactList);
        }

        return true;
    }

    /**
     * Drops every in-memory list, request, row and DnD flag and returns to idle. Unlike reset, it
     * leaves the cache files, the token and the protocol version alone. A DB event still queued
     * reaches IdleState, which ignores it through the CacheState defaults.
     */
    public final void stop() {
        Debug.debug0(Debug.DEBUG, "LC: stop");
        util.cancelTimer(flushTimer);

        contactList = null;
        contactDndLoad = contactDndStore = false;
        groupList = null;
        groupDndLoad = groupDndStore = false;
        adhocList = null;

        loadRequests.removeAllElements();
        userLoads.removeAllElements();
        memberLists.clear();
        fetchRequests.removeAllElements();
        syncInProgress = false;

        for (int i = 0; i < 511; i++)
            rowQueues[i].removeAllElements();
        // setState notifies listeners, so the call is skipped when the cache is already idle.
        if (state.getStateCode() != 0)
            setState(0);
    }

    /**
     * Takes effect on the next processNext; reset returns it to 2.
     */
    public final void setProtocolVersion(int version) {
        protocolVersion = version;
    }

    /**
     * Group counterpart of applyContactDnd. Returns false without a group list or states;
     * otherwise it updates changed flags, sets groupDndStore, runs processNext and passes the
     * group list to listeners.
     */
    public final boolean applyGroupDnd(DndState[] states) {
        if (groupList == null || states == null) {
            Debug.debug0(Debug.ERROR, "LC: No group list in setGroupDnd");
            return false;
        }

        boolean dndChanged = false;
        for (int i = 0; i < states.length; i++) {
            GroupList.Entry entry = null;
            int idx = groupList.getIndexOfEntry(states[i].name);
            if (idx >= 0)
                entry = (GroupList.Entry)groupList.getEntry(idx);

            if (entry != null) {
                if (entry.dndOn != states[i].state) {
                    entry.dndOn = states[i].state;
                    groupDndStore = true;
                    dndChanged = true;
                }
            } else {
                Debug.debug1(Debug.ERROR, "LC: Could not find entry for group ", states[i].name);
            }
        }

        if (dndChanged)
            processNext();

        for (int i = 0, n = listeners.size(); i < n; i++) {
            ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
            listener.onListLoaded(groupList);
        }

        return true;
    }

    public final void startSync() {
        listSync.start();
    }

    public final void stopSync() {
        listSync.stop();
    }

    public final int getSyncState() {
        return listSync.getState();
    }

    /**
     * Clears everything stop clears, plus the stored token, the sync state and the cache files:
     * 0.txt to 510.txt, every members- file, contacts.txt and groups.txt. It then queues fresh
     * loads of the contact and group lists but, unlike start, leaves the DnD load flags cleared;
     * clearAllDnd is what deletes the DnD files. If the state is busy, the closing processNext
     * returns at once and the loads wait for the running step.
     */
    public final void reset() {
        Debug.debug0(Debug.DEBUG, "LC: reset");
        util.cancelTimer(flushTimer);

        protocolVersion = 2;
        tokenDirty = false;
        token = 0;
        database.storeToken(0);

        contactList = null;
        contactDndLoad = contactDndStore = false;
        groupList = null;
        groupDndLoad = groupDndStore = false;
        adhocList = null;

        loadRequests.removeAllElements();
        userLoads.removeAllElements();
        memberLists.clear();
        fetchRequests.removeAllElements();
        listSync.reset();
        syncInProgress = false;
        for (int i = 0; i < 511; i++) {
            rowQueues[i].removeAllElements();
            database.deleteFile(Integer.toString(i)+".txt");
        }
        database.deleteAllFilesWithPrefix("members-");
        database.deleteFile("contacts.txt");
        database.deleteFile("groups.txt");

        addLoadRequest(Protocol.LIST_TYPE_CONTACT, 0);
        addUserLoad(Protocol.LIST_TYPE_CONTACT, 0);

        addLoadRequest(Protocol.LIST_TYPE_GROUP, 0);
        addUserLoad(Protocol.LIST_TYPE_GROUP, 0);
        processNext();
    }

    /**
     * Reads the persisted token, not the in-memory token field. onTokenReceived and reset set the
     * persisted token to 0, and processNext later writes the real value.
     */
    public final int getToken() {
        return database.getToken();
    }

    public final GroupMemberList getAdhocList() {
        return adhocList;
    }

    /**
     * True when every row queue is empty. It does not look at the state machine or the request
     * queues, so a load or fetch may still be running.
     */
    public final boolean isIdle() {
        for (int i = 0; i < 511; i++) {
            if (rowQueues[i].isEmpty() == false)
                return false;
        }

        return true;
    }

    /**
     * Deletes both DnD files but leaves the DnD flags on in-memory entries as they are.
     */
    public final void clearAllDnd() {
        Debug.debug0(Debug.WARN, "LC: ClearAllContactAndGroupDnd");
        database.deleteFile("0-dnd.txt");
        database.deleteFile("1-dnd.txt");
    }

    /**
     * Six name/value rows for diagnostics. The first row is a header whose value is null; the rest
     * show the state code, the in-memory token, tokenDirty, and the current type and id.
     */
    public final String[][] getDebugInfo() {
        String info[][] = new String[6][2];
        info[0][0] = "ListCache";
        info[0][1] = null;

        info[1][0] = "State";
        info[1][1] = String.valueOf(state.getStateCode());

        info[2][0] = "NewToken";
        info[2][1] = Integer.toString(token);

        info[3][0] = "TokenDirty";
        info[3][1] = ""+tokenDirty;

        info[4][0] = "CurrentType";
        info[4][1] = Integer.toString(currentType);

        info[5][0] = "CurrentGid";
        info[5][1] = Integer.toString(currentGid);

        return info;
    }

    public final int getStateId() {
        return state.getStateCode();
    }

    /**
     * Applies a DnD file to the contact or group list: each record names an entry by a positive
     * numeric id or by name, and matching entries get DnD switched on. Entries not listed keep
     * their current flag. Returns true when the list is absent, so the caller keeps the file, and
     * false only when reading throws, which makes DndLoadState delete the file.
     */
    private boolean applyDndData(int type, byte[] data) {
        List list = null;
        if (type == Protocol.LIST_TYPE_CONTACT)
            list = contactList;
        else if (type == Protocol.LIST_TYPE_GROUP)
            list = groupList;

        if (list == null) {
            Debug.debug1(Debug.ERROR, "LC: No list to process DnD data for type=", Integer.toString(type));
            return true;
        }

        boolean ok = true;
        try {
            DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
            // available() on a byte array stream counts the unread bytes, so the loop stops at the
            // end of the data. A truncated record throws and ends the whole pass with ok set to
            // false.
            while (dataStream.available() > 0) {
                /* Each record is an entry id or a fully qualified name */
                String name = dataStream.readUTF();
                // Example: "17" parses to 17 and is looked up by id. A name, "0" or "-4" leaves
                // listId at 0 or below and is looked up by name.
                int listId = -1;
                try {
                    listId = Integer.parseInt(name);
                } catch (Exception e) {
                    /* squelch */
                }

                int idx = -1;
                if (listId > 0)
                    idx = list.getIndexOfEntry(listId);
                else
                    idx = list.getIndexOfEntry(name);
                List.Entry entry = (idx >= 0) ? list.getEntry(idx) : null;

                if (entry != null) {
                    Debug.debug5(Debug.DEBUG, "LC: Set DnD for ", idx, ":", entry.id, ":", entry.getFullyQualifiedName());
                    entry.setDndOn(true);
                } else {
                    Debug.debug1(Debug.WARN, "LC: Could not find entry ", name);
                }
            }
        } catch (Exception e) {
            Debug.debug0(Debug.WARN, "LC: exception processing dnd state data");
            Debug.exception(e);
            ok = false;
        }

        // Whatever the outcome, the pending DnD load is cleared and a user load is queued, so
        // processNext hands the list, DnD applied, to listeners.
        if (type == Protocol.LIST_TYPE_CONTACT) {
            contactDndLoad = false;
            addUserLoad(Protocol.LIST_TYPE_CONTACT, 0);
        } else if (type == Protocol.LIST_TYPE_GROUP) {
            groupDndLoad = false;
            addUserLoad(Protocol.LIST_TYPE_GROUP, 0);
        }
        // Every listener then gets error code 4 for this type with id 0, after success as well as
        // after failure.
        for (int i = 0, n = listeners.size(); i < n; i++) {
            ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
            listener.onListError(4, type, 0);
        }
        return ok;
    }

    /**
     * Base for the state objects: event handlers log and ignore the event, and action methods log
     * and return false. Only IdleState overrides the actions, so an action called while busy
     * returns false, which processNext logs as already busy.
     */
    abstract static class CacheState {
        public abstract int getStateCode();

        public void onDbError(int error, String message) {
            Debug.debug2(Debug.DEBUG, "LC: State(", getStateCode(), ") ignore dbError");
        }
        public void onFileLoaded(byte[] data) {
            Debug.debug2(Debug.DEBUG, "LC: State(", getStateCode(), ") ignore loadFileComplete");
        }
        public void onStoreComplete() {
            Debug.debug2(Debug.DEBUG, "LC: State(", getStateCode(), ") ignore storeFileComplete");
        }
        public void onFetchError(int error, String message) {
            Debug.debug2(Debug.DEBUG, "LC: State(", getStateCode(), ") ignore fetchError");
        }
        public void onListFetched(List list) {
            Debug.debug2(Debug.DEBUG, "LC: State(", getStateCode(), ") ignore listFetched");
        }

        public boolean loadList(int type, int gid) {
            Debug.debug5(Debug.WARN, "LC: State(", getStateCode(), ") ignore loadList: ", Integer.toString(type), ":", Integer.toString(gid));
            return false;
        }

        public boolean loadDndStates(int type) {
            Debug.debug2(Debug.WARN, "LC: State(", getStateCode(), ") ignore loadDndStates");
            return false;
        }

        public boolean storeList(List list) {
            Debug.debug2(Debug.WARN, "LC: State(", getStateCode(), ") ignore storeList");
            return false;
        }

        public boolean storeDndStates(int type) {
            Debug.debug2(Debug.WARN, "LC: State(", getStateCode(), ") ignore storeDndStates");
            return false;
        }

        public boolean fetchList(int type, int gid) {
            Debug.debug2(Debug.WARN, "LC: State(", getStateCode(), ") ignore fetchList");
            return false;
        }
    }

    /**
     * State 0, the only state that starts work. Each action records currentType and currentGid and
     * switches state before starting the asynchronous DB or sync call, so the new state handles
     * the completion. If the call is refused, the action falls back to idle.
     */
    final class IdleState extends CacheState {
        @Override
        public final int getStateCode() {
            return 0;
        }

        @Override
        public final boolean loadList(final int type, final int gid) {
            Debug.debug3(Debug.DEBUG, "LC: IdleState loadList: ", Integer.toString(type), ":", Integer.toString(gid));
            currentType = type;
            currentGid = (type == Protocol.LIST_TYPE_CONTACT || type == Protocol.LIST_TYPE_GROUP) ? type : gid;

            setState(1);
            if (database.loadFile(cacheFileName(type, gid)+".txt") == false) {
                currentType = currentGid = -1;
                setState(0);
                return false;
            }

            return true;
        }

        @Override
        public final boolean storeList(List list) {
            String fileName = cacheFileName(list.type, (list instanceof GroupMemberList) ? ((GroupMemberList)list).id : 0);
            currentType = list.type;
            Debug.debug4(Debug.DEBUG, "LC: IdleState storeList: ", fileName, "(", currentType, ")");

            currentGid = (list instanceof GroupMemberList) ? ((GroupMemberList)list).id : list.type;

            setState(2);

            String data = parser.packListFile(list);
            if (data == null || database.storeFile(fileName+".txt", data.getBytes()) == false) {
                Debug.debug0(Debug.ERROR, "LC: Failed to packList");
                list.dirtyState = 2;
                currentType = currentGid = -1;
                setState(0);
                return false;
            }

            return true;
        }

        @Override
        public final boolean loadDndStates(final int type) {
            Debug.debug1(Debug.DEBUG, "LC: IdleState loadDndStates: ", Integer.toString(type));
            currentType = type;
            currentGid = type;

            String fileName = (type == Protocol.LIST_TYPE_CONTACT) ? "0-dnd" : "1-dnd";
            setState(3);
            if (database.loadFile(fileName+".txt") == false) {
                currentType = currentGid = -1;
                setState(0);
                return false;
            }

            return true;
        }

        @Override
        public final boolean storeDndStates(final int type) {
            Debug.debug1(Debug.DEBUG, "LC: IdleState storeDndStates: ", Integer.toString(type));
            List list = null;
            if (type == Protocol.LIST_TYPE_CONTACT)
                list = contactList;
            else if (type == Protocol.LIST_TYPE_GROUP)
                list = groupList;

            if (list == null)
                return false;

            /* Write each entry that has dnd set to a DataOutputStream */
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            int nDndEntries = 0;
            try {
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                // Holds the list's monitor for the whole iteration, so code that synchronizes on
                // the same list cannot change it midway.
                synchronized (list) {
                    List.ListIterator iter = list.iterator();
                    while (iter.hasNext()) {
                        List.Entry entry = (List.Entry)iter.next();
                        if (entry.isDndOn()) {
                            Debug.debug3(Debug.DEBUG, "LC: add to dnd file: ", entry.id, ":", entry.getFullyQualifiedName());
                            nDndEntries++;
                            dataStream.writeUTF((protocolVersion == 3) ? Integer.toString(entry.id) : entry.getFullyQualifiedName());
                        }
                    }
                }
            } catch (Exception e) {
                Debug.debug1(Debug.ERROR, "LC: error packing dnd states for listId=", Integer.toString(type));
                return false;
            }

            String fileName = (type == Protocol.LIST_TYPE_CONTACT) ? "0-dnd.txt" : "1-dnd.txt";
            // With no DnD entries nothing is written: the file is deleted, the flag is cleared and
            // processNext is re-entered directly. That call can go on because the state never left
            // idle.
            if (nDndEntries > 0) {
                currentType = type;
                currentGid = type;

                setState(4);
                if (database.storeFile(fileName, byteStream.toByteArray()) == false) {
                    currentType = currentGid = -1;
                    setState(0);
                    return false;
                }
            } else {
                Debug.debug1(Debug.DEBUG, "LC: no dnd to store. delete file ", fileName);
                if (type == Protocol.LIST_TYPE_CONTACT)
                    contactDndStore = false;
                else if (type == Protocol.LIST_TYPE_GROUP)
                    groupDndStore = false;
                database.deleteFile(fileName);
                processNext();
            }

            return true;
        }

        @Override
        public final boolean fetchList(final int type, final int gid) {
            Debug.debug3(Debug.DEBUG, "LC: IdleState fetchList: ", Integer.toString(type), ":", Integer.toString(gid));
            currentType = type;
            currentGid = (type == Protocol.LIST_TYPE_CONTACT || type == Protocol.LIST_TYPE_GROUP) ? type : gid;

            setState(5);
            listSync.requestList(type, gid);
            return true;
        }
    }

    /**
     * State 1: waits for the cache file read started by IdleState.loadList.
     */
    final class LoadState extends CacheState {
        @Override
        public final int getStateCode() {
            return 1;
        }

        @Override
        public final void onDbError(final int error, String message) {
            Debug.debug3(Debug.ERROR, "LC: LoadState Error: ", Integer.toString(error), ": ", message);

            Request loadRequest = null;
            for (Iterator iter = loadRequests.iterator(); iter.hasNext(); ) {
                final Request request = (Request)iter.next();
                // Matching follows the hasUserLoad rule, so for the contact and group lists the
                // first request of that type is taken whatever its id.
                if (request.type == currentType && (currentType != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == currentGid)) {
                    loadRequest = request;
                    break;
                }
            }
            if (loadRequest != null)
                loadRequests.removeElement(loadRequest);

            /* There may be queued row updates that we need to process */
            if (currentGid < 511 && rowQueues[currentGid].isEmpty() == false) {
                // Only a list already in memory is marked dirtyState 2 here; processRowQueue
                // creates one if none exists.
                if (currentType == Protocol.LIST_TYPE_CONTACT && contactList != null)
                    contactList.dirtyState = 2;
                else if (currentType == Protocol.LIST_TYPE_GROUP && groupList != null)
                    groupList.dirtyState = 2;
                else {
                    GroupMemberList groupMemberList = getMemberList(currentGid);
                    if (groupMemberList != null)
                        groupMemberList.dirtyState = 2;
                }

                processRowQueue(currentGid);
            }

            /* In protocol version 3 the list is fetched instead */
            if (error == 2) {
                // Version 3 queues a fetch of the whole list for any error. Below version 3, error
                // code 2 creates a missing contact or group list from its row queue, or reports
                // code 0 for a member list that a listener is waiting for.
                if (protocolVersion == 3)
                    addFetchRequest(currentType, currentGid, 0);
                else if ((currentType == Protocol.LIST_TYPE_CONTACT && contactList == null) ||
                        (currentType == Protocol.LIST_TYPE_GROUP && groupList == null)) {
                    processRowQueue(currentType);
                } else if (currentType == Protocol.LIST_TYPE_GROUP_LIST_BASE && hasUserLoad(currentType, currentGid)) {
                    removeUserLoad(currentType, currentGid);
                    for (int i = 0, n = listeners.size(); i < n; i++) {
                        ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                        listener.onListError(0, currentType, currentGid);
                    }
                }
            } else {
                // Other error codes report code 1 to a waiting listener below version 3.
                if (protocolVersion == 3)
                    addFetchRequest(currentType, currentGid, 0);
                else if (hasUserLoad(currentType, currentGid)) {
                    removeUserLoad(currentType, currentGid);
                    for (int i = 0, n = listeners.size(); i < n; i++) {
                        ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                        listener.onListError(1, currentType, currentGid);
                    }
                }
            }

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }

        @Override
        public final void onFileLoaded(byte[] data) {
            Request loadRequest = null;
            for (Iterator iter = loadRequests.iterator(); iter.hasNext(); ) {
                Request request = (Request)iter.next();
                if (request.type == currentType && (currentType != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == currentGid)) {
                    loadRequest = request;
                    break;
                }
            }
            if (loadRequest != null)
                loadRequests.removeElement(loadRequest);

            // The file bytes become a String with the platform default charset before parsing.
            List list = parser.parseListFile(new String(data), currentType);
            if (list == null) {
                if (protocolVersion == 3)
                    addFetchRequest(currentType, currentGid, 0);
                else if (hasUserLoad(currentType, currentGid)) {
                    removeUserLoad(currentType, currentGid);
                    for (int i = 0, n = listeners.size(); i < n; i++) {
                        ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                        listener.onListError(1, currentType, currentGid);
                    }
                }

                currentType = currentGid = -1;
                setState(0);
                processNext();
                return;
            }

            list.dirtyState = 0;
            // A queued fetch for the same version is dropped because the file already holds that
            // version. Example: fetch for version 7, file at version 7 → fetch removed; file at
            // version 6 → fetch kept and run later. A fetch queued with version 0 by a failed load
            // is dropped only by a version-0 file.
            Request fetchRequest = findFetchRequest(currentType, currentGid);
            if (fetchRequest != null && fetchRequest.version == list.version) {
                Debug.debug5(Debug.DEBUG, "LC: Cancel fetchRequest for list ", currentType, ":", currentGid, " because we loaded current version ", list.version);
                Request doomed = null;
                for (Iterator iter = fetchRequests.iterator(); iter.hasNext(); ) {
                    Request request = (Request)iter.next();
                    if (request.type == currentType && (currentType != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == currentGid)) {
                        doomed = request;
                        break;
                    }
                }
                if (doomed != null)
                    fetchRequests.removeElement(doomed);
            }

            // Member lists are keyed by the id inside the parsed list, not by currentGid. Loading
            // one also schedules the flush timer.
            int gid = 0;
            if (currentType == Protocol.LIST_TYPE_CONTACT) {
                gid = currentType;
                contactList = (ContactList)list;
            } else if (currentType == Protocol.LIST_TYPE_GROUP) {
                gid = currentType;
                groupList = (GroupList)list;
            } else {
                gid = ((GroupMemberList)list).id;
                memberLists.put(gid, list);
            }

            Debug.debug4(Debug.DEBUG, "LC: ListData: ", list.name, "(", gid, ")");

            /* Set the flush timer on group lists */
            if (currentType == Protocol.LIST_TYPE_GROUP_LIST_BASE)
                util.scheduleTimer(flushTimer, 5*60*1000);

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }
    }

    /**
     * State 3: waits for the DnD file read.
     */
    final class DndLoadState extends CacheState {
        @Override
        public final int getStateCode() {
            return 3;
        }

        @Override
        public final void onDbError(final int error, String message) {
            if (currentType == Protocol.LIST_TYPE_CONTACT)
                contactDndLoad = false;
            else if (currentType == Protocol.LIST_TYPE_GROUP)
                groupDndLoad = false;

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }

        @Override
        public final void onFileLoaded(byte[] data) {
            // Data that fails to parse is deleted so the next load does not read it again.
            if (applyDndData(currentType, data) == false) {
                Debug.debug2(Debug.ERROR, "LC: Failed to load Dnd states for ", Integer.toString(currentType), ". Deleteing file.");
                database.deleteFile((currentType == Protocol.LIST_TYPE_CONTACT) ? "0-dnd.txt" : "1-dnd.txt");
            }

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }
    }

    /**
     * State 2: waits for a list file write.
     */
    final class StoreState extends CacheState {
        @Override
        public final int getStateCode() {
            return 2;
        }

        @Override
        public final void onDbError(final int error, String message) {
            Debug.debug3(Debug.ERROR, "LC: StoreState Error: ", Integer.toString(error), ": ", message);
            if (currentType == Protocol.LIST_TYPE_CONTACT && contactList != null)
                contactList.dirtyState = 2;
            else if (currentType == Protocol.LIST_TYPE_GROUP && groupList != null)
                groupList.dirtyState = 2;
            else {
                GroupMemberList groupMemberList = getMemberList(currentGid);
                if (groupMemberList != null)
                    groupMemberList.dirtyState = 2;
            }

            if (error == 1) {
                for (int i = 0, n = listeners.size(); i < n; i++) {
                    ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                    listener.onListError(2, currentType, currentGid);
                }
            }

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }

        @Override
        public final void onStoreComplete() {
            Debug.debug3(Debug.DEBUG, "LC: storeFileComplete type=", currentType, ", gid=", currentGid);
            if (currentType == Protocol.LIST_TYPE_CONTACT && contactList != null)
                contactList.dirtyState = 0;
            else if (currentType == Protocol.LIST_TYPE_GROUP && groupList != null)
                groupList.dirtyState = 0;
            else {
                GroupMemberList groupMemberList = getMemberList(currentGid);
                if (groupMemberList != null)
                    groupMemberList.dirtyState = 0;
            }
            currentType = currentGid = -1;
            setState(0);

            processNext();
        }
    }

    /**
     * State 4: waits for the DnD file write. Success and failure both clear the store flag, so a
     * failed write is not retried until the DnD changes again.
     */
    final class DndStoreState extends CacheState {
        @Override
        public final int getStateCode() {
            return 4;
        }

        @Override
        public final void onDbError(final int error, String message) {
            if (currentType == Protocol.LIST_TYPE_CONTACT)
                contactDndStore = false;
            else if (currentType == Protocol.LIST_TYPE_GROUP)
                groupDndStore = false;

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }

        @Override
        public final void onStoreComplete() {
            if (currentType == Protocol.LIST_TYPE_CONTACT)
                contactDndStore = false;
            else if (currentType == Protocol.LIST_TYPE_GROUP)
                groupDndStore = false;

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }
    }

    /**
     * State 5: waits for ContactListSync to return or fail the fetch started by
     * IdleState.fetchList.
     */
    final class FetchState extends CacheState {
        @Override
        public final int getStateCode() {
            return 5;
        }

        @Override
        public final void onFetchError(final int error, String message) {
            Debug.debug3(Debug.ERROR, "LC: FetchError: ", Integer.toString(error), ": ", message);
            int state = listSync.getState();
            if (state == 3 || state == 2) {
                Debug.debug0(Debug.WARN, "LC: TP pausing or paused in fetch error. ignore and wait for unpause");
            } else {
                Request fetchRequest = null;
                for (Iterator iter = fetchRequests.iterator(); iter.hasNext(); ) {
                    Request request = (Request)iter.next();
                    if (request.type == currentType && (currentType != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == currentGid)) {
                        fetchRequest = request;
                        break;
                    }
                }
                if (fetchRequest != null)
                    fetchRequests.removeElement(fetchRequest);

                if (hasUserLoad(currentType, currentGid)) {
                    removeUserLoad(currentType, currentGid);
                    int listenerError = (error == 6) ? 0 : 5;
                    for (int i = 0, n = listeners.size(); i < n; i++) {
                        ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                        listener.onListError(listenerError, currentType, currentGid);
                    }
                }
            }

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }

        @Override
        public final void onListFetched(List list) {
            Debug.debug6(Debug.DEBUG, "LC: FetchState listFetched: ", list.name, " (", currentType, ":", currentGid, ")");
            if (list.type != currentType)
                Debug.debug3(Debug.WARN, "LC: Warning fetch list type does not match currentType: ", list.type, " != ", currentType);
            if (list.type == Protocol.LIST_TYPE_GROUP_LIST_BASE && ((GroupMemberList)list).id != currentGid)
                Debug.debug3(Debug.WARN, "LC: Warning fetch list id does not match currentGid: ", ((GroupMemberList)list).id, " != ", currentGid);

            Request fetchRequest = null;
            for (Iterator iter = fetchRequests.iterator(); iter.hasNext(); ) {
                Request request = (Request)iter.next();
                if (request.type == currentType && (currentType != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == currentGid)) {
                    fetchRequest = request;
                    break;
                }
            }
            if (fetchRequest != null)
                fetchRequests.removeElement(fetchRequest);

            /* Queue a user load so the fetched list is delivered to listeners */
            addUserLoad(currentType, currentGid);
            // dirtyState 1 makes processNext write the fetched list to its cache file.
            list.dirtyState = 1;

            // A fetched contact or group list is a new object without DnD flags, so its DnD file
            // is read again.
            if (currentType == Protocol.LIST_TYPE_CONTACT) {
                contactList = (ContactList)list;
                contactDndLoad = true;
            } else if (currentType == Protocol.LIST_TYPE_GROUP) {
                groupList = (GroupList)list;
                groupDndLoad = true;
            } else {
                // Any older member list with the same id, including a temporary one made by
                // processNext, is replaced.
                GroupMemberList groupMemberList = (GroupMemberList)list;
                GroupMemberList oldList = getMemberList(groupMemberList.id);
                if (oldList != null) /* User will get callback when state returns to IDLE */
                    removeMemberList(oldList.id);
                memberLists.put(groupMemberList.id, groupMemberList);
            }

            /* Set the flush timer on group lists */
            if (currentType == Protocol.LIST_TYPE_GROUP_LIST_BASE)
                util.scheduleTimer(flushTimer, 5*60*1000);

            currentType = currentGid = -1;
            setState(0);
            processNext();
        }
    }

    /* 0 idle, 1 load, 2 store, 3 dnd load, 4 dnd store, 5 fetch */
    private void setState(int newState) {
        // Codes outside 0 to 5 leave the state unchanged, yet listeners are still told the new
        // code. Listeners are notified on every call, even when the state stays the same.
        Debug.debug3(Debug.STATE, "LC: StateChange: ", Integer.toString(state.getStateCode()), "->", Integer.toString(newState));
        if (newState == 0)
            state = idleState;
        else if (newState == 1)
            state = loadState;
        else if (newState == 2)
            state = storeState;
        else if (newState == 3)
            state = dndLoadState;
        else if (newState == 4)
            state = dndStoreState;
        else if (newState == 5)
            state = fetchState;

        for (int i = 0, n = listeners.size(); i < n; i++) {
            ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
            listener.onStateChanged(newState);
        }
    }

    /**
     * Starts at most one asynchronous step and returns; each state handler calls it again when
     * done, so queued work drains step by step. Nothing happens unless the state is idle. The
     * order is pending cache loads, then the protocol-specific work (fetches, DnD loads, row
     * updates, deliveries), then storing dirty lists, the token and the DnD files, and finally
     * pim.process().
     */
    private void processNext() {
        Debug.debug0(Debug.DEBUG, "LC: process");
        if (state.getStateCode() != 0) {
            Debug.debug1(Debug.WARN, "LC: ListCache not idle: ", String.valueOf(state.getStateCode()));
            return;
        }

        // Load requests come first in both protocol versions. LoadState removes the request when
        // the read finishes or fails.
        Request loadRequest = null;
        if (loadRequests.size() > 0)
            loadRequest = (Request)loadRequests.firstElement();
        if (loadRequest != null) {
            Debug.debug3(Debug.DEBUG, "LC: Need to load list ", loadRequest.type, ":", loadRequest.id);
            if (state.loadList(loadRequest.type, loadRequest.id) == false)
                Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
            return;
        }

        if (protocolVersion == 3) {
            Debug.debug0(Debug.DEBUG, "LC: processV3");
            // Works on a copy so entries can be removed from userLoads during the loop. Each list
            // that exists is handed to listeners through the event queue. The user load is kept
            // while a fetch for it is pending, so listeners get the list again once the fetch
            // lands.
            Request[] userLoadRequests = (Request[])userLoads.toArray(new Request[0]);
            for (int i = 0; i < userLoadRequests.length; i++) {
                GroupMemberList groupMemberList = null;
                Request userLoadRequest = userLoadRequests[i];
                List list = null;
                if (userLoadRequest.type == Protocol.LIST_TYPE_CONTACT)
                    list = contactList;
                else if (userLoadRequest.type == Protocol.LIST_TYPE_GROUP)
                    list = groupList;
                else {
                    groupMemberList = getMemberList(userLoadRequest.id);
                    /* Only create a temp list if they've requested a fetch.  Otherwise keep asking for a load */
                    if (groupMemberList == null && findFetchRequest(userLoadRequest.type, userLoadRequest.id) != null) {
                        // An empty placeholder member list lets listeners get a list at once while
                        // its fetch is pending; with no fetch pending, nothing is created.
                        Debug.debug0(Debug.DEBUG, "LC: create temp list for call");
                        groupMemberList = new GroupMemberList();
                        groupMemberList.id = userLoadRequest.id;
                        memberLists.put(userLoadRequest.id, groupMemberList);
                    }
                    list = groupMemberList;
                }

                if (list != null) {
                    if (findFetchRequest(userLoadRequest.type, userLoadRequest.id) == null)
                        userLoads.removeElement(userLoadRequest);

                    dispatcher.enqueue(new ListLoadedAction(list));
                }
            }

            // Only the first fetch is issued; FetchState removes it and calls back here for the
            // next one.
            if (fetchRequests.size() > 0) {
                Debug.debug0(Debug.DEBUG, "LC: process fetchRequests");
                Request request = (Request)fetchRequests.firstElement();
                if (state.fetchList(request.type, request.id) == false)
                    Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
                return;
            }

            /* First check for dnd load requests on the contact and user group list */
            if (contactList != null && contactDndLoad) {
                // DnD loads wait until all fetches are done. At most one is started per pass,
                // contact before group, and a load that cannot start has its flag cleared so it is
                // not tried again.
                if (state.loadDndStates(0))
                    return;
                Debug.debug0(Debug.ERROR, "LC: Failed to load contact Dnd");
                contactDndLoad = false;
            } else if (groupList != null && groupDndLoad) {
                if (state.loadDndStates(1))
                    return;
                Debug.debug0(Debug.ERROR, "LC: Failed to load group Dnd");
                groupDndLoad = false;
            }

            /* Now deliver user load requests */
            while (userLoads.size() > 0) {
                // Any user load still queued is removed and answered: with the list if it is in
                // memory, with code 0 if not.
                Request request = (Request)userLoads.firstElement();
                userLoads.removeElement(request);

                Debug.debug3(Debug.DEBUG, "LC: process userLoadRequest: ", request.type, ":", request.id);
                List list = null;
                if (request.type == Protocol.LIST_TYPE_CONTACT)
                    list = contactList;
                else if (request.type == Protocol.LIST_TYPE_GROUP)
                    list = groupList;
                else list = getMemberList(request.id);

                if (list == null) {
                    for (int i = 0, n = listeners.size(); i < n; i++) {
                        ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                        listener.onListError(0, request.type, request.id);
                    }
                } else {
                    for (int i = 0, n = listeners.size(); i < n; i++) {
                        ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                        listener.onListLoaded(list);
                    }
                }
            }
        } else {
            Debug.debug0(Debug.DEBUG, "LC: processV2");
            // While syncInProgress is set, meaning rows arrived and onTokenReceived has not come
            // yet, the version-2 path does nothing, not even the store pass.
            if (syncInProgress) {
                Debug.debug0(Debug.DEBUG, "LC: Can't processV2 while list sync in progress");
                return;
            }

            /* Handle directly updated rows and user requests immediately */
            for (int i = 0; i < 511; i++) {
                // Maps a row index to a request type: 0 and 1 map to themselves, and every other
                // index maps to 3, the number used here for member lists.
                int loadType = (i == 0 || i == 1) ? i : 3;
                // Rows are applied only when the target list is in memory; the ad hoc list is
                // created on demand. Other rows wait until their list has been loaded below.
                if (rowQueues[i].isEmpty() == false && ((i == 0 && contactList != null) || (i == 1 && groupList != null) || (i == 2) || (getMemberList(i) != null)))
                    processRowQueue(i);

                /* Service dnd load requests after row updates are processed. We also
                 * process requests for contact, user group and adhoc lists immediately
                 * where possible. */
                if (rowQueues[i].isEmpty()) {
                    // Once a list's rows are applied, its DnD file is loaded before the list is
                    // delivered, and only one asynchronous step starts per pass.
                    if (i == 0 && contactList != null && contactDndLoad) {
                        if (state.loadDndStates(0))
                            return;
                        Debug.debug0(Debug.ERROR, "LC: Failed to load contact Dnd");
                        contactDndLoad = false;
                    } else if (i == 1 && groupList != null && groupDndLoad) {
                        if (state.loadDndStates(1))
                            return;
                        Debug.debug0(Debug.ERROR, "LC: Failed to load group Dnd");
                        groupDndLoad = false;
                    }

                    // A pending user load for a list already in memory is answered now. For a list
                    // not yet in memory, the request stays queued for the loads below.
                    if (hasUserLoad(loadType, i)) {
                        Debug.debug1(Debug.DEBUG, "LC: User load request for ", loadType);

                        List list = null;
                        if (i == 0)
                            list = contactList;
                        else if (i == 1)
                            list = groupList;
                        else if (i == 2)
                            list = adhocList;
                        else
                            list = getMemberList(i);

                        if (list == null) /* not yet loaded */
                            continue;
                    
                        removeUserLoad(loadType, i);
                        for (int j = 0, n = listeners.size(); j < n; j++) {
                            ListCacheListener listener = (ListCacheListener)listeners.elementAt(j);
                            listener.onListLoaded(list);
                        }
                    }
                }
            }

            /* First load contact/user group list */
            if (((rowQueues[0].isEmpty() == false) || hasLoadRequest(0, 0)) && contactList == null) {
                // Lists with queued rows or a load request but not in memory are read from cache:
                // the contact list first, then the group list, then member lists in id order, one
                // per pass.
                Debug.debug0(Debug.DEBUG, "LC: Need to load contact list");
                if (state.loadList(0, 0) == false)
                    Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
                return;
            } else if (((rowQueues[1].isEmpty() == false) || hasLoadRequest(1, 0)) && groupList == null) {
                Debug.debug0(Debug.DEBUG, "LC: Need to load group list");
                if (state.loadList(1, 0) == false)
                    Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
                return;
            } else {
                /* Load the contact/group member lists */
                for (int i = 3; i < 511; i++) {
                    // Skips ids with nothing to do and member lists already in memory.
                    if ((rowQueues[i].isEmpty() && (hasLoadRequest(3, i) == false)) || (getMemberList(i) != null))
                        continue;

                    Debug.debug1(Debug.DEBUG, "LC: Need to load list ", Integer.toString(i));
                    if (state.loadList(3, i) == false) {
                        Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
                        return;
                    }

                    return; /* Load one list at a time */
                }

                /* Now deliver any cached user load requests */
                for (int i = 0; i < 511; i++) {
                    // Remaining user loads, including ids 0 to 2, are answered now: with the list
                    // if present, with code 0 if not.
                    int loadType = (i == 0 || i == 1) ? i : 3;
                    if (hasUserLoad(loadType, i) == false)
                        continue;
                    Debug.debug1(Debug.DEBUG, "LC: Other user load request for ", i);

                    removeUserLoad(loadType, i);

                    List list = null;
                    if (i == 0)
                        list = contactList;
                    else if (i == 1)
                        list = groupList;
                    else if (i == 2)
                        list = adhocList;
                    else
                        list = getMemberList(i);

                    if (list == null) {
                        for (int j = 0, n = listeners.size(); j < n; j++) {
                            ListCacheListener listener = (ListCacheListener)listeners.elementAt(j);
                            listener.onListError(0, loadType, i);
                        }
                    } else {
                        for (int j = 0, n = listeners.size(); j < n; j++) {
                            ListCacheListener listener = (ListCacheListener)listeners.elementAt(j);
                            listener.onListLoaded(list);
                        }
                    }
                }
            }
        }

        /* Process dirty lists, Dnd */
        if (contactList != null && contactList.dirtyState == 1) {
            // Store pass: one dirty list (dirtyState 1) per call, contact before group before
            // member lists. StoreState calls back here for the next one.
            if (!state.storeList(contactList)) {
                Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
            }
            return;
        } else if (groupList != null && groupList.dirtyState == 1) {
            if (!state.storeList(groupList)) {
                Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
            }
            return;
        } else {
            for (Enumeration e = memberLists.keys(); e.hasMoreElements(); ) {
                Integer key = (Integer)e.nextElement();
                GroupMemberList groupMemberList = (GroupMemberList)memberLists.get(key);
                if (groupMemberList != null && groupMemberList.dirtyState == 1) {
                    if (!state.storeList(groupMemberList)) {
                        Debug.debug0(Debug.ERROR, "LC: Aieee! LC already busy!");
                    }
                    return;
                }
            }

            // The token is written only after no list is waiting to be stored, and only below
            // protocol version 3.
            if (protocolVersion < 3) {
                if (tokenDirty) {
                    database.storeToken(token);
                    tokenDirty = false;
                }
            }

            // DnD writes come after list writes. A write that is refused clears its flag so it is
            // not retried.
            if (contactDndStore) {
                if (state.storeDndStates(0))
                    return;
                Debug.debug0(Debug.ERROR, "LC: Failed to store contact Dnd");
                contactDndStore = false;
            }
            if (groupDndStore) {
                if (state.storeDndStates(1))
                    return;
                Debug.debug0(Debug.ERROR, "LC: Failed to store group Dnd");
                groupDndStore = false;
            }

            /* After all lists are written out, process the PIM */
            pim.process();
        }
    }

    /**
     * All request lookups share one rule: the type must match, and only for the member-list type
     * must the id match as well. Contact and group requests therefore ignore the id and have at
     * most one entry per queue. Example: a queued contact user load with id 0 matches a query with
     * id 1.
     */
    private boolean hasUserLoad(final int type, final int gid) {
        for (Iterator iter = userLoads.iterator(); iter.hasNext(); ) {
            Request request = (Request)iter.next();
            if (request.type == type && (type != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == gid))
                return true;
        }

        return false;
    }

    private GroupMemberList getMemberList(int gid) {
        return (GroupMemberList)memberLists.get(gid);
    }

    /**
     * Does nothing when an equivalent request is already queued.
     */
    private void addUserLoad(final int type, final int gid) {
        if (hasUserLoad(type, gid) == false) {
            Request request = new Request();
            request.type = type;
            request.id = gid;
            userLoads.addElement(request);
        }
    }

    private void removeUserLoad(final int type, final int gid) {
        Request doomed = null;
        for (Iterator iter = userLoads.iterator(); iter.hasNext(); ) {
            Request request = (Request)iter.next();
            if (request.type == type && (type != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == gid)) {
                doomed = request;
                break;
            }
        }
        if (doomed != null)
            userLoads.removeElement(doomed);
    }

    private void removeMemberList(int gid) {
        memberLists.remove(gid);
    }

    /**
     * Returns the first matching fetch; onFileLoaded compares its version with the cached file.
     */
    private Request findFetchRequest(final int type, final int gid) {
        for (Iterator iter = fetchRequests.iterator(); iter.hasNext(); ) {
            Request request = (Request)iter.next();
            if (request.type == type && (type != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == gid))
                return request;
        }

        return null;
    }

    /**
     * A duplicate keeps the request already queued, with its older version. Example: fetch queued
     * for version 5, then one for version 8 → still 5, so a cached file at version 8 does not
     * cancel it.
     */
    private void addFetchRequest(int type, int gid, int version) {
        if (findFetchRequest(type, gid) == null) {
            Request request = new Request();
            request.type = type;
            request.id = gid;
            request.version = version;
            fetchRequests.addElement(request);
        }
    }

    private boolean hasLoadRequest(final int type, final int gid) {
        for (Iterator iter = loadRequests.iterator(); iter.hasNext(); ) {
            Request request = (Request)iter.next();
            if (request.type == type && (type != Protocol.LIST_TYPE_GROUP_LIST_BASE || request.id == gid))
                return true;
        }

        return false;
    }

    private void addLoadRequest(final int type, final int gid) {
        if (hasLoadRequest(type, gid) == false) {
            Request request = new Request();
            request.type = type;
            request.id = gid;
            loadRequests.addElement(request);
        }
    }

    /**
     * Base name of a list's cache file; callers add ".txt". Example: group id 42 → "members-42",
     * which reset removes through the members- prefix.
     */
    private static String cacheFileName(int listType, int listId) {
        if (listType == Protocol.LIST_TYPE_CONTACT)
            return "contacts";
        else if (listType == Protocol.LIST_TYPE_GROUP)
            return "groups";
        else
            return "members-"+listId;
    }

    /**
     * Applies all queued rows for row id i, first creating the list if it is missing. A new list
     * is sized to the number of queued rows, and a new member list is named from its group list
     * entry or "Unknown". Contact changes are mirrored into the PIM, and at the end the list is
     * delivered unless its DnD file still has to be loaded.
     */
    private void processRowQueue(int i) {
        Debug.debug1(Debug.DEBUG, "LC: processListRowQueue: ", Integer.toString(i));
        List list = null;
        if (i == 0) {
            if (contactList == null) {
                int nRows = (rowQueues[i] != null) ? rowQueues[i].size() : 1;
                contactList = new ContactList(nRows);
                contactDndLoad = true;

                Debug.debug0(Debug.DEBUG, "LC: Created new contact list");
            }
            list = contactList;
        } else if (i == 1) {
            if (groupList == null) {
                int nRows = (rowQueues[i] != null) ? rowQueues[i].size() : 1;
                groupList = new GroupList(nRows);
                groupDndLoad = true;

                Debug.debug0(Debug.DEBUG, "LC: Created new group list");
            }
            list = groupList;
        } else if (i == 2) {
            if (adhocList == null) {
                int nRows = (rowQueues[i] != null) ? rowQueues[i].size() : 1;
                adhocList = new GroupMemberList(nRows);
                adhocList.id = 2;
                adhocList.name = "Adhoc";
            }
            list = adhocList;
        } else {
            list = getMemberList(i);
            if (list == null) {
                int nRows = (rowQueues[i] != null) ? rowQueues[i].size() : 1;
                GroupMemberList memberList = new GroupMemberList(nRows);
                memberList.id = i;
                memberLists.put(i, memberList);

                GroupList.Entry groupEntry = (groupList != null) ? groupList.getEntryByGid(i) : null;
                memberList.name = (groupEntry != null) ? groupEntry.name : "Unknown";
                list = memberList;
                Debug.debug4(Debug.DEBUG, "LC: Created new list: ", memberList.name, "(", Integer.toString(i), ")");
            }
        }

        Debug.debug3(Debug.DEBUG, "LC: List(", Integer.toString(i), ") name: ", list.name);

        while (rowQueues[i].isEmpty() == false) {
            ListRow row = (ListRow)rowQueues[i].firstElement();
            rowQueues[i].removeElement(row);
            // A row's position in its list is taken from its rowVersion field, and group list rows
            // are shifted down by 3. Example: a group row with rowVersion 10 goes to index 7, and
            // dropping it removes member list 10.
            int rowIndex = row.rowVersion;
            boolean userGroupRow = false;
            if (i == 1) {
                rowIndex -= 3; /* Group list rows are offset by 3 */
                userGroupRow = true;
            }

            // rowType 0 adds or replaces the row at rowIndex; any other value drops it.
            if (row.rowType == 0) {
                Debug.debug5(Debug.DEBUG, "LC: ProcessListRowAdd: ", Integer.toString(i), ":", Integer.toString(row.rowVersion), ":", row.rowName);

                if (i == 0) {
                    /* If updated contact was in pim remove it */
                    ContactList.Entry oldContactEntry = (ContactList.Entry)list.getEntry(rowIndex);
                    // The username and phone of the entry being replaced are kept so the PIM can
                    // be updated afterwards.
                    String oldUsername = null;
                    String oldPhone = null;
                    if (oldContactEntry != null) {
                        oldUsername = oldContactEntry.username;
                        oldPhone = oldContactEntry.phoneNumber;
                    }

                    list.addRow(rowIndex, row.rowName);
                    ContactList.Entry newContactEntry = (ContactList.Entry)list.getEntry(rowIndex);
                    // Same username: an empty new phone number removes the old one from the PIM,
                    // otherwise the contact is added with the new details. Different username: the
                    // old phone is removed only if no other entry still has the old username, then
                    // the new contact is added. Example: index 4 changes from user A to user B
                    // while user A still exists at index 9 → user A's phone stays.
                    if (oldUsername != null) {
                        if (oldUsername.compareTo(newContactEntry.username) == 0) {
                            /* Delete contact for empty phone numbers */
                            if (newContactEntry.phoneNumber == null || newContactEntry.phoneNumber.length() == 0)
                                pim.removeContact(oldPhone);
                            else
                                pim.addContact(newContactEntry.username, newContactEntry.firstName,
                                        newContactEntry.lastName, newContactEntry.phoneNumber);
                        } else {
                            /* Only delete existing phone number if the old username no longer exists in the contact list */
                            ContactList.Entry oldContactUserNameEntry = null;
                            int idx = list.getIndexOfEntry(oldUsername);
                            if (idx >= 0) 
                                oldContactUserNameEntry = (ContactList.Entry)list.getEntry(idx);
                            if (oldContactUserNameEntry == null)
                                pim.removeContact(oldPhone);
                            pim.addContact(newContactEntry.username, newContactEntry.firstName,
                                    newContactEntry.lastName, newContactEntry.phoneNumber);
                        }
                    } else {
                        pim.addContact(newContactEntry.username, newContactEntry.firstName,
                                newContactEntry.lastName, newContactEntry.phoneNumber);
                    }
                    // Any contact add sets both flags, so processNext reloads the DnD file onto
                    // the changed list and writes it back.
                    contactDndLoad = true;
                    contactDndStore = true;
                } else
                    list.addRow(rowIndex, row.rowName);

                // A group add for a cached member list copies the name over and marks that list
                // dirtyState 1, so processNext stores it under the new name.
                if (i == 1) {
                    if (groupList != null) {
                        GroupList.Entry groupEntry = (GroupList.Entry)list.getEntry(rowIndex);
                        if (groupEntry != null) {
                            GroupMemberList groupMemberList = getMemberList(groupEntry.id);
                            if (groupMemberList != null) {
                                groupMemberList.name = groupEntry.name;
                                groupMemberList.dirtyState = 1;
                            }
                        }
                    }
                    groupDndLoad = true;
                    groupDndStore = true;
                }
            } else {
                Debug.debug3(Debug.DEBUG, "LC: ProcessListRowDrop: ", Integer.toString(i), ":", Integer.toString(rowIndex));
                if (i == 0) {
                    /* If dropped contact was in pim remove it */
                    ContactList.Entry contactEntry = (ContactList.Entry)list.getEntry(rowIndex);
                    String dropName = null;
                    String droppedPhone = null;
                    if (contactEntry != null) {
                        dropName = contactEntry.username;
                        droppedPhone = contactEntry.phoneNumber;
                    }
                    // After the drop, the dropped phone number leaves the PIM only if no remaining
                    // entry has the same username.
                    list.dropRow(rowIndex);
                    contactDndStore = true;

                    /* Only delete existing phone number if there isn't another contact with the same username */
                    ContactList.Entry remainingContactEntry = null;
                    if (dropName != null) {
                        int idx = list.getIndexOfEntry(dropName);
                        if (idx >= 0)
                            remainingContactEntry = (ContactList.Entry)list.getEntry(idx);
                    }
                    if (remainingContactEntry == null)
                        pim.removeContact(droppedPhone);
                } else {
                    list.dropRow(rowIndex);
                    if (i == 1)
                        groupDndStore = true;
                }

                // Dropping a group row also discards that group's member list in memory and
                // deletes its cache file.
                if (userGroupRow == true) {
                    /* Delete the group member list for this group. */
                    int listId = rowIndex + 3;
                    removeMemberList(listId);
                    String fileName = cacheFileName(3, listId)+".txt";
                    Debug.debug3(Debug.DEBUG, "LC: Delete group list: ", Integer.toString(rowIndex), " -> ", fileName);
                    database.deleteFile(fileName);
                }
            }
        }

        /* Deliver the list unless its dnd states still have to be loaded */
        if ((i != 0 || !contactDndLoad) && (i != 1 || !groupDndLoad)) {
            // Delivery of lists 0 and 1 is held back while their DnD load is pending; processNext
            // delivers them after applyDndData queues a user load.
            removeUserLoad((i == 0 || i == 1) ? i : 3, i);
            for (int j = 0, n = listeners.size(); j < n; j++) {
                ListCacheListener listener = (ListCacheListener)listeners.elementAt(j);
                listener.onListLoaded(list);
            }
        }
    }

    /**
     * Queue entry for loads, fetches and user loads; version is only set and read for fetches.
     */
    static final class Request {
        public int type;
        public int id;
        public int version;
    }

    /**
     * Passes ContactListSync results straight to the current state. Only FetchState acts on them;
     * any other state logs and drops them.
     */
    final class SyncListener implements ContactListSync.ListCallback {
        @Override
        public final void onStateChanged(int state) {
            Debug.debug1(Debug.STATE, "LC: ListSyncV3 stateChange=", TransactionProcessorState.getName(state));
        }

        @Override
        public final void onError(int error, String errorString) {
            state.onFetchError(error, errorString);
        }

        @Override
        public final void onListReceived(List list) {
            state.onListFetched(list);
        }
    }

    /**
     * DB callbacks are not handled in place: each one is wrapped in an action and enqueued, and
     * the state current when the action is processed handles it.
     */
    final class DbObserver implements DB.Observer {
        @Override
        public final void error(int errorCode, String errorString) {
            Debug.debug3(Debug.WARN, "LC.DbObserver.error: ", String.valueOf(errorCode), ": ", errorString);
            dispatcher.enqueue(new DbErrorAction(errorCode, errorString));
        }
        @Override
        public final void loadFileComplete(byte[] data) {
            dispatcher.enqueue(new FileLoadedAction(data));
        }
        @Override
        public final void storeFileComplete() {
            dispatcher.enqueue(new StoreCompleteAction());
        }
    }

    /**
     * Dispatch event queue actions to send to state handlers
     */
    final class FileLoadedAction extends EventQueue.QueuedEvent {
        private byte[] data;

        public FileLoadedAction(byte[] data) {
            super();
            this.data = data;
        }

        @Override
        public final void process() {
            state.onFileLoaded(data);
        }
    }

    final class DbErrorAction extends EventQueue.QueuedEvent {
        private int errorCode;
        private String errorString;

        public DbErrorAction(int errorCode, String errorString) {
            super();
            this.errorCode = errorCode;
            this.errorString = errorString;
        }

        @Override
        public final void process() {
            Debug.debug3(Debug.DEBUG, "LC: State(", state.getStateCode(), "): dbError: ", errorCode);
            state.onDbError(errorCode, errorString);
        }
    }

    final class StoreCompleteAction extends EventQueue.QueuedEvent {
        public StoreCompleteAction() {
            super();
        }

        @Override
        public final void process() {
            state.onStoreComplete();
        }
    }

    /**
     * Delivers a list to the listeners registered when the event is processed, not when it was
     * queued; the version-3 path of processNext uses it.
     */
    final class ListLoadedAction extends EventQueue.QueuedEvent {
        private List list;

        public ListLoadedAction(List list) {
            super();
            this.list = list;
        }

        @Override
        public final void process() {
            for (int i = 0, n = listeners.size(); i < n; i++) {
                ListCacheListener listener = (ListCacheListener)listeners.elementAt(i);
                listener.onListLoaded(list);
            }
        }
    }

    /**
     * Scheduled for 5*60*1000 = 300000 ms whenever a member list is loaded or fetched. On expiry
     * it drops member lists with dirtyState 0 from memory and keeps the others; a later request
     * reads a dropped list back from its cache file. The ad hoc list is not in memberLists, so the
     * timer never removes it.
     */
    final class FlushTimer extends Util.Timer {
        public FlushTimer() {
            super();
            name = "Flush Timer";
        }

        @Override
        public final void expired() {
            Debug.debug0(Debug.DEBUG, "LC: Flush list cache");
            for (Enumeration e = memberLists.keys(); e.hasMoreElements(); ) {
                Integer key = (Integer)e.nextElement();
                GroupMemberList groupMemberList = (GroupMemberList)memberLists.get(key);
                if (groupMemberList.dirtyState == 0) {
                    Debug.debug4(Debug.DEBUG, "LC: Flush list ", groupMemberList.name, "(", Integer.toString(groupMemberList.id), ")");
                    memberLists.remove(key);
                }
            }
        }
    }
}
