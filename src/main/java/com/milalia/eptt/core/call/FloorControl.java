/*
 * Drives one call slot from invite to end. Outgoing calls send an invite on signaling and wait for
 * Trying; incoming calls start from an accepted InviteEx; both then open the MediaSession and send
 * HELLO. Server data messages come in through DataListener, are checked against the join id and
 * dispatched by handleDataMessage, which moves sessionState and floorState and reports to the
 * Listener. Requests share one pending slot (pendingMsg, pendingSeq, pendingBody) that ResendTimer
 * repeats, while SupervisionTimer and SignalingTimer end calls the server stops answering. Calls
 * end through cancelCall and finish, or are cleared directly by stop and reset.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.media.MediaSession;
import com.milalia.eptt.core.perf.DurationFlagEvent;
import com.milalia.eptt.core.perf.FlaggedCounterEvent;
import com.milalia.eptt.core.perf.IndexedCounterEvent;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.PerformanceMonitoring;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.PacketSink;
import com.milalia.eptt.core.protocol.SignalingChannel;
import com.milalia.eptt.core.protocol.SignalingTimers;
import com.milalia.eptt.core.protocol.SignatureData;

/**
 * Session and floor state machine of one call.
 *
 * Invites and cancels go to the server on signaling through the PacketSink. Once the server has
 * named the call's media endpoint (Data-Desc IE of Trying or InviteEx), the call's data protocol
 * runs over the MediaSession: HELLO/HELLO_ACK opens it, the server may report RINGING and OK, and
 * the floor is handled with FLOOR_REQUEST, FLOOR_GRANT, FLOOR_DENY, FLOOR_TAKEN(_NAME),
 * FLOOR_RELEASE, FLOOR_IDLE and FLOOR_REVOKE. Every server message is acknowledged with its ACK
 * message. Requests are resent after the timers of IE 33 until their resend limit; the
 * supervision timer ends a call the server has gone silent on.
 *
 * Data protocol message: {@code 0x80, msg id, join id (16), seq (8), body}. Bodies:
 * <ul>
 * <li>HELLO: uid (16), call seq (8). FLOOR_REQUEST: override (8). BYE (server): reason (8).</li>
 * <li>FLOOR_TAKEN: participant index (8), early (8).</li>
 * <li>FLOOR_TAKEN_NAME: list version (16), index (8), floor taken (8), name length (8), name.</li>
 * <li>NOTIFY, NOTIFY_V11: list version (16), count (8), one state byte per participant.</li>
 * <li>LOCATION, LOCATION_V9: list version (16), participant index (8), valid (8), latitude (32),
 *     longitude (32), altitude (16), heading (16), speed (16), accuracy (16), timestamp (32).</li>
 * <li>ACKs carry the seq of the message they answer and no body.</li>
 * </ul>
 * Everything runs on the core's event queue (calls from CallImpl's actions, protocol callbacks,
 * timers and the MediaSession's queued packets).
 */
public class FloorControl {

    public enum SessionState {
        STOPPED, IDLE, INVITE, TRYING, RINGING, CONNECTED, BYE, CANCEL, WAIT_CANCEL, OFFLINE
    }

    public interface Listener {

        /** Kind of failure reported through onError; each is a Severity for the call manager. */
        enum ErrorType implements ErrorReport.Details.Severity {
            /** No packet could be had for a signaling or data message. */
            NO_PACKET(true),
            /** The call key was rejected or voice could not be encrypted. */
            CRYPTO_FAILURE(true);

            /**
             * Whether the error ends the session; both constants pass true, so isFatal() is true
             * for every ErrorType.
             */
            private final boolean fatal;

            ErrorType(final boolean fatal) {
                this.fatal = fatal;
            }

            /**
             * Severity's name() is met by the enum's own name(), so only isFatal needs an
             * override.
             */
            @Override
            public boolean isFatal() {
                return fatal;
            }
        }

        void onFloorIdle();

        void onCallEnded(int reason);

        void onLocation(int listVersion, int participantIndex, LocationInfo location);

        void onFloorTakenByName(int listVersion, int index, String name, boolean floorTaken);

        void onAdhocInvite(int callType, int listVersion, int[] ids);

        void onFloorTaken(int participantIndex, boolean early);

        void onNotify(int listVersion, int[] states);

        void onError(ErrorType error, String message);

        void onStateChanged(SessionState state);

        void onFloorChanged(boolean busy);

        void onGroupInvite(int[] entries);

        void onFloorGrant();

        void onFloorDeny();

        void onFloorRevoke();

        void onVoicePrivacyEnabled();
    }

    /** Used when a call comes without IE 33. */
    private static final int DEFAULT_RESEND_MS = 1000;
    /**
     * Resends after the first send when IE 33 gives no positive limit; with DEFAULT_RESEND_MS the
     * default signaling window is 1000 × (4 + 1) = 5000 ms.
     */
    private static final int DEFAULT_MAX_RESENDS = 4;
    /**
     * Supervision period in ms, used when timers are missing or carry no positive supervision
     * value.
     */
    private static final int DEFAULT_SUPERVISION_MS = 30000;

    /**
     * Slot number of this session: tagged on every log line and passed to PacketSink.deliver with
     * each signaling packet.
     */
    private final int index;
    private final Util util;
    private final Network network;
    private final EpttProtocol protocol;
    private final MediaSession media;
    private final VoicePrivacy voicePrivacy;
    private final PacketSink packetSink;
    private Listener listener;
    private Location location;
    private PerformanceMonitoring perfMonitor;

    /**
     * Call progress. OFFLINE is entered only while offline is set and no call runs; STOPPED marks
     * a finished call from which a new one may start.
     */
    private SessionState sessionState = SessionState.IDLE;
    /**
     * One of the FloorState constants, kept apart from sessionState and put back to IDLE by
     * finish, stop and reset.
     */
    private int floorState = FloorState.IDLE;
    /**
     * Set by disable and cleared by enable; while set, canStart refuses every outgoing call.
     */
    private boolean offline;
    private boolean mobileOriginated;
    /**
     * From the incoming InviteEx; makes requestFloor enter REQUEST_OVERRIDE and send an override
     * byte of 1.
     */
    private boolean overrideCall;
    /**
     * Call sequence number, echoed in HELLO and in Cancel; -1 while no call is set up.
     */
    private int callSeq = -1;
    /**
     * Server's id for the call, written into every data message header and compared with every
     * received one.
     */
    private int joinId = Protocol.CALLID_INVALID;
    /**
     * Reason kept from our own Cancel, so that CancelAck, a crossing server Cancel or the
     * signaling timeout end the call with it.
     */
    private int endReason = CallEndReason.UNKNOWN;
    /**
     * Signaling channel for Cancel: null for calls we set up, taken from a server Cancel by
     * handleCancel.
     */
    private SignalingChannel channel;
    /**
     * Timer values from IE 33; null means the DEFAULT_ constants apply, and any non-positive field
     * falls back to its default as well.
     */
    private SignalingTimers timers;
    /**
     * Next 8-bit sequence number for data messages we originate, shared by requests, OK and
     * location.
     */
    private int dataSeq;

    /** The request being resent: a data protocol message id, or 0 for none. */
    private int pendingMsg;
    /**
     * Sequence number of the pending request; resends reuse it instead of drawing a new one from
     * nextSeq.
     */
    private int pendingSeq;
    /**
     * Resends made so far for the pending request, compared against requestMaxResends.
     */
    private int pendingResends;
    /**
     * Body of the pending request, kept so each resend carries the same bytes; null for
     * FLOOR_RELEASE.
     */
    private byte[] pendingBody;
    /**
     * One timer object per purpose; cancelTimers stops all three when a call ends.
     */
    private final ResendTimer resendTimer = new ResendTimer();
    private final SupervisionTimer supervisionTimer = new SupervisionTimer();
    private final SignalingTimer signalingTimer = new SignalingTimer();

    /**
     * Call setup measurement: built by startCallEvent only when perfMonitor is set, and reported
     * once, as success in connected or as failure in endCallEvent.
     */
    private FlaggedCounterEvent callStartEvent;
    /**
     * Floor request measurement, built by requestFloor and closed by floorRequestDone with the
     * grant outcome.
     */
    private DurationFlagEvent floorRequestEvent;

    public FloorControl(final int index, final Util util, final Network network, final EpttProtocol protocol,
                        final MediaSession media, final VoicePrivacy voicePrivacy, final PacketSink packetSink) {
        this.index = index;
        this.util = util;
        this.network = network;
        this.protocol = protocol;
        this.media = media;
        this.voicePrivacy = voicePrivacy;
        this.packetSink = packetSink;
        // The data listener is bound once here, so server data messages reach onDataMessage for
        // the whole life of this object.
        media.setDataListener(new DataListener());
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    public void setLocation(final Location location) {
        this.location = location;
    }

    public void setPerformanceMonitoring(final PerformanceMonitoring perfMonitor) {
        this.perfMonitor = perfMonitor;
    }

    /*
     * Outgoing calls: the invite goes out on signaling; the server answers with Trying.
     */

    public boolean startUserCall(final int seq, final int callType, final String name) {
        // Each start method builds its own invite kind and hands it to sendInvite; a false return
        // leaves the session state as it was.
        if (!canStart()) {
            return false;
        }
        return sendInvite(seq, protocol.buildNamedInvite(seq, callType, name));
    }

    public boolean startAdhocCall(final int seq, final int callType, final int contactListVersion,
                                  final int[] contactIndexes) {
        if (!canStart()) {
            return false;
        }
        return sendInvite(seq, protocol.buildAdhocInvite(seq, callType, contactListVersion, contactIndexes));
    }

    /** Group call by 32-bit group id (protocol 3). */
    public boolean startGroupCallByGid(final int seq, final int gid) {
        if (!canStart()) {
            return false;
        }
        return sendInvite(seq, protocol.buildGroupInviteByGid(seq, gid));
    }

    /** Group call by 16-bit group id. */
    public boolean startGroupCall(final int seq, final int gid) {
        if (!canStart()) {
            return false;
        }
        return sendInvite(seq, protocol.buildGroupInvite(seq, gid));
    }

    public boolean startBroadcastCall(final int seq, final int groupListVersion, final int[] indexes) {
        if (!canStart()) {
            return false;
        }
        return sendInvite(seq, protocol.buildBroadcastInvite(seq, groupListVersion, indexes));
    }

    private boolean canStart() {
        // Only IDLE or STOPPED sessions may start; a session still waiting for a CancelAck
        // (CANCEL, WAIT_CANCEL) or marked offline is refused.
        if (offline || (sessionState != SessionState.IDLE && sessionState != SessionState.STOPPED)) {
            Debug.debug3(Debug.WARN, "FC[", index, "]: cannot start a call in state ", sessionState);
            return false;
        }
        return true;
    }

    private boolean sendInvite(final int seq, final Network.Packet pkt) {
        if (pkt == null) {
            reportError(Listener.ErrorType.NO_PACKET, "invite");
            return false;
        }
        // Invites go out with a null channel; the packet is freed right after delivery whether or
        // not it was sent.
        boolean sent = packetSink.deliver(null, pkt, index);
        network.freePacket(pkt);
        if (!sent) {
            Debug.debug2(Debug.WARN, "FC[", index, "]: invite not sent");
            return false;
        }
        // Call fields are set only once the invite is out, so a failed send leaves them as they
        // were.
        callSeq = seq;
        joinId = Protocol.CALLID_INVALID;
        mobileOriginated = true;
        overrideCall = false;
        channel = null;
        timers = null;
        startCallEvent();
        setState(SessionState.INVITE);
        // The server must answer the invite with Trying within the resend window.
        util.scheduleTimer(signalingTimer, (long) resendMs() * (maxResends() + 1));
        return true;
    }

    /** Trying for our own call: the server's join id, media endpoint and timers. */
    public void setSignaling(final int seq, final int joinIdIn, final SignatureData dataDesc,
                             final SignalingTimers timersIn) {
        // A Trying in any other state, such as after a cancel, is logged and dropped.
        if (sessionState != SessionState.INVITE && sessionState != SessionState.TRYING) {
            Debug.debug3(Debug.WARN, "FC[", index, "]: Trying ignored in state ", sessionState);
            return;
        }
        util.cancelTimer(signalingTimer);
        // joinId and timers are stored before openMedia because media.configure takes the join id
        // and restartSupervision reads the new supervision value.
        joinId = joinIdIn;
        if (timersIn != null) {
            timers = timersIn;
        }
        // A repeated Trying only refreshes join id and timers; media is already open and HELLO
        // already pending.
        if (sessionState == SessionState.TRYING) {
            return;
        }
        // On failure openMedia has already started a Cancel, so the state is left to it.
        if (!openMedia(dataDesc)) {
            return;
        }
        setState(SessionState.TRYING);
        sendHello();
    }

    /*
     * Incoming calls: CallManagerImpl has accepted the InviteEx.
     */

    public void startCall(final int seq, final int joinIdIn, final int callType, final boolean isGroup,
                          final boolean override, final SignatureData dataDesc, final SignalingTimers timersIn,
                          final int listVersion, final int count, final int[] ids) {
        // No canStart check here: the incoming invite's values overwrite the session fields
        // directly.
        callSeq = seq;
        joinId = joinIdIn;
        mobileOriginated = false;
        overrideCall = override;
        timers = timersIn;
        channel = null;
        startCallEvent();
        // If media cannot be opened, the call is cancelled inside openMedia and the listener gets
        // no invite callback.
        if (!openMedia(dataDesc)) {
            return;
        }
        setState(SessionState.TRYING);
        sendHello();
        // Entries are capped by both count and the array: count 5 with 3 ids copies 3, and null
        // ids give an empty array.
        int n = (ids == null) ? 0 : Math.min(count, ids.length);
        int[] entries = new int[n];
        if (ids != null) {
            System.arraycopy(ids, 0, entries, 0, n);
        }
        if (listener != null) {
            if (isGroup) {
                listener.onGroupInvite(entries);
            } else {
                listener.onAdhocInvite(callType, listVersion, entries);
            }
        }
    }

    private boolean openMedia(final SignatureData dataDesc) {
        // Any result other than CONFIGURE_OK cancels the call into WAIT_CANCEL and returns false.
        int result = media.configure(dataDesc, joinId);
        if (result != MediaSession.CONFIGURE_OK) {
            // A rejected key is both reported as CRYPTO_FAILURE and ends the call with
            // CRYPTO_ERROR; every other failure ends it with NO_RESOURCES.
            if (result == MediaSession.CONFIGURE_KEY_REJECTED) {
                reportError(Listener.ErrorType.CRYPTO_FAILURE, "call key rejected");
                cancelCall(CallEndReason.CRYPTO_ERROR, SessionState.WAIT_CANCEL);
            } else {
                Debug.debug2(Debug.WARN, "FC[", index, "]: no media path for the call");
                cancelCall(CallEndReason.NO_RESOURCES, SessionState.WAIT_CANCEL);
            }
            return false;
        }
        if (media.isVoicePrivacyEnabled() && listener != null) {
            listener.onVoicePrivacyEnabled();
        }
        // Supervision starts with the media path, so a server that never answers HELLO or falls
        // silent later is caught.
        restartSupervision();
        return true;
    }

    /** Answers a call the server reported as ringing. */
    public boolean answer() {
        // In RINGING the OK goes out once with a fresh seq and is not resent; the call is
        // CONNECTED at once.
        if (sessionState == SessionState.RINGING) {
            sendData(Protocol.DATA_PROTOCOL_MSG_OK, nextSeq(), null);
            setState(SessionState.CONNECTED);
            return true;
        }
        // TRYING and CONNECTED count as answered without sending anything; any other state returns
        // false.
        return sessionState == SessionState.TRYING || sessionState == SessionState.CONNECTED;
    }

    /*
     * Ending a call.
     */

    /** The user (or the app) ends the call: a Cancel goes out and its CancelAck ends the call. */
    public void endCall(final int reason) {
        // Only a call in progress sends a Cancel; one already ending is left alone, and IDLE,
        // STOPPED or OFFLINE only log.
        switch (sessionState) {
            case INVITE:
            case TRYING:
            case RINGING:
            case CONNECTED:
                cancelCall(reason, SessionState.CANCEL);
                break;
            case CANCEL:
            case WAIT_CANCEL:
            case BYE:
                break;
            default:
                Debug.debug3(Debug.WARN, "FC[", index, "]: endCall in state ", sessionState);
                break;
        }
    }

    private void cancelCall(final int reason, final SessionState waitState) {
        // endReason is stored first so that whichever path ends the call later (CancelAck, server
        // Cancel, timeout) reports this reason.
        endReason = reason;
        // Drops any pending request so no HELLO or floor resend goes out after the Cancel.
        cancelResend();
        Network.Packet pkt = protocol.buildCancel(callSeq, joinId, reason);
        // Without a packet, or when delivery fails, there is no answer to wait for, so the call
        // ends here at once.
        if (pkt == null) {
            reportError(Listener.ErrorType.NO_PACKET, "cancel");
            finish(reason);
            return;
        }
        boolean sent = packetSink.deliver(channel, pkt, index);
        network.freePacket(pkt);
        if (!sent) {
            finish(reason);
            return;
        }
        // waitState is CANCEL for a user end and WAIT_CANCEL for internal failures; handleCancel
        // keeps our own reason only in CANCEL.
        setState(waitState);
        // SignalingTimer finishes the call with endReason if no CancelAck comes; with default
        // timers that is after 5000 ms.
        util.scheduleTimer(signalingTimer, (long) resendMs() * (maxResends() + 1));
    }

    /** CancelAck from the server for our Cancel. */
    public void handleCancelAck(final int status, final int joinIdIn) {
        // status and joinIdIn are not checked; any CancelAck ends a call that is waiting for one.
        if (sessionState == SessionState.CANCEL || sessionState == SessionState.WAIT_CANCEL) {
            finish(endReason);
        } else {
            Debug.debug3(Debug.WARN, "FC[", index, "]: CancelAck ignored in state ", sessionState);
        }
    }

    /** Cancel from the server: acknowledged on the channel it came on, then the call ends. */
    public void handleCancel(final SignalingChannel channelIn, final int seq, final int joinIdIn,
                                 final int reason) {
        // Kept so that any Cancel this session sends afterwards uses the server's channel.
        channel = channelIn;
        // The ack is sent even when no call is active, so a repeated server Cancel is still
        // answered.
        Network.Packet pkt = protocol.buildCancelAck(seq, joinIdIn);
        if (pkt != null) {
            packetSink.deliver(channelIn, pkt, index);
            network.freePacket(pkt);
        } else {
            reportError(Listener.ErrorType.NO_PACKET, "cancel ack");
        }
        // If our own Cancel crossed this one (state CANCEL) the user's reason wins; in every other
        // active state the server's reason is used.
        if (sessionState != SessionState.IDLE && sessionState != SessionState.STOPPED
                && sessionState != SessionState.OFFLINE) {
            finish(sessionState == SessionState.CANCEL ? endReason : reason);
        }
    }

    /** Ends the call here: floor, media and timers are let go and the listener told. */
    private void finish(final int reason) {
        // Timers stop first so none can fire into the ended call.
        cancelTimers();
        // Read before the reset so onFloorIdle and onFloorChanged(false) fire only when the floor
        // was not IDLE, including a pending request or release.
        boolean floorWasActive = floorState != FloorState.IDLE;
        floorState = FloorState.IDLE;
        media.close();
        if (floorWasActive && listener != null) {
            listener.onFloorIdle();
            listener.onFloorChanged(false);
        }
        // Perf events are reported before onCallEnded, and STOPPED is set last, so the listener
        // sees onCallEnded before onStateChanged(STOPPED).
        endCallEvent(reason);
        if (listener != null) {
            listener.onCallEnded(reason);
        }
        setState(SessionState.STOPPED);
    }

    /** The call is dropped at once (the manager is reset); a Cancel is sent for a call in progress. */
    public void stop() {
        // Unlike cancelCall, stop does not wait for a CancelAck and leaves sessionState as it is;
        // no perf end event is recorded.
        if (isCallInProgress()) {
            Network.Packet pkt = protocol.buildCancel(callSeq, joinId, CallEndReason.SIGNED_OUT);
            if (pkt != null) {
                packetSink.deliver(channel, pkt, index);
                network.freePacket(pkt);
            }
            cancelTimers();
            boolean floorWasActive = floorState != FloorState.IDLE;
            floorState = FloorState.IDLE;
            media.close();
            // The listener hears onFloorIdle and onCallEnded with SIGNED_OUT, but no
            // onFloorChanged and no state change.
            if (listener != null) {
                if (floorWasActive) {
                    listener.onFloorIdle();
                }
                listener.onCallEnded(CallEndReason.SIGNED_OUT);
            }
        } else {
            cancelTimers();
            media.close();
        }
    }

    /** Back to the state of a free call, without telling anyone. */
    public void reset() {
        cancelTimers();
        media.close();
        floorState = FloorState.IDLE;
        // The offline flag survives the reset, so a disabled session comes back as OFFLINE rather
        // than IDLE.
        sessionState = offline ? SessionState.OFFLINE : SessionState.IDLE;
        callSeq = -1;
        joinId = Protocol.CALLID_INVALID;
        endReason = CallEndReason.UNKNOWN;
        mobileOriginated = false;
        overrideCall = false;
        channel = null;
        timers = null;
        // Open perf events are dropped without being reported.
        callStartEvent = null;
        floorRequestEvent = null;
    }

    /** The call manager is enabled: calls can be made and taken again. */
    public void enable() {
        // Only an OFFLINE session goes back to IDLE; a call still ending keeps its state and may
        // start again once it reaches STOPPED.
        if (offline) {
            offline = false;
            if (sessionState == SessionState.OFFLINE) {
                setState(SessionState.IDLE);
            }
        }
    }

    /** The call manager is disabled: a call in progress is cancelled and no new call starts. */
    public void disable() {
        if (isCallInProgress()) {
            // The Cancel goes out before offline is set; the call then ends through CancelAck or
            // the signaling timeout as usual.
            cancelCall(CallEndReason.SIGNED_OUT, SessionState.WAIT_CANCEL);
        }
        offline = true;
        // Set directly, without onStateChanged; a Cancel that failed at once has already reached
        // STOPPED and so becomes OFFLINE too.
        if (sessionState == SessionState.IDLE || sessionState == SessionState.STOPPED) {
            sessionState = SessionState.OFFLINE;
        }
    }

    private boolean isCallInProgress() {
        // INVITE through CONNECTED; BYE, CANCEL and WAIT_CANCEL count as ending, not in progress.
        return sessionState == SessionState.INVITE || sessionState == SessionState.TRYING
                || sessionState == SessionState.RINGING || sessionState == SessionState.CONNECTED;
    }

    /*
     * Floor.
     */

    /** Asks for the floor; false when the call cannot ask now. */
    public boolean requestFloor() {
        // Allowed once media is open (TRYING, RINGING, CONNECTED); in INVITE there is no media
        // path yet.
        if (sessionState != SessionState.TRYING && sessionState != SessionState.RINGING
                && sessionState != SessionState.CONNECTED) {
            return false;
        }
        // Holding or already asking for the floor returns true without a second request, so
        // repeated presses don't restart the resend cycle.
        if (floorState == FloorState.GRANTED) {
            return true;
        }
        if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE) {
            return true;
        }
        // Any other floor state, e.g. TAKEN or RELEASE, starts a new request; sendRequest then
        // replaces a pending FLOOR_RELEASE.
        floorState = overrideCall ? FloorState.REQUEST_OVERRIDE : FloorState.REQUEST;
        if (perfMonitor != null) {
            floorRequestEvent = new DurationFlagEvent();
            floorRequestEvent.populate(network, location);
        }
        // One-byte override flag: 1 for an override call, else 0.
        byte[] body = {(byte) (overrideCall ? 1 : 0)};
        return sendRequest(Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST, body);
    }

    public void releaseFloor() {
        // A pending request is released too, so FLOOR_RELEASE can go out before any grant;
        // recording stops only if we held the floor.
        if (floorState == FloorState.GRANTED || floorState == FloorState.REQUEST
                || floorState == FloorState.REQUEST_OVERRIDE) {
            if (floorState == FloorState.GRANTED) {
                media.stopRecord();
            }
            // RELEASE lasts until FLOOR_IDLE arrives or the release resends run out; both paths
            // end in floorIdle.
            floorState = FloorState.RELEASE;
            sendRequest(Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE, null);
        }
    }

    /** The floor is busy: we or another participant talk. */
    public boolean isActive() {
        // REQUEST and RELEASE do not count: the floor is busy only while someone holds it.
        return floorState == FloorState.GRANTED || floorState == FloorState.TAKEN
                || floorState == FloorState.GRANTED_IMPLICIT;
    }

    /** True while this session carries no call (the manager's idle test). */
    public boolean isIdle() {
        return sessionState == SessionState.IDLE || sessionState == SessionState.STOPPED
                || sessionState == SessionState.OFFLINE;
    }

    /** The server's join id of the call, CALLID_INVALID before Trying. */
    public int getJoinId() {
        return joinId;
    }

    public int getFloorState() {
        return floorState;
    }

    /*
     * Data protocol.
     */

    private void sendHello() {
        // Body: the 16-bit uid high byte first, then the low 8 bits of callSeq; e.g. uid 0x1234
        // and callSeq 7 give 0x12 0x34 0x07.
        byte[] body = new byte[3];
        int uid = protocol.getUid();
        body[0] = (byte) (uid >> 8);
        body[1] = (byte) uid;
        body[2] = (byte) callSeq;
        sendRequest(Protocol.DATA_PROTOCOL_MSG_HELLO, body);
    }

    private int nextSeq() {
        // Returns the current value and advances modulo 256, so after 255 comes 0, matching the
        // 8-bit seq field.
        int seq = dataSeq;
        dataSeq = (dataSeq + 1) & 0xFF;
        return seq;
    }

    /** A request that is resent until its answer comes. */
    private boolean sendRequest(final int msg, final byte[] body) {
        // Only one request is pending at a time: a new one replaces the old, and each answer
        // handler clears the resend only if pendingMsg is its own request.
        cancelResend();
        pendingMsg = msg;
        pendingSeq = nextSeq();
        pendingResends = 0;
        pendingBody = body;
        // The resend timer is armed even when the first send fails, so the timer retries it; the
        // return value reports only the first attempt.
        boolean sent = sendData(msg, pendingSeq, body);
        util.scheduleTimer(resendTimer, requestResendMs(msg));
        return sent;
    }

    private boolean sendData(final int msg, final int seq, final byte[] body) {
        // Allocation failure is reported as NO_PACKET and this send is lost; for a pending request
        // the resend timer still retries.
        Network.Packet p = network.allocatePacket();
        if (p == null) {
            reportError(Listener.ErrorType.NO_PACKET, "data message " + msg);
            return false;
        }
        p.pack8(Protocol.DATA_PROTOCOL_VERSION);
        p.pack8(msg);
        p.pack16(joinId);
        p.pack8(seq);
        if (body != null) {
            p.packData(body, 0, body.length);
        }
        return media.sendData(p);
    }

    private void ack(final int msg, final int seq) {
        // Acks echo the server's seq, are sent once and never enter the pending slot.
        sendData(msg, seq, null);
    }

    private void cancelResend() {
        // pendingMsg 0 makes onResendExpired do nothing even if the timer still fires.
        pendingMsg = 0;
        pendingBody = null;
        util.cancelTimer(resendTimer);
    }

    private void cancelTimers() {
        cancelResend();
        util.cancelTimer(supervisionTimer);
        util.cancelTimer(signalingTimer);
    }

    private void restartSupervision() {
        // Only a positive supervisionTimer from IE 33 is used; 0 or missing timers give 30000 ms.
        int ms = (timers != null && timers.supervisionTimer > 0) ? timers.supervisionTimer : DEFAULT_SUPERVISION_MS;
        util.scheduleTimer(supervisionTimer, ms);
    }

    private int resendMs() {
        return (timers != null && timers.resendTimer > 0) ? timers.resendTimer : DEFAULT_RESEND_MS;
    }

    private int maxResends() {
        return (timers != null && timers.maxResends > 0) ? timers.maxResends : DEFAULT_MAX_RESENDS;
    }

    /**
     * HELLO and floor messages may have their own periods; e.g. with floorResendTimer 0 a
     * FLOOR_REQUEST falls back to resendTimer, and to 1000 ms with no timers at all.
     */
    private int requestResendMs(final int msg) {
        if (timers == null) {
            return DEFAULT_RESEND_MS;
        }
        if (msg == Protocol.DATA_PROTOCOL_MSG_HELLO && timers.helloResendTimer > 0) {
            return timers.helloResendTimer;
        }
        if ((msg == Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST || msg == Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE)
                && timers.floorResendTimer > 0) {
            return timers.floorResendTimer;
        }
        return resendMs();
    }

    /**
     * Same choice for the limits: maxHelloResends or maxFloorResends when positive, else the
     * general limit.
     */
    private int requestMaxResends(final int msg) {
        if (timers == null) {
            return DEFAULT_MAX_RESENDS;
        }
        if (msg == Protocol.DATA_PROTOCOL_MSG_HELLO && timers.maxHelloResends > 0) {
            return timers.maxHelloResends;
        }
        if ((msg == Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST || msg == Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE)
                && timers.maxFloorResends > 0) {
            return timers.maxFloorResends;
        }
        return maxResends();
    }

    private void onResendExpired() {
        // Nothing pending: the request was answered or cancelled.
        if (pendingMsg == 0) {
            return;
        }
        // With a limit of 4 the request is sent once and resent 4 times; the fifth expiry gives
        // up, about 5000 ms after the first send with default timers.
        if (pendingResends < requestMaxResends(pendingMsg)) {
            pendingResends++;
            Debug.debug4(Debug.DEBUG, "FC[", index, "]: resend ", pendingMsg, " #" + pendingResends);
            sendData(pendingMsg, pendingSeq, pendingBody);
            util.scheduleTimer(resendTimer, requestResendMs(pendingMsg));
            return;
        }
        int msg = pendingMsg;
        cancelResend();
        Debug.debug3(Debug.WARN, "FC[", index, "]: no answer to ", msg);
        // Giving up: an unanswered HELLO cancels the call as not responding, an unanswered floor
        // request is reported as a deny, and an unanswered release frees the floor locally.
        if (msg == Protocol.DATA_PROTOCOL_MSG_HELLO) {
            cancelCall(CallEndReason.NOT_RESPONDING, SessionState.WAIT_CANCEL);
        } else if (msg == Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST) {
            floorState = FloorState.IDLE;
            floorRequestDone(false);
            if (listener != null) {
                listener.onFloorDeny();
            }
        } else if (msg == Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE) {
            floorIdle();
        }
    }

    private void onDataMessage(final Network.Packet p) {
        // The header is five bytes (version, message id, two-byte join id, seq); anything shorter
        // is dropped.
        if (p.len < 5) {
            return;
        }
        // Position 1 skips the version byte, which is not checked.
        p.loc = 1;
        int msg = p.unpack8();
        int rxJoinId = p.unpack16();
        int seq = p.unpack8();
        // Messages for another join id are dropped before they can restart supervision or be
        // acked.
        if (rxJoinId != joinId) {
            Debug.debug4(Debug.WARN, "FC[", index, "]: data message for join id ", rxJoinId, " dropped");
            return;
        }
        // Any message for this call counts as a sign of life and restarts supervision, even one
        // later found too short.
        restartSupervision();
        // If unpacking throws IndexOutOfBoundsException the message is logged and dropped; each
        // case unpacks its body before acking, so such a message is neither acked nor applied.
        try {
            handleDataMessage(msg, seq, p);
        } catch (IndexOutOfBoundsException e) {
            Debug.debug3(Debug.WARN, "FC[", index, "]: short data message ", msg);
        }
    }

    private void handleDataMessage(final int msg, final int seq, final Network.Packet p) {
        switch (msg) {
            case Protocol.DATA_PROTOCOL_MSG_HELLO_ACK:
                // Each answer clears the resend only when its own request is pending, so a
                // HELLO_ACK cannot stop a pending floor request.
                if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_HELLO) {
                    cancelResend();
                }
                // HELLO_ACK connects only from TRYING; a RINGING call waits for OK.
                if (sessionState == SessionState.TRYING) {
                    connected();
                }
                break;
            case Protocol.DATA_PROTOCOL_MSG_RINGING:
                // Server messages are acked first, even when the state check below ignores them,
                // so a resent copy is answered as well.
                ack(Protocol.DATA_PROTOCOL_MSG_RINGING_ACK, seq);
                if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_HELLO) {
                    cancelResend();
                }
                if (sessionState == SessionState.TRYING) {
                    setState(SessionState.RINGING);
                }
                break;
            case Protocol.DATA_PROTOCOL_MSG_OK:
                ack(Protocol.DATA_PROTOCOL_MSG_ACK, seq);
                // OK in any later state, such as a duplicate after connecting, is only acked.
                if (sessionState == SessionState.TRYING || sessionState == SessionState.RINGING) {
                    if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_HELLO) {
                        cancelResend();
                    }
                    connected();
                }
                break;
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_GRANT:
                ack(Protocol.DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK, seq);
                // A resent grant is acked again but changes nothing, since the floor is then
                // already GRANTED.
                if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST) {
                    cancelResend();
                }
                if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE) {
                    floorState = FloorState.GRANTED;
                    floorRequestDone(true);
                    if (listener != null) {
                        listener.onFloorChanged(true);
                        listener.onFloorGrant();
                    }
                    // Our position follows the grant callbacks as a single, unresent LOCATION
                    // message.
                    sendOwnLocation();
                }
                break;
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_DENY:
                ack(Protocol.DATA_PROTOCOL_MSG_FLOOR_DENY_ACK, seq);
                if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST) {
                    cancelResend();
                }
                if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE) {
                    floorState = FloorState.IDLE;
                    floorRequestDone(false);
                    if (listener != null) {
                        listener.onFloorDeny();
                    }
                }
                break;
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN: {
                // The talker's index and early flag are passed on as received; floorTaken also
                // ends our own pending request.
                int participant = p.unpack8();
                boolean early = p.unpack8() != 0;
                ack(Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK, seq);
                floorTaken();
                if (listener != null) {
                    listener.onFloorTaken(participant, early);
                }
                break;
            }
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_NAME: {
                int listVersion = p.unpack16();
                int participant = p.unpack8();
                boolean taken = p.unpack8() != 0;
                // The name length byte is read first, then that many bytes as the name; length 4
                // reads a four-byte name.
                String name = p.unpackFixedString(p.unpack8());
                ack(Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK, seq);
                floorTaken();
                if (listener != null) {
                    listener.onFloorTakenByName(listVersion, participant, name, taken);
                }
                break;
            }
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_IDLE:
                ack(Protocol.DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK, seq);
                if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_FLOOR_RELEASE) {
                    cancelResend();
                }
                if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE) {
                    // The talker left while our request is pending: its grant follows, so the
                    // state stays.
                    if (listener != null) {
                        listener.onFloorIdle();
                        listener.onFloorChanged(false);
                    }
                } else if (floorState != FloorState.IDLE) {
                    floorIdle();
                }
                break;
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_REVOKE:
                ack(Protocol.DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK, seq);
                // A revoke only matters while we hold the floor; in other states it is just acked.
                if (floorState == FloorState.GRANTED || floorState == FloorState.GRANTED_IMPLICIT) {
                    floorState = FloorState.IDLE;
                    if (listener != null) {
                        listener.onFloorRevoke();
                        listener.onFloorChanged(false);
                    }
                }
                break;
            // A floor-taken ping is only answered with the generic ACK.
            case Protocol.DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING:
                ack(Protocol.DATA_PROTOCOL_MSG_ACK, seq);
                break;
            case Protocol.DATA_PROTOCOL_MSG_NOTIFY:
            case Protocol.DATA_PROTOCOL_MSG_NOTIFY_V11: {
                int listVersion = p.unpack16();
                int count = p.unpack8();
                // count comes from one byte, so the array has 0 to 255 entries; count 0 gives an
                // empty array.
                int[] states = new int[count];
                for (int i = 0; i < count; i++) {
                    states[i] = p.unpack8();
                }
                ack(Protocol.DATA_PROTOCOL_MSG_NOTIFY_ACK, seq);
                if (listener != null) {
                    listener.onNotify(listVersion, states);
                }
                break;
            }
            case Protocol.DATA_PROTOCOL_MSG_LOCATION:
            case Protocol.DATA_PROTOCOL_MSG_LOCATION_V9: {
                int listVersion = p.unpack16();
                int participant = p.unpack8();
                LocationInfo info = new LocationInfo();
                info.valid = p.unpack8();
                info.latitude = p.unpack32();
                info.longitude = p.unpack32();
                // Altitude is signed: the cast sign-extends the 16 bits, so 0xFFFE becomes -2,
                // while heading, speed and accuracy stay unsigned.
                info.altitude = (short) p.unpack16();
                info.heading = p.unpack16();
                info.speed = p.unpack16();
                info.accuracy = p.unpack16();
                info.timestamp = p.unpack32();
                ack(Protocol.DATA_PROTOCOL_MSG_ACK, seq);
                if (listener != null) {
                    listener.onLocation(listVersion, participant, info);
                }
                break;
            }
            case Protocol.DATA_PROTOCOL_MSG_BYE: {
                // The reason byte is optional: a BYE with no body ends the call with UNKNOWN.
                int reason = p.room() ? p.unpack8() : CallEndReason.UNKNOWN;
                ack(Protocol.DATA_PROTOCOL_MSG_BYE_ACK, seq);
                // Acked in any state, but only a call in progress passes through BYE to STOPPED.
                if (isCallInProgress()) {
                    setState(SessionState.BYE);
                    finish(reason);
                }
                break;
            }
            // Plain ACKs from the server need no action here.
            case Protocol.DATA_PROTOCOL_MSG_ACK:
                break;
            default:
                Debug.debug3(Debug.WARN, "FC[", index, "]: unhandled data message ", msg);
                break;
        }
    }

    private void connected() {
        // callStartEvent is reported once as a success and nulled, so endCallEvent later records
        // only the end event for this call.
        setState(SessionState.CONNECTED);
        if (callStartEvent != null) {
            callStartEvent.getCounters().incrementSuccesses();
            callStartEvent.setFlag(true);
            callStartEvent.finish();
            perfMonitor.event(callStartEvent);
            callStartEvent = null;
        }
    }

    private void floorTaken() {
        // Read before the change so onFloorChanged(true) fires only on the move from a free floor
        // to a busy one.
        boolean wasBusy = isActive();
        // Our pending request lost: it is recorded as not granted without onFloorDeny, and the
        // onFloorTaken the caller sends next tells the listener.
        if (pendingMsg == Protocol.DATA_PROTOCOL_MSG_FLOOR_REQUEST) {
            cancelResend();
            floorRequestDone(false);
        }
        floorState = FloorState.TAKEN;
        if (!wasBusy && listener != null) {
            listener.onFloorChanged(true);
        }
    }

    private void floorIdle() {
        floorState = FloorState.IDLE;
        if (listener != null) {
            listener.onFloorIdle();
            listener.onFloorChanged(false);
        }
    }

    /** With a location source, our position goes to the call when we get the floor. */
    private void sendOwnLocation() {
        // No location source, or no valid fix: nothing is sent.
        if (location == null) {
            return;
        }
        LocationInfo info = location.getCurrentLocation(false);
        if (info == null || info.valid == 0) {
            return;
        }
        byte[] body = new byte[28];
        int i = 0;
        // Layout of LOCATION: list version 0, participant index 0xFF, valid flag, then the fields
        // big-endian in the order handleDataMessage reads them.
        body[i++] = 0;
        body[i++] = 0;
        body[i++] = (byte) 0xFF; // the talker's own position
        body[i++] = (byte) info.valid;
        i = put32(body, i, info.latitude);
        i = put32(body, i, info.longitude);
        i = put16(body, i, info.altitude);
        i = put16(body, i, info.heading);
        i = put16(body, i, info.speed);
        i = put16(body, i, info.accuracy);
        put32(body, i, info.timestamp);
        // Sent once with its own seq and no resend.
        sendData(Protocol.DATA_PROTOCOL_MSG_LOCATION, nextSeq(), body);
    }

    private static int put16(final byte[] b, final int i, final int v) {
        // Big-endian: v = 0x0102 at i gives b[i] = 0x01 and b[i+1] = 0x02, and i + 2 is returned
        // for the next field.
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
        return i + 2;
    }

    private static int put32(final byte[] b, final int i, final int v) {
        // Big-endian 32-bit write, high byte first; the returned index is where the next field
        // starts.
        b[i] = (byte) (v >> 24);
        b[i + 1] = (byte) (v >> 16);
        b[i + 2] = (byte) (v >> 8);
        b[i + 3] = (byte) v;
        return i + 4;
    }

    private void setState(final SessionState state) {
        // Same-state calls are ignored, so the listener only sees real transitions.
        if (state == sessionState) {
            return;
        }
        Debug.debug5(Debug.DEBUG, "FC[", index, "]: ", sessionState, " -> ", state);
        sessionState = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    private void reportError(final Listener.ErrorType error, final String message) {
        // Errors are logged and passed on; the session state is left to the caller.
        Debug.debug4(Debug.ERROR, "FC[", index, "]: error ", error, ": " + message);
        if (listener != null) {
            listener.onError(error, message);
        }
    }

    /*
     * Performance events.
     */

    private void startCallEvent() {
        // Without a monitor callStartEvent stays null, and connected and endCallEvent then skip
        // it.
        if (perfMonitor == null) {
            return;
        }
        callStartEvent = new FlaggedCounterEvent();
        callStartEvent.populate(network, location);
        callStartEvent.getCounters().incrementAttempts();
    }

    private void floorRequestDone(final boolean granted) {
        // Nulled in every case so a later answer cannot report the same request twice.
        if (floorRequestEvent != null && perfMonitor != null) {
            floorRequestEvent.setFlag(granted);
            floorRequestEvent.finish();
            perfMonitor.event(floorRequestEvent);
        }
        floorRequestEvent = null;
    }

    private void endCallEvent(final int reason) {
        if (perfMonitor == null) {
            return;
        }
        // A call that ends before connected counts its start as a failure; after connected this is
        // already null.
        if (callStartEvent != null) {
            callStartEvent.getCounters().incrementFailures();
            callStartEvent.setFlag(false);
            callStartEvent.finish();
            perfMonitor.event(callStartEvent);
            callStartEvent = null;
        }
        // Every finish records an end event indexed by the end reason.
        IndexedCounterEvent end = new IndexedCounterEvent();
        end.populate(network, location);
        end.setIndex(reason);
        end.getCounters().incrementAttempts();
        end.finish();
        perfMonitor.event(end);
    }

    /*
     * Timers (they expire on the event queue) and the media session's data messages.
     */

    private final class ResendTimer extends Util.Timer {
        ResendTimer() {
            name = "FC resend";
        }

        @Override
        public void expired() {
            onResendExpired();
        }
    }

    private final class SupervisionTimer extends Util.Timer {
        SupervisionTimer() {
            name = "FC supervision";
        }

        @Override
        public void expired() {
            // Fires when no data message arrived for the supervision period; a call already ending
            // is left to the signaling timer.
            if (isCallInProgress()) {
                Debug.debug2(Debug.WARN, "FC[", index, "]: call supervision expired");
                cancelCall(CallEndReason.CALL_DROPPED, SessionState.WAIT_CANCEL);
            }
        }
    }

    /** Waits for the server's answer on signaling: Trying to an invite, CancelAck to a cancel. */
    private final class SignalingTimer extends Util.Timer {
        SignalingTimer() {
            name = "FC signaling";
        }

        @Override
        public void expired() {
            // An invite without Trying is cancelled, which re-arms this timer; if that Cancel gets
            // no answer either, the next expiry finishes the call, about 10000 ms in all with
            // default timers.
            if (sessionState == SessionState.INVITE) {
                Debug.debug2(Debug.WARN, "FC[", index, "]: no Trying for the invite");
                cancelCall(CallEndReason.NOT_RESPONDING, SessionState.WAIT_CANCEL);
            } else if (sessionState == SessionState.CANCEL || sessionState == SessionState.WAIT_CANCEL) {
                finish(endReason);
            }
        }
    }

    private final class DataListener implements MediaSession.DataListener {
        @Override
        public void onDataMessage(final Network.Packet packet) {
            FloorControl.this.onDataMessage(packet);
        }

        @Override
        public void onMediaError(final boolean crypto, final String message) {
            Debug.debug3(Debug.WARN, "FC[", index, "]: media error: ", message);
            // A crypto error is reported even with no call, but only a call in progress is
            // cancelled, with CRYPTO_ERROR or CALL_DROPPED.
            if (crypto) {
                reportError(Listener.ErrorType.CRYPTO_FAILURE, message);
            }
            if (isCallInProgress()) {
                cancelCall(crypto ? CallEndReason.CRYPTO_ERROR : CallEndReason.CALL_DROPPED,
                        SessionState.WAIT_CANCEL);
            }
        }
    }
}
