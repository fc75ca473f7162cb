/*
 * Manages one call slot: it starts outgoing group, adhoc and broadcast calls, accepts incoming
 * invites, and passes signaling to FloorControl and audio to MediaSession and Voice. FloorControl
 * reports back through FloorListener, and the contact, group and member lists arrive later from
 * the shared ListCache through ListListener. Invites, participant notifications and locations that
 * arrive before the list they need are held in the pending fields and replayed once that list
 * loads. Answer, end and floor requests are queued on the EventQueue instead of running at once. A
 * CallHist.Entry is built for each call and given to the CallEventListener when the call ends or
 * an invite is recorded as missed.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.media.MediaSession;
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

import java.util.HashMap;
import java.util.Set;

/**
 * One reusable call slot, identified by index, that holds the state of its current call from a
 * start or invite until clearState; contactList and groupList are not touched by clearState and so
 * carry over from call to call.
 */
@SuppressWarnings("checkstyle:MagicNumber")
public final class CallImpl implements Call {
    /**
     * Passed to MediaSession, FloorControl and every Voice call, and printed as the CI[...] tag in
     * log lines.
     */
    int index;

    private ListCache listService;

    private EventQueue taskQueue;

    /**
     * Registered with listService in the constructor; its groupId field selects which group member
     * list and which list error belong to this call, with -1 meaning none.
     */
    private ListListener statusListener;

    private CallManagerImpl.Callbacks errorListener;

    /**
     * Receives call(this) once per call, when the call is ready to be shown; start methods and
     * invite handlers call it directly, so it must be set before a call starts or an invite
     * arrives.
     */
    CallManager.Observer callManagerObserver;

    private CallEventListener historyListener;

    Call.Observer observer;

    /**
     * Set by startFloorCall and by each successful start method; cleared by clearState.
     */
    boolean callStarted;

    private int callId;

    private int callType;

    /**
     * A CallState value; it is written only in changeState, so the observer and the history
     * listener see every change.
     */
    private int state;

    private boolean mobileOriginated;

    /**
     * True for group calls; the list version checks in processNotify, onLocation and
     * onFloorTakenByName run only when it is set.
     */
    private boolean groupCall;

    private boolean dispatchPending;

    private String title;

    private boolean voicePrivacyEnabled;

    private ContactList contactList;

    private GroupList groupList;

    private GroupMemberList groupMemberList;

    private String selfName;

    private String selfFirstName;

    private String selfLastName;

    /**
     * Its order defines the participant indexes used by notify entries, floor-taken ids and
     * location updates; null until a start method, an adhoc invite or a loaded group member list
     * fills it.
     */
    private Participant[] participants;

    private Participant currentTalker;

    /**
     * Position of the local user within participants, or -1 when not yet known; it is passed to
     * floorGrant, and onFloorTaken compares against it to detect the local user's own talk burst.
     */
    private int talkerIndex;

    /**
     * Taken from the second entry of a group invite; when positive, onListLoaded appends that
     * user, looked up in the adhoc list, as the last participant.
     */
    private int dispatchOriginatorId;

    /**
     * History record under construction; it is handed to historyListener and set to null when the
     * call ends or a missed invite is recorded.
     */
    CallHist.Entry callHistEntry;

    /**
     * Participant states that arrived before the matching member list; onListLoaded replays them
     * once and then clears them.
     */
    private int[] pendingNotifyStates;

    /**
     * List version awaited for a stale notify, location or talker event, or -1;
     * processPendingLocationUpdates compares the loaded list against this value.
     */
    private int pendingNotifyVersion;

    /**
     * Raw map from Integer participant index to LocationInfo; a later location for the same index
     * replaces the earlier one until the map is flushed or cleared.
     */
    private HashMap pendingLocations;

    /**
     * Guards callManagerObserver.call so it runs once per call; onListLoaded uses it to choose
     * between call and observer.update.
     */
    private boolean callNotified;

    /**
     * Participant ids of an adhoc invite put off until a matching contact list loads; a non-null
     * value means an invite is waiting.
     */
    private int[] pendingInviteStates;

    // Call type of the adhoc invite that waits for a matching contact list.
    private int pendingInviteCallType;

    /**
     * The missed flag of the waiting invite, passed back to handleAdhocInvite when it is replayed.
     */
    private boolean pendingInviteMissed;

    Voice voice;

    FloorControl floorControl;

    /**
     * Version of the list syncer sub-protocol; V3 changes the adhoc invite version check, how
     * group invite entries are read, and which FloorControl method starts a group call. Defaults
     * to V2.
     */
    private int protocolVersion;

    private MediaSession mediaSession;

    public CallImpl(final int indexIn, final EventQueue taskQueueIn,
                    final Util utilIn, final Network networkIn,
                    final Voice voiceIn, final EpttProtocol protocolIn, final VoicePrivacy voicePrivacyIn,
                    final ListCache listCache, final PacketSink packetSinkIn) {

        this.errorListener = null;
        this.callManagerObserver = null;
        this.historyListener = null;
        this.observer = null;
        this.callStarted = false;
        this.callId = -1;
        this.state = CallState.IDLE;
        this.mobileOriginated = false;
        this.groupCall = false;
        this.dispatchPending = false;
        this.title = null;
        this.voicePrivacyEnabled = false;

        this.contactList = null;
        this.groupList = null;
        this.groupMemberList = null;
        this.selfName = null;
        this.selfFirstName = null;
        this.selfLastName = null;
        this.participants = null;
        this.currentTalker = null;
        this.talkerIndex = -1;
        this.dispatchOriginatorId = -1;
        this.callHistEntry = null;
        this.pendingNotifyStates = null;
        this.pendingNotifyVersion = -1;
        // Created once here and afterwards only cleared, so the map is never null.
        this.pendingLocations = new HashMap();
        this.protocolVersion = Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V2;

        index = indexIn;
        taskQueue = taskQueueIn;
        voice = voiceIn;

        listService = listCache;
        statusListener = new ListListener();
        // Once registered, every list load and list error of the shared ListCache reaches this
        // slot, whether or not a call is active.
        listService.addListener(statusListener);

        // MediaSession is built first because FloorControl takes it as a constructor argument;
        // both get the same slot index.
        mediaSession =
            new MediaSession(indexIn, taskQueueIn, networkIn, voiceIn, voicePrivacyIn);
        floorControl = new FloorControl(indexIn, utilIn, networkIn,
            protocolIn, mediaSession, voicePrivacyIn, packetSinkIn);
        // FloorListener is the only path by which floor events reach this class, so it is set
        // before any call can start.
        floorControl.setListener(new FloorListener());
    }

    private void changeState(final int newState) {
        // Notifies the observer first and the history listener second; nothing stops a change to
        // the same state, which is still reported to both.
        Debug.debug5(Debug.DEBUG, "CI[", index, "]: State Change: ",
                CallState.getName(state), "->", CallState.getName(newState));
        state = newState;
        if (observer != null) {
            observer.stateChange(state);
        }
        if (historyListener != null) {
            historyListener.onStateChanged(this, state);
        }
    }

    // Each entry holds the state of the participant at the same index.
    private void processNotify(final int listVersionIn, final int[] eventEntries, final boolean notifyObserver) {
        // The stale-list check runs first: if the group member list is older than listVersionIn,
        // newer members are requested and the entries parked. onListLoaded replays them with
        // notifyObserver false, because it notifies the observer itself right after.
        final int DEFAULT_COUNT = 2;

        Debug.debug5(Debug.DEBUG, "CI[", Integer.toString(index),
                    "]: processNotify version=", listVersionIn, ", count=", eventEntries.length);

        if (groupCall && groupMemberList != null && listVersionIn > groupMemberList.version) {
            Debug.debug5(Debug.WARN, "CI[", index, "]: list version out of date. ",
                        listVersionIn, " > ", groupMemberList.version);
            listService.requestList(Protocol.LIST_TYPE_GROUP_LIST_BASE, groupMemberList.id, listVersionIn);
            pendingNotifyVersion = listVersionIn;
            pendingNotifyStates = eventEntries;
            return;
        }

        // Participants are null while a group invite waits for its member list or after
        // clearState; the entries are kept so onListLoaded can apply them once the array exists.
        if (participants == null) {
            Debug.debug2(Debug.WARN, "CI[", Integer.toString(index),
                        "]: processNotify null participants. set pending");
            pendingNotifyVersion = listVersionIn;
            pendingNotifyStates = eventEntries;
            return;
        }

        int participantCount = eventEntries.length;
        // With an odd number of participants one entry fewer is expected. Example: 3 participants
        // and 4 entries give count 3, which matches, so entries 0 to 2 are applied and the last is
        // ignored; 4 participants and 4 entries leave count at 4.
        if ((participants.length % DEFAULT_COUNT) != 0) {
            participantCount--;
        }
        // On a mismatch the whole notification is dropped and no participant state changes.
        if (participants.length != participantCount) {
            Debug.debug5(Debug.WARN, "CI[", index, "]: participants/entries length mismatch: ",
                        participants.length, " != ", eventEntries.length);
            return;
        }
        // States are copied by position, so entry i always goes to participants[i].
        for (int i = 0; i < participantCount; ++i) {
            participants[i].state = eventEntries[i];
            Debug.debug3(Debug.DEBUG, "CM: participant[", i, "]: state=",
                         Participant.State.getName(participants[i].state));
        }
        if (observer != null && notifyObserver) {
            observer.update();
        }
    }

    public void setProtocolVersion(final int protocolVersionIn) {
        protocolVersion = protocolVersionIn;
    }

    public void handleCancelAck(final int status, final int joinId) {
        floorControl.handleCancelAck(status, joinId);
    }

    public void startFloorCall(final int callIdIn, final int originatorIdIn,
                               final int callTypeIn, final boolean isGroupIn,
                               final boolean overrideIn, final SignatureData signatureDataIn,
                               final SignalingTimers timersIn, final int listVersionIn,
                               final int countIn, final int[] idsIn) {
        // Voice privacy starts off and can only turn on later through onVoicePrivacyEnabled; every
        // setup argument goes to FloorControl unchanged.
        voicePrivacyEnabled = false;
        callStarted = true;
        floorControl.startCall(callIdIn, originatorIdIn, callTypeIn, isGroupIn,
            overrideIn, signatureDataIn, timersIn, listVersionIn, countIn, idsIn);
    }

    public void handleTrying(final int seq, final int joinId,
                                       final SignatureData dataDesc, final SignalingTimers timers) {
        floorControl.setSignaling(seq, joinId, dataDesc, timers);
    }

    public void handleAdhocInvite(final int groupCallTypeIn, final int listVersionIn,
            final int[] participantIds, final boolean missed) {
        // With protocol 3 the contact list has to match the version of the invite.
        if (protocolVersion == Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V3) {
            // A local list newer than the invite's version is requested again at the server's
            // version, with the final flag set to true.
            if (contactList != null && contactList.version > listVersionIn) {
                Debug.debug6(Debug.ERROR, "CI[", index, "]: Our contact list is newer than servers. ",
                    contactList.version, " > ", listVersionIn, ". Force re-fetch");
                // When the list is updated, the pending adhoc invite is processed again.
                listService.requestListVersion(Protocol.LIST_TYPE_CONTACT, 0, listVersionIn, true);
                // Only one invite can wait: a second deferred invite overwrites all three of these
                // fields.
                pendingInviteCallType = groupCallTypeIn;
                pendingInviteStates = participantIds;
                pendingInviteMissed = missed;
                return;
            } else if (contactList == null || contactList.version < listVersionIn) {
                Debug.debug6(Debug.WARN, "CI[", index, "]: Contact list out of date. ",
                    contactList == null ? -1 : contactList.version, " < ", listVersionIn, ". Re-fetch");
                listService.requestList(Protocol.LIST_TYPE_CONTACT, 0, listVersionIn);
                pendingInviteCallType = groupCallTypeIn;
                pendingInviteStates = participantIds;
                pendingInviteMissed = missed;
                return;
            }
        }

        // Without ids there is no participant to resolve; a missed invite returns quietly, while a
        // live one is ended through the queued endCall.
        if (participantIds == null || participantIds.length == 0) {
            Debug.debug2(Debug.WARN, "CI[", Integer.toString(index), "]: Failed adhocInvite null contacts");
            if (!missed) {
                endCall(CallEndReason.UNKNOWN);
            }
            return;
        }

        // The adhoc list replaces groupMemberList and serves the ids at or above 0x037F in the
        // loop below.
        groupMemberList = listService.getAdhocList();

        callHistEntry = new CallHist.Entry();
        callHistEntry.timestamp = System.currentTimeMillis() / 1000;
        callHistEntry.callType = CallHist.Entry.CallType.ADHOC;
        callHistEntry.mobileOriginated = mobileOriginated;
        // Recorded as missed when there are exactly two ids, which is the local user plus one
        // other.
        callHistEntry.missed = participantIds.length == 2;
        // History arrays have one slot fewer than ids because the self id is skipped with
        // continue. Example: ids {12, 1023, 900} give 2 slots, filled by 12 and 900.
        callHistEntry.participants = new String[participantIds.length - 1];
        callHistEntry.firstNames = new String[participantIds.length - 1];
        callHistEntry.lastNames = new String[participantIds.length - 1];
        callHistEntry.phoneNumbers = new String[participantIds.length - 1];

        // Starts at 0 and is moved to the position of the self id when one is present.
        talkerIndex = 0;
        participants = new Participant[participantIds.length];
        int c = 0;
        for (int i = 0; i < participantIds.length; ++i) {
            String username, firstName, lastName, phoneNumber;

            Debug.debug3(Debug.DEBUG, "CI[", Integer.toString(index), "]: Lookup contact ",
                        Integer.toString(participantIds[i]));

            // A contact list id of 0x3FF (1023) is "self"
            if (participantIds[i] == Protocol.ADHOC_CALL_SELF_INDEX) {
                Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: Adding myself");
                participants[i] = new Participant();
                participants[i].index = i;
                participants[i].name = selfName;
                participants[i].firstName = selfFirstName;
                participants[i].lastName = selfLastName;
                participants[i].state = Participant.State.JOINED;
                talkerIndex = i;
                continue;
            } else if (participantIds[i] < 0x037F) {
                ContactList list = contactList;
                if (list == null) {
                    Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: contact list null");
                    if (!missed) {
                        endCall(CallEndReason.UNKNOWN);
                    }
                    return;
                }

                ContactList.Entry entry = list.getEntry(participantIds[i]);
                if (entry == null) {
                    Debug.debug4(Debug.DEBUG, "CI[", Integer.toString(index), "]: Contact ",
                                        Integer.toString(participantIds[i]), " not found in contact list");
                    if (!missed) {
                        endCall(CallEndReason.UNKNOWN);
                    }
                    return;
                }
                username = entry.username;
                firstName = entry.firstName;
                lastName = entry.lastName;
                phoneNumber = entry.phoneNumber;
            } else {
                GroupMemberList list = groupMemberList;
                if (list == null) {
                    Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: other list is null");
                    if (!missed) {
                        endCall(CallEndReason.UNKNOWN);
                    }
                    return;
                }

                GroupMemberList.Entry entry = list.getEntry(participantIds[i] - 0x037F);
                if (entry == null) {
                    Debug.debug4(Debug.DEBUG, "CI[", Integer.toString(index), "]: Contact ",
                                        Integer.toString(participantIds[i]), " not found in other list");
                    if (!missed) {
                        endCall(CallEndReason.UNKNOWN);
                    }
                    return;
                }

                username = entry.username;
                firstName = entry.firstName;
                lastName = entry.lastName;
                phoneNumber = entry.phoneNumber;
            }

            // If no self id is present the last id has no history slot. Example: ids {4, 5} give 1
            // slot, so id 5 stops here with participants only partly filled.
            if (c >= callHistEntry.participants.length) {
                Debug.debug2(Debug.WARN, "CI[", Integer.toString(index), "]: Failed adhocInvite too many contacts");
                if (!missed) {
                    endCall(CallEndReason.UNKNOWN);
                }
                return;
            }

            participants[i] = new Participant();
            participants[i].index = i;
            participants[i].name = username;
            participants[i].firstName = firstName;
            participants[i].lastName = lastName;
            participants[i].state = Participant.State.WAITING_FOR_ANSWER;

            callHistEntry.participants[c] = username;
            callHistEntry.firstNames[c] = firstName;
            callHistEntry.lastNames[c] = lastName;
            callHistEntry.phoneNumbers[c] = phoneNumber;
            ++c;
        }

        // A missed invite is stored as history with end reason 0 and zero duration and is never
        // shown as a call.
        if (missed) {
            callHistEntry.endReason = 0;
            callHistEntry.duration = 0;
            CallEventListener listener = historyListener;
            if (listener != null) {
                listener.onHistoryEntry(callHistEntry);
            }
            callHistEntry = null;
            return;
        }

        // An incoming adhoc call is neither a group call nor mobile originated; voice privacy
        // follows the media session.
        groupCall = false;
        mobileOriginated = false;
        callType = groupCallTypeIn;
        voicePrivacyEnabled = mediaSession.isVoicePrivacyEnabled();
        title = "Adhoc";
        // Shown only after every id resolved, so a failed lookup never reaches the call manager.
        callManagerObserver.call(this);
        callNotified = true;
    }

    public void setCallManagerObserver(final CallManager.Observer callManagerObserverIn) {
        callManagerObserver = callManagerObserverIn;
    }

    public void setHistoryListener(final CallEventListener listener) {
        historyListener = listener;
    }

    public void setErrorListener(final CallManagerImpl.Callbacks callbacksIn) {
        errorListener = callbacksIn;
    }

    public void handleCancel(final SignalingChannel channel,
                               final int seq,
                               final int joinId, final int reason) {
        floorControl.handleCancel(channel, seq, joinId, reason);
    }

    public void updateLocation(final Location locationIn) {
        floorControl.setLocation(locationIn);
    }

    public void setPerformanceMonitor(final PerformanceMonitoring performanceMonitoringIn) {
        floorControl.setPerformanceMonitoring(performanceMonitoringIn);
    }

    public void setSelfNames(final String firstNameIn, final String middleNameIn, final String lastNameIn) {
        // selfName, which onListLoaded matches against member usernames, takes firstNameIn;
        // selfFirstName takes middleNameIn and selfLastName takes lastNameIn.
        selfName = firstNameIn;
        selfFirstName = middleNameIn;
        selfLastName = lastNameIn;
    }

    /**
     * Internal group invite handler.
     */
    public void handleGroupInvite(final int[] entries, final boolean missed) {
        // Resolves the group id and name, then asks listService for the member list; participants,
        // history and the callManagerObserver.call all come later in onListLoaded, since
        // callNotified is still false.
        int groupId = -1;
        groupCall = true;
        callType = 0;
        mobileOriginated = false;
        String name = "Group";
        String fullyQualifiedName = "Group";

        // Before V3, entries[0] minus 3 is a group list index and the entry must exist, or the
        // call ends with LIST_NOT_SYNCED; from V3 on, entries[0] is the gid itself, and an unknown
        // gid keeps the name "Group" instead of failing.
        if (protocolVersion < Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V3) {
            GroupList list = groupList;
            if (list == null) {
                Debug.debug2(Debug.WARN, "CI[", Integer.toString(index),
                             "]: no group list in groupInvite");
                if (!missed) {
                    endCall(CallEndReason.UNKNOWN);
                }
                return;
            }

            GroupList.Entry entry = list.getEntry(entries[0] - 3);
            if (entry == null) {
                Debug.debug3(Debug.WARN, "CI[", Integer.toString(index),
                        "]: Could not load group list entry ", Integer.toString(entries[0] - 3));
                if (!missed) {
                    endCall(CallEndReason.LIST_NOT_SYNCED);
                }
                return;
            }
            groupId = entry.id;
            name = entry.name;
            fullyQualifiedName = entry.getFullyQualifiedName();
        } else {
            groupId = entries[0];
            GroupList.Entry entry = groupList == null ? null : groupList.getEntryByGid(groupId);
            if (entry != null) {
                name = entry.name;
                fullyQualifiedName = entry.getFullyQualifiedName();
            }
        }
        // A missed group invite records one history name with zero duration and sets up nothing
        // else: no member list load, no participants.
        if (missed) {
            callHistEntry = new CallHist.Entry();
            callHistEntry.timestamp = System.currentTimeMillis() / 1000;
            callHistEntry.callType = CallHist.Entry.CallType.GROUP;
            callHistEntry.mobileOriginated = false;
            callHistEntry.missed = false;
            callHistEntry.participants = new String[1];
            callHistEntry.participants[0] = fullyQualifiedName;
            callHistEntry.phoneNumbers = null;
            callHistEntry.endReason = 0;
            callHistEntry.duration = 0;
            historyListener.onHistoryEntry(callHistEntry);
            callHistEntry = null;
            return;
        }

        title = name;
        if (!mobileOriginated) {
            if (mediaSession.isVoicePrivacyEnabled()) {
                voicePrivacyEnabled = true;
            }
        }
        // Clearing both makes processNotify hold any notification that arrives before the member
        // list loads.
        participants = null;
        groupMemberList = null;
        // groupId is set before loadList so onListLoaded and onListError recognise the reply for
        // this group.
        statusListener.groupId = groupId;
        if (entries.length > 1) {
            // Any second entry is taken as the dispatch originator; onListLoaded adds that user
            // only when the id is positive.
            dispatchOriginatorId = entries[1];
            Debug.debug3(Debug.DEBUG, "CI[", Integer.toString(index),
                        "]: DispatchGroup with ", Integer.toString(dispatchOriginatorId));
        }

        Debug.debug5(Debug.DEBUG, "CI[", index, "]: Call to group index=",
                    entries[0], ", gid=", groupId);

        // If the load cannot be started the call ends with UNKNOWN; the end is queued, so this
        // method returns normally.
        if (!listService.loadList(Protocol.LIST_TYPE_GROUP_LIST_BASE, groupId)) {
            Debug.debug5(Debug.WARN, "CI[", Integer.toString(index), "]: Fail groupInvite: ",
                        String.valueOf(entries[0]), ", ", String.valueOf(
                                listService.getStateId()));
            endCall(CallEndReason.UNKNOWN);
        }
    }

    public boolean isFloorActive() {
        return floorControl.isActive();
    }

    /**
     * Start an adhoc call to contacts.
     *
     * @param callIdIn      id for this call
     * @param contacts      names of the participants to call
     * @param groupCallTypeIn call type
     * @return whether the call was started
     */
    public boolean startAdhocCall(final int callIdIn, final int groupCallTypeIn,
                                  final String[] contacts) {
        Debug.debug3(Debug.DEBUG, "CI[", index, "]: startAdhocCall: ", groupCallTypeIn);
        int[] indexes;

        // More than 253 contacts are rejected before any field is changed.
        if (contacts.length > 253) {
            return false;
        }

        // A call to more than one contact needs the contact list
        if (contactList == null && contacts.length > 1) {
            return false;
        }

        // History and participants are built before FloorControl accepts the call; a false return
        // leaves them set but sends no callManagerObserver.call.
        callHistEntry = new CallHist.Entry();
        callHistEntry.timestamp = System.currentTimeMillis() / 1000;
        callHistEntry.callType = CallHist.Entry.CallType.ADHOC;
        callHistEntry.mobileOriginated = true;
        callHistEntry.missed = false;
        callHistEntry.participants = new String[contacts.length];
        callHistEntry.firstNames = new String[contacts.length];
        callHistEntry.lastNames = new String[contacts.length];
        // Slot 0 holds the local user and contact i goes into slot i + 1.
        participants = new Participant[contacts.length + 1];

        callType = groupCallTypeIn;
        mobileOriginated = true;
        groupCall = false;
        dispatchPending = false;
        voicePrivacyEnabled = false;
        title = "Adhoc";

        // The name-based path covers a missing contact list, which the check above limits to one
        // contact, and a single contact absent from the list. Example: contacts {"x"} not in the
        // list give participants [self, x] and a startUserCall with "x".
        if (contactList == null || (contactList.getEntry(contacts[0]) == null && contacts.length == 1)) {
            participants[0] = new Participant();
            participants[0].index = 0;
            participants[0].name = selfName;
            participants[0].firstName = selfFirstName;
            participants[0].lastName = selfLastName;
            participants[0].state = Participant.State.JOINED;
            talkerIndex = 0;
            participants[1] = new Participant();
            participants[1].index = 1;
            participants[1].name = contacts[0];
            participants[1].firstName = "";
            participants[1].lastName = "";
            participants[1].state = Participant.State.WAITING_FOR_ANSWER;

            callHistEntry.phoneNumbers = null;
            callHistEntry.participants[0] = contacts[0];
            callHistEntry.firstNames[0] = "";
            callHistEntry.lastNames[0] = "";

            if (!floorControl.startUserCall(callIdIn, groupCallTypeIn, contacts[0])) {
                return false;
            }
        } else {
            callHistEntry.phoneNumbers = new String[contacts.length];
            indexes = new int[contacts.length];
            participants[0] = new Participant();
            participants[0].index = 0;
            participants[0].name = selfName;
            participants[0].firstName = selfFirstName;
            participants[0].lastName = selfLastName;
            participants[0].state = Participant.State.JOINED;
            talkerIndex = 0;

            // The index-based path needs every contact in the list; one unknown name returns
            // false. The indexes array carries list positions, sent with contactList.version.
            for (int i = 0; i < contacts.length; ++i) {
                int contactIndex = contactList.getIndexOfEntry(contacts[i]);
                if (contactIndex < 0) {
                    return false;
                }

                ContactList.Entry entry = contactList.getEntry(contactIndex);
                if (entry == null) {
                    return false;
                }

                participants[i + 1] = new Participant();
                participants[i + 1].index = i + 1;
                participants[i + 1].name = entry.username;
                participants[i + 1].firstName = entry.firstName;
                participants[i + 1].lastName = entry.lastName;
                participants[i + 1].state = Participant.State.WAITING_FOR_ANSWER;

                callHistEntry.participants[i] = entry.username;
                callHistEntry.firstNames[i] = entry.firstName;
                callHistEntry.lastNames[i] = entry.lastName;
                callHistEntry.phoneNumbers[i] = entry.phoneNumber;

                indexes[i] = contactIndex;
            }

            if (!floorControl.startAdhocCall(callIdIn, groupCallTypeIn,
                    contactList.version, indexes)) {
                return false;
            }
        }

        // These are set only after FloorControl accepted the call.
        callId = callIdIn;
        callStarted = true;
        callManagerObserver.call(this);
        callNotified = true;
        return true;
    }

    /**
     * Receives every list event of the shared ListCache: contact and group lists are cached for
     * any call, and group member lists are used only when their id equals groupId.
     */
    private class ListListener implements ListCache.ListCacheListener {

        public int  groupId;

        ListListener() {
            groupId = -1;
        }

        /**
         * State changes of the list cache are ignored.
         */
        @Override
        public void onStateChanged(final int state) {
        }

        @Override
        public void onListError(final int status, final int listType, final int listId) {
            // Only errors for the member list of this call's group count; statuses 0, 1 and 5 end
            // the call, and any other status is ignored.
            if (listType != Protocol.LIST_TYPE_GROUP_LIST_BASE) {
                return;
            }

            if (groupId < 0) {
                return;
            }

            if (listId != groupId) {
                return;
            }

            if (status == 0 ||
                status == 1 ||
                status == 5) {
                Debug.debug3(Debug.WARN, "CI[", Integer.toString(index),
                             "]: LCO: asyncStatusInd: Fail call: ",
                             String.valueOf(listId));
                // Per-call fields are reset before endCall, because the end is only queued and
                // later list events must not act on this group.
                groupId = -1;
                talkerIndex = -1;
                pendingNotifyStates = null;
                pendingLocations.clear();
                pendingNotifyVersion = -1;
                dispatchOriginatorId = -1;
                endCall(CallEndReason.UNKNOWN);
            }
        }

        @Override
        public void onListLoaded(final List list) {
            Debug.debug3(Debug.DEBUG, "CI[", Integer.toString(index), "]: ListData: ", list.name);
            if (list.type == Protocol.LIST_TYPE_CONTACT) {
                // The list is stored first so the replayed invite sees it. The invite is replayed
                // with list.version, so under V3 both version checks compare equal versions and
                // processing goes ahead.
                contactList = (ContactList)list;
                if (pendingInviteStates != null) {
                    Debug.debug2(Debug.DEBUG, "CI[", index, "]: reprocess invite");
                    int[] states = pendingInviteStates;
                    boolean forced = pendingInviteMissed;
                    pendingInviteStates = null;
                    pendingInviteMissed = false;
                    handleAdhocInvite(pendingInviteCallType, list.version, states, forced);
                }
                return;
            } else if (list.type == Protocol.LIST_TYPE_GROUP) {
                // Group lists are only cached; startGroupCall, startBroadcastCall and
                // handleGroupInvite read them.
                groupList = (GroupList)list;
                return;
            }

            // From here on the list is a group member list, and it is used only while a group is
            // awaited.
            if (groupId < 0) {
                return;
            }

            if (((GroupMemberList)list).id != groupId) {
                return;
            }

            groupMemberList = (GroupMemberList)list;

            // Adhoc group lists are only stored, since handleAdhocInvite builds participants
            // itself.
            if (list.type == Protocol.LIST_TYPE_ADHOC_GROUP) {
                return;
            }

            title = list.name;

            // talkerIndex is worked out again by matching selfName against member usernames.
            talkerIndex = -1;
            int size = groupMemberList.getEntryCount();

            // A dispatch originator gets one extra slot at the end. Example: 4 members with a
            // positive dispatchOriginatorId give size 5, with the originator at index 4.
            if (dispatchOriginatorId > 0) {
                Debug.debug0(Debug.DEBUG, "CM: Make room for dispatch caller");
                ++size;
            }

            participants = new Participant[size];
            GroupMemberList.Entry entry;
            int participantId = 0;
            for (GroupMemberList.GroupMemberListIterator it = groupMemberList.iterator();
                it.hasNext(); ) {
                entry = it.next();
                participants[participantId] = new Participant();
                participants[participantId].index = participantId;
                participants[participantId].name = entry.username;
                participants[participantId].firstName = entry.firstName;
                participants[participantId].lastName = entry.lastName;
                if (entry.username.compareTo(selfName) == 0) {
                    talkerIndex = participantId;
                }
                participants[participantId].state = Participant.State.WAITING_FOR_ANSWER;
                ++participantId;
            }

            if (dispatchOriginatorId > 0) {
                Debug.debug3(Debug.DEBUG, "CI[", Integer.toString(index),
                             "]: Adding originator ", Integer.toString(dispatchOriginatorId));

                GroupMemberList originatorList = listService.getAdhocList();
                if (originatorList == null) {
                    Debug
                        .debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: adhoc list is null");
                    groupId = -1;
                    talkerIndex = -1;
                    dispatchOriginatorId = -1;
                    endCall(CallEndReason.UNKNOWN);
                    return;
                }

                // The originator id is read like an adhoc invite id, offset by 0x037F into the
                // adhoc list; a failed lookup ends the whole call.
                entry = originatorList.getEntry(dispatchOriginatorId - 0x037F);
                if (entry == null) {
                    Debug.debug4(Debug.DEBUG, "CI[", Integer.toString(index),
                                        "]: Contact ", Integer.toString(dispatchOriginatorId),
                                        " not found in other list");
                    groupId = -1;
                    talkerIndex = -1;
                    dispatchOriginatorId = -1;
                    endCall(CallEndReason.UNKNOWN);
                    return;
                }
                Debug.debug3(Debug.DEBUG, "CI[", Integer.toString(index),
                             "]: Dispatch caller is ", entry.username);
                int originatorIndex = size - 1;
                participants[originatorIndex] = new Participant();
                participants[originatorIndex].index = originatorIndex;
                participants[originatorIndex].name = entry.username;
                participants[originatorIndex].firstName = entry.firstName;
                participants[originatorIndex].lastName = entry.lastName;
                participants[originatorIndex].state = Participant.State.WAITING_FOR_ANSWER;
            }

            // Add ourselves to the participants when the group list doesn't have us.
            if (talkerIndex == -1) {
                Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index),
                             "]: Add myself to group list");
                Participant[] expandedParticipants = new Participant[participants.length + 1];
                int i;
                for (i = 0; i < participants.length; ++i) {
                    expandedParticipants[i] = participants[i];
                }
                expandedParticipants[i] = new Participant();
                expandedParticipants[i].index = i;
                expandedParticipants[i].name = selfName;
                expandedParticipants[i].firstName = selfFirstName;
                expandedParticipants[i].lastName = selfLastName;
                expandedParticipants[i].state = Participant.State.JOINED;
                talkerIndex = i;
                participants = expandedParticipants;
            }

            // Create the CallHist entry for the group call.
            callHistEntry = new CallHist.Entry();
            callHistEntry.timestamp = System.currentTimeMillis() / 1000;
            callHistEntry.callType = CallHist.Entry.CallType.GROUP;
            callHistEntry.mobileOriginated = mobileOriginated;
            callHistEntry.missed = false;
            callHistEntry.participants = new String[1];
            callHistEntry.participants[0] = title;
            callHistEntry.phoneNumbers = null;

            // Pending locations are flushed before the notify replay because pendingNotifyVersion
            // is reset to -1 just after.
            CallImpl.this.processPendingLocationUpdates(pendingNotifyVersion);

            if (pendingNotifyStates != null) {
                Debug.debug0(Debug.WARN, "CI: process pending notify");
                int[] eventEntries = pendingNotifyStates;
                int nextVersion = pendingNotifyVersion;
                pendingNotifyStates = null;
                pendingNotifyVersion = -1;
                // notifyObserver is false because the call or update below notifies once for the
                // whole load.
                processNotify(nextVersion, eventEntries, false);
            }

            // The first load of a call shows it to the call manager; a reload after a stale
            // version only updates the observer.
            if (!callNotified) {
                callNotified = true;
                callManagerObserver.call(CallImpl.this);
            } else if (observer != null) {
                observer.update();
            }
        }
    }

    /**
     * Start group call.
     *
     * @param callIdIn       id for this call
     * @param groupNameIn    name of group to send the call to
     * @return whether the call was started
     */
    public boolean startGroupCall(final int callIdIn, final String groupNameIn) {
        // Unlike the adhoc and broadcast starts, neither callManagerObserver.call nor history
        // happens here; both follow when the member list loads in onListLoaded.
        if (groupList == null) {
            return false;
        }

        GroupList.Entry entry = groupList.getEntry(groupNameIn);
        if (entry == null) {
            return false;
        }
        statusListener.groupId = entry.id;

        callType = 0;
        voicePrivacyEnabled = false;
        mobileOriginated = true;
        groupCall = true;

        // Under V3 the call is started by gid; otherwise the same entry id goes to startGroupCall.
        if (protocolVersion == Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V3) {
            if (!floorControl.startGroupCallByGid(callIdIn, entry.id)) {
                return false;
            }
        } else {
            if (!floorControl.startGroupCall(callIdIn, entry.id)) {
                return false;
            }
        }

        // The member list load has to be accepted as well before the call counts as started.
        if (!listService.loadList(Protocol.LIST_TYPE_GROUP_LIST_BASE, entry.id)) {
            return false;
        }

        callId = callIdIn;
        callStarted = true;
        return true;
    }

    /**
     * Start a broadcast call to groups.
     *
     * @param callIdIn       id for this call
     * @param groupNameList  list of group names to send the call to
     * @return whether the call was started
     */
    public boolean startBroadcastCall(final int callIdIn, final String[] groupNameList) {
        GroupList.Entry entry;
        int[] indexes;

        // The broadcast group limit and a loaded group list are both checked before any field
        // changes.
        if (groupNameList.length > Protocol.ADHOC_BROADCAST_CALL_MAX) {
            return false;
        }

        if (groupList == null) {
            return false;
        }

        callHistEntry = new CallHist.Entry();
        callHistEntry.timestamp = System.currentTimeMillis() / 1000;
        callHistEntry.callType = CallHist.Entry.CallType.ADHOC_BROADCAST;
        callHistEntry.mobileOriginated = true;
        callHistEntry.missed = false;
        callHistEntry.participants = new String[groupNameList.length];
        // Only the local user is a participant; the target groups appear in history by their fully
        // qualified names.
        participants = new Participant[1];
        participants[0] = new Participant();
        participants[0].index = 0;
        participants[0].name = selfName;
        participants[0].firstName = selfFirstName;
        participants[0].lastName = selfLastName;
        participants[0].state = Participant.State.JOINED;
        talkerIndex = 0;

        callType = 0;
        mobileOriginated = true;
        groupCall = false;
        dispatchPending = false;
        voicePrivacyEnabled = false;
        title = "Broadcast";

        indexes = new int[groupNameList.length];
        int c = 0;
        // Any unknown group name returns false before floor control is asked to start.
        for (String groupName: groupNameList) {
            entry = groupList.getEntry(groupName);
            if (entry == null) {
                return false;
            }

            callHistEntry.participants[c] = entry.getFullyQualifiedName();

            // indexes holds list positions from getIndexOfEntry, sent together with
            // groupList.version.
            indexes[c++] = groupList.getIndexOfEntry(groupName);
        }

        if (!floorControl.startBroadcastCall(callIdIn, groupList.version, indexes)) {
            return false;
        }

        callId = callIdIn;
        callStarted = true;
        callManagerObserver.call(this);
        callNotified = true;
        return true;
    }

    @Override
    public void answer() {
        // The answer runs later from the task queue, so this returns before the call is answered.
        taskQueue.enqueue(new AnswerCallAction(this));
    }

    public boolean isIdle() {
        return floorControl.isIdle();
    }

    public void stopCall() {
        // Floor control is stopped before per-call state is cleared.
        floorControl.stop();
        clearState();
    }

    public void enable() {
        floorControl.enable();
    }

    public void disable() {
        floorControl.disable();
    }

    @Override
    public void endCall(final int reason) {
        // Ending is queued, which is why handlers can call this and then return at once.
        taskQueue.enqueue(new EndCallAction(this, reason));
    }

    public void clearState() {
        // Resets per-call fields for reuse but keeps state, title, callType, voicePrivacyEnabled,
        // callHistEntry, the cached lists and the listeners other than observer; the observer is
        // dropped, so a new one must register.
        callStarted = false;
        floorControl.reset();
        participants = null;
        mobileOriginated = false;
        groupCall = false;
        talkerIndex = -1;
        pendingNotifyStates = null;
        pendingNotifyVersion = -1;
        pendingLocations.clear();
        dispatchOriginatorId = -1;
        statusListener.groupId = -1;
        callId = -1;
        observer = null;
        groupMemberList = null;
        currentTalker = null;
        pendingInviteStates = null;
        pendingInviteMissed = false;
        callNotified = false;
    }

    @Override
    public void floorRelease() {
        taskQueue.enqueue(new FloorReleaseAction(this));
    }

    @Override
    public void floorRequest() {
        taskQueue.enqueue(new FloorRequestAction(this));
    }

    public int getJoinId() {
        return floorControl.getJoinId();
    }

    @Override
    public int getCallType() {
        return this.callType;
    }

    @Override
    public Participant getCurrentTalker() {
        return currentTalker;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public boolean getOverrideCall() {
        return false;
    }

    @Override
    public Participant[] getParticipants() {
        return participants;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean getVoicePrivacyEnabled() {
        return voicePrivacyEnabled;
    }

    public int getCallId() {
        return callId;
    }

    @Override
    public boolean isMobileOriginated() {
        return mobileOriginated;
    }

    @Override
    public final void registerObserver(final Call.Observer observer) {
        // Replays the present floor state to a new observer: GRANTED gives floorGrant with the
        // local index, TAKEN gives floorTaken with the current talker, and any other state sends
        // nothing.
        this.observer = observer;
        int floorState = floorControl.getFloorState();
        if (floorState == FloorState.GRANTED) {
            observer.floorGrant(talkerIndex);
            return;
        }
        if (floorState == FloorState.TAKEN) {
            observer.floorTaken(currentTalker, false);
        }
    }

    /**
     * Turns FloorControl events into Voice and MediaSession actions, updates participant and
     * talker state, and forwards the event to the observer.
     */
    final class FloorListener implements FloorControl.Listener {

        FloorListener() {
        }

        @Override
        public void onFloorIdle() {
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: floorIdleInd");
            // The current voice mode decides what to stop: recording, or playback in both the
            // media session and Voice.
            if (voice.getMode(index) == Voice.Mode.RECORD) {
                voice.stopVoiceRecord(index);
            } else if (voice.getMode(index) == Voice.Mode.PLAY) {
                mediaSession.stopPlayback();
                // An IllegalStateException from stopping playback is logged so that the media
                // session is still cleared and the observer still told.
                try {
                    voice.stopVoicePlayback(index);
                } catch (IllegalStateException e) {
                    Debug.debug2(Debug.WARN, "CI[", Integer.toString(index),
                            "]: floorIdleInd: stopVoicePlayback: ISE");
                    Debug.exception(e);
                }
            }
            mediaSession.clear();
            if (observer != null) {
                observer.floorIdle();
            }
        }

        @Override
        public void onCallEnded(final int reason) {
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index),
                         "]: callEndedInd, reason: " + reason);

            // Pending per-call data is cleared before the observer hears of the end; participants
            // and callId stay until clearState.
            talkerIndex = -1;
            pendingNotifyStates = null;
            pendingNotifyVersion = -1;
            pendingLocations.clear();
            dispatchOriginatorId = -1;
            statusListener.groupId = -1;
            callNotified = false;

            if (observer != null) {
                observer.ended(reason);
            }

            if (callHistEntry != null) {
                // An outgoing call counts as missed when it ends for one of the listed reasons, an
                // incoming call only on NO_ANSWER. Example: an incoming call ending with BUSY
                // stays not missed.
                if ((callHistEntry.mobileOriginated &&
                        (reason == CallEndReason.UNAVAILABLE ||
                                reason == CallEndReason.SIGNED_OUT ||
                                reason == CallEndReason.NOT_RESPONDING ||
                                reason == CallEndReason.BUSY ||
                                reason == CallEndReason.CIRCUIT_CALL ||
                                reason == CallEndReason.DND ||
                                reason == CallEndReason.SILENT ||
                                reason == CallEndReason.NO_RESOURCES ||
                                reason == CallEndReason.LIST_NOT_SYNCED ||
                                reason == CallEndReason.GROUP_FULL ||
                                reason == CallEndReason.NO_PRIVS)) ||
                        (!callHistEntry.mobileOriginated &&
                                reason == CallEndReason.NO_ANSWER)) {
                    callHistEntry.missed = true;
                }
                callHistEntry.endReason = reason;
                // Duration is in whole seconds: a timestamp of 100 and an end at 130 give 30.
                callHistEntry.duration = (int)(System.currentTimeMillis() / 1000 - callHistEntry.timestamp);
                historyListener.onHistoryEntry(callHistEntry);
                callHistEntry = null;
            } else {
                Debug.debug2(Debug.WARN, "CI[", Integer.toString(index),
                             "]: CallHist entry was null");
            }
        }

        @Override
        public void onLocation(final int listVersionIn, final int participantIndex,
                      final LocationInfo locationIn) {

            // A location for a newer member list is held by participant index and flushed by
            // onListLoaded once that version arrives.
            if (groupCall && groupMemberList != null && listVersionIn > groupMemberList.version) {
                Debug.debug2(Debug.WARN, "CI[", index, "]: list version out of date. Get new copy");
                listService.requestList(Protocol.LIST_TYPE_GROUP_LIST_BASE, groupMemberList.id, listVersionIn);
                pendingNotifyVersion = listVersionIn;

                pendingLocations.put(participantIndex, locationIn);

                return;
            }

            if (observer != null) {
                observer.location(participantIndex, locationIn);
            }
        }

        @Override
        public void onFloorTakenByName(final int listVersionIn, final int participantIndex, final String name,
                                       final boolean floorTaken) {
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: floorTakenNameInd");
            // Local recording is stopped before playback starts, since another user holds the
            // floor.
            if (voice.getMode(index) == Voice.Mode.RECORD) {
                Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index),
                            "]: stopping record in floor taken");
                voice.stopVoiceRecord(index);
            }

            mediaSession.clear();
            mediaSession.startPlayback();
            voice.startVoicePlayback(index);

            // A stale list only starts a request here; the talker is still resolved against the
            // current participants.
            if (groupCall && groupMemberList != null && listVersionIn > groupMemberList.version) {
                Debug.debug2(Debug.WARN, "CI[", index, "]: list version out of date. Get new copy");
                listService.requestList(Protocol.LIST_TYPE_GROUP_LIST_BASE, groupMemberList.id, listVersionIn);
                pendingNotifyVersion = listVersionIn;
            }

            // A participant counts as the talker only if both index and name match; otherwise a
            // stand-alone participant with index -1 carries the name.
            if (participants != null && participantIndex < participants.length &&
                    participants[participantIndex] != null &&
                    participants[participantIndex].name.equals(name)) {
                currentTalker = participants[participantIndex];
            } else {
                currentTalker = new Participant();
                currentTalker.index = -1;
                currentTalker.name = name;
                currentTalker.firstName = "";
                currentTalker.lastName = "";
                currentTalker.state = Participant.State.JOINED;
            }

            if (observer != null) {
                observer.floorTaken(currentTalker, floorTaken);
            }
        }

        @Override
        public void onAdhocInvite(final int groupCallType, final int listVersion, final int[] eventEntries) {
            handleAdhocInvite(groupCallType, listVersion, eventEntries, false);
        }

        @Override
        public void onFloorTaken(final int id, final boolean early) {
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: floorTakenInd");
            if (voice.getMode(index) == Voice.Mode.RECORD) {
                Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index),
                        "]: stopping record in floor taken");
                voice.stopVoiceRecord(index);
            }

            // In any of the four listed media modes, recording and the data protocol are stopped
            // before the media session is cleared.
            int mediaMode = mediaSession.getMode();
            if (mediaMode == 1 || mediaMode == 3 || mediaMode == 4 || mediaMode == 2) {
                Debug.debug2(Debug.DEBUG, "CI[", index,
                             "]: stop data protocol record mode");
                mediaSession.stopRecord();
                mediaSession.stopDataProtocol();
            }

            mediaSession.clear();

            // An id equal to talkerIndex is the local user, so no playback is started for that
            // burst.
            if (id != talkerIndex) {
                mediaSession.startPlayback();
                voice.startVoicePlayback(index);
            } else {
                Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index),
                             "]: early media taken");
            }

            // Without a matching participant the event is logged and dropped, and the observer is
            // not told.
            if (participants == null || id >= participants.length || participants[id] == null) {
                Debug.debug5(Debug.ERROR, "CI[", Integer.toString(index),
                             "]: floorTakenInd null participants",
                        participants, ", ", index);
                return;
            }
            if (participants[id].state != Participant.State.JOINED) {
                Debug.debug4(Debug.DEBUG, "CI[", index, "]: marking participant ",
                             participants[id].name, " as joined");
                participants[id].state = Participant.State.JOINED;
            }
            currentTalker = participants[id];

            if (observer != null) {
                observer.floorTaken(participants[id], early);
            }
        }

        @Override
        public void onNotify(final int listVersionIn, final int[] eventEntries) {
            processNotify(listVersionIn, eventEntries, true);
        }

        @Override
        public void onError(final FloorControl.Listener.ErrorType error, final String message) {
            voice.cleanup(index);
            errorListener.onFatalError(error);
        }

        @Override
        public void onStateChanged(final FloorControl.SessionState floorState) {
            // STOPPED, IDLE and OFFLINE all map to CallState.IDLE; BYE, CANCEL and WAIT_CANCEL
            // leave the state unchanged.
            if (floorState == FloorControl.SessionState.STOPPED) {
                changeState(CallState.IDLE);
            } else if (floorState == FloorControl.SessionState.IDLE) {
                changeState(CallState.IDLE);
            } else if (floorState == FloorControl.SessionState.INVITE) {
                changeState(CallState.INVITE);
            } else if (floorState == FloorControl.SessionState.TRYING) {
                changeState(CallState.TRYING);
            } else if (floorState == FloorControl.SessionState.RINGING) {
                changeState(CallState.RINGING);
            } else if (floorState == FloorControl.SessionState.CONNECTED) {
                changeState(CallState.IN_CALL);
            } else if (floorState == FloorControl.SessionState.BYE) {
                // No state change
            } else if (floorState == FloorControl.SessionState.CANCEL) {
                // No state change
            } else if (floorState == FloorControl.SessionState.WAIT_CANCEL) {
                // No state change
            } else if (floorState == FloorControl.SessionState.OFFLINE) {
                changeState(CallState.IDLE);
            }
        }

        @Override
        public void onFloorChanged(final boolean busy) {
            historyListener.onFloorChanged(busy);
        }

        @Override
        public void onGroupInvite(final int[] groupEntries) {
            handleGroupInvite(groupEntries, false);
        }

        @Override
        public void onFloorGrant() {
            // The observer hears of the grant before voice and media recording start.
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: floorGrantInd");
            if (observer != null) {
                observer.floorGrant(talkerIndex);
            }
            voice.startVoiceRecord(index);
            mediaSession.startRecord();
        }

        @Override
        public void onFloorDeny() {
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: floorDenyInd");
            if (voice.getMode(index) == Voice.Mode.RECORD) {
                voice.stopVoiceRecord(index);
            }
            if (observer != null) {
                observer.floorDeny();
            }
        }

        @Override
        public void onFloorRevoke() {
            Debug.debug2(Debug.DEBUG, "CI[", Integer.toString(index), "]: floorRevokeInd");
            // Voice recording is stopped only when it is running, but the media session's
            // recording is always stopped.
            if (voice.getMode(index) == Voice.Mode.RECORD) {
                voice.stopVoiceRecord(index);
            }
            mediaSession.stopRecord();
            if (observer != null) {
                observer.floorRevoke();
            }
        }

        @Override
        public void onVoicePrivacyEnabled() {
            voicePrivacyEnabled = true;
        }
    }

    /**
     * Receives call state changes, floor busy changes and finished history entries; the boolean
     * from onHistoryEntry is not read in this class.
     */
    public interface CallEventListener {

        void onStateChanged(CallImpl call, int state);

        void onFloorChanged(boolean busy);

        boolean onHistoryEntry(CallHist.Entry entry);
    }

    private void processPendingLocationUpdates(final int listVersion) {
        // With no observer, buffered locations are dropped. Otherwise they are delivered only for
        // a group call whose loaded member list has exactly the awaited version, and they are kept
        // for a later flush in any other case.
        if (observer == null) {
            pendingLocations.clear();
            return;
        }
        if (groupCall && groupMemberList != null && groupMemberList.version == listVersion) {
            for (Integer id : (Set<Integer>) pendingLocations.keySet()) {
                LocationInfo location = (LocationInfo) pendingLocations.get(id);
                if (location != null) {
                    observer.location(id, location);
                }
            }
            pendingLocations.clear();
        }
    }
}
