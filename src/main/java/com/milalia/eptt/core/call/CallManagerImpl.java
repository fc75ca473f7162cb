/*
 * Manages a fixed pool of CallImpl objects split between freeCalls and activeCalls. A call moves
 * from free to active when an origination runs (directly in startGroupCall or through the queued
 * task classes), when an incoming invite is accepted, or briefly while a missed notice is
 * recorded. It moves back when it reports IDLE through CallObserver or its start fails. The
 * manager state goes from IDLE to BUSY when a call starts and back when the last active call is
 * returned; disable sets OFFLINE and refreshState leaves it. Configuration setters fan out to
 * every pooled call, and protocol events reach calls through InputListener.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.floor.FloorControl;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.perf.FlaggedCounterEvent;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.PerformanceMonitoring;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.PacketSink;
import com.milalia.eptt.core.protocol.SignalingChannel;
import com.milalia.eptt.core.protocol.SignalingTimers;
import com.milalia.eptt.core.protocol.SignatureData;

import java.util.Vector;

public final class CallManagerImpl implements CallManager {
    private Location location;

    private PerformanceMonitoring perfMonitor = null;
    /**
     * Read by startGroupCall and the ad hoc tasks, which report OPERATION_NOT_ALLOWED when it is
     * false. Incoming invites in onInvite do not check it.
     */
    boolean accepting = true;
    /**
     * Only the broadcast task reads this; it stays false until setBroadcastAllowed is called.
     */
    boolean broadcastAllowed = false;
    Observer observer = null;
    Callbacks callbacks = null;
    // 0 idle, 1 active, 2 disabled
    int state = CallManagerState.OFFLINE;
    private CallImpl spareCall = null;
    /**
     * Last callId or joinId handled as missed, shared by onInvite and onGroupCall; -1 means none
     * yet. A repeat of the same id in a row is ignored.
     */
    private int missedCallSeq = -1;
    /**
     * Next outgoing sequence number; every increment is taken mod 256, and reset() sets it back to
     * 0.
     */
    int seqCounter = 0;
    private int counter = 0;
    /**
     * Set by FloorListener.attachFloorCall. It is null when that origination failed, and then the
     * floor operations do nothing.
     */
    private CallImpl floorCall = null;

    private EventQueue taskQueue;
    Network network;
    private EpttProtocol protocol;
    private CallHist callHistory;
    private Voice voice;
    private int maxCalls;
    private PacketSink packetSink;

    /**
     * Pooled calls are moved between these two vectors under the activeCalls monitor. The same
     * monitor guards the array snapshots that most methods below iterate over, so per-call work
     * runs outside the lock.
     */
    Vector freeCalls;
    Vector activeCalls;

    private FloorListener floorListener;
    private FloorControl floorControl;

    public CallManagerImpl(final int maxCalls, final EventQueue taskQueue, final Util util,
            final Network network, final Voice voice, final EpttProtocol protocol,
            final VoicePrivacy privacy, final ListCache listCache,
            final CallHist callHistory, final PacketSink packetSink) {
        this.taskQueue = taskQueue;
        this.network = network;
        this.protocol = protocol;
        this.callHistory = callHistory;
        this.voice = voice;
        this.maxCalls = maxCalls;
        this.packetSink = packetSink;

        protocol.setCallListener(new InputListener());

        this.freeCalls = new Vector(maxCalls);
        this.activeCalls = new Vector(maxCalls);
        // Each call's index is its creation position, 0..maxCalls-1, which getCall later matches
        // on. Every call starts in freeCalls.
        for (int i = 0; i < maxCalls; i++) {
            final CallImpl call = new CallImpl(i, taskQueue, util, network, voice, protocol,
                    privacy, listCache, packetSink);
            // This listener is what returns a call to freeCalls once the call reports IDLE.
            call.setHistoryListener(new CallObserver());
            freeCalls.add(call);
        }

        this.floorListener = new FloorListener();
        this.floorControl = new FloorControl(util, floorListener);
    }

    /**
     * Runs synchronously on the caller's thread and returns the started call, or null after the
     * reason has gone to the observer. The checks run in a fixed order (accepting, then
     * offline/network, then free pool), and the first one that fails picks the error code.
     */
    CallImpl startGroupCall(final String target) {
        CallImpl call;
        int seq;
        if (!accepting) {
            observer.error(-1, ErrorCode.OPERATION_NOT_ALLOWED,
            "originateGroupCallInternal");
            return null;
        }
        if (state == CallManagerState.OFFLINE || !network.isLowerLayerUp(false)) {
            observer.error(-1, ErrorCode.NETWORK_OFFLINE, null);
            return null;
        }
        if (freeCalls.size() == 0) {
            observer.error(-1, ErrorCode.MAX_CALL_LIMIT, "No free calls");
            return null;
        }
        synchronized (activeCalls) {
            call = (CallImpl) freeCalls.firstElement();
            freeCalls.remove(call);
            activeCalls.add(call);
        }
        // The number is captured before the counter advances. With seqCounter at 255, this call
        // uses 255 and the next origination gets 0. A failed start still uses up its number.
        seq = seqCounter;
        seqCounter = (seqCounter + 1) % 256;

        if (call.startGroupCall(seq, target)) {
            if (state == CallManagerState.IDLE) {
                state = CallManagerState.BUSY;
                callbacks.onStateChanged(state);
            }
        } else {
            // clearState runs before the call rejoins freeCalls, so it is reusable for the next
            // origination.
            synchronized (activeCalls) {
                activeCalls.remove(call);
                call.clearState();
                freeCalls.add(call);
            }
            observer.error(-1, ErrorCode.ORIGINATE_GROUP_CALL_FAILURE, "Group invite failed");
            return null;
        }
        return call;
    }

    /**
     * Compares the given value with getJoinId of each active call, not getCallId;
     * getActiveCallIds reports the same value. Returns null when nothing matches. The scan runs on
     * a copy taken under the lock, so list changes during the loop don't affect it.
     */
    private CallImpl findActiveCall(final int joinId) {
        CallImpl call = null;
        CallImpl[] calls;

        synchronized (activeCalls) {
            calls = (CallImpl[]) activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            if (calls[i].getJoinId() == joinId) {
                call = calls[i];
                break;
            }
        }
        return call;
    }

    /*
     * Callbacks
     */

    final class CallObserver implements CallImpl.CallEventListener {
        private CallManagerImpl manager;

        private CallObserver() {
            manager = CallManagerImpl.this;
        }

        @Override
        public void onStateChanged(final CallImpl call, final int state) {
            Debug.debug3(Debug.DEBUG, "CM: Call[", call.getIndex(), "].stateChange: ",
                    CallState.getName(state));
            // The contains check makes a repeated IDLE report harmless, because a call already
            // back in freeCalls is not added a second time.
            if ((state == CallState.IDLE)
                    && manager.activeCalls.contains(call)) {
                synchronized (manager.activeCalls) {
                    manager.activeCalls.remove(call);
                    call.clearState();
                    manager.freeCalls.add(call);
                }
                // The manager goes back to IDLE only when the last active call leaves and only
                // from BUSY, so an OFFLINE manager stays OFFLINE.
                if (manager.activeCalls.size() == 0
                        && manager.state == CallManagerState.BUSY) {
                    manager.state = CallManagerState.IDLE;
                    manager.callbacks.onStateChanged(manager.state);
                }
            }
        }

        @Override
        public void onFloorChanged(final boolean val) {
            // A floor gain is always passed on. A floor loss is passed on only when no active call
            // still has the floor, so one call dropping it does not clear the indicator while
            // another holds it.
            if (val) {
                manager.callbacks.onFloorChanged(true);
            } else if (!manager.isAnyCallBusy()) {
                manager.callbacks.onFloorChanged(false);
            }
        }

        @Override
        public boolean onHistoryEntry(final CallHist.Entry entry) {
            return manager.callHistory.addEntry(entry);
        }
    }

    /**
     * Lets FloorControl drive one group call; all four operations act on floorCall.
     */
    public final class FloorListener implements FloorControl.Listener {
        private CallManagerImpl manager;

        public FloorListener() {
            manager = CallManagerImpl.this;
         }

        @Override
        public void attachFloorCall(final String target) {
            // startGroupCall runs inline here, not through the queue. A failed origination
            // overwrites floorCall with null.
            manager.floorCall = manager.startGroupCall(target);
        }

        @Override
        public void endFloorCall() {
            if (manager.floorCall != null) {
                manager.floorCall.endCall(CallEndReason.USER_INITIATED);
            }
        }

        @Override
        public void requestFloor() {
            if (manager.floorCall != null) {
                manager.floorCall.floorRequest();
            }
        }

        @Override
        public void releaseFloor() {
            if (manager.floorCall != null) {
                manager.floorCall.floorRelease();
            }
        }
    }


    /**
     * Routes protocol events to calls. Invites, cancel acks and missed notices are matched on
     * joinId through findActiveCall; trying and cancel are matched on getCallId through
     * findCallBySeq.
     */
    final class InputListener implements EpttProtocol.CallListener {
        private CallManagerImpl manager;

        /**
         * Scans a snapshot of active calls for one whose getCallId equals seq. Example: with
         * maxCalls 1, protocol version 10 and one active call whose id is 7, seq 9 still returns
         * that call; at version 11 it returns null.
         */
        private CallImpl findCallBySeq(final int seq) {
            CallImpl call = null;
            CallImpl[] calls;

            synchronized (manager.activeCalls) {
                calls = (CallImpl[]) manager.activeCalls.toArray(new CallImpl[0]);
            }

            for (int i = 0; i < calls.length; i++) {
                if (calls[i].getCallId() == seq) {
                    call = calls[i];
                    break;
                }
            }

            if (call == null) {
                // Older protocol versions with a single call: fall back to the only active call
                if (manager.maxCalls == 1 && manager.protocol.getProtocolVersion() < 11 &&
                        manager.activeCalls.size() > 0) {
                    call = (CallImpl)manager.activeCalls.firstElement();
                }
            }

            return call;
        }

        private InputListener() {
            manager = CallManagerImpl.this;
        }

        @Override
        public void onCancelAck(final int status, final int joinId) {
            CallImpl call;

            // Cancel acks for a call that is not active are dropped.
            if ((call = manager.findActiveCall(joinId)) != null) {
                call.handleCancelAck(status, joinId);
            }
        }

        @Override
        public void onInvite(final int seq, final int callId, final int callType,
                final boolean isGroup, final boolean isOverride, final boolean isMissed,
                final SignatureData sigData, final SignalingTimers timers,
                final int listVersion, final int count, final int[] members) {

            CallImpl call;
            // The policy is read as follows: a negative value rejects and its magnitude becomes
            // the cancel reason, 0 asks the observer, and a positive value accepts without asking.
            // OFFLINE forces a reject whatever the callbacks return.
            int acceptPolicy = manager.callbacks.getAcceptPolicy();
            if (manager.state == CallManagerState.OFFLINE) {
                acceptPolicy = -1;
            }

            if (acceptPolicy == 0) {
                acceptPolicy  = manager.observer.acceptIncomingCall(isOverride);
            }

            if (acceptPolicy >= 0) {
                // An invite for a joinId that is already active reuses that call instead of taking
                // another one from the pool.
                call = manager.findActiveCall(callId);
                if (call == null) {
                    if (manager.freeCalls.size() == 0) {
                        Debug.debug0(Debug.WARN, "CMI: No free calls. Sending cancel.");
                        // An empty pool turns an accepted invite into a reject with cancel reason
                        // 1.
                        acceptPolicy = -1;
                    } else {
                        synchronized (manager.activeCalls) {
                            call = ((CallImpl) manager.freeCalls.firstElement());
                            manager.freeCalls.remove(call);
                            manager.activeCalls.add(call);
                        }
                    }
                }
            } else {
                Debug.debug0(Debug.WARN, "CMI: Can't start call. Sending cancel.");
                call = null;
            }

            // If acceptPolicy is < 0 this call is rejected.
            if (acceptPolicy < 0) {
                // If a monitor is set, each rejected invite is recorded as one attempt with the
                // flag false.
                if (manager.perfMonitor != null) {
                    final FlaggedCounterEvent flcEvent = new FlaggedCounterEvent();
                    flcEvent.populate(manager.network, manager.location);
                    flcEvent.getCounters().incrementAttempts();
                    flcEvent.setFlag(false);
                    flcEvent.finish();
                    manager.perfMonitor.event(flcEvent);
                }

                // The reason is the negated policy, so policy -1 sends reason 1 and -3 sends 3.
                // The packet is freed right after delivery.
                final Network.Packet pkt = manager.protocol
                        .buildCancel(0, callId, acceptPolicy * -1);
                if (pkt != null) {
                    manager.packetSink.deliver(null, pkt, -1);
                    manager.network.freePacket(pkt);
                    // The missed id is recorded only after the cancel was sent, and only when it
                    // differs from the last one.
                    if (manager.missedCallSeq != callId && isMissed) {
                        Debug.debug1(Debug.DEBUG, "CMI: Missed Call %d",
                                Integer.toString(callId));
                        manager.missedCallSeq = callId;
                    }
                } else {
                    // A cancel that cannot be built is reported as FATAL, and nothing is sent for
                    // this invite.
                    manager.callbacks.onFatalError(ErrorReport.Details.Severity.FATAL);
                    return;
                }
                return;
            }
            // call is non-null here, because the accept branch either found or took a call, or it
            // set the policy negative and returned above.
            if (manager.state == CallManagerState.IDLE) {
                manager.state = CallManagerState.BUSY;
                manager.callbacks.onStateChanged(manager.state);
            }
            // The state change is announced before the call starts, so listeners see BUSY first.
            call.startFloorCall(seq, callId, callType, isGroup, isOverride,
                    sigData, timers, listVersion, count, members);
        }

        @Override
        public void onTrying(final int seq, final int callId, final SignatureData sigData, final SignalingTimers timers) {
            final CallImpl call = findCallBySeq(seq);

            if (call != null) {
                // Unknown sequence numbers are only logged; no call state changes.
                call.handleTrying(seq, callId, sigData, timers);

            } else {
                Debug.debug1(Debug.WARN, "CMI: cannot get call for seq ",
                        seq);
            }
        }

        /**
         * Only a missed notice for a new joinId does anything. A pool call records the invite (the
         * true argument), then is cleared and returned at once, even if joinId matched an already
         * active call. Idle is reported if that was the last active call. With no free call the
         * notice is dropped, but missedCallSeq is already set, so a repeat of that joinId is ignored
         * too.
         */
        @Override
        public void onGroupCall(final int joinId, final int callType, final boolean isGroupInvite,
                final boolean isMissed, final int listVersion, final int[] members) {
            if (manager.missedCallSeq != joinId && isMissed) {
                Debug.debug1(Debug.DEBUG, "CMI: Missed Call %d",
                        Integer.toString(joinId));
                manager.missedCallSeq = joinId;
                CallImpl call = manager.findActiveCall(joinId);

                if (call == null) {
                    if (manager.freeCalls.size() == 0) {
                        return;
                    } else {
                        synchronized (manager.activeCalls) {
                            call = (CallImpl) manager.freeCalls.firstElement();
                            manager.freeCalls.remove(call);
                            manager.activeCalls.add(call);
                        }
                    }
                }
                if (isGroupInvite) {
                    call.handleGroupInvite(members, true);
                } else {
                    call.handleAdhocInvite(callType,
                            listVersion, members, true);
                }
                // The pool slot is held only while the notice is recorded, so missed notices never
                // leave a call active.
                synchronized (manager.activeCalls) {
                    manager.activeCalls.remove(call);
                    call.clearState();
                    manager.freeCalls.add(call);
                }
                if (manager.activeCalls.size() == 0
                        && manager.state == CallManagerState.BUSY) {
                    manager.state = CallManagerState.IDLE;
                    manager.callbacks.onStateChanged(manager.state);
                }
            }
        }

        @Override
        public void onCancel(final SignalingChannel channel, final int seq, final int joinId, final int reason) {
            final CallImpl call = findCallBySeq(seq);

            if (call != null) {
                call.handleCancel(channel, seq, joinId, reason);
            } else {
                Debug.debug1(Debug.WARN,"CMI: cannot get call for seq ", seq);
            }
        }
    }

    /*
     * Public interface.
     */

    public void setProtocolVersion(final int version) {
        CallImpl[] calls;
        CallImpl[] activeCalls;

        // Both lists are snapshotted under the lock and then walked outside it. The setters below
        // use the same pattern, so a call later moved between lists already carries the value.
        synchronized (this.activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCalls = (CallImpl[])this.activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].setProtocolVersion(version);
        }

        for (int i = 0; i < activeCalls.length; i++) {
            activeCalls[i].setProtocolVersion(version);
        }
    }

    public void setCallbacks(final Callbacks callbacks) {
        CallImpl[] calls;
        CallImpl[] activeCalls;

        // The field is set before the fan-out, because the manager itself uses it for state and
        // fatal-error reports while each call gets it as its error listener.
        this.callbacks = callbacks;
        synchronized (this.activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCalls = (CallImpl[])this.activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].setErrorListener(callbacks);
        }

        for (int i = 0; i < activeCalls.length; i++) {
            activeCalls[i].setErrorListener(callbacks);
        }
    }

    public void setLocation(final Location location) {
        CallImpl[] calls;
        CallImpl[] activeCalls;

        // Kept here as well, since rejected invites in onInvite populate their performance event
        // with it.
        this.location = location;

        synchronized (this.activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCalls = (CallImpl[])this.activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].updateLocation(location);
        }

        for (int i = 0; i < activeCalls.length; i++) {
            activeCalls[i].updateLocation(location);
        }
    }

    public void setPerfMonitor(final PerformanceMonitoring perfMonitor) {
        CallImpl[] calls;
        CallImpl[] activeCalls;

        // Kept here as well, because onInvite records rejects only when a monitor is set.
        this.perfMonitor = perfMonitor;

        synchronized (this.activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCalls = (CallImpl[])this.activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].setPerformanceMonitor(perfMonitor);
        }

        for (int i = 0; i < activeCalls.length; i++) {
            activeCalls[i].setPerformanceMonitor(perfMonitor);
        }
    }

    public void propagateCallInfo(final String displayAlias, final String ownAlias,
            final String ownDeviceNumber) {
        CallImpl[] calls;
        CallImpl[] activeCalls;

        synchronized (this.activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCalls = (CallImpl[])this.activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].setSelfNames(displayAlias, ownAlias, ownDeviceNumber);
        }

        for (int i = 0; i < activeCalls.length; i++) {
            activeCalls[i].setSelfNames(displayAlias, ownAlias, ownDeviceNumber);
        }
    }

    public void setAccepting(final boolean accepting) {
        // Takes effect at the next origination check; running calls and incoming invites are not
        // affected.
        this.accepting = accepting;
    }

    /**
     * Busy here means floor activity: the result is true if at least one active call reports
     * isFloorActive. Free calls are not checked, and an empty active list gives false.
     */
    public boolean isAnyCallBusy() {
        boolean busy = false;
        CallImpl[] calls;

        synchronized (activeCalls) {
            calls = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }

        for (int i = 0; i < calls.length; i++) {
            busy |= calls[i].isFloorActive();
        }
        return busy;
    }

    /**
     * Only shrinks the free list, dropping free calls from the front until free plus active is at
     * most maxCalls. If there are more active calls than the new limit, every free call goes.
     * Example: limit 2 with 1 active and 3 free leaves 1 free. A larger limit creates no new
     * calls.
     */
    public void setMaxCalls(final int maxCalls) {
        int maxFreeCalls;

        Debug.debug1(Debug.DEBUG, "CM: setMaxCalls: ", maxCalls);
        this.maxCalls = maxCalls;
        //free up unused calls
        if (activeCalls.size() > maxCalls){
            Debug.debug2(Debug.ERROR, "CM: There are ", activeCalls.size(), " active calls.");
            maxFreeCalls = 0;
        } else {
            maxFreeCalls = maxCalls - activeCalls.size();
        }

        while (freeCalls.size() > maxFreeCalls) {
            freeCalls.remove(0);
        }
    }

    public void setBroadcastAllowed(final boolean value) {
        broadcastAllowed = value;
    }

    /**
     * True only if every pooled call, free or active, reports isIdle(). An empty pool gives
     * true.
     */
    public boolean allCallsIdle() {
        boolean rtn = true;
        CallImpl[] freeCallsArr, activeCallsArr;

        synchronized (activeCalls) {
            freeCallsArr = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCallsArr  = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < freeCallsArr.length; i++) {
            if (!freeCallsArr[i].isIdle()) {
                rtn = false;
            }
        }

        for (int i = 0; i < activeCallsArr.length; i++) {
            if (!activeCallsArr[i].isIdle()) {
                rtn = false;
            }
        }
        return rtn;
    }

    /**
     * Stops every pooled call and restarts numbering at 0. BUSY drops to IDLE without calling
     * onStateChanged, and OFFLINE is kept. The lists are left as they are; active calls leave
     * activeCalls only if they report IDLE through CallObserver.
     */
    public void reset() {
        CallImpl[] calls, activeCallsArr;

        synchronized (activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCallsArr = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }

        for (int i = 0; i < calls.length; i++) {
            calls[i].stopCall();
        }

        for (int i = 0; i < activeCallsArr.length; i++) {
            activeCallsArr[i].stopCall();
        }

        seqCounter = 0;
        if (state == CallManagerState.BUSY) {
            state = CallManagerState.IDLE;
        }
    }

    /**
     * The state comes from the active list alone, so this also leaves OFFLINE, and no
     * onStateChanged is sent. Each call is then re-enabled.
     */
    public void refreshState() {
        CallImpl[] calls, activeCallsArr;

        synchronized (activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCallsArr = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }

        if (activeCallsArr.length > 0) {
            state = CallManagerState.BUSY;
        } else {
            state = CallManagerState.IDLE;
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].enable();
        }

        for (int i = 0; i < activeCallsArr.length; i++) {
            activeCallsArr[i].enable();
        }
    }

    public void disable() {
        CallImpl[] calls, activeCallsArr;

        // OFFLINE is set first, so origination checks and incoming invites already see it while
        // the calls are being disabled.
        state = CallManagerState.OFFLINE;
        synchronized (activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCallsArr = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].disable();
        }
        for (int i = 0; i < activeCallsArr.length; i++) {
            activeCallsArr[i].disable();
        }
    }

    public FloorControl getFloorControl() {
        return floorControl;
    }

    /**
     * Returns getJoinId of each active call, the key findActiveCall matches on, in
     * activeCalls order.
     */
    public int[] getActiveCallIds() {
        CallImpl[] calls;
        int[] ids;

        synchronized (activeCalls) {
            calls = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }
        ids = new int[calls.length];
        Debug.debug2(Debug.DEBUG, "CM: ", this.activeCalls.size() , " active calls" );

        for (int i = 0; i < calls.length; i++) {
            ids[i] = calls[i].getJoinId();
        }
        return ids;
    }
    /*
     * CallManager interface.
     */
    @Override
    public Call getCall(final int callId) {
        // callId is matched against getIndex, the pool position set in the constructor, and only
        // among active calls, so an index belonging to a free call gives null.
        Call call = null;
        CallImpl[] calls;

        synchronized (activeCalls) {
            calls = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            if (calls[i].getIndex() == callId) {
                call = calls[i];
                break;
            }
        }
        return call;
    }

    @Override
    public boolean getLastCallWasOverrideCall() {
        return false;
    }

    @Override
    public boolean getRecorderBusy() {
        return voice.getRecorderBusy();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void originateAdhocBroadcastCall(final String[] members) {
        // Returns at once. The checks and any error report happen later, when the queue runs the
        // task.
        taskQueue.enqueue(new AdhocBroadcastTask(this, members));

    }

    /**
     * callType is passed to the task.
     */
    @Override
    public void originateAdhocCall(final int callType, final String[] members) {
        taskQueue.enqueue(new AdhocCallTask(this, callType, members));

    }

    @Override
    public void originateGroupCall(final String target) {
        taskQueue.enqueue(new GroupCallTask(this, target));

    }

    @Override
    public void registerObserver(final Observer obs) {
        CallImpl[] calls;
        CallImpl[] activeCallsArr;

        // Set before the fan-out, because the manager uses it for origination errors and for
        // accept decisions when the policy is 0, while each call gets it as well.
        observer = obs;
        synchronized (activeCalls) {
            calls = (CallImpl[])freeCalls.toArray(new CallImpl[0]);
            activeCallsArr = (CallImpl[])activeCalls.toArray(new CallImpl[0]);
        }
        for (int i = 0; i < calls.length; i++) {
            calls[i].setCallManagerObserver(obs);
        }

        for (int i = 0; i < activeCallsArr.length; i++) {
            activeCallsArr[i].setCallManagerObserver(obs);
        }
    }

    /**
     * Implemented by the owner of this manager. getAcceptPolicy is asked once per incoming invite,
     * onStateChanged reports IDLE/BUSY moves, onFatalError is raised when a cancel packet cannot
     * be built, and onFloorChanged follows CallObserver's floor rule.
     */
    public interface Callbacks {
        int getAcceptPolicy();

        void onStateChanged(int state);

        void onFatalError(ErrorReport.Details.Severity severity);

        void onFloorChanged(boolean value);
    }
}
