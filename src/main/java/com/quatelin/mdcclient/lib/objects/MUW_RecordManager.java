/*
 * Keeps the driver's manifest in memory. Each unit-of-work record is stored by integer key, and
 * its pickup and drop-off endpoints are placed in two AVL trees ordered by sort order: one for
 * endpoints still to be served, one for departed or no-showed endpoints. Incoming server records
 * enter through insertManifestRecord, which first runs mapToRoute and then treats the record as a
 * delete, an add, a no-show or a group-by-group update; it stores the result with addMUW, answers
 * refused changes with a response message, applies visibility limits, notifies listeners and may
 * alert the driver. addMUW and removeMUW keep the record table and both trees in step, and
 * onMUWStoreChanged pushes the ordered endpoint vectors to the registered listeners. Shared state
 * is reached through getInstance; the store methods lock the instance, and the static entry points
 * lock the class.
 */
package com.quatelin.mdcclient.lib.objects;

import android.os.AsyncTask;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.MUWChangeListener;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.tasks.ManifestUpdateTask;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.CancelRemainingTripsMessage;
import com.quatelin.mdcclient.protocol.messages.ManifestResponseMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestRejectInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;
import com.quatelin.mdcclient.rmpay.NotifyRMPay;
import com.quatelin.mdcclient.ui.ManifestTable;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.alert.Alert;
import com.quatelin.mdcclient.ui.alert.AlertController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class MUW_RecordManager
{
    /**
     * NodeObjComparator provides a comparator object used to order the trees containing address-objects
     * by their sort order.
     * Used within the m_treeOfActiveEndPoints and m_treeOfHistoryEndPoints AVLTrees.
     *
     **/
    AVLTree.NodeObjComparator m_nodeObjComparator = new AVLTree.NodeObjComparator()
    {
        // Orders endpoint objects by their long sort order. It returns -1, 0 or 1 from explicit
        // comparisons rather than a subtraction, because casting the difference of two longs to
        // int could flip the sign when the gap is large. Both arguments are cast to AddressDO, so
        // only AddressDO objects may go into trees built with this comparator; anything else
        // throws ClassCastException.
        public int compare(Object nodeObj_a, Object nodeObj_b)
        {
            long sortOrder_a = ((AddressDO) nodeObj_a).getSortOrder();
            long sortOrder_b = ((AddressDO) nodeObj_b).getSortOrder();

            if( sortOrder_a < sortOrder_b )
            {
                return -1;
            }
            else if( sortOrder_a > sortOrder_b )
            {
                return 1;
            }
            else
            {
                return 0;
            }

        }
    };

    /**
     * Listeners that onMUWStoreChanged calls, kept in registration order. registerChangeListener
     * keeps each listener in this list at most once.
     */
    private Vector<MUWChangeListener> m_ChangeListeners = new Vector<MUWChangeListener>();
    /**
     * Main store of records keyed by MUW key; getMUW(id, kind) shows the key as id * 10 + kind.
     * addMUW and removeMUW update this table and the two endpoint trees together.
     */
    private Hashtable<Integer, ManifestUnitOfWorkDO> m_hashOfMUWs;
    /**
     * Holds only records without a pickup part. They are keyed by the text before the first
     * underscore of their additionalInfo; addMUW fills the map and getMuwFromTargetName reads it.
     */
    private Hashtable<String, ManifestUnitOfWorkDO> m_hashOfMuwsByTargetName;
    /**
     * Map from stop ID to beacon ID. Only addToActiveBeaconList and deleteFromActiveBeaconList
     * change it, and getActiveBeaconList returns the map object itself.
     */
    private HashMap<String,String> m_listOfActiveBeacons;
    /**
     * Records whose additionalInfo does not contain the text "null". addMUW and removeMUW keep
     * this list in step with the main table, and getListOfBeaconMUWs returns the list object
     * itself.
     */
    private List <ManifestUnitOfWorkDO> m_listOfBeaconMUWs;
    /**
     * Shared instance. getInstance creates it on first use and resetInstance replaces it; the
     * static methods that touch manifest data always work on whatever instance it holds at that
     * moment.
     */
    private static MUW_RecordManager  m_singletonInstance     = null;
    /**
     * Endpoints whose status is neither departed (2) nor no-show (3), in sort order. The manifest
     * count, visibility, fixed-run and cancel logic all read it through getOrderedVectorOfObjects.
     */
    private AVLTree m_treeOfActiveEndPoints;
    /**
     * Departed or no-showed endpoints, added only while m_maintainHistory is true. When history is
     * off, such endpoints stay out of both trees and exist only inside their record.
     */
    private AVLTree m_treeOfHistoryEndPoints;
    /**
     * Refreshed from the logon response on every addMUW call when a response is present. Until the
     * first refresh it holds Java's default false, so no endpoint goes into the history tree
     * before then.
     */
    private boolean m_maintainHistory;                        /* if TRUE, then departed/no-showed stops */
    // are placed into the history tree.
    private int m_ActiveTreeSize;
    /**
     * m_ActiveTreeSize and this field hold each tree's size as of its last full dump to the log.
     * addMUW dumps a tree when its size has moved by more than PRINT_TREE_NODES_ALTERED (4) from
     * that figure, and removeMUW when it has moved by more than 5. Example: last dump at 10 nodes
     * and now 15 nodes; addMUW prints because 5 > 4, but removeMUW would not because 5 > 5 is
     * false.
     */
    private int m_HistoryTreeSize;
    /**
     * Set and read only through setNearbyEndpoints and getNearbyEndpoints. No other code here
     * touches it, and it stays null until it is set.
     */
    private ArrayList<AddressDO> m_nearbyEndpoints;

    /**
     * Size change, in nodes, above which addMUW writes a whole tree to the log and resets the
     * reference size.
     */
    final private int PRINT_TREE_NODES_ALTERED      =  4;
    /**
     * Runs keyed by MUW id. getListOfRuns creates the map on first use, and mapToRoute fills it
     * when fixed-route notification is enabled.
     */
    private HashMap<Integer, Run> m_listOfRuns;
    /**
     * Driver ID kept for the current trip. It starts empty, is written under the instance lock and
     * is read without the lock.
     */
    private String m_savedDriverIDforTrip = "";

    /**
     * Search selectors for getNumMUWofMUWKIND. That method compares its argument for equality with
     * each constant; it does not test bits.
     */
    public static final long SEARCH_ACTIVE              = 0x0000004000000000L;  /* 2^38 */
    public static final long SEARCH_HISTORY             = 0x0000008000000000L;  /* 2^39 */
    /**
     * SEARCH_ALL sets bits 36 to 39, so it is not the bitwise OR of the other two selectors. Any
     * argument other than exactly one of these three values makes getNumMUWofMUWKIND return 0.
     */
    public static final long SEARCH_ALL                 = 0x000000F000000000L;

    /**
     * Constructs a MUW_RecordManager object.
     *
     */
    public MUW_RecordManager()
    {
        // All tables start empty, and both trees share the one sort-order comparator. The listener
        // list is created at its declaration, while m_listOfRuns and m_nearbyEndpoints stay null
        // until set.
        m_hashOfMUWs = new Hashtable<Integer, ManifestUnitOfWorkDO>();
        m_hashOfMuwsByTargetName = new Hashtable<String, ManifestUnitOfWorkDO>();
        m_listOfActiveBeacons = new HashMap<>();
        m_listOfBeaconMUWs = new ArrayList<>();
        m_treeOfActiveEndPoints = new AVLTree(m_nodeObjComparator, true);
        m_treeOfHistoryEndPoints = new AVLTree(m_nodeObjComparator, true);
    }

    /**
     * Registers a new listener with this manager.
     *
     */
    public void registerChangeListener(MUWChangeListener listener)
    {
        // A second registration of the same listener is ignored, so a listener is called once per
        // change however often it registers. contains compares with equals, so two equal listeners
        // count as one.
        if (!m_ChangeListeners.contains(listener))
        {
            m_ChangeListeners.add(listener);
        }
    }

    /**
     * Deregisters an existing listener with this manager.
     *
     */
    public void deregisterChangeListener(MUWChangeListener listener)
    {
        // Null and unregistered listeners are ignored. Vector.remove drops only the first equal
        // element, which is enough because registration never stores duplicates.
        if (listener != null && m_ChangeListeners.contains(listener))
        {
            m_ChangeListeners.remove(listener);
        }
    }


    /**
     * Returns singleton instance of MUW_RecordManager object.
     *
     * @return MUW_RecordManager   The singleton instance.
     *
     */
    public static MUW_RecordManager getInstance()
    {
        // The first call creates the instance. Later calls return that same object until
        // resetInstance replaces it.
        if( m_singletonInstance == null)
        {
            m_singletonInstance = new MUW_RecordManager();
        }

        return m_singletonInstance;
    }

    /**
     * Returns the size of the MUW hash table.
     *
     */
    public int getMUWTableSize()
    {
        return m_hashOfMUWs.size();
    }

    /**
     * Returns the size of Active tree.
     *
     */
    public int getActiveTreeSize()
    {
        // Counts endpoints, not records: a record whose pickup and drop-off are both still active
        // adds 2.
        return m_treeOfActiveEndPoints.getTreeSize();

    }


    /**
     * Resets the singleton instance with a new instance.
     *
     */
    public void resetInstance()
    {
        // Replaces the shared instance with an empty one. The object this is called on keeps its
        // own data, and listeners registered on it are not carried over, so they must register
        // again on the object getInstance now returns.
        m_singletonInstance = new MUW_RecordManager();
    }



    /**
     * Recreates the active endpoints tree as an empty tree.
     *
     */
    public synchronized void resetTree ()
    {
        // Only the active tree is emptied. The history tree, the record tables and the beacon list
        // keep their contents, so getMUW still finds records whose endpoints are no longer listed.
        m_treeOfActiveEndPoints = new AVLTree(m_nodeObjComparator, true);
    }

    /**
     * Checks the manifest for a para stop.
     *
     * @return   Indicates whether the paratransit stop was completed
     *
     */
    public boolean wasParaStopPerformed ()
    {
        // The result stays false unless one of the two scans below finds a kind-0 record. Neither
        // loop stops early, so every entry is checked.
        boolean retval = false;

        Vector<Object> muwList = m_treeOfHistoryEndPoints.getOrderedVectorOfObjects();

        // First scan: entries of the history tree that are ManifestUnitOfWorkDO instances of kind
        // 0.
        for (Object muw : muwList)
        {
            if (((muw) instanceof ManifestUnitOfWorkDO) &&
                (((ManifestUnitOfWorkDO) muw).getMUWKindInt() == 0) )
            {
                retval = true;
            }
        }

        // Any stored record of kind 0 whose pickup or drop-off has departed or no-showed makes
        // the result true, whether or not history is maintained.
        Collection<ManifestUnitOfWorkDO> muwCollection = m_hashOfMUWs.values();

        for(ManifestUnitOfWorkDO muw : muwCollection)
        {
            // A record without a pickup part uses 0 as its pickup status, so for such a record
            // only the drop-off status can count.
            int pickupStatus = muw.isMUWNoPart1() ? 0 : muw.getAddressOneDO().getStatus();
            int dropoffStatus = muw.getAddressTwoDO().getStatus();
            if (muw.getMUWKindInt() == 0 && (pickupStatus == 2 || pickupStatus == 3 ||
                    dropoffStatus == 2 || dropoffStatus == 3)) // 2 -> departed, 3 -> no-show.
            {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * Returns the flag that insertManifestRecord raises when it adds a record of kind 4, 5, 6 or
     * 11. Within this class only setContainsFixedType can lower it again.
     */
    public boolean doesAnyMuwContainFixedType()
    {
        return m_containsFixed;
    }

    public void setContainsFixedType(boolean set)
    {
        m_containsFixed = set;
    }


    /**
     * AsyncTask subclass whose own doInBackground and onPostExecute do nothing.
     * checkFixedRunPerformed uses it only through the static AsyncTask.execute(Runnable), which
     * runs the given Runnable on AsyncTask's serial background executor.
     */
    private class runThis extends AsyncTask<Void,Void,Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);


        }
    }


    /**
     * Set through setContainsFixedType and read by doesAnyMuwContainFixedType;
     * insertManifestRecord also reads the field directly.
     */
    public boolean m_containsFixed = false;
    /**
     * Written on a background thread by checkFixedRunPerformed and read by isFixRunPerformed from
     * any thread. Because it is volatile, readers see each new value without taking the lock.
     */
    public volatile boolean m_fixedRunPerformed = false;

    /**
     * Recounts in the background the active endpoints whose record has kind 5, and sets
     * m_fixedRunPerformed when that count is odd. Example: a kind-5 record with pickup and
     * drop-off both active gives a count of 2, so the flag is false; once its pickup departs,
     * addMUW takes it out of the active tree, the count drops to 1 and the flag becomes true. The
     * method returns before the count is finished, so isFixRunPerformed may still report the
     * previous value.
     */
    public void checkFixedRunPerformed()
    {
        runThis.execute(() ->
        {
            // Locking the manager makes the scan wait for any running addMUW, removeMUW or
            // resetTree, so it never sees a tree halfway through a change.
            synchronized (MUW_RecordManager.this)
            {
                // The vector is read under the lock, and getMUW takes the same lock again for each
                // record. Java monitors are re-entrant, so this does not block.
                Vector<Object>     muwList        = m_treeOfActiveEndPoints.getOrderedVectorOfObjects();
                int cnt = 0;

                for (Object muwRaw : muwList)
                {
                    AddressDO addr = (AddressDO) muwRaw;
                    ManifestUnitOfWorkDO muw = getMUW(addr.getMUWkey());

                    if (muw.getMUWKindInt() == 5)
                    {
                        cnt++;
                    }
                }

                m_fixedRunPerformed = (cnt % 2 != 0);
            }
        });
    }


    /**
     * Returns the last result from checkFixedRunPerformed; it does not start a new count.
     */
    public boolean isFixRunPerformed()
    {
        return m_fixedRunPerformed;
    }

    /**
     * Issues a command to the server to cancel the remaining trips in the Driver's manifest.
     */
    public void processCancelTrip ()
    {
        // Builds a cancel-remaining-trips message for the record that owns the first active
        // endpoint and queues it; local data is not changed. Every failure ends in the catch
        // below, which only logs, so the caller gets no sign that nothing was sent. Failures
        // include an empty active tree (Vector.firstElement throws NoSuchElementException) and a
        // missing device ID.
        try
        {
            Vector<Object>         muwList       = m_treeOfActiveEndPoints.getOrderedVectorOfObjects();
            AddressDO           addr          = null;
            ManifestUnitOfWorkDO         nextMUW       = null;

            // check active tree for the next muw to be rendered
            addr = (AddressDO) muwList.firstElement();
            int key = addr.getMUWkey();
            // The key comes from the endpoint, so the message concerns the record of the next stop
            // to serve. If that record is absent from the table, nextMUW is null and the next
            // statement throws; the catch below logs it.
            nextMUW =  getMUW(key);

            // The event carries the record's kind, ID, event kind and completed prompt items. The
            // six text fields between them are passed empty.
            ManifestUnitOfWorkEvent oMUWEventInfo = new ManifestUnitOfWorkEvent(nextMUW.getMUWKindInt(),
                    nextMUW.getId(),
                    nextMUW.getEventKind(),
                    "", "", "", "", "", "", nextMUW.getCompletedPromptListItems());

            String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
            // An empty ID is treated like null here. The exception thrown is caught below, so its
            // only effect is that no message is queued.
            if (deviceId == null || deviceId.length() < 1)
            {
                if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
                {
                    RMLogger.getInstance().log( this, "Error - deviceId is null; configData has not been initialized.",
                            RMLogger.DEBUG_CAT_ERROR );
                }
                throw new IllegalStateException("device ID found to be 'null'.");
            }

            CancelRemainingTripsMessage cancelTripsMsg =
                    new CancelRemainingTripsMessage( new HeaderInfo(deviceId,
                            MessageFormatter.CMD_CANCELTRIPS,
                            MessageFormatter.getNextMessageTag(),
                            true),
                            oMUWEventInfo );

            MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg( cancelTripsMsg, false );
        }
        catch (Exception e)
        {
            if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
            {
                RMLogger.getInstance().log(this.getClass(), "ERROR: " + UsefulTools.getExceptionStackTrace(e),
                        RMLogger.DEBUG_CAT_ERROR);
            }
        }

    }

    /**
     * Adds (or replaces) a MUW record in the hash table and places its endpoints in the trees,
     * then selects the first manifest item and notifies listeners.
     *
     * @param newMUW  - reference to MUW record.
     *
     */
    public synchronized void addMUW( ManifestUnitOfWorkDO newMUW )
    {
        // Delegates with scrollSelectionToTop set to true, so callers of this overload always get
        // the selection reset to the top and a listener notification.
        addMUW( newMUW, true );
    }

    /**
     * Adds (or replaces) a MUW record in the hash table and places its endpoints in the trees.
     *
     * @param newMUW  - reference to MUW record.
     * @param scrollSelectionToTop - if true, select the first manifest item and notify listeners.
     *
     */
    public synchronized void addMUW( ManifestUnitOfWorkDO newMUW, boolean scrollSelectionToTop )
    {
        // Hashtable.put returns the record previously stored under the same key, or null for a new
        // key; that value decides below whether old endpoints must come out of the trees. The
        // record is already in the table before either tree changes.
        ManifestUnitOfWorkDO oldMUW = m_hashOfMUWs.put( newMUW.getMUWKey(), newMUW );

        // The check looks for the text "null" inside additionalInfo. A replaced record is taken
        // out of this list first, and removeMUW takes a removed record out.
        m_listOfBeaconMUWs.remove(oldMUW);
        if(!newMUW.getAdditionalInfo().contains("null"))
        {
            m_listOfBeaconMUWs.add(newMUW);
        }

        // Records without a pickup are also indexed by target ID, the text before the first
        // underscore of additionalInfo; with no underscore the whole string is used. Example:
        // "T7_2" gives "T7". The ID is also stored on the record, and a later record with the same
        // target ID replaces the earlier map entry.
        if(newMUW.isMUWNoPart1())
        {
            String[] additionalInfo = newMUW.getAdditionalInfo().split("_");

            String targetID = additionalInfo[0];

            newMUW.setTargetID( targetID );

            m_hashOfMuwsByTargetName.put(targetID, newMUW );
        }

        RMLogger.getInstance().log( this, (oldMUW == null ? "Adding" : "Replacing") + " MUW key - " + newMUW.getMUWKey() +
                " with ID: " + newMUW.getId() + " - into our data-store.", RMLogger.DEBUG_CAT_MUW_TREE );

        RMLogger.getInstance().log( this, "Size of trees before add/replace - Active " +
                m_treeOfActiveEndPoints.getTreeSize() + " - History: " + m_treeOfHistoryEndPoints.getTreeSize() +
                " And size of  muw Hashtable after addition/replace: " +
                m_hashOfMUWs.size(),
                RMLogger.DEBUG_CAT_MUW_TREE);

        /**
         * If this was replacing an MUW record, the old record's endpoints are removed from both trees;
         * the new record's endpoints are then added: departed/no-showed endpoints go into the History tree
         * (only when history is maintained), all others into the Active tree.
         *
         */

        if( oldMUW != null )
        {
            /**
             * Handle address-record for pickup stop of 'oldMUW';
             * if the 'oldMUW' has a pickup stop, remove it from both the active and history trees,
             * since it may have been placed in either one.
             *
             */
            if( !oldMUW.isMUWNoPart1() )
            {
                RMLogger.getInstance().log( this, "MUW has part 1; so removing address 1 (pickup): " +
                        oldMUW.getAddressOneDO().zString() + " from active and history trees.", RMLogger.DEBUG_CAT_MUW_TREE );

                // Both trees are searched because the old pickup may sit in either one, depending
                // on its status when it was added.
                m_treeOfActiveEndPoints.removeObject( oldMUW.getAddressOneDO() );
                m_treeOfHistoryEndPoints.removeObject( oldMUW.getAddressOneDO() );
            }

            /**
             * Handle address-record for drop-off stop of 'oldMUW';
             * remove it from both the active and history trees, since it may have been placed in either one.
             *
             */
            RMLogger.getInstance().log( this, "Removing address 2 (drop off): " + oldMUW.getAddressTwoDO()+ " from active and history trees - size of Active tree: " + m_treeOfActiveEndPoints.getTreeSize() + " - History: " + m_treeOfHistoryEndPoints.getTreeSize(), RMLogger.DEBUG_CAT_MUW_TREE );
            m_treeOfActiveEndPoints.removeObject( oldMUW.getAddressTwoDO() );
            m_treeOfHistoryEndPoints.removeObject( oldMUW.getAddressTwoDO()  );

        } /* if prev MUW record exists then kill previous AddressDO entries in trees */

        RMLogger.getInstance().log( this, "Removed the oldMUW from active and history tree; size of Active tree: " +
                m_treeOfActiveEndPoints.getTreeSize() + " - History: " + m_treeOfHistoryEndPoints.getTreeSize() +
                " and now will be adding the 'new' MUW to the trees.", RMLogger.DEBUG_CAT_MUW_TREE );

        // The history setting is read on every call, so a new logon response takes effect on the
        // next add. With no logon response the last value is kept.
        if( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse() != null )
        {
            m_maintainHistory = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isMaintainHistoryEnabled();

        }

        /**
         * Handle address-record for pickup stop of this newly added MUW;
         * add said pickup to the appropriate (ie: active or history) endpoint tree.
         *
         */
        if( !newMUW.isMUWNoPart1() )
        {
            // Placement rule for both endpoints: status 2 or 3 goes to the history tree only while
            // history is kept, and otherwise into neither tree; every other status goes to the
            // active tree. Example: pickup status 2 with history off and drop-off status 0 leaves
            // only the drop-off in the active tree, while the record stays in the table.
            int pickupStatus = newMUW.getAddressOneDO().getStatus();
            if(  pickupStatus != 2 && pickupStatus != 3 ) // 2 -> departed, 3 -> no-show.
            {
                RMLogger.getInstance().log( this, "Haven't departed/noshowed, so adding part1 (pickup) : " +
                        newMUW.getAddressOneDO().zString() + "to active tree.", RMLogger.DEBUG_CAT_MUW_TREE );
                m_treeOfActiveEndPoints.addObject( newMUW.getAddressOneDO() );
            }
            else
            {
                if(m_maintainHistory == true)
                {
                    RMLogger.getInstance().log( this, "We are maintaining history, adding part 1(pickup): " +
                            newMUW.getAddressOneDO().zString() + " to history tree; as we have departed/noshowed.",
                            RMLogger.DEBUG_CAT_MUW_TREE);
                    m_treeOfHistoryEndPoints.addObject(newMUW.getAddressOneDO());
                }
            }


        }

        // Unlike the pickup, the drop-off is placed for every record, including records without a
        // pickup part.
        int dropoffStatus = newMUW.getAddressTwoDO().getStatus();
        if( dropoffStatus != 2 &&  dropoffStatus != 3)
        {
            RMLogger.getInstance().log( this, "Adding part2 (drop off): " + newMUW.getAddressTwoDO().toString() +
                    "  to active tree", RMLogger.DEBUG_CAT_MUW_TREE );
            m_treeOfActiveEndPoints.addObject( newMUW.getAddressTwoDO() );

        }
        else
        {
            RMLogger.getInstance().log( this, "Address part 2(drop off): " + newMUW.getAddressTwoDO().toString()
                    + " status is Departed or Noshowed. " +
                    "Not sure how dropoff can be 'no build' but checking for it anyways; adding it to history tree.",
                    RMLogger.DEBUG_CAT_MUW_TREE );
            if (m_maintainHistory == true)
            {
                m_treeOfHistoryEndPoints.addObject(newMUW.getAddressTwoDO());
            }
        }

        RMLogger.getInstance().log( this, "Size of trees after add/replace - Active " + m_treeOfActiveEndPoints.getTreeSize() + " - History: " + m_treeOfHistoryEndPoints.getTreeSize(),  RMLogger.DEBUG_CAT_MUW_TREE);

        // Writes the whole active tree to the log when its size has moved from the last logged
        // size by more than PRINT_TREE_NODES_ALTERED, then takes the new size as the reference.
        if (Math.abs(m_treeOfActiveEndPoints.getTreeSize() - m_ActiveTreeSize) > PRINT_TREE_NODES_ALTERED)
        {
            RMLogger.getInstance().log(this, "AddMUW - The Active tree is altered by at least " +
                            PRINT_TREE_NODES_ALTERED + " nodes since the last time tree was printed; printing the tree: \n" +
                            m_treeOfActiveEndPoints.toString(),
                    RMLogger.DEBUG_CAT_MUW_TREE);
            m_ActiveTreeSize = m_treeOfActiveEndPoints.getTreeSize();
        }

        int diffHistoryEndPoints = Math.abs(m_treeOfHistoryEndPoints.getTreeSize() - m_HistoryTreeSize);

        if (diffHistoryEndPoints > PRINT_TREE_NODES_ALTERED)
        {
            RMLogger.getInstance().log(this, "AddMUW - The History tree is altered by at least " +
                            PRINT_TREE_NODES_ALTERED + " nodes since the last time tree was printed; printing the tree: \n" +
                            m_treeOfHistoryEndPoints.toString(),
                    RMLogger.DEBUG_CAT_MUW_TREE);
            m_HistoryTreeSize = m_treeOfHistoryEndPoints.getTreeSize();
        }

        // insertManifestRecord passes false here and does the selection and the listener
        // notification itself once its own processing is done.
        if (scrollSelectionToTop)
        {
            ManifestTable.getInstance().setSelectedIndex(0);
            onMUWStoreChanged();
        }
    } /* MUW_RecordManager.addMUW() */


    /**
     * Synchronized retrieval of MUW object (by MUW object integer key).
     *
     * @param   muwKey - MUW key that identifies a record.
     *
     * @return  ManifestUnitOfWorkDO runRecord   Retrieved record (null if no such record key).
     *
     */
    public synchronized ManifestUnitOfWorkDO getMUW( int muwKey )
    {
        return m_hashOfMUWs.get( muwKey );
    }

    /**
     * Builds the key as muwID * 10 + muwKind; for example ID 1234 with kind 5 gives key 12345. It
     * finds only records stored under that key.
     */
    public synchronized ManifestUnitOfWorkDO getMUW( int muwID, int muwKind )
    {
        int muwKey = muwID * 10 + muwKind;
        return m_hashOfMUWs.get( muwKey );
    }


    /**
     * Synchronized check of for a MUW object (by MUW object integer key).
     *
     * @param   muwKey - supposed MUW key that we'd like to determine exists.
     *
     * @return  boolean   true if a record with that key exists.
     *
     */
    public synchronized boolean containsMUW( int muwKey )
    {
        return m_hashOfMUWs.containsKey(muwKey);
    }

    /**
     * removeMUW() - remove the MUW record (by MUW key) from the trees (including endpoints) and MUW hash-table.
     *
     * @return     boolean status - FALSE if a NOP removal attempt, TRUE if object actually removed.
     *
     */
    public synchronized boolean removeMUW( int muwKey )
    {
        // The lookup comes first, so an unknown key returns false without touching the trees or
        // notifying listeners.
        ManifestUnitOfWorkDO killMUW            = getMUW( muwKey );

        if( killMUW == null )
        {
            RMLogger.getInstance().log( this, "Removing MUW - " + muwKey +
                    " - from our data-store is a NOP, it was not present.", RMLogger.DEBUG_CAT_FLOW);
            return false;
        }

        RMLogger.getInstance().log( this,
                "Removing MUW with ID " + killMUW.getId() +
                        " and key: " + muwKey + " - from our data-store.",
                RMLogger.DEBUG_CAT_FLOW );

        RMLogger.getInstance().log( this, "Size of trees before removing MUW  - Active " + m_treeOfActiveEndPoints.getTreeSize() + " - History: " + m_treeOfHistoryEndPoints.getTreeSize(),  RMLogger.DEBUG_CAT_MUW_TREE);


        // The record leaves the table and the beacon list before its endpoints leave the trees.
        // The whole method holds the instance lock, so the synchronized getters never see the
        // state in between.
        m_hashOfMUWs.remove( muwKey );
        m_listOfBeaconMUWs.remove(killMUW);

        /**
         * If MUW being removed has a pickup AddressDO; remove it from both primary and history trees.
         *
         */
        if( !killMUW.isMUWNoPart1() )
        {
            // Each endpoint is removed from both trees because it may sit in either one, depending
            // on its status when it was added.
            m_treeOfActiveEndPoints.removeObject(killMUW.getAddressOneDO());
            m_treeOfHistoryEndPoints.removeObject(killMUW.getAddressOneDO());
        }
        // The drop-off is removed for every record, since every record has one even when it lacks
        // a pickup part.
        m_treeOfActiveEndPoints.removeObject( killMUW.getAddressTwoDO() );
        m_treeOfHistoryEndPoints.removeObject( killMUW.getAddressTwoDO() );

        RMLogger.getInstance().log( this, "Size of trees after removing MUW  - Active " + m_treeOfActiveEndPoints.getTreeSize() +
                " - History: " + m_treeOfHistoryEndPoints.getTreeSize() +
                ". And  size of muw hashTable: "+ m_hashOfMUWs.size(), RMLogger.DEBUG_CAT_MUW_TREE );
        // Same log dump as in addMUW, but with a fixed threshold of 5 instead of
        // PRINT_TREE_NODES_ALTERED.
        if (Math.abs(m_treeOfActiveEndPoints.getTreeSize() - m_ActiveTreeSize) > 5)
        {
            RMLogger.getInstance().log(this, "removeMUW - The Active tree is altered by at least " +
                            5 + " nodes since the last time tree was printed; printing the tree: \n" +
                            m_treeOfActiveEndPoints.toString(),
                    RMLogger.DEBUG_CAT_MUW_TREE);
            m_ActiveTreeSize = m_treeOfActiveEndPoints.getTreeSize();
        }
        int diffHistoryEndPoints = Math.abs(m_treeOfHistoryEndPoints.getTreeSize() - m_HistoryTreeSize);
        if (diffHistoryEndPoints > 5)
        {
            RMLogger.getInstance().log(this, "removeMUW - The History tree is altered by at least " +
                            5 + " nodes since the last time tree was printed; printing the tree: \n" +
                            m_treeOfHistoryEndPoints.toString(),
                    RMLogger.DEBUG_CAT_MUW_TREE);
            m_HistoryTreeSize = m_treeOfHistoryEndPoints.getTreeSize();
        }
        // If the MUW is removed from existance, then let listeners know the store has changed.
        onMUWStoreChanged();

        return( true );
    }

    /**
     * getOrderedActiveEndPoints() - returns vector of AddressDO instances from ordered active endpoints tree.
     *
     * @return      Vector <Object> active tree of AddressDO(s).
     *
     */
    public synchronized Vector<Object> getOrderedActiveEndPoints()
    {
        // The entries are AddressDO objects in ascending sort order; each one's getMUWkey leads
        // back to its record through getMUW.
        return( m_treeOfActiveEndPoints.getOrderedVectorOfObjects() );
    }

    /**
     * getOrderedHistoryEndPoints() - returns vector of AddressDO instances from ordered history endpoints tree.
     *
     * @return      Vector <Object> history tree of AddressDO(s).
     *
     */
    public synchronized Vector<Object> getOrderedHistoryEndPoints()
    {
        return( m_treeOfHistoryEndPoints.getOrderedVectorOfObjects() );
    }

    /**
     * getNumManifestColoredItems() - returns the number of distinct MUWs in the active tree
     *                                that are not followup trips.
     *
     * @return      int number of manifest items.
     *
     */
    public synchronized int getNumManifestColoredItems()
    {
        // Counts records, not endpoints. A record with both pickup and drop-off active counts
        // once, and records with render state 2 (followup) or with no stored record are left out.
        // Example: active endpoints belonging to records A, A, B and C, where C is a followup,
        // give 2.
        Vector<Object> vectorOfAddressDO =  getInstance().getOrderedActiveEndPoints();
        Set<Integer> muwKeys = new HashSet<Integer>();
        for (Object address : vectorOfAddressDO)
        {
            if (address == null)
                continue;
            int muwID = ((AddressDO) address).getMUWkey();
            ManifestUnitOfWorkDO muw = getInstance().getMUW(muwID);

            if (muw != null && muw.getRenderState() != 2 && !muwKeys.contains(muw.getMUWKey())) // 2 -> followup trip.
                muwKeys.add(muw.getMUWKey());
        }
        return muwKeys.size();
    }

    /**
     * saveRecord() - currently a no-op.
     *
     * @return      none
     *
     */
    public synchronized void saveRecord()
    {
        return;
    }

    /**
     * loadRecord() - currently a no-op.
     *
     * @return      none
     *
     */
    public synchronized void loadRecord()
    {
        return;
    }

    /**
     * isEmpty() - returns informational indication on whether there are MUW records in database.
     *
     * @return      true -> no records, false -> one or more records present in database.
     *
     */
    public synchronized boolean isEmpty()
    {
        // Looks only at the record table. The trees may be empty while records remain, for example
        // after resetTree or when every endpoint has departed and history is off.
        return( m_hashOfMUWs.isEmpty() );
    }

    /**
     * clearETAInfoFromAllEndPoints() - clears 'stored' ETA info from all endpoints.
     *
     * @return      none
     *
     */
    public void clearETAInfoFromAllEndPoints()
    {
        // Only active endpoints lose their ETA; history endpoints and endpoints held in no tree
        // keep theirs. Each cleared ETA is set to the empty string, not null.
        Vector<Object> activeEndPoints = getOrderedActiveEndPoints();
        for ( int i = 0; i < activeEndPoints.size(); i++ )
        {
            AddressDO currentDO = (AddressDO) activeEndPoints.elementAt( i );

            currentDO.setETA( "" );
        }
    }

    /**
     * onMUWStoreChanged() - rechecks the fixed-run state (unless a manifest update is in progress) and
     *                       notifies registered listeners with the current active and history endpoints.
     *
     * @return      none
     *
     */
    public void onMUWStoreChanged()
    {
        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI ) != 0 )
        {
            RMLogger.getInstance().log( this, "muwStoreChanged Called", RMLogger.DEBUG_CAT_UI );
        }

        // While ManifestUpdateTask reports an update in progress, the fixed-run flag is not
        // recounted and keeps its last value.
        if(!ManifestUpdateTask.isUpdating())
        {
            checkFixedRunPerformed();
        }

        if(m_ChangeListeners != null && !m_ChangeListeners.isEmpty())
        {

            // Both vectors are fetched once, and the same objects go to every listener, so a
            // listener that changes a vector changes it for the listeners after it.
            Vector active = getOrderedActiveEndPoints();
            Vector history = getOrderedHistoryEndPoints();

            for (MUWChangeListener listener : m_ChangeListeners)
            {
                // Listeners run on the caller's thread in registration order. When this is reached
                // from addMUW or removeMUW, the instance lock is still held during the calls.
                listener.onMUWStoreChanged(active, history);
            }
        }
    }
    /**
     * getNumMUWofMUWKIND( int MUWKind, long searchtype) - returns number of MUWs of MUWKind in the searched part
     *                                                     of the manifest.
     *
     * @param       MUWKind
     * @param       searchtype - SEARCH_ACTIVE, SEARCH_HISTORY or SEARCH_ALL.
     *
     * @return      int number of Muw's of MUWKind in manifest.
     *
     */
    public int getNumMUWofMUWKIND( int MUWKind, long searchtype)
    {
        // In SEARCH_ACTIVE and SEARCH_HISTORY modes this counts endpoints, so a record with both
        // ends in the searched tree counts twice. SEARCH_ALL counts each record in the table once,
        // including records with no endpoint in either tree. Example: one kind-5 record with
        // pickup and drop-off active gives 2 for SEARCH_ACTIVE and 1 for SEARCH_ALL.
        int count =0;

        if(searchtype ==SEARCH_ACTIVE)
        {
            Vector<Object> muwList = m_treeOfActiveEndPoints.getOrderedVectorOfObjects();

            for (Object muw : muwList)
            {
                if (((muw) instanceof AddressDO))
                {
                    AddressDO addrDO = ((AddressDO) muw);
                    if (getMUW( addrDO.getMUWkey() ).getMUWKindInt() == MUWKind)
                        count++;
                }
            }
        }
        else if(searchtype ==SEARCH_HISTORY)
        {
            Vector<Object> muwList = m_treeOfHistoryEndPoints.getOrderedVectorOfObjects();

            for (Object muw : muwList)
            {
                if (((muw) instanceof AddressDO))
                {
                    AddressDO addrDO = ((AddressDO) muw);
                    if (getMUW( addrDO.getMUWkey() ).getMUWKindInt() == MUWKind)
                        count++;
                }
            }
        }
        else if(searchtype ==SEARCH_ALL)
        {
            Set <Integer>keys = m_hashOfMUWs.keySet();
            for (int i:keys)
            {
                if (m_hashOfMUWs.get(i).getMUWKindInt() == MUWKind)
                    count++;
            }

        }

        return count;
    }


    /**
     * insertManifestRecord( ManifestUnitOfWorkDO  ):
     *
     * applies an incoming MUW record (addition, update, no-show or deletion) to the MUW store and,
     * where flagged, alerts the driver.
     *
     * @param       newMUW - incoming MUW object.
     *
     * @return      void.
     *
     */
    public synchronized static void insertManifestRecord( ManifestUnitOfWorkDO  newMUW )
    {
        // Applies one incoming record under the class lock. A delete (flag bit 2) is either
        // refused or stored, an unknown key is added, an incoming pickup status of 3 is handled as
        // a no-show, and anything else is merged group by group into a copy of the stored record.
        // Refused parts are answered with a response message. At the end, visibility limits are
        // applied, listeners are notified and, if flag bit 8 is still set, the driver is alerted
        // with a beep. Because the method is static synchronized it locks the class, so addMUW
        // called from here also takes the instance lock.
        boolean updateManifestTbl_Scr;
        updateManifestTbl_Scr = false;

        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
        {
            RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "insertManifestRecord.. updateManifestTbl-Scr: " + updateManifestTbl_Scr,
                    RMLogger.DEBUG_CAT_FLOW );
        }

        // Fixed-route mapping runs first and returns the same record, possibly with a run ID set,
        // so every branch below sees the mapped record.
        newMUW = mapToRoute(newMUW);

        /**
         * see if an 'old' MUW record exists (ie: one having the same MUWKey) in the MUW store;
         *
         */
        try
        {
            // Alert text built by whichever branch runs. It is shown only if bit 8 of newFlags is
            // still set at the end.
            String stringTellingDriverWhatHasHappened = "";
            // newFlags is a local copy of the incoming flags. Branches below set or clear bit 8 in
            // it to decide whether the driver is alerted, without changing the record's own flags.
            int newFlags = newMUW.getFlags();
            // The stored record with the same key, or null; every branch below compares against
            // it.
            ManifestUnitOfWorkDO origMUW = MUW_RecordManager.getInstance().getMUW( newMUW.getMUWKey() );
            if( (newFlags & 2) != 0 ) // 2 -> delete.
            {
                if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                {
                    RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "MUW is a DELETE", RMLogger.DEBUG_CAT_FLOW );
                }
                // A delete for an unknown key ends here with no alert, no response and no listener
                // call.
                if( origMUW == null )
                {
                    if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                    {
                        RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                "Can't delete something we don't have... oh, well.",
                                RMLogger.DEBUG_CAT_FLOW );
                    }
                    return;
                }
                else
                {
                    try {
                        // The alert text is built from the stored record before anything changes.
                        // A failure here is logged, and the delete continues with empty text.
                        stringTellingDriverWhatHasHappened =
                                getGenericAlertString( "Deletion", origMUW );
                    }
                    catch(Exception e)
                    {
                        if( ( RMLogger.getInstance().getLogFlags() &  RMLogger.DEBUG_CAT_ERROR ) != 0 )
                        {
                            RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                    "Error generating Deletion Alert: " + e.getMessage()
                                            + "\n" + UsefulTools.getExceptionStackTrace( e ) ,
                                    RMLogger.DEBUG_CAT_ERROR);
                        }
                    }
                    if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                    {
                        RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                "stringTellingDriverWhatHasHappened: " + stringTellingDriverWhatHasHappened,
                                RMLogger.DEBUG_CAT_FLOW );
                    }
                    if( origMUW.isProcessing() && (newFlags & 0x10) == 0  ) // 0x10 -> force update.
                    {
                        // reject in-progress trip unless it is a force-update trip.

                        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO ) != 0 )
                        {
                            RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "should reject because in progress ",
                                    RMLogger.DEBUG_CAT_INFO );
                        }
                        // The refusal response is built from the stored record with detail 1, and
                        // that record stays unchanged; the failure text is appended to the alert.
                        enqueueMUWResponseMessage( origMUW, 1 );
                        stringTellingDriverWhatHasHappened += " was attempted and failed for in-progress " +
                                origMUW.getKindString() + ".";
                    }
                    else
                    {
                        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                        {
                            RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                    "It's a valid Delete Request for muw:" + origMUW.toString(),
                                    RMLogger.DEBUG_CAT_FLOW );
                        }
                        /**
                         * it's a valid deletion request:
                         * mark the render state as to-be-removed (8) when exactly one of the
                         * no-build flags (8, 4) is set, then store the new MUW.
                         */
                            if (((newFlags & 8) != 0 && (newFlags & 4) == 0) ||
                                    ((newFlags & 8) == 0 && (newFlags & 4) != 0))
                                newMUW.setRenderState(8);

                            // The delete does not drop the record. The incoming record replaces
                            // the stored one through addMUW, so its endpoints are placed again by
                            // status, and it stays in the table until
                            // removeCanceledMUWFromManifestList removes records with render state
                            // 8. Example: flags 0x0A (delete plus bit 8) set render state 8, while
                            // flags 0x0E set both bit 8 and bit 4, so the render state is left
                            // unchanged.
                            getInstance().addMUW(newMUW, false);

                    }
                }
            }
            else
            {
                if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                {
                    RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Not a delete, checking to see if we already have this muw id.",
                            RMLogger.DEBUG_CAT_FLOW );
                }
                if( origMUW == null )
                {
                    /**
                     * New MUW; this is an ADD.
                     */
                    if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                    {
                        RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "MUW key: " +
                                        newMUW.getMUWKey() + " did NOT exist, so this is a new MUW.",
                                RMLogger.DEBUG_CAT_FLOW );
                    }

                    // only set the render state when exactly one of the no-build flags is set

                    if( ((newFlags & 8) != 0 && (newFlags & 4) == 0) ||
                            ((newFlags & 8) == 0 && (newFlags & 4) != 0))
                        newMUW.setRenderState(1);

                    // Kinds 4, 5, 6 and 11 raise the containsFixed flag. Once raised it stays
                    // raised here, because the condition also holds when the flag is already true.
                    int muwKind = newMUW.getMUWKindInt();

                    boolean doesTripHasFixedType = (muwKind == 4 || muwKind == 6 || muwKind == 5 || muwKind == 11) ? true : false;

                    if(doesTripHasFixedType || getInstance().m_containsFixed)
                    {
                        getInstance().setContainsFixedType(true);
                    }

                    // Stored without selection or notification; both happen once at the end of
                    // this method.
                    getInstance().addMUW( newMUW, false );
                    // RMPay is told about the new trip, together with its pickup address.
                    NotifyRMPay.addTrip(newMUW.getId(), newMUW.getAddressOneDO(), false);

                    stringTellingDriverWhatHasHappened = getGenericAlertString( "Addition", newMUW );
                    if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                    {
                        RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                stringTellingDriverWhatHasHappened, RMLogger.DEBUG_CAT_FLOW );
                    }

                }
                else
                {
                    //we already have this muw id

                    RMLogger.getInstance().f(getInstance(), "MUW id did exist, so this is an update of some sort...details of the existing muw:  " + origMUW.toString() + " and the current manifest table size is: " + getInstance().getMUWTableSize());

                    // work on a copy of the stored MUW
                    origMUW = new ManifestUnitOfWorkDO(MainAnchorPoint.getAnchor(), origMUW);
                    // An incoming pickup status of 3 (no-show) selects the no-show path; every
                    // other incoming record for a known key is handled as a group-by-group update.
                    int pickUpStatus = newMUW.getAddressOneDO().getStatus();
                    if( pickUpStatus == 3 ) // 3 -> no-show.
                    {
                        RMLogger.getInstance().f(getInstance(), "... the MUW is a NOSHOW or NOSHOW undo.");

                        //broadcast noshow
                        NotifyRMPay.broadcastNoshow(newMUW);

                        // The no-show is refused when the stored pickup status is anything other
                        // than 0 or 1, force-update bit 0x10 is clear and HHV is disabled; the
                        // broadcast above has already gone out in either case. Example: stored
                        // pickup status 2 with no force and no HHV sends a response with detail 16
                        // and leaves the store unchanged.
                        if( origMUW.getAddressOneDO().getStatus() != 0 &&
                                origMUW.getAddressOneDO().getStatus() != 1 &&
                                ((newFlags & 0x10) == 0) &&
                                !MainAnchorPoint.getAnchor().getConfigData().isHHVEnabled())
                        {
                            // reject in-progress trip unless it is a force-update trip or a HHV trip.

                            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO ) != 0)
                            {
                                RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Rejecting attempt to noshow an in-progress MUW. ",
                                        RMLogger.DEBUG_CAT_INFO );
                            }

                            enqueueMUWResponseMessage( newMUW, 16 );
                            stringTellingDriverWhatHasHappened = " was attempted and failed for in-progress " +
                                    origMUW.getKindString() + ".";
                        }
                        else
                        {
                            // Both endpoints of the copy take the incoming pickup status. Stop
                            // times are copied only when isMeaningfulFieldValueChange accepts the
                            // new value, so an empty incoming time keeps the stored one.
                            origMUW.getAddressOneDO().setStatus( newMUW.getAddressOneDO().getStatus() );
                            if(isMeaningfulFieldValueChange(
                                    origMUW.getAddressOneDO().getStopTime(),
                                    newMUW.getAddressOneDO().getStopTime() ))
                            {
                                origMUW.getAddressOneDO().setStopTime( newMUW.getAddressOneDO().getStopTime() );
                            }
                            origMUW.getAddressTwoDO().setStatus( newMUW.getAddressOneDO().getStatus() );
                            if( isMeaningfulFieldValueChange(
                                            origMUW.getAddressTwoDO().getStopTime(),
                                            newMUW.getAddressTwoDO().getStopTime()
                                    ))
                            {
                                origMUW.getAddressTwoDO().setStopTime( newMUW.getAddressTwoDO().getStopTime() );
                            }

                            if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                            {
                                RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Updating data-store to reflect new status.",
                                        RMLogger.DEBUG_CAT_FLOW );
                            }

                            // only render it (to-be-removed) when exactly one of the no-build flags is set

                            if(((newFlags & 8) != 0 && (newFlags & 4) == 0) ||
                                    ((newFlags & 8) == 0 && (newFlags & 4) != 0))
                                origMUW.setRenderState(8);

                            // The updated copy replaces the stored record, so endpoints now at
                            // status 3 leave the active tree.
                            getInstance().addMUW( origMUW, false);
                        }

                        // The alert always starts with the no-show heading. After it comes either
                        // the refusal text, or a new line followed by "completed" when the
                        // incoming pickup status is still 3 and "canceled" otherwise.
                        stringTellingDriverWhatHasHappened = "Noshow of " + origMUW.getColloquialName() +
                                " (" + origMUW.getColloquialTimeRange() + ")" +
                                ((stringTellingDriverWhatHasHappened.length() > 0) ? stringTellingDriverWhatHasHappened :
                                ("\n" + ((newMUW.getAddressOneDO().getStatus() == 3)
                                        ? "completed" : "canceled")));
                    }
                    else
                    {

                        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                        {
                            RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "... the MUW is an UPDATE.",
                                    RMLogger.DEBUG_CAT_FLOW );
                        }

                        /**
                         * updateRejectDetail bits: 1 -> rejected as in progress;
                         * 0x4/0x8 -> common info changed/applied; 0x10/0x20 -> leg one changed/applied;
                         * 0x40/0x80 -> leg two changed/applied.
                         */
                        int updateRejectDetail = 0;

                        // oldFlags is read from the copy, so it still holds the stored record's
                        // flags.
                        int oldFlags = origMUW.getFlags();

                        // If either flag set has any bit within 0xf00, the common group is marked
                        // both changed (4) and applied (8), so it counts as accepted below; the
                        // flags themselves are not changed here.
                        if(((oldFlags & 0xf00) != 0) || ((newFlags & 0xf00) != 0))
                        {
                            updateRejectDetail |= 4;

                            if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                            {
                                RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "updating flag for optional stop: "
                                                + ( oldFlags & 0xfe0 )
                                                + " to "
                                                + ( newFlags & 0xfe0 ) + ".",
                                        RMLogger.DEBUG_CAT_FLOW );
                            }
                            updateRejectDetail |= 8;
                        }

                        // Only a force update (bit 0x10) copies the 0xfe0 bits from the incoming
                        // flags onto the copy, keeping the copy's other bits. Example: old 0x123
                        // and new 0x050 give (0x123 & ~0xfe0) | (0x050 & 0xfe0) = 0x003 | 0x040 =
                        // 0x043.
                        if( ( newFlags & 0x10) != 0 &&
                                (newFlags & 0xfe0) != ( oldFlags & 0xfe0) )
                        {
                            updateRejectDetail |= 4;

                            if (( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0)
                            {
                                RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                        "Force-updating the MUW stateful flags from "
                                                + ( oldFlags & 0xfe0 )
                                                + " to "
                                                + ( newFlags & 0xfe0 ) + ".",
                                        RMLogger.DEBUG_CAT_FLOW);
                            }
                            // modify current muw's stateful flags with new flags' stateful flags.
                            origMUW.setFlags( (  oldFlags & (~0xfe0) ) | ( newFlags & 0xfe0) );
                            updateRejectDetail |= 8;
                        }


                        // origMUW now refers to the copy, so the leg-one and customer changes
                        // below go into the copy's objects, and the incoming objects only supply
                        // values.
                        AddressDO addrOneDO = newMUW.getAddressOneDO();
                        AddressDO origAddrOneDO = origMUW.getAddressOneDO();

                        CustomerDO customerDO = newMUW.getCustomerDO();
                        CustomerDO origCustomerDO = origMUW.getCustomerDO();

                        // Leg one counts as changed when the pickup or customer reports a
                        // meaningful update, or when a present attendant, guest or service-animal
                        // count differs. It also counts as changed when payment type or amount
                        // changes meaningfully while bit 0x20 of the stored flags is clear; with
                        // that bit set, payment belongs to leg two.
                        if( origAddrOneDO.isMeaningfulUpdate(addrOneDO) ||
                                origCustomerDO.isMeaningfulUpdate(customerDO) ||
                                ( newMUW.isNumAttendantsPresent() && ( newMUW.getNumAttendants() != origMUW.getNumAttendants() )) ||
                                ( newMUW.isNumGuestsPresent() && ( newMUW.getNumGuests() != origMUW.getNumGuests() )) ||
                                ( newMUW.isNumSvcAnimalsPresent() && ( newMUW.getNumSvcAnimals() != origMUW.getNumSvcAnimals() )) ||
                                ( (origMUW.getFlags() & 0x20) == 0 &&
                                        (isMeaningfulFieldValueChange( origMUW.getPaymentType(),
                                                newMUW.getPaymentType() ) ||
                                                isMeaningfulFieldValueChange( origMUW.getPaymentAmount(),
                                                        newMUW.getPaymentAmount() )) )
                                                                )
                        {
                            // if we attempt to update an already started leg one, reject it
                            // unless it is a force-update
                            updateRejectDetail |= 0x10;

                            // A started pickup (status not 0) refuses the whole leg-one change
                            // unless bit 0x10 forces it. The detail is overwritten with 1, which
                            // drops any common-group bits set above, and bit 8 is cleared from the
                            // alert flags.
                            if( origAddrOneDO.getStatus() != 0 &&
                                    ( newFlags & 0x10 ) == 0 )
                            {
                                if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                                {
                                    RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                            "NOT updating addrOne-protected info in MUW.",
                                            RMLogger.DEBUG_CAT_FLOW );
                                }
                                updateRejectDetail = 1;
                                newFlags &= ~8;
                            }
                            else
                            {
                                /**
                                 * Update data fields on leg one only where the field is provided.
                                 */
                                origAddrOneDO.doUpdateOfFieldsWhichAreProvided( addrOneDO );

                                //Modify customer's info:
                                origCustomerDO.doUpdateOfFieldsWhichAreProvided ( customerDO );

                                // Modify leg one muw fields:

                                if( newMUW.isNumAttendantsPresent() )
                                {
                                    origMUW.setNumAttendants( newMUW.getNumAttendants() );
                                }
                                if( newMUW.isNumGuestsPresent() )
                                {
                                    origMUW.setNumGuests( newMUW.getNumGuests() );
                                }
                                if( newMUW.isNumSvcAnimalsPresent() )
                                {
                                    origMUW.setNumSvcAnimals( newMUW.getNumSvcAnimals() );
                                }
                                if( (origMUW.getFlags() & 0x20) == 0 )
                                {
                                    // Non-empty payment values replace the stored ones after
                                    // passing through strButConvertBlankToEmpty; empty incoming
                                    // values leave the stored ones as they are.
                                    if ( newMUW.getPaymentType().length() != 0 )
                                    {
                                        origMUW.setPaymentType( StringHelpers.strButConvertBlankToEmpty( newMUW.getPaymentType() ) );
                                    }
                                    if ( newMUW.getPaymentAmount().length() != 0 )
                                    {
                                        origMUW.setPaymentAmount( StringHelpers.strButConvertBlankToEmpty( newMUW.getPaymentAmount() ) );
                                    }
                                }
                                if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                                {
                                    RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Updating addrOne-protected info in MUW.",
                                            RMLogger.DEBUG_CAT_FLOW );
                                }
                                updateRejectDetail |= 0x20;
                            }
                        }

                        // Now for leg two:

                        AddressDO addrTwoDO = newMUW.getAddressTwoDO();
                        AddressDO origAddrTwoDO = origMUW.getAddressTwoDO();


                        // Leg two counts as changed when the drop-off reports a meaningful update,
                        // or, while bit 0x20 is set, when payment type or amount changes
                        // meaningfully.
                        if( origAddrTwoDO.isMeaningfulUpdate( addrTwoDO ) ||
                                ( (origMUW.getFlags() & 0x20) != 0 &&
                                        ( isMeaningfulFieldValueChange( origMUW.getPaymentType(),
                                                newMUW.getPaymentType() ) ||
                                                isMeaningfulFieldValueChange( origMUW.getPaymentAmount(),
                                                        newMUW.getPaymentAmount() ) ) ) )
                        {
                            // if we attempt to update an already started leg two, reject it
                            // unless it is a force-update
                            updateRejectDetail |= 0x40;

                            // A started drop-off refuses leg two unless it is forced. Unlike leg
                            // one, the detail keeps its other bits and the alert flag is
                            // untouched, so 0x40 stays set without 0x80.
                            if( origAddrTwoDO.getStatus() != 0 &&
                                    ( newFlags & 0x10 ) == 0 )
                            {
                                if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                                {
                                    RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                            "NOT updating addrTwo-protected info in MUW.", RMLogger.DEBUG_CAT_FLOW );
                                }

                            }
                            else
                            {
                                /**
                                 * Update data fields on leg two only where the field is provided.
                                 */
                                origAddrTwoDO.doUpdateOfFieldsWhichAreProvided( addrTwoDO );

                                // Modify leg two muw fields:
                                if( (origMUW.getFlags() & 0x20) != 0)
                                {
                                    if ( newMUW.getPaymentType().length() != 0 )
                                    {
                                        origMUW.setPaymentType( StringHelpers.strButConvertBlankToEmpty( newMUW.getPaymentType() ) );
                                    }
                                    if ( newMUW.getPaymentAmount().length() != 0 )
                                    {
                                        origMUW.setPaymentAmount( StringHelpers.strButConvertBlankToEmpty( newMUW.getPaymentAmount() ) );
                                    }
                                }

                                if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                                {
                                    RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                                            "Updating addrTwo-protected info in MUW.",
                                            RMLogger.DEBUG_CAT_FLOW );
                                }
                                updateRejectDetail |= 0x80;
                            }
                        }

                        // Comments, funding source and appointment time form the common group,
                        // which is never refused. When any of them changes, the group is marked
                        // changed and applied, and each field whose incoming value is non-empty is
                        // copied, even if the change was found in a different field.
                        if( isMeaningfulFieldValueChange(origMUW.m_Comments, newMUW.m_Comments) ||
                                isMeaningfulFieldValueChange( origMUW.getFundingSource(), newMUW.getFundingSource() ) ||
                                isMeaningfulFieldValueChange( origMUW.m_ApptTime, newMUW.m_ApptTime ) )
                        {
                            updateRejectDetail |= 4;

                            if ( newMUW.m_Comments.length() != 0 )
                            {
                                origMUW.m_Comments = StringHelpers.strButConvertBlankToEmpty( newMUW.m_Comments );
                            }
                            if ( newMUW.getFundingSource().length() != 0 )
                            {
                                origMUW.setFundingSource(
                                        StringHelpers.strButConvertBlankToEmpty( newMUW.getFundingSource() ) );
                            }
                            if ( newMUW.m_ApptTime.length() != 0 )
                            {
                                origMUW.m_ApptTime = StringHelpers.strButConvertBlankToEmpty( newMUW.m_ApptTime );
                            }

                            if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                            {
                                RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Updating common info in MUW.",
                                        RMLogger.DEBUG_CAT_FLOW );
                            }
                            updateRejectDetail |= 8;
                        }

                        boolean mustUpdateDataStore = false;

                        // Each group's pair of bits reads as: neither bit set, unchanged; changed
                        // bit only, refused; both bits set, applied. This test passes only when no
                        // group was refused and bit 1 is clear. Example: a pickup change on a
                        // started trip without force gives detail 1, so the else branch runs; an
                        // applied drop-off change alone gives 0xC0, so the test passes.
                        if( (updateRejectDetail & 0xc) != 4 && (updateRejectDetail & 0x30) != 16 &&
                                (updateRejectDetail & 0xc0) != 64 && (updateRejectDetail & 1) == 0 )
                        {
                            // no changed group was rejected
                            if( (updateRejectDetail & 0xc) != 12 && (updateRejectDetail & 0x30) != 48 &&
                                    (updateRejectDetail & 0xc0) != 192 )
                            {
                                // Reached only when nothing changed at all (detail 0). A record
                                // marked to be removed (render state 8) is brought back with
                                // render state 1 when exactly one of flag bits 8 and 4 is set.
                                // Either way the store is rewritten.
                                if( origMUW.getRenderState() == 8 )
                                {
                                    if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                                    {
                                        RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Adding a previously removed MUW",
                                                RMLogger.DEBUG_CAT_FLOW );
                                    }

                                    if(((newFlags & 8) != 0 && (newFlags & 4) == 0) ||
                                            ((newFlags & 8) == 0 && (newFlags & 4) != 0))
                                        origMUW.setRenderState(1);

                                    mustUpdateDataStore = true;
                                }
                                else
                                {
                                    if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                                    {
                                        RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Update MUW was a no-op.... but still letting it flow through and updating muw-store.",
                                                RMLogger.DEBUG_CAT_FLOW );
                                    }
                                    mustUpdateDataStore = true;
                                }
                            }
                            else
                            {
                                // At least one group was applied and none was refused.
                                mustUpdateDataStore = true;
                            }
                        }
                        else
                        {
                            // Bit 1 means the leg-one change was refused. If leg two was
                            // nonetheless applied, the incoming record takes the stored pickup
                            // object and the alert bit is forced on, instead of a response being
                            // sent. Example: detail 0xC1 (leg one refused, leg two applied) takes
                            // this path.
                            boolean isInProgress = (updateRejectDetail & 1) == 1;
                            boolean isNotLegOneUpdate = (updateRejectDetail & 0x20) != 32;
                            boolean isLegTwoUpdate = (updateRejectDetail & 0x80) == 128;

                            if( isInProgress && isNotLegOneUpdate && isLegTwoUpdate )
                            {
                                // keep the original pickup and alert the driver
                                newFlags |= 8;
                                newMUW.setAddressOneDO(origAddrOneDO);
                            }
                            else
                            {
                                // send back an indication of why the update was, partially or completely, rejected.
                                enqueueMUWResponseMessage(newMUW, updateRejectDetail);
                            }

                            // If no group was applied, the driver is told the update failed and
                            // the store is left alone. If any group was applied, the text says it
                            // was partially applied and the store is rewritten. Example: for 0xC1,
                            // (0xC1 & 0xc0) == 192, so it counts as partially applied.
                            if( (updateRejectDetail & 0xc) != 12 && (updateRejectDetail & 0x30) != 48 &&
                                    (updateRejectDetail & 0xc0) != 192 )
                            {
                                stringTellingDriverWhatHasHappened = " was attempted and failed for in-progress " +
                                        origMUW.getKindString() + ".";
                            }
                            else
                            {
                                stringTellingDriverWhatHasHappened = " was partially applied to in-progress " +
                                        origMUW.getKindString() + ".";
                                mustUpdateDataStore = true;
                            }
                        }

                        getInstance().getMUW(newMUW.getMUWKey());
                        // The final alert puts the generic description of the incoming record in
                        // front of whatever status text the branches above produced.
                        stringTellingDriverWhatHasHappened = getGenericAlertString( "Update", newMUW ) + stringTellingDriverWhatHasHappened;

                        if( mustUpdateDataStore )
                        {
                            if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
                            {
                                RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "Update the MUW information in the data-store.",
                                        RMLogger.DEBUG_CAT_FLOW );
                            }

                            // The record written back is the incoming one; it gets render state 4
                            // when exactly one of flag bits 8 and 4 is set.
                            if(((newFlags & 8) != 0 && (newFlags & 4) == 0) ||
                                    ((newFlags & 8) == 0 && (newFlags & 4) != 0))
                                newMUW.setRenderState(4);

                            getInstance().addMUW( newMUW, false );
                        }
                    }
                }
            }
            // Visibility limits are applied after every path, including refusals. If they hide
            // some items and newMUW.isAllInvisible() is true, the alert bit is cleared; otherwise
            // row 0 is selected when the active tree is non-empty.
            boolean areAnyInvisible = setManifestVisibility();
            if(areAnyInvisible && newMUW.isAllInvisible())
            {
                //Do not play beep
                newFlags &= ~8;
            }
            else
            {
                if (MUW_RecordManager.getInstance().getActiveTreeSize() > 0)
                    ManifestTable.getInstance().setSelectedIndex(0);
            }

            // Listeners are notified once, after the store and visibility are settled. An
            // exception anywhere above skips this call and the alert, and is only logged by the
            // catch below.
            getInstance().onMUWStoreChanged();

            if( ( newFlags & 8 ) != 0 )
            {
                // The alert is queued at the tail and a beep is played only when bit 8 is still
                // set after every branch.
                AlertController.getInstance().addToTail( new Alert( "Manifest Update", stringTellingDriverWhatHasHappened ) );

                MainAnchorPoint.getAnchor().getRMMobileActivity().playBeep();
            }
        }
        catch(Exception e)
        {
            if( ( RMLogger.getInstance().getLogFlags() &  RMLogger.DEBUG_CAT_ERROR ) != 0 )
            {
                RMLogger.getInstance().log( MUW_RecordManager.getInstance(),
                        "Error processing muw update: " + e.getMessage()
                                + "\n" + UsefulTools.getExceptionStackTrace( e ) ,
                        RMLogger.DEBUG_CAT_ERROR);
            }
        }

    }

    /**
     * Applies the visible-item limit from the logon response when restriction is on. It returns
     * true when the number of endpoints marked visible is at most the active tree size, and false
     * whenever restriction is off. Example: a limit of 3 with ten active endpoints and no grouping
     * marks 3 visible and returns true.
     */
    public static synchronized boolean setManifestVisibility()
    {
        if (MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted() == true) {

            int maxVisible = MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().getMaxNumManifestItemsVisible();

            // Visibility is marked before recoloring, because clearColorOfInvisibleEndPts acts on
            // the endpoints left in state 2.
            int numVisible = setVisibileItems(maxVisible);

            clearColorOfInvisibleEndPts();

            return ((numVisible <= getInstance().getActiveTreeSize()));
        }
        return false;
    }


    /**
     * countCurVisibleStops()
     *
     * The manifest uses this method to count the number of stops which are currently visible.
     * If visibility is not restricted, all of the active endpoints are marked "visible" and the count
     * returned will be that of the total number of active endpoints.
     *
     * @return  int current visible items.
     * @exception none.
     *
     */
    public static synchronized int countCurVisibleStops()
    {

        AddressDO      endPoint;                    // current endpoint.
        int            curVisibleStops      = 0;    // returned count of current visible stops.
        Vector         allEndPoints         = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();

        // The restriction setting is read again for each endpoint. With restriction on, only
        // endpoints already in state 1 are counted; with it off, every active endpoint is also
        // marked visible as it is counted, so the result equals the active tree size.
        for( int i = 0; i < allEndPoints.size(); i++ )
        {
            endPoint = ((AddressDO) allEndPoints.elementAt( i ));

            if( MainAnchorPoint.getAnchor().getConfigData().getLogonResponse().isVisibleManifestRestricted() == true )
            {
                if( endPoint.getVisibilityState() == 1 ) // 1 -> VISIBLE.
                {
                    curVisibleStops++;
                }
            }
            else
            {
                endPoint.setVisibilityState( 1 ); // 1 -> VISIBLE.
                curVisibleStops++;
            }
        }
        return( curVisibleStops );
    }


    /**
     * static int setVisibileItems( int )
     *
     * Marks all active endpoints as not visible, then marks the first 'maxVisible' endpoints (and, when
     * grouping is enabled, their nearby endpoints) as visible.
     *
     * @return  number of endpoints marked visible.
     * @exception none.
     *
     */
    public static int setVisibileItems( int maxVisible )
    {
        AddressDO      checkingEndPt;              // current endpoint to compare.
        AddressDO      groupEndPt;                    // current endpoint to compare.
        int            i;                          // loop index
        int            j;                          // loop index
        int            lastEndptIndex       = 0;   // upper bound on index to use through the array of endpoints.
        int            numVisibleItems      = 0;
        Vector<Object> allEndPoints         = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();
        Vector<AddressDO> nearbyEndpoints         = null;

        boolean        doGrouping           = MainAnchorPoint.getAnchor().getConfigData().isGroupingEnabled();

        // With maxVisible of 0 or less, every active endpoint ends up hidden and the result is 0.
        lastEndptIndex = allEndPoints.size();

        // Every active endpoint starts hidden (state 2), so endpoints beyond the limit from an
        // earlier call do not stay visible.
        for( i = 0; i < lastEndptIndex; i++ )
        {
            ((AddressDO) allEndPoints.elementAt( i )).setVisibilityState( 2 ); // 2 -> not visible.
        }

        // The loop walks the first maxVisible positions, not maxVisible visible items. An endpoint
        // already made visible as a neighbor still uses up its position but is not counted again.
        // Example: limit 2 with grouping; endpoint 0 makes its neighbor at index 1 visible, giving
        // a count of 2; index 1 is then skipped and the loop ends at 2. If that neighbor were at
        // index 5 instead, index 1 would add a third.
        for( i = 0; (i < maxVisible) && (i < lastEndptIndex); i++ )
        {
            checkingEndPt = (AddressDO) allEndPoints.elementAt( i ); // get current endpoint.

            if( checkingEndPt.getVisibilityState() == 1 )
            {
               continue; // 1 -> IS VISIBLE already.
            }

            checkingEndPt.setVisibilityState( 1 ); // 1 -> VISIBLE.
            numVisibleItems++;

            if(doGrouping == true)
            {   // grouping is being done;
                // make the now-visible endpoint's neighbors visible too
                ManifestUnitOfWorkDO checkingMUW = MUW_RecordManager.getInstance().getMUW( checkingEndPt.getMUWkey() );
                // Neighbors come from ManifestTable for this endpoint, its record and its position
                // i. Each neighbor not yet visible is marked and counted, so the total can exceed
                // maxVisible.
                nearbyEndpoints = ManifestTable.getInstance().getNearbyEndPoints(checkingEndPt, checkingMUW, i);

                for( j = 0; (j < nearbyEndpoints.size()); j++ )
                {
                    groupEndPt = nearbyEndpoints.elementAt(j);

                    if(groupEndPt.getVisibilityState() != 1)
                    {   // looks like it wasn't visible before, mark it as visible.
                        groupEndPt.setVisibilityState( 1 ); // 1 -> VISIBLE.
                        numVisibleItems++; // advance count of number of visible stops.
                    }
                }
            }
        }
        return(numVisibleItems);
    }

    /**
     * Walks the active endpoints in order. For each hidden endpoint (state 2) whose record is not
     * a followup (render state 2), it asks UIController to update that record's color when the
     * record reports isAllInvisible. A record with both endpoints hidden gets updateColor called
     * once per endpoint.
     */
    public static void clearColorOfInvisibleEndPts()
    {
        ManifestUnitOfWorkDO         checkingMUW;                // MUW matching current endpoint.
        AddressDO      checkingEndPt;              // current endpoint to compare.
        int            i;                          // loop index
        int            lastEndptIndex       = 0;   // upper bound on index to use through the array of endpoints.
        Vector<Object> allEndPoints         = MUW_RecordManager.getInstance().getOrderedActiveEndPoints();

        MainAnchorPoint.getAnchor().getConfigData().isGroupingEnabled();

        lastEndptIndex = allEndPoints.size();

        for( i = 0; i < lastEndptIndex; i++ )
        {
            checkingEndPt = (AddressDO) allEndPoints.elementAt( i ); // get current endpoint.

            if( checkingEndPt.getVisibilityState() == 2 )
            {
                checkingMUW = MUW_RecordManager.getInstance().getMUW( checkingEndPt.getMUWkey() );
                int renderState = checkingMUW.getRenderState();
                if( renderState != 2 )
                {
                    // not a followup; set color
                    if( checkingMUW.isAllInvisible() == true )
                    {
                        UIController.updateColor(checkingMUW.getMUWKey());
                    } /* end if all endpoints invisible */

                } /* if not followup trip (okay, color this) */
            } /*  if VisibilityState is 2 (not visible) */

        } /* for all endpoints */
    } // end of clearColorOfInvisibleEndPts()


    /**
     * enqueueMUWResponseMessage( ManifestUnitOfWorkDO, int rejectFlags ):
     *
     * assemble and enqueue (ie: send) a ManifestResponseMessage to the server.
     *
     * @param       muw         - MUW (usually the final MUW state)
     * @param       rejectFlags - fields within the muw whose update was rejected.
     *
     * @return      void.
     *
     * @exception   void.
     *
     */
    private static void enqueueMUWResponseMessage( final ManifestUnitOfWorkDO muw, int rejectFlags )
    {
        // Get the deviceId:
        String deviceId = MainAnchorPoint.getAnchor().getConfigData().getDeviceID();
        // Only null stops the message here; an empty device ID is still used, whereas
        // processCancelTrip refuses an empty ID.
        if( deviceId == null )
        {
            String errMsg = "Unable to queue ManifestResponseMessage - deviceId is null; configData has not been initialized.";
            if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
            {
                RMLogger.getInstance().log( MUW_RecordManager.getInstance(), errMsg, RMLogger.DEBUG_CAT_ERROR );
            }
            return;
        }

        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW ) != 0 )
        {
            RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "About to create ManifestRejectInfo " ,
                    RMLogger.DEBUG_CAT_FLOW );
        }
        // The reject info wraps the record and the detail bits chosen by insertManifestRecord: 1,
        // 16 or an updateRejectDetail value.
        ManifestRejectInfo rejectedInfo = new ManifestRejectInfo( MainAnchorPoint.getAnchor(), muw, rejectFlags );
        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO ) != 0 )
        {
            RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "ManifestRejectInfo created", RMLogger.DEBUG_CAT_INFO );
        }
        HeaderInfo headerInfo = new HeaderInfo( deviceId, MessageFormatter.MANIFESTRESPONSEMSG, MessageFormatter.getNextMessageTag(), true );
        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO ) != 0 )
        {
            RMLogger.getInstance().log( MUW_RecordManager.getInstance(), "HeaderInfo created", RMLogger.DEBUG_CAT_INFO );
        }
        // A null GPS fix is only logged; the message is built and sent without one.
        GPSInfo o_gpsInfo = GPSManager.getLatestGPS(); // use last value reported to us by GPS.
        if( o_gpsInfo != null )
        {
            if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0 )
            {
                RMLogger.getInstance().log(MUW_RecordManager.getInstance(),
                        "enqueuMUWResponseMessage - gpsInfo: " +
                                o_gpsInfo.toString(), RMLogger.DEBUG_CAT_GPS );
            }
        }
        else
        {
            if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0 )
            {
                RMLogger.getInstance().log(MUW_RecordManager.getInstance(),
                        "enqueuMUWResponseMessage - gpsInfo is null", RMLogger.DEBUG_CAT_GPS );
            }
        }

        ManifestResponseMessage respMsg = new ManifestResponseMessage( headerInfo, rejectedInfo, o_gpsInfo );
        if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO ) != 0 )
        {
            RMLogger.getInstance().log(MUW_RecordManager.getInstance(), "ManifestResponseMessage created", RMLogger.DEBUG_CAT_INFO );
        }
        try
        {
            // Only WirelessClientException is caught here. Any other exception goes back to
            // insertManifestRecord, whose own catch logs it.
            MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg( respMsg, false );
        }
        catch( WirelessClientException e )
        {
            if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR ) != 0 )
            {
                RMLogger.getInstance().log(MUW_RecordManager.getInstance(), "Unable to send message. \n" +
                        UsefulTools.getExceptionStackTrace( e ), RMLogger.DEBUG_CAT_ERROR );
            }
        }

    }

    /**
     * isMeaningfulFieldValueChange( String, String ):
     *
     * determines if a field's value, 'newValue', is a meaningful update of 'oldValue': it must be
     * non-empty, differ from the existing value, and not be a single blank replacing an empty value.
     *
     * @param   oldValue   - the existing field value.
     * @param   newValue   - the proposed update value.
     *
     * @return  boolean true -> field should take the new value; false -> field keeps its existing value.
     *
     */
    public static boolean isMeaningfulFieldValueChange( String oldValue, String newValue )
    {
        // Examples: old "" and new " " give false, since a lone blank never fills an empty value;
        // old "A" and new "" give false, since empty never replaces; old "A" and new "B" give
        // true; old "A" and new "A" give false. A null newValue throws NullPointerException, so
        // callers must pass strings.
        return
                newValue.length() != 0 &&
                !newValue.equals( oldValue ) &&
                !(oldValue.length() == 0 && newValue.equals(" "));
    }

    /**
     * public static String getGenericAlertString():
     *
     * Builds the driver alert text for a MUW, viz:
     *
     * <action> of <colloquial name> (<colloquial time range>):
     * <customer name> @ <phone>
     * <pickup stop time> @ <pickup address>
     * <drop-off stop time> @ <drop-off address>
     *
     *
     * @param       action  - the action taken (eg: "Addition", "Update", "Deletion")
     * @param       muwInfo - MUW / AddressDO info
     *
     * @return      String.
     *
     * @exception   void.
     *
     */
    public static String getGenericAlertString( String action,
                                                ManifestUnitOfWorkDO muwInfo )
    {
        // Each section below has its own empty catch, so a failure in one section drops only that
        // section's text and the others still appear.
        StringBuffer dialogStringBuf = new StringBuffer();
        String addressOne = null;
        String addressTwo = null;

        try
        {
            addressOne = muwInfo.getAddressOneDO().getCommonName();
            if (addressOne.length() == 0)
            {
              addressOne = muwInfo.getAddressOneDO().getAddrLine1() + " " +
                           muwInfo.getAddressOneDO().getAddrLine2();
            }
        }
        catch( Exception e ){}
        try
        {
            addressTwo = muwInfo.getAddressTwoDO().getCommonName();
            if (addressTwo.length() == 0)
            {
              addressTwo = muwInfo.getAddressTwoDO().getAddrLine1() + " " +
                           muwInfo.getAddressTwoDO().getAddrLine2();
            }
        }
        catch( Exception e ){}

        try
        {

            // Example: action "Update", name "Trip 5" and range "9:00-9:30" give "Update of Trip 5
            // (9:00-9:30):" followed by a new line. With no name, the result is "Update", a new
            // line, then " (9:00-9:30):" and another new line.
            if (muwInfo.getColloquialName() != null && (!muwInfo.getColloquialName().equals(""))
                    && (!muwInfo.getColloquialName().equals(" ")))
                dialogStringBuf.append(action + " of " + muwInfo.getColloquialName());
            else
                dialogStringBuf.append(action + "\n");

            if (muwInfo.getColloquialTimeRange() != null)
                dialogStringBuf.append(" (" + muwInfo.getColloquialTimeRange() + "):");

            dialogStringBuf.append("\n");
        }
        catch( Exception e ){}

        try
        {

            // The customer line appears only for a name that is not null, empty or a single blank.
            // The phone follows after " @ " only under the same test.
            if (muwInfo.getCustomerDO() != null && muwInfo.getCustomerDO().getName() != null &&(!muwInfo.getCustomerDO().getName().equals(""))
                    && (!muwInfo.getCustomerDO().getName().equals(" ")))
            {
                dialogStringBuf.append( muwInfo.getCustomerDO().getName() );
                if (muwInfo.getCustomerDO().getFormattedPhoneNum() != null &&(!muwInfo.getCustomerDO().getFormattedPhoneNum().equals(""))
                        && (!muwInfo.getCustomerDO().getFormattedPhoneNum().equals(" ")))
                    dialogStringBuf.append(" @ " + muwInfo.getCustomerDO().getFormattedPhoneNum());

                dialogStringBuf.append("\n");
            }
        }
        catch( Exception e ){}

        try
        {

            if (muwInfo.getAddressOneDO() != null)
            {

                // A stop time, when present, is followed by " @ " and the address, or by a new
                // line when no address was found. With no stop time, the address stands alone on
                // its line.
                if (muwInfo.getAddressOneDO().getFormattedStopTime() != null && (!muwInfo.getAddressOneDO().getFormattedStopTime().equals(""))
                        && (!muwInfo.getAddressOneDO().getFormattedStopTime().equals(" ")))
                {
                    dialogStringBuf.append(muwInfo.getAddressOneDO().getFormattedStopTime());
                    if (addressOne != null)
                        dialogStringBuf.append(" @ ");

                    else
                        dialogStringBuf.append("\n");

                }

                if( addressOne != null )
                {
                    dialogStringBuf.append( addressOne );
                    dialogStringBuf.append( "\n" );
                }
            }
        }
        catch( Exception e ){}

        try
        {

            if (muwInfo.getAddressTwoDO() != null)
            {

                if (muwInfo.getAddressTwoDO().getFormattedStopTime() != null && (!muwInfo.getAddressTwoDO().getFormattedStopTime().equals("")) && (!muwInfo.getAddressTwoDO().getFormattedStopTime().equals(" ")))
                {
                    dialogStringBuf.append(muwInfo.getAddressTwoDO().getFormattedStopTime());
                    if (addressTwo != null)
                        dialogStringBuf.append(" @ ");
                    else
                        dialogStringBuf.append("\n");
                }

                if( addressTwo != null )
                {
                    dialogStringBuf.append( addressTwo );
                    dialogStringBuf.append( "\n" );
                }
            }
        }
        catch( Exception e )
        {}

        String retVal = dialogStringBuf.toString();
        if( retVal == null )
        {
            retVal = "";
        }
        return( retVal );
    }

    /**
     * getSavedDriverIDforTrip() - returns the saved driver id for the trip.
     *
     */
    public String getSavedDriverIDforTrip()
    {
        return m_savedDriverIDforTrip;
    }

    /**
     * setSavedDriverIDforTrip() - sets the saved driver id for the trip.
     *
     */
    public synchronized void setSavedDriverIDforTrip( String savedDriverIDforTrip)
    {
        this.m_savedDriverIDforTrip = savedDriverIDforTrip;
    }

    /**
     * removeCanceledMUWFromManifestList()
     *
     * removes all MUWs marked to-be-removed from the active manifest list and notifies RMPay.
     *
     */
    public void removeCanceledMUWFromManifestList()
    {
        // Takes the ordered active endpoints once, then removes every record with render state 8
        // (to be removed) through removeMUW. removeMUW also takes each record out of the history
        // tree and notifies listeners after every single removal.
        Vector muwList = m_treeOfActiveEndPoints.getOrderedVectorOfObjects();
        if( muwList != null)
        {
            Iterator muwIter = muwList.iterator();
            while( muwIter.hasNext() )
            {
                AddressDO nextAddr = (AddressDO) muwIter.next();
                ManifestUnitOfWorkDO nextMUW = getMUW( nextAddr.getMUWkey() );
                // A record with both endpoints active is removed at its first endpoint; at the
                // second endpoint getMUW returns null, so that endpoint is skipped.
                if( nextMUW != null )
                {
                    if( nextMUW.getRenderState() == 8 ) // 8 -> to be removed.
                    {
                        removeMUW(nextMUW.getMUWKey());
                    } /* end if MUW has been canceled */
                }
            } /* end for all endpoints in the ordered (active) trip vector */
        } /* end if MUW vector is non-null */

        // RMPay is notified with both the RMPAY and MANIFEST_UPDATE_DATA bits, even when nothing
        // was removed.
        int notificationBit = 0;
        notificationBit = notificationBit | NotifyOthers.RMPAY;
        notificationBit = notificationBit | NotifyOthers.MANIFEST_UPDATE_DATA;

        // notify RMPay System that canceled trips were removed from active MUW list.
        MainAnchorPoint.getAnchor().notifyDemandRmpay(notificationBit);
    }

    public boolean isNextMUWRed()
    {
        // Looks only at the record of the first active endpoint and reports whether it is marked
        // to be removed (render state 8). The active tree must not be empty, because
        // Vector.firstElement throws NoSuchElementException on an empty vector.
        Vector muwList = m_treeOfActiveEndPoints.getOrderedVectorOfObjects();

        AddressDO nextAddr = (AddressDO) muwList.firstElement();
        ManifestUnitOfWorkDO nextMUW = getMUW( nextAddr.getMUWkey() );

        if(nextMUW.getRenderState() == 8)
            return true;

        return false;
    }


    /**
     * Returns the list object itself, so changes made by the caller change the list that addMUW
     * and removeMUW maintain.
     */
    public List<ManifestUnitOfWorkDO> getListOfBeaconMUWs()
    {
        return m_listOfBeaconMUWs;
    }

    /**
     * Adding an existing stop ID replaces its beacon ID, since a HashMap keeps one value per key.
     */
    public void addToActiveBeaconList(String stopID, String beaconID)
    {
        m_listOfActiveBeacons.put(stopID, beaconID);
    }

    public HashMap<String,String> getActiveBeaconList()
    {
        return m_listOfActiveBeacons;
    }

    public void deleteFromActiveBeaconList(String key)
    {
        m_listOfActiveBeacons.remove(key);
    }

    public ArrayList<AddressDO> getNearbyEndpoints()
    {
        return m_nearbyEndpoints;
    }

    public void setNearbyEndpoints(ArrayList<AddressDO> nearbyEndpoints)
    {
        m_nearbyEndpoints = nearbyEndpoints;
    }


    /**
     * The map is created on the first call, so callers never get null.
     */
    public HashMap<Integer, Run> getListOfRuns()
    {
        if( m_listOfRuns == null )
        {
            m_listOfRuns = new HashMap<>();
        }
        return m_listOfRuns;
    }


    /**
     * Logs every target ID with its drop-off common name before the lookup, and returns null for
     * an unknown target name.
     */
    public ManifestUnitOfWorkDO getMuwFromTargetName(String targetName)
    {
        StringBuilder sb = new StringBuilder();

        for (String key : m_hashOfMuwsByTargetName.keySet())
        {
            sb.append("KEY: " + key + " , " + m_hashOfMuwsByTargetName.get(key).getAddressTwoDO().getCommonName() + "\n" );
        }

        RMLogger.getInstance().f(this, sb.toString());
        return m_hashOfMuwsByTargetName.get(targetName);
    }

    /**
     * Acts only when fixed-route notification is enabled. A run record is stored in the run map
     * under its ID, a fixed-route record is tied to a run by its drop-off sort order, and a route
     * record sets the vehicle ID parsed from its pickup common name. The same object is always
     * returned, possibly with its run ID changed.
     */
    public static ManifestUnitOfWorkDO mapToRoute(ManifestUnitOfWorkDO muw)
    {
        if (MainAnchorPoint.getAnchor().getConfigData().isNotifyRMDPFixedEnabled())
        {
            if (muw.isFixedRouteRun())
            {
                // put replaces any run already stored under the same ID.
                getInstance().getListOfRuns().put(muw.getId(), new Run(muw));
                RMLogger.getInstance().f(getInstance(), "adding run --" + muw.simpleToString());
            }
            else if (muw.isFixedRouteMuw())
            {

                long addrTwoSort = muw.getAddressTwoDO().getSortOrder();
                HashMap<Integer, Run> runs = getInstance().getListOfRuns();
                int runSize = runs.size();
                Set<Integer> runKeys = runs.keySet();
                // Runs are tried in HashMap key order, and the first match wins. With two or more
                // runs, the drop-off sort order must fall strictly between a run's min and max;
                // with exactly one run, it only has to be below that run's max. Example: a single
                // run with max 500 takes sort order 300; with runs 100-200 and 300-400, sort order
                // 350 goes to the second. When nothing matches, the run ID is left as it was.
                for (Integer runKey : runKeys)
                {
                    Run run = runs.get(runKey);
                    boolean checkForRuns = (runSize <= 1 || !(addrTwoSort > run.getSortMin() && addrTwoSort < run.getSortMax())) ? false : true;
                    boolean checkForRun = (runSize != 1 || !(addrTwoSort < run.getSortMax())) ? false: true;

                    RMLogger.getInstance().f(getInstance(), "comparing " + addrTwoSort + " to " + run.getSortMin() + " and " + run.getSortMax());
                    if( checkForRuns  || checkForRun )
                    {
                        muw.setRunId(runKey);
                        RMLogger.getInstance().f(getInstance(), "adding muw --" + muw.simpleToString());
                        break;
                    }

                }
            }
            else if(muw.isRoute())
            {
                RMLogger.getInstance().f(getInstance(), "adding route --" + muw.simpleToString());
                try {

                    // A name that does not parse only logs an error, and the vehicle ID keeps its
                    // previous value.
                    int vehId = muw.parseVehicleNumberFromName(muw.getAddressOneDO().getCommonName());

                    MainAnchorPoint.getAnchor().setVehicleId(vehId);

                } catch (Exception e) {
                    RMLogger.getInstance().e(getInstance(), "failed to parse int: " + UsefulTools.getExceptionStackTrace(e));
                }
            }
            else
                RMLogger.getInstance().f(getInstance(), "this isn't a muw that is registered - " + muw.isFixedRouteMuw() + "\n" + muw.toString());
        }
        else
        {
            // With the feature off, the record passes through unchanged apart from logging.
            RMLogger.getInstance().f(getInstance(), "Fixed not enabled...");
            RMLogger.getInstance().f(getInstance(), "adding muw -- " + muw.simpleToString());
        }

        return muw;
    }


}   /*   MUW_RecordManager   */
