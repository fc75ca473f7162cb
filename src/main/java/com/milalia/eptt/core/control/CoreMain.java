/*
 * Drives one signaling session along a fixed path. A public call queues a Task, doStart chooses
 * activation, provisioning or a ready configuration, and connect resolves the server name; the
 * answer comes back through NetworkListener to onAddress, which opens the channel of
 * activeSession. ChannelListener.onConnected sends the register, ProtocolListener handles the
 * answer and, with voice privacy, the key agreement and challenge exchange, and sessionEstablished
 * moves to IDLE and starts the IdleProcessor. Failures go through connectionFailed or
 * registrationRefused, which tear down both channels, report to the observer and may arm
 * RetryTimer with a doubling delay. sessionState, activeSession and activeChannel are the shared
 * state every step reads, and setSessionState changes the state and notifies the observer.
 */
package com.milalia.eptt.core.control;

import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.call.CallManagerImpl;
import com.milalia.eptt.core.call.ErrorReport;
import com.milalia.eptt.core.common.Build;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.configupdate.ConfigUpdater;
import com.milalia.eptt.core.contacts.ContactListSync;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.groups.ContactListManager;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.message.MessageManagerImpl;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.DB;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.PerformanceMonitoring;
import com.milalia.eptt.core.platform.Pim;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.EpttProtocol;
import com.milalia.eptt.core.protocol.LctConfig;
import com.milalia.eptt.core.protocol.PacketSink;
import com.milalia.eptt.core.protocol.SignalingChannel;
import com.milalia.eptt.core.protocol.TimedFlag;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The controller of the core. It builds the event queue and its thread, the signaling protocol
 * and channels, the list cache, the call manager and the message, list, config and support
 * managers, and runs the session: provisioning and configuration, registration, the security
 * handshake, the registered-idle signaling and the teardown.
 *
 * Every state change happens on the event queue thread. The public methods called from other
 * threads queue a task and return.
 */
public final class CoreMain implements Main, PacketSink {

    /**
     * Index into channels and the choice of server name: the primary session uses
     * config.serverName, the standby one config.serverNameB.
     */
    private static final int PRIMARY_SESSION = 0;
    private static final int STANDBY_SESSION = 1;

    private final CallHist callHist;
    private final DB db;
    private final Network network;
    private final Pim pim;
    private final Util util;
    private final Voice voice;
    private final VoicePrivacy vp;
    private final JsonParser jsonParser;
    /**
     * Limit handed to both the protocol and the call manager when they are built.
     */
    private final int maxHotLines;

    private final EventQueue eventQueue;
    private final Thread queueThread;
    private final EpttProtocol protocol;
    /**
     * One channel per session index; each gets a ChannelListener holding its index, so events from
     * a channel that is not activeSession can be told apart.
     */
    private final SignalingChannel[] channels = new SignalingChannel[2];
    /**
     * Null until onConnected or a redundancy switch sets it, and cleared by every teardown; while
     * it is null, send and deliver without an explicit channel return false.
     */
    private SignalingChannel activeChannel = null;
    /**
     * Selects both the host in connect and the channel in onAddress; a standby answer or
     * redundancy status flips it, and doStop and a newly received configuration put it back to
     * primary.
     */
    private int activeSession = PRIMARY_SESSION;
    private final ListCache listCache;
    private final CallManagerImpl callManager;
    private final MessageManagerImpl messageManager;
    private final ContactListManager listManager;
    private final ConfigUpdater configUpdater;
    private final SupportEmailSender supportSender;
    private final LocationManagerImpl locationManager = new LocationManagerImpl();
    private final ProtocolListener protocolListener = new ProtocolListener();
    private final LocationObserver locationObserver = new LocationObserver();
    /**
     * A single timer object: scheduleRetry cancels it before arming it again, so at most one retry
     * is ever pending.
     */
    private final RetryTimer retryTimer = new RetryTimer();

    /** Set by ResetStateTask: the DnD flags must go out with the next idle update. */
    boolean contactDndPending = false;
    /**
     * Same rule for the group flags; both flags are cleared when sendIdleUpdate gets its packet
     * out or when a ListCompleteAck carries them.
     */
    boolean groupDndPending = false;
    /** The registered-idle signaling: ping answers, idle updates, presence and supervision. */
    final IdleProcessor idleProc = new IdleProcessor();

    /**
     * Never null, because registerObserver replaces a null listener with a NullObserver, so
     * callbacks need no checks. It is volatile, like the next two fields, because other threads
     * read or write them without going through the queue.
     */
    private volatile Main.Observer observer = new NullObserver();
    private volatile int sessionState = SessionState.STOPPED;
    /**
     * Set true as soon as a start call is accepted, before its task runs, and false only at the
     * end of doStop or when the event queue fails; connectionFailed and the retry timer check it
     * so that a stopped core does not reconnect.
     */
    private volatile boolean running = false;

    private Configuration config = null;
    /**
     * Set by a start with provision data, taken from a configuration that carries its own, or
     * delivered by onProvisionInfo after activation.
     */
    private Configuration.ProvisionInfo provisionInfo = null;
    /**
     * Kept across configurations: applyConfiguration replaces it only when the new configuration
     * has one.
     */
    private Configuration.OauthConfig oauthConfig = null;
    /**
     * Serves as the device token until provision data with a token arrives; see deviceToken.
     */
    private String activationCode = null;
    private PlatformInfo platformInfo = new PlatformInfo();
    private ServiceStates serviceStates = new ServiceStates();
    private Location location = null;
    private PerformanceMonitoring perfMonitor = null;
    /**
     * Rebuilt from the feature keys by every applyConfiguration; applyLocationTracking and
     * IdleProcessor.locationChanged read it.
     */
    private LctConfig lctConfig = null;

    private ContactList contactList = null;
    private GroupList groupList = null;
    /**
     * Group member lists from the list cache, keyed by group id as an Integer; a newer list for
     * the same group replaces the old one.
     */
    private final Hashtable memberLists = new Hashtable();

    /**
     * Last number handed out by nextSeq, always within 0 to 255.
     */
    private int seqCounter = 0;
    /**
     * The host whose resolution is pending, or null. onAddress drops any answer for another name,
     * so a stale resolution from an earlier connect cannot open a channel.
     */
    private String resolvingHost = null;
    /**
     * Delay for the next backoff retry; it returns to the minimum when a session is established,
     * on forceRegister and when the lower layer comes back.
     */
    private int retryDelay = Main.WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT;
    /**
     * Registers sent since the last stop; any count above zero marks the register as a repeat in
     * timedFlag.
     */
    private int registerCount = 0;
    private final TimedFlag timedFlag = new TimedFlag();
    /**
     * Our own challenge from the key agreement step, kept so the server's signature over it can be
     * checked; challengeFailed records a failed check until the ChallengeAck decides.
     */
    private byte[] clientChallenge = null;
    private boolean challengeFailed = false;
    /**
     * True while the call manager reports a busy floor; idle updates and probes wait while it is
     * set.
     */
    private boolean floorBusy = false;
    /**
     * Last server info name, read only by getDebugInfo.
     */
    private String serverInfo = null;

    /**
     * Queued start of a session. EventQueue.pruneQueue keeps the last one when the queue is
     * emptied, so a start asked for during a stop still runs.
     */
    public static class StartTask extends EventQueue.QueuedEvent {
        private final CoreMain owner;
        private final Configuration configuration;
        private final Configuration.ProvisionInfo provision;
        private final String code;
        private final PlatformInfo platform;
        private final ServiceStates states;

        StartTask(CoreMain owner, Configuration configuration, Configuration.ProvisionInfo provision,
                  String code, PlatformInfo platform, ServiceStates states) {
            this.owner = owner;
            this.configuration = configuration;
            this.provision = provision;
            this.code = code;
            this.platform = platform;
            this.states = states;
        }

        /**
         * Runs on the queue thread with the arguments captured when the start call was made.
         */
        @Override
        public void process() {
            owner.doStart(configuration, provision, code, platform, states);
        }

        public String toString() {
            return "StartTask";
        }
    }

    /** A queued piece of work for the controller. */
    private abstract class Task extends EventQueue.QueuedEvent {
        private final String name;

        Task(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Builds every subsystem and wires each listener before starting the queue thread, so the
     * thread starts only once everything it serves exists. The thread is a daemon and does not
     * keep the process alive on its own.
     */
    public CoreMain(CallHist callHist, DB db, Network net, Pim pim, Util util, Voice voice,
                    VoicePrivacy voicePrivacy, JsonParser jsonParser, int maxHotLines) {
        this.callHist = callHist;
        this.db = db;
        this.network = net;
        this.pim = pim;
        this.util = util;
        this.voice = voice;
        this.vp = voicePrivacy;
        this.jsonParser = jsonParser;
        this.maxHotLines = maxHotLines;

        eventQueue = new EventQueue(util, false);
        // If the event queue itself fails, the state is set to STOPPED directly rather than
        // through setSessionState, so the observer hears only the FATAL_ERROR and no session state
        // change.
        eventQueue.setHandler(new EventQueue.ErrorHandler() {
            @Override
            public void onError(int code, String msg) {
                Debug.debug2(Debug.ERROR, "CM: event queue died: ", Integer.toString(code), msg);
                running = false;
                sessionState = SessionState.STOPPED;
                observer.error(ErrorCode.FATAL_ERROR, msg);
            }
        });

        // One protocol instance serves both channels; ProtocolListener takes its security, group
        // and list row callbacks.
        protocol = new EpttProtocol(net, util, voicePrivacy, voice, maxHotLines);
        protocol.setSecurityListener(protocolListener);
        protocol.setGroupListener(protocolListener);
        protocol.setListRowListener(protocolListener);

        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SignalingChannel(i, eventQueue, net, voicePrivacy);
            channels[i].setListener(new ChannelListener(i));
        }

        listCache = new ListCache(eventQueue, net, db, pim, util, voicePrivacy, jsonParser);
        listCache.addListener(new ListCacheObserver());

        // The call manager gets this controller as its PacketSink, so its packets reach a channel
        // through deliver.
        callManager = new CallManagerImpl(maxHotLines, eventQueue, util, net, voice, protocol,
                voicePrivacy, listCache, callHist, this);
        callManager.setCallbacks(new CallCallbacks());

        // A single TransportSession gives the message and list managers the same view of readiness
        // and the password.
        TransportSession session = new TransportSession();
        messageManager = new MessageManagerImpl(eventQueue, net, util, voicePrivacy);
        messageManager.setTransport(session);
        listManager = new ContactListManager(eventQueue, net, util, voicePrivacy);
        listManager.setSession(session);
        configUpdater = new ConfigUpdater(eventQueue, net, util, voicePrivacy, jsonParser);
        configUpdater.setListener(new ConfigCallback());
        supportSender = new SupportEmailSender(eventQueue, net, util, voicePrivacy);
        // The password comes from whatever observer is registered when an email is sent, not from
        // the one present when the supplier is made.
        supportSender.setPasswordSupplier(new SupportEmailSender.StringSupplier() {
            @Override
            public String get() {
                return observer.getPassword();
            }
        });

        net.registerListener(new NetworkListener());

        queueThread = new Thread(eventQueue, "CoreEventQueue");
        queueThread.setDaemon(true);
        queueThread.start();
    }

    /*
     * ============================ Main ============================
     */

    @Override
    public boolean start(Configuration configurationInfo, PlatformInfo platformInfo, ServiceStates serviceStates) {
        // Returns false without queueing anything when there is nothing to start from; otherwise
        // running turns true at once, so isRunning reports it before the StartTask runs.
        if (configurationInfo == null) {
            return false;
        }
        running = true;
        eventQueue.enqueue(new StartTask(this, configurationInfo, null, null, platformInfo, serviceStates));
        return true;
    }

    @Override
    public boolean startWithProvisionConfig(Configuration.ProvisionInfo provisionInfo, PlatformInfo platformInfo,
                                            ServiceStates serviceStates) {
        if (provisionInfo == null) {
            return false;
        }
        running = true;
        eventQueue.enqueue(new StartTask(this, null, provisionInfo, null, platformInfo, serviceStates));
        return true;
    }

    @Override
    public boolean provisionActivate(String code, PlatformInfo platformInfo, ServiceStates serviceStates) {
        // A null or empty code is refused in the same way.
        if (code == null || code.length() == 0) {
            return false;
        }
        running = true;
        eventQueue.enqueue(new StartTask(this, null, null, code, platformInfo, serviceStates));
        return true;
    }

    @Override
    public void updateServiceStates() {
        eventQueue.enqueue(new Task("UpdateServiceStates") {
            @Override
            public void process() {
                // The service states travel in the registration, so a registered session
                // registers again to pass the new ones on.
                if (sessionState == SessionState.IDLE && activeChannel != null) {
                    sendRegister();
                }
                // The observer is told even when no register was sent.
                observer.serviceStateUpdate();
            }
        });
    }

    @Override
    public void stop(final boolean logout) {
        // Pending tasks are pruned before StopTask is queued, so the stop does not wait behind
        // them; the logout flag also goes to pruneQueue.
        eventQueue.pruneQueue(logout);
        eventQueue.enqueue(new Task("StopTask") {
            @Override
            public void process() {
                doStop(logout);
            }
        });
    }

    @Override
    public int getSessionState() {
        return sessionState;
    }

    @Override
    public String getVersion() {
        return Build.VERSION;
    }

    @Override
    public void emailSupport(final byte[] debugLog) {
        eventQueue.enqueue(new Task("EmailSupport") {
            @Override
            public void process() {
                supportSender.sendSupportEmail(debugLog);
            }
        });
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void registerPerfMon(final PerformanceMonitoring val) {
        eventQueue.enqueue(new Task("RegisterPerfMon") {
            @Override
            public void process() {
                perfMonitor = val;
                callManager.setPerfMonitor(val);
            }
        });
    }

    @Override
    public void registerLocation(final Location val) {
        eventQueue.enqueue(new Task("RegisterLocation") {
            @Override
            public void process() {
                // Registering the same object again changes nothing. A different one replaces the
                // old, which stops tracking first, and the location manager's observer gets 1 for
                // a new source or 0 when it is cleared with null.
                if (location == val) {
                    return;
                }
                if (location != null) {
                    location.stopTracking();
                }
                location = val;
                callManager.setLocation(val);
                if (val != null) {
                    val.registerObserver(locationObserver);
                    applyLocationTracking();
                }
                locationManager.stateChanged(val != null ? 1 : 0);
            }
        });
    }

    @Override
    public void registerObserver(Observer listener) {
        observer = (listener != null) ? listener : new NullObserver();
    }

    @Override
    public void forceRegister() {
        eventQueue.enqueue(new Task("ForceRegister") {
            @Override
            public void process() {
                // Ignored before a start or without a configuration, and an IDLE session is left
                // alone. Otherwise the pending retry is dropped and the backoff restarts at the
                // minimum before connecting at once.
                if (!running || config == null) {
                    Debug.debug0(Debug.WARN, "CM: forceRegister without a running configured session");
                    return;
                }
                if (sessionState != SessionState.IDLE) {
                    util.cancelTimer(retryTimer);
                    retryDelay = Main.WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT;
                    connect();
                }
            }
        });
    }

    @Override
    public boolean isVoicePrivacy() {
        // True only when a voice privacy module exists and the protocol reports encryption.
        return vp != null && protocol.isEncrypted();
    }

    @Override
    public ListManager getListManager() {
        return listManager;
    }

    @Override
    public CallManager getCallManager() {
        return callManager;
    }

    @Override
    public String[][] getDebugInfo() {
        // Builds name and value rows: seven of its own, headed by a row whose value is null, then
        // the table of each subsystem in turn; a null table adds no rows.
        Vector rows = new Vector();
        String[][] own = new String[7][2];
        own[0][0] = "CoreMain";
        own[0][1] = null;
        own[1][0] = "SessionState";
        own[1][1] = SessionState.getName(sessionState);
        own[2][0] = "Running";
        own[2][1] = Boolean.toString(running);
        own[3][0] = "Server";
        // The server of the active session, joined with the configured port.
        own[3][1] = (config != null) ? (activeSession == PRIMARY_SESSION ? config.serverName : config.serverNameB)
                + ":" + config.serverPort : null;
        own[4][0] = "Username";
        own[4][1] = (config != null) ? config.username : null;
        own[5][0] = "VoicePrivacy";
        own[5][1] = Boolean.toString(isVoicePrivacy());
        own[6][0] = "ServerInfo";
        own[6][1] = serverInfo;
        addRows(rows, own);
        addRows(rows, protocol.getDebugInfo());
        addRows(rows, listCache.getDebugInfo());
        addRows(rows, messageManager.describe());
        addRows(rows, listManager.describe());
        addRows(rows, configUpdater.describe());
        addRows(rows, eventQueue.dumpState());
        String[][] result = new String[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    private static void addRows(Vector rows, String[][] table) {
        if (table == null) {
            return;
        }
        for (int i = 0; i < table.length; i++) {
            rows.addElement(table[i]);
        }
    }

    @Override
    public void updatePresence() {
        eventQueue.enqueue(new Task("UpdatePresence") {
            @Override
            public void process() {
                // Presence only goes out from a registered session; otherwise the observer hears
                // UPDATE_PRESENCE_FAILURE at once.
                if (sessionState != SessionState.IDLE) {
                    observer.error(ErrorCode.UPDATE_PRESENCE_FAILURE, "not registered");
                    return;
                }
                idleProc.updatePresence();
            }
        });
    }

    @Override
    public MessageManager getMessageManager() {
        return messageManager;
    }

    @Override
    public LocationManager getLocationManager() {
        return locationManager;
    }

    @Override
    public void setContactDnd(final DndState[] contacts) {
        eventQueue.enqueue(new Task("SetContactDnd") {
            @Override
            public void process() {
                // A rejected list leaves the pending flag untouched. After success the flag stays
                // set until an idle update or a ListCompleteAck carries the flags, so a change
                // made while not registered or during a busy floor still goes out later.
                if (!listCache.applyContactDnd(contacts)) {
                    observer.error(ErrorCode.SET_CONTACT_DND_FAILURE, "setContactDnd");
                    return;
                }
                contactDndPending = true;
                idleProc.sendIdleUpdate();
            }
        });
    }

    @Override
    public void setGroupDnd(final DndState[] groups) {
        eventQueue.enqueue(new Task("SetGroupDnd") {
            @Override
            public void process() {
                if (!listCache.applyGroupDnd(groups)) {
                    observer.error(ErrorCode.SET_GROUP_DND_FAILURE, "setGroupDnd");
                    return;
                }
                groupDndPending = true;
                idleProc.sendIdleUpdate();
            }
        });
    }

    @Override
    public void clearAllContactAndGroupDnd() {
        eventQueue.enqueue(new Task("ClearAllDnd") {
            @Override
            public void process() {
                // Both the cache and the in-memory lists are cleared, because dndFlags reads
                // contactList and groupList when building the flags to send.
                listCache.clearAllDnd();
                clearDnd(contactList);
                clearDnd(groupList);
                contactDndPending = true;
                groupDndPending = true;
                idleProc.sendIdleUpdate();
            }
        });
    }

    private static void clearDnd(List list) {
        if (list == null || list.entries == null) {
            return;
        }
        for (int i = 0; i < list.entries.length; i++) {
            if (list.entries[i] != null) {
                list.entries[i].setDndOn(false);
            }
        }
    }

    @Override
    public void setAccessToken(final String accessToken) {
        eventQueue.enqueue(new Task("SetAccessToken") {
            @Override
            public void process() {
                // Needs the configuration URL from an earlier OAuth configuration; the answer
                // arrives through ConfigCallback.
                if (oauthConfig == null || oauthConfig.configUrl == null) {
                    observer.error(ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED, "no oauth config");
                    return;
                }
                setSessionState(SessionState.CONFIG_UPDATE);
                configUpdater.requestAccessTokenConfig(oauthConfig.configUrl, deviceToken(), accessToken);
            }
        });
    }

    @Override
    public void setGrantCode(final String grantCode) {
        eventQueue.enqueue(new Task("SetGrantCode") {
            @Override
            public void process() {
                // The grant code is exchanged at the access URL, and ConfigCallback.onAccessToken
                // then requests the configuration with the token it gets back.
                if (oauthConfig == null || oauthConfig.accessUrl == null) {
                    observer.error(ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED, "no oauth config");
                    return;
                }
                setSessionState(SessionState.USER_AUTHENTICATION);
                configUpdater.requestOauthToken(oauthConfig.accessUrl, grantCode, platformInfo.clientId);
            }
        });
    }

    @Override
    public void getGroupMemberPresence(final String groupId) {
        eventQueue.enqueue(new Task("GetGroupMemberPresence") {
            @Override
            public void process() {
                // A group given by name or by number is resolved first; version 0 is sent when no
                // member list for that group is cached yet.
                int gid = groupIdFor(groupId);
                if (sessionState != SessionState.IDLE || gid < 0) {
                    observer.error(ErrorCode.GET_GROUP_MEMBER_PRESENCE_FAILURE, groupId);
                    return;
                }
                GroupMemberList members = (GroupMemberList) memberLists.get(Integer.valueOf(gid));
                int version = (members != null) ? members.version : 0;
                if (!send(protocol.buildGroupPresenceRequest(nextSeq(), version, gid))) {
                    observer.error(ErrorCode.GET_GROUP_MEMBER_PRESENCE_FAILURE, groupId);
                }
            }
        });
    }

    /** The group id is either a number or the name of a group in the group list. */
    private int groupIdFor(String groupId) {
        if (groupId == null) {
            return -1;
        }
        // Examples: "12" gives 12; "-5" gives -5, which the caller rejects as below 0; a name
        // gives the id of its group list entry; an unknown name, or a name with no group list,
        // gives -1.
        try {
            return Integer.parseInt(groupId);
        } catch (NumberFormatException e) {
            if (groupList != null) {
                GroupList.Entry entry = groupList.getEntry(groupId);
                if (entry != null) {
                    return entry.id;
                }
            }
            return -1;
        }
    }

    /*
     * ============================ PacketSink ============================
     */

    @Override
    public boolean deliver(SignalingChannel channel, Network.Packet packet, int index) {
        // Serves the call manager as PacketSink and backs send: a null channel means the active
        // one. The index appears only in the log, and the packet is not freed here.
        SignalingChannel ch = (channel != null) ? channel : activeChannel;
        if (ch == null || packet == null) {
            Debug.debug1(Debug.WARN, "CM: no channel to deliver packet for call ", Integer.toString(index));
            return false;
        }
        return ch.transmit(packet);
    }

    /** Sends a packet built here on the active channel and frees it. */
    private boolean send(Network.Packet packet) {
        return send(null, packet);
    }

    private boolean send(SignalingChannel channel, Network.Packet packet) {
        // A null packet fails without reaching deliver or freePacket. Any other packet is freed
        // whether or not it went out, so callers must not reuse it.
        if (packet == null) {
            return false;
        }
        boolean sent = deliver(channel, packet, -1);
        network.freePacket(packet);
        return sent;
    }

    private int nextSeq() {
        // Wraps at 8 bits: after 255 comes (255 + 1) & 0xff = 0, then 1; the first number after
        // construction is 1.
        seqCounter = (seqCounter + 1) & 0xff;
        return seqCounter;
    }

    /*
     * ============================ session ============================
     */

    private void setSessionState(int state) {
        // Setting the current state again does nothing, so the observer hears only real changes.
        if (sessionState == state) {
            return;
        }
        Debug.debug3(Debug.STATE, "CM: session ", SessionState.getName(sessionState), " -> ", SessionState.getName(state));
        sessionState = state;
        observer.sessionStateChange(state);
    }

    private void doStart(Configuration configuration, Configuration.ProvisionInfo provision, String code,
                         PlatformInfo platform, ServiceStates states) {
        Debug.debug0(Debug.STATE, "CM: start");
        // Set again on the queue thread, because a doStop that ran after the start call may have
        // cleared it.
        running = true;
        // A null platform or service state keeps the one from the previous start.
        if (platform != null) {
            platformInfo = platform;
            messageManager.setPlatformInfo(platform);
        }
        if (states != null) {
            serviceStates = states;
        }
        // The list cache starts on every path, before provisioning or configuration begins.
        listCache.start();

        if (code != null) {
            // Activation: with voice privacy the device is provisioned with its public key,
            // otherwise the consumer activation page returns the configuration itself.
            activationCode = code;
            setSessionState(SessionState.PROVISION);
            if (vp != null) {
                configUpdater.requestProvisioning(platformInfo.provisionUrl, code);
            } else {
                configUpdater.requestActivationConfig(platformInfo.provisionUrl, code);
            }
        } else if (configuration == null) {
            provisionInfo = provision;
            requestConfiguration();
        } else {
            // A configuration may carry its own provision data, which then replaces the stored
            // data for later config updates.
            if (configuration.provisionInfo != null) {
                provisionInfo = configuration.provisionInfo;
            }
            applyConfiguration(configuration);
            setSessionState(SessionState.UNREGISTERED);
            connect();
        }
    }

    /** Asks the provisioning server for the user configuration. */
    private void requestConfiguration() {
        // Used at start, on a CONFIG_UPDATE register answer, for a server ConfigUpdate without a
        // URL and after onProvisionInfo. Without a configuration URL the session drops to
        // UNREGISTERED and no retry is armed.
        if (provisionInfo == null || provisionInfo.configUrl == null) {
            observer.error(ErrorCode.CONFIG_UPDATE_FAILURE_NO_DATA, "no provisioning data");
            setSessionState(SessionState.UNREGISTERED);
            return;
        }
        setSessionState(SessionState.CONFIG_UPDATE);
        configUpdater.requestConfigUpdate(provisionInfo.configUrl, provisionInfo.deviceToken, true);
    }

    private String deviceToken() {
        // Provisioned token first; otherwise the activation code, which is null when the session
        // never activated.
        if (provisionInfo != null && provisionInfo.deviceToken != null) {
            return provisionInfo.deviceToken;
        }
        return activationCode;
    }

    private boolean featureKey(int key) {
        // A key beyond the configured array, or a missing array or configuration, counts as off.
        return config != null && config.featureKeys != null && key < config.featureKeys.length
                && config.featureKeys[key];
    }

    private int featureKeyInt(int key) {
        // A missing or out-of-range key starts as FK_INVALID_VALUE, and getValidValue decides what
        // that yields for the key.
        int value = FeatureKeyInt.FK_INVALID_VALUE;
        if (config != null && config.featureKeyInts != null && key < config.featureKeyInts.length) {
            value = config.featureKeyInts[key];
        }
        return FeatureKeyInt.getValidValue(key, value);
    }

    /** Hands a new configuration to every subsystem. */
    private void applyConfiguration(Configuration configuration) {
        // config is replaced first because featureKey and featureKeyInt below read the field, not
        // the argument.
        config = configuration;
        if (configuration.oauthConfig != null) {
            oauthConfig = configuration.oauthConfig;
        }

        messageManager.setCredentials(configuration.serverUrl, configuration.username);
        messageManager.setEnabled(featureKey(FeatureKey.FK_MESSAGING));
        messageManager.setRefreshPending(featureKey(FeatureKey.FK_SENT_MESSAGE_STATUS));
        listManager.setCredentials(configuration.serverUrl, configuration.username);
        listManager.setContactsEnabled(featureKey(FeatureKey.FK_ALLOW_LM_CONTACTS));
        listManager.setGroupsEnabled(featureKey(FeatureKey.FK_ALLOW_LM_GROUPS));
        // The static setter reaches every ContactListSync, since they all use the last values set.
        ContactListSync.setServiceCredentials(configuration.serverUrl, configuration.username);

        callManager.setBroadcastAllowed(featureKey(FeatureKey.FK_ADHOC_BROADCAST_CALL));
        callManager.setAccepting(featureKey(FeatureKey.FK_ALLOW_PTT));
        callManager.propagateCallInfo(configuration.firstname, configuration.username, configuration.lastname);

        // Certificates are passed on only when the configuration carries them; an absent one is
        // not cleared here.
        if (vp != null) {
            if (configuration.certificate != null) {
                vp.setServerPublicKeyCertificate(configuration.certificate);
            }
            if (configuration.certBundle != null) {
                vp.setIntermediatePublicKeyCertificate(configuration.certBundle);
            }
        }

        // Tracking settings come from one flag and two integer keys; applyLocationTracking then
        // starts or stops tracking at once if a location source is registered.
        lctConfig = new LctConfig(featureKey(FeatureKey.FK_LOC_TRACKING_ENABLED),
                featureKeyInt(FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD),
                featureKeyInt(FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD));
        applyLocationTracking();
    }

    private void applyLocationTracking() {
        // Nothing happens until both a source and a configuration exist; registerLocation and
        // applyConfiguration each call this, so whichever of the two arrives second starts
        // tracking.
        if (location == null || lctConfig == null) {
            return;
        }
        if (lctConfig.isEnabled()) {
            location.startTracking(lctConfig.getSamplePeriod());
        } else {
            location.stopTracking();
        }
    }

    /** Starts a connection to the current server: resolve its name, then connect. */
    private void connect() {
        // Both channels are torn down first, so every attempt starts clean, including one made
        // from an IDLE session by a redundancy switch or a new configuration.
        if (config == null) {
            return;
        }
        for (int i = 0; i < channels.length; i++) {
            channels[i].disconnect();
        }
        activeChannel = null;
        callManager.disable();
        idleProc.stop();

        // With the link down the session waits in NETWORK_OFFLINE with no retry armed;
        // lowerLayerUp or networkChanged calls connect again.
        if (!network.isLowerLayerUp(false)) {
            Debug.debug0(Debug.WARN, "CM: lower layer down, wait for it before registering");
            setSessionState(SessionState.NETWORK_OFFLINE);
            return;
        }
        // The standby session falls back to the primary name when no second server is configured.
        String host = (activeSession == STANDBY_SESSION && config.serverNameB != null)
                ? config.serverNameB : config.serverName;
        if (host == null || config.serverPort <= 0) {
            observer.error(ErrorCode.STARTUP_FAILURE, "no server in configuration");
            setSessionState(SessionState.UNREGISTERED);
            return;
        }
        // With voice privacy and a server certificate in the configuration, a host the module
        // rejects ends the attempt without a retry.
        if (vp != null && config.certificate != null && !vp.isServerPublicKeyValid(host)) {
            observer.error(ErrorCode.SERVER_UNTRUSTED, host);
            setSessionState(SessionState.UNREGISTERED);
            return;
        }
        setSessionState(SessionState.REGISTERING);
        // Only one resolution is kept pending: an earlier one is cancelled, and resolvingHost
        // names the current one.
        if (resolvingHost != null) {
            network.cancelResolveHostname(resolvingHost);
        }
        resolvingHost = host;
        // A refused resolve request fails at once; an accepted one answers later through
        // addressForHostname.
        if (!network.resolveHostname(host)) {
            resolvingHost = null;
            connectionFailed("resolve " + host);
        }
    }

    private void onAddress(String host, int type, byte[] address) {
        // Answers for a name no longer pending, or arriving when none is pending, are dropped.
        if (resolvingHost == null || !resolvingHost.equals(host)) {
            return;
        }
        resolvingHost = null;
        if (address == null) {
            connectionFailed("no address for " + host);
            return;
        }
        // The channel index is activeSession, the same index that chose the host.
        SignalingChannel channel = channels[activeSession];
        if (!channel.connect(type, address, config.serverPort)) {
            connectionFailed("connect " + host);
        }
    }

    /** A failed attempt: report it, fall back to unregistered and try again after a backoff. */
    private void connectionFailed(String why) {
        Debug.debug1(Debug.WARN, "CM: connection failed: ", why);
        activeChannel = null;
        callManager.disable();
        idleProc.stop();
        // During or after a stop nothing is reported and no retry is armed; only the teardown
        // above runs.
        if (!running) {
            return;
        }
        observer.error(ErrorCode.NETWORK_FAILURE, why);
        setSessionState(SessionState.UNREGISTERED);
        scheduleRetry();
    }

    /**
     * Arms the timer with the current delay, then doubles the delay for the next failure up to the
     * maximum: with minimum M and maximum X the waits are M, 2M, 4M and so on until X, which then
     * repeats.
     */
    private void scheduleRetry() {
        util.cancelTimer(retryTimer);
        util.scheduleTimer(retryTimer, retryDelay);
        retryDelay <<= 1;
        if (retryDelay > Main.WIRELESS_NETWORK_FAILURE_MAX_RETRY_TIMEOUT) {
            retryDelay = Main.WIRELESS_NETWORK_FAILURE_MAX_RETRY_TIMEOUT;
        }
    }

    final class RetryTimer extends Util.Timer {
        RetryTimer() {
            name = "CoreRetryTimer";
        }

        @Override
        public void expired() {
            // An expiry after the session registered, or after a stop, does nothing.
            if (running && sessionState != SessionState.IDLE) {
                connect();
            }
        }
    }

    private void sendRegister() {
        // First name "Ann" and last name "Lee" give "Ann Lee"; only one of the two gives that one
        // alone; neither gives null.
        String displayName = null;
        if (config.firstname != null || config.lastname != null) {
            displayName = ((config.firstname != null) ? config.firstname : "")
                    + ((config.firstname != null && config.lastname != null) ? " " : "")
                    + ((config.lastname != null) ? config.lastname : "");
        }
        // An empty list of active calls is sent as false and null.
        int[] activeCalls = callManager.getActiveCallIds();
        // The first register after a start has flag false and count 0, the next true and 1. The
        // timestamp is updated only after the packet is built and the count raised.
        timedFlag.flag = registerCount > 0;
        timedFlag.count = registerCount;
        Network.Packet packet = protocol.buildRegisterRequest(nextSeq(), config.username, true,
                platformInfo.softwareVersion, network.getNetworkType(), config.globalToken, serviceStates,
                displayName, activeCalls.length > 0, activeCalls.length > 0 ? activeCalls : null, timedFlag);
        registerCount++;
        timedFlag.timestamp = new Date(util.getTimeMs());
        // A register that cannot be sent counts as a connection failure and leads to a backoff
        // retry.
        if (!send(packet)) {
            connectionFailed("register not sent");
        }
    }

    /** Registration and, with voice privacy, the handshake are done. */
    private void sessionEstablished() {
        Debug.debug0(Debug.STATE, "CM: session established");
        // Success clears any pending retry and restarts the backoff at the minimum for the next
        // failure.
        util.cancelTimer(retryTimer);
        retryDelay = Main.WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT;
        if (activeChannel != null) {
            activeChannel.setRegistered(true);
        }
        setSessionState(SessionState.IDLE);
        callManager.refreshState();
        idleProc.start();
        // The signaling list request goes out when the protocol version is below 11 or the
        // reported list syncer version is below v3; listCacheProtocol starts at v2, so without a
        // report the request is always sent.
        if (protocol.getProtocolVersion() < 11 || listCacheProtocol < Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V3) {
            // List syncer v2: rows changed since the stored token come over signaling.
            send(protocol.buildListRequest(nextSeq(), listCache.getToken()));
        }
        messageManager.kick();
        listManager.kick();
    }

    /**
     * Starts at v2 and changes only with a list syncer sub-protocol report; a stop does not reset
     * it.
     */
    private int listCacheProtocol = Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V2;

    private void doStop(boolean logout) {
        Debug.debug1(Debug.STATE, "CM: stop, logout=", Boolean.toString(logout));
        // DEREGISTERING appears only for a logout from a registered session; every stop ends in
        // STOPPED.
        if (sessionState == SessionState.IDLE && logout) {
            setSessionState(SessionState.DEREGISTERING);
        }
        // The retry timer and the pending resolution are cancelled first, so neither a late retry
        // nor a late address can start a new connection.
        util.cancelTimer(retryTimer);
        if (resolvingHost != null) {
            network.cancelResolveHostname(resolvingHost);
            resolvingHost = null;
        }
        idleProc.stop();
        callManager.reset();
        callManager.disable();
        for (int i = 0; i < channels.length; i++) {
            channels[i].disconnect();
        }
        activeChannel = null;
        // The next start begins on the primary server.
        activeSession = PRIMARY_SESSION;
        // Only the message manager gets the logout flag; the other HTTP managers just lose their
        // current transaction.
        messageManager.reset(logout);
        messageManager.cancelTransaction();
        listManager.cancelTransaction();
        configUpdater.cancelTransaction();
        listCache.stop();
        if (location != null) {
            location.stopTracking();
        }
        // Resetting the count makes the next register a first one again; running is cleared last,
        // after the whole teardown.
        registerCount = 0;
        running = false;
        setSessionState(SessionState.STOPPED);
    }

    /** Replaces the configuration and registers again with it. */
    private void configurationReceived(Configuration configuration) {
        // The observer stores the configuration before it is applied, and the session then
        // reconnects to the primary server even when it was registered.
        observer.storeUserConfiguration(configuration);
        applyConfiguration(configuration);
        activeSession = PRIMARY_SESSION;
        connect();
    }

    /**
     * Opens the key agreement with our ECDH public key, signed by ECDSA into r and s of
     * ECDSA_SIGNATURE_SIZE_BYTES each; status is the joinId from the register answer. With no key
     * or a failed signature the observer hears KEY_AGREE_FAILED, then NETWORK_FAILURE from
     * connectionFailed, and a retry is armed.
     */
    private void startKeyAgreement(int status) {
        byte[] ecdh = vp.getEcDhPublicKey();
        byte[] r = new byte[Protocol.ECDSA_SIGNATURE_SIZE_BYTES];
        byte[] s = new byte[Protocol.ECDSA_SIGNATURE_SIZE_BYTES];
        if (ecdh == null || !vp.ecdsaSignData(ecdh, r, s)) {
            observer.error(ErrorCode.KEY_AGREE_FAILED, "no key to sign");
            connectionFailed("key agreement");
            return;
        }
        setSessionState(SessionState.AUTHENTICATING);
        send(protocol.buildKeyAgreement(status, protocol.getUid(), ecdh, r, s));
    }

    /*
     * ============================ listeners ============================
     */

    final class ChannelListener implements SignalingChannel.SessionCallback {
        private final int session;

        ChannelListener(int session) {
            this.session = session;
        }

        @Override
        public void onConnected() {
            Debug.debug1(Debug.STATE, "CM: signaling connected, session ", Integer.toString(session));
            // The connected channel becomes active, and the protocol and handshake state are reset
            // before the first register, so nothing from an earlier connection carries over.
            activeChannel = channels[session];
            protocol.reset(platformInfo, vp != null);
            clientChallenge = null;
            challengeFailed = false;
            sendRegister();
        }

        @Override
        public void onDisconnected() {
            Debug.debug1(Debug.WARN, "CM: signaling lost, session ", Integer.toString(session));
            // Losing a channel other than the active session's, such as the standby one, is only
            // logged.
            if (session == activeSession) {
                connectionFailed("signaling channel lost");
            }
        }

        @Override
        public void onPacket(Network.Packet packet) {
            // Any packet from the server counts as contact for idle supervision, before the
            // protocol parses it.
            idleProc.onServerContact();
            protocol.processMessage(packet, channels[session]);
        }
    }

    /** The listeners of the signaling protocol; the method names follow EpttProtocol's. */
    final class ProtocolListener implements EpttProtocol.SecurityListener, EpttProtocol.GroupListener,
            EpttProtocol.ListRowListener {

        /* --- session --- */

        @Override
        public void onSessionReset() {
            Debug.debug0(Debug.WARN, "CM: server reset the session");
            // The state reset is queued to run after this callback, while the uid is set to the
            // reset value and, if a channel is active, the register goes out now.
            eventQueue.enqueue(new ResetStateTask(CoreMain.this));
            protocol.setUid(Protocol.UID_SESSION_RESET_VALUE);
            if (activeChannel != null) {
                sendRegister();
            }
        }

        @Override
        public void onSoftwareUpgrade(int version) {
            observer.softwareUpgradeAvailable(version);
        }

        /**
         * A recovery channel becomes active at once without reconnecting. With none and a second
         * server configured, the sessions swap and connect starts over on the other server;
         * otherwise nothing changes.
         */
        @Override
        public void onRedundancyStatus(int type, SignalingChannel recovery) {
            Debug.debug2(Debug.STATE, "CM: redundancy type ", Integer.toString(type), recovery != null ? " primary" : " standby");
            if (recovery != null) {
                activeChannel = recovery;
            } else if (config != null && config.serverNameB != null) {
                // This server is the standby one: move to the other server.
                activeSession = (activeSession == PRIMARY_SESSION) ? STANDBY_SESSION : PRIMARY_SESSION;
                connect();
            }
        }

        /* --- security --- */

        @Override
        public void onSubProtocolVersion(int subProtocol, int version) {
            // The list syncer version goes to the list cache and the call manager, and
            // sessionEstablished also uses it to decide whether lists are requested over
            // signaling.
            if (subProtocol == Protocol.SUB_PROTOCOL_LIST_SYNCER) {
                listCacheProtocol = version;
                listCache.setProtocolVersion(version);
                callManager.setProtocolVersion(version);
            } else if (subProtocol == Protocol.SUB_PROTOCOL_VOICE_PRIVACY && vp != null) {
                vp.setVoicePrivacyVersion(version);
            }
        }

        /**
         * The registration answer: status is one of Protocol.REGISTER_STATUS_*.
         */
        @Override
        public void onGroupCallState(int status, int joinId, int uid, boolean flag, boolean uidChanged,
                                     int maxUserCalls, int callCount) {
            Debug.debug3(4, "CM: RegisterAck status=", Integer.toString(status), " uid=", Integer.toString(uid));
            switch (status) {
                // maxUserCalls applies only when above 0, and a changed uid queues a state reset.
                // With a voice privacy module and no encryption yet, the key agreement must finish
                // before the session counts as established.
                case Protocol.REGISTER_STATUS_GOOD:
                    protocol.setUid(uid);
                    if (maxUserCalls > 0) {
                        callManager.setMaxCalls(maxUserCalls);
                    }
                    if (uidChanged) {
                        eventQueue.enqueue(new ResetStateTask(CoreMain.this));
                    }
                    if (vp != null && !protocol.isEncrypted()) {
                        startKeyAgreement(joinId);
                    } else {
                        sessionEstablished();
                    }
                    break;
                // Refusals without retry (authentication, invalid software, untrusted, voice
                // privacy required, subscription timeout) leave the session UNREGISTERED until
                // something calls connect again. Busy, failed key agreement, standby without a
                // second server and unknown codes back off and retry.
                case Protocol.REGISTER_STATUS_AUTH_FAIL:
                    registrationRefused(ErrorCode.AUTH_FAILURE, "authentication failed", false);
                    break;
                case Protocol.REGISTER_STATUS_BUSY:
                    registrationRefused(ErrorCode.SERVER_BUSY, "server busy", true);
                    break;
                case Protocol.REGISTER_STATUS_CONFIG_UPDATE:
                    requestConfiguration();
                    break;
                case Protocol.REGISTER_STATUS_INVALID_SOFTWARE:
                    registrationRefused(ErrorCode.SOFTWARE_INVALID, "software invalid", false);
                    break;
                case Protocol.REGISTER_STATUS_UNTRUSTED:
                    registrationRefused(ErrorCode.UNTRUSTED, "untrusted", false);
                    break;
                case Protocol.REGISTER_STATUS_KEY_AGREE_FAILED:
                    registrationRefused(ErrorCode.KEY_AGREE_FAILED, "key agreement failed", true);
                    break;
                case Protocol.REGISTER_STATUS_VP_REQUIRED:
                    registrationRefused(ErrorCode.VP_REQUIRED, "voice privacy required", false);
                    break;
                case Protocol.REGISTER_STATUS_SUB_TIMEOUT:
                    // The subscription has run out: no registration until it is renewed.
                    registrationRefused(ErrorCode.SUBSCRIPTION_TIMEOUT, "subscription timeout", false);
                    break;
                // The register is simply sent again on the same channel.
                case Protocol.REGISTER_STATUS_PROTOCOL_VERSIONS_NOT_RECEIVED:
                    sendRegister();
                    break;
                // Standby answer: move to the other server when one is configured.
                case Protocol.REGISTER_STATUS_STANDBY:
                    if (config.serverNameB != null) {
                        activeSession = (activeSession == PRIMARY_SESSION) ? STANDBY_SESSION : PRIMARY_SESSION;
                        connect();
                    } else {
                        registrationRefused(ErrorCode.SERVER_BUSY, "server on standby", true);
                    }
                    break;
                default:
                    registrationRefused(ErrorCode.STARTUP_FAILURE, "register status " + status, true);
                    break;
            }
        }

        /**
         * Shared teardown for a refused registration or a failed handshake; unlike
         * connectionFailed it does not check running, so it always reports to the observer.
         */
        private void registrationRefused(int error, String text, boolean retry) {
            for (int i = 0; i < channels.length; i++) {
                channels[i].disconnect();
            }
            activeChannel = null;
            callManager.disable();
            idleProc.stop();
            observer.error(error, text);
            setSessionState(SessionState.UNREGISTERED);
            if (retry) {
                scheduleRetry();
            }
        }

        @Override
        public void onChallenge(int joinId, int uid, byte[] nonceServer) {
            setSessionState(SessionState.AUTHENTICATING);
            byte[] response = observer.getChallengeResponse(joinId, uid, nonceServer);
            if (response == null) {
                registrationRefused(ErrorCode.AUTH_FAILURE, "no challenge response", false);
                return;
            }
            send(protocol.buildAuthResponse(joinId, uid, response));
        }

        @Override
        public void onKeyAgreement(int joinId, int sessionUid, byte[] ea, byte[] na, byte[] nb) {
            // Derives the keys from the server's values, turns signing on for the active channel,
            // then sends our own signed challenge; clientChallenge is kept for
            // onChallengeResponse.
            if (!vp.keyAgreement(ea, na, nb, PRIMARY_SESSION, true)) {
                registrationRefused(ErrorCode.KEY_AGREE_FAILED, "key agreement failed", true);
                return;
            }
            if (activeChannel != null) {
                activeChannel.setSigning(true);
            }
            clientChallenge = vp.generateChallenge();
            byte[] r = new byte[Protocol.ECDSA_SIGNATURE_SIZE_BYTES];
            byte[] s = new byte[Protocol.ECDSA_SIGNATURE_SIZE_BYTES];
            if (clientChallenge == null || !vp.ecdsaSignData(clientChallenge, r, s)) {
                registrationRefused(ErrorCode.SECURITY_ERROR, "challenge not signed", true);
                return;
            }
            send(protocol.buildChallengeResponse(joinId, sessionUid, clientChallenge, r, s));
        }

        @Override
        public void onNamedInfo(String name) {
            Debug.debug1(Debug.STATE, "CM: server info ", name);
            serverInfo = name;
        }

        /**
         * The server's signature over our challenge, as r and s. One that does not verify fails
         * the authentication.
         */
        @Override
        public void onChallengeResponse(byte[] r, byte[] s) {
            // A response outside a handshake is ignored.
            if (clientChallenge == null) {
                Debug.debug0(Debug.WARN, "CM: challenge response without a challenge");
                return;
            }
            // The failure is only recorded here; onChallengeAck turns it into a refusal.
            if (!vp.verifyChallengeResponse(clientChallenge, r, s)) {
                Debug.debug0(Debug.ERROR, "CM: server signature over the challenge failed");
                challengeFailed = true;
            }
        }

        @Override
        public void onSecurityReset() {
            clientChallenge = null;
            challengeFailed = false;
        }

        @Override
        public void onMaxCallsChanged(int maxCalls) {
            callManager.setMaxCalls(maxCalls);
        }

        /** The Authenticate answer closes the handshake. */
        @Override
        public void onChallengeAck(int status, int uid, byte[] signature) {
            // Both the ack status and our own check of the server's signature must pass; either
            // failure refuses with a retry.
            if (status != Protocol.REGISTER_STATUS_GOOD || challengeFailed) {
                registrationRefused(ErrorCode.SECURITY_ERROR, "authentication failed", true);
                return;
            }
            sessionEstablished();
        }

        /** Subscription timeout IE. */
        @Override
        public void onNonce(int timeout) {
            observer.subscriptionTimeout(timeout);
        }

        /** Feature supported IE. */
        @Override
        public void onFeatureSupported(int feature) {
            observer.featureSupported(feature);
        }

        /* --- idle signaling --- */

        /** Server IdleUpdate: answer with our location. */
        @Override
        public void onIdleUpdate(SignalingChannel channel, int status) {
            // Answered on the channel the update came from; the location is null while location
            // service is off or no source is registered.
            send(channel, protocol.buildIdleUpdateAck(status, protocol.getUid(), currentLocation()));
        }

        /** Server ConfigUpdate: acknowledge, then fetch the configuration from url. */
        @Override
        public void onConfigUpdate(SignalingChannel channel, int status, String url) {
            // The ack goes out before the fetch. An empty URL falls back to the provisioned
            // configuration URL, which also moves the state to CONFIG_UPDATE; a given URL is
            // fetched without a state change.
            send(channel, protocol.buildConfigUpdateAck(status));
            if (url == null || url.length() == 0) {
                requestConfiguration();
                return;
            }
            configUpdater.requestConfigUpdate(url, deviceToken(), true);
        }

        /** Message notify IE. */
        @Override
        public void onMessageNotify(int messageId, int messageType) {
            messageManager.onMessageNotification(messageId, messageType);
        }

        @Override
        public void onListVersion(int idMap, int id, int version) {
            // Contacts and groups pass the list type as both type and id; group member lists use
            // the announced group id; other list ids are ignored.
            if (idMap == Protocol.LIST_TYPE_CONTACT || idMap == Protocol.LIST_TYPE_GROUP) {
                listCache.requestList(idMap, idMap, version);
            } else if (idMap == Protocol.LIST_TYPE_GROUP_LIST_BASE) {
                listCache.requestList(Protocol.LIST_TYPE_GROUP_LIST_BASE, id, version);
            }
        }

        @Override
        public void onGroupPresenceAck(int status, int uid, int groupCount, int[] presence, int[] selected,
                                       int listVersion, int presenceListVersion) {
            // Searches the cached member lists for one whose id equals uid; presence for an id
            // with no cached list is dropped.
            GroupMemberList members = null;
            for (java.util.Enumeration e = memberLists.elements(); e.hasMoreElements(); ) {
                GroupMemberList l = (GroupMemberList) e.nextElement();
                if (l.id == uid) {
                    members = l;
                    break;
                }
            }
            if (members == null) {
                Debug.debug1(Debug.WARN, "CM: presence for unknown group ", Integer.toString(uid));
                return;
            }
            // A list version newer than the cached one triggers a fetch, but presence is still
            // applied to the current entries, by position.
            if (listVersion >= 0 && listVersion > members.version) {
                listCache.requestList(Protocol.LIST_TYPE_GROUP_LIST_BASE, members.id, listVersion);
            }
            // Only the first min(groupCount, number of entries) positions change: with 5 entries
            // and groupCount 3, entries 0 to 2 are updated.
            for (int i = 0; i < groupCount && members.entries != null && i < members.entries.length; i++) {
                GroupMemberList.Entry entry = members.getEntry(i);
                if (entry != null) {
                    entry.presence = presence[i];
                }
            }
            observer.presenceUpdate(members);
        }

        @Override
        public void onContactsUpdate(int count, int[] presence) {
            if (contactList == null) {
                return;
            }
            // Presence is copied by list position, up to the smaller of count and the array
            // length, and the observer then gets the whole list.
            for (int i = 0; i < count && i < presence.length; i++) {
                ContactList.Entry entry = contactList.getEntry(i);
                if (entry != null) {
                    entry.presence = presence[i];
                }
            }
            observer.presenceUpdate(contactList);
        }

        /** Sent message state notify IE: refresh the delivery states. */
        @Override
        public void onSentMessageStateNotify() {
            messageManager.refreshStatusList();
        }

        /** Server Ping: answer with PingAck. */
        @Override
        public void onPing(SignalingChannel channel, int status) {
            idleProc.onServerContact();
            send(channel, protocol.buildPingAck(status));
        }

        /** IdleUpdateAck. */
        @Override
        public void onIdleUpdateAck(int status) {
            idleProc.onIdleUpdateAck(status);
        }

        @Override
        public void onGroupFlags(int count, int[] flags) {
            if (groupList == null) {
                return;
            }
            // Group flags are stored in each entry's presence field, by position.
            for (int i = 0; i < count && i < flags.length; i++) {
                GroupList.Entry entry = groupList.getEntry(i);
                if (entry != null) {
                    entry.presence = flags[i];
                }
            }
            observer.presenceUpdate(groupList);
        }

        @Override
        public boolean[] getContactDndFlags() {
            return dndFlags(contactList);
        }

        @Override
        public boolean[] getGroupDndFlags() {
            return dndFlags(groupList);
        }

        /* --- list rows --- */

        /** ListComplete: the server's list token closes the batch. */
        @Override
        public void onListComplete(int status, int token) {
            // The token goes to the cache first; the ack then carries the current DnD flags and
            // list versions, so both pending flags are cleared.
            listCache.onTokenReceived(token);
            send(protocol.buildListCompleteAck(status, token, dndFlags(contactList), listVersion(contactList),
                    dndFlags(groupList), listVersion(groupList)));
            contactDndPending = false;
            groupDndPending = false;
        }

        /**
         * Rows from a ListRows message are acknowledged after queueing; rows from an update are
         * queued without an ack.
         */
        @Override
        public void onRowsReceived(int status, EpttProtocol.ListRowListener.ListRow[] rows) {
            listCache.queueRows(swapRows(rows));
            send(protocol.buildListRowAck(status));
        }

        @Override
        public void onRowsUpdated(EpttProtocol.ListRowListener.ListRow[] rows) {
            listCache.queueRows(swapRows(rows));
        }
    }

    /**
     * The protocol fills rowId with the add/drop code and rowType with the list id; the list
     * cache reads them the other way round.
     */
    private static EpttProtocol.ListRowListener.ListRow[] swapRows(EpttProtocol.ListRowListener.ListRow[] rows) {
        // Swaps in place and returns the same array: a row with rowId 1 and rowType 7 leaves with
        // rowId 7 and rowType 1.
        for (int i = 0; i < rows.length; i++) {
            int listId = rows[i].rowType;
            rows[i].rowType = rows[i].rowId;
            rows[i].rowId = listId;
        }
        return rows;
    }

    private static boolean[] dndFlags(List list) {
        if (list == null || list.entries == null) {
            return null;
        }
        // One flag per entry position, with false for a null entry: entries on, null, off give
        // true, false, false.
        boolean[] flags = new boolean[list.entries.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = list.entries[i] != null && list.entries[i].isDndOn();
        }
        return flags;
    }

    private static int listVersion(List list) {
        // A missing list reports version 0.
        return (list != null) ? list.version : 0;
    }

    private LocationInfo currentLocation() {
        // Null without a source or while location service is off; otherwise the source's current
        // fix.
        if (location == null || serviceStates.location == Protocol.LOCATION_SERVICE_STATE_OFF) {
            return null;
        }
        return location.getCurrentLocation(false);
    }

    /**
     * The registered-idle signaling. It answers the server's pings, sends idle updates that carry
     * the location and the DnD flags, sends presence updates, and supervises the channel: when
     * the server has been silent for a read timeout it probes with an idle update, and a second
     * silent period ends the session so that it registers again.
     */
    final class IdleProcessor {
        private final SupervisionTimer supervisionTimer = new SupervisionTimer();
        /**
         * Time of the last packet, ping or ack from the server, in util's milliseconds.
         */
        private long lastServerContact = 0;
        /**
         * An idle update went out as a probe and no server contact has come since; a silent check
         * while this is set ends the session.
         */
        private boolean probeOutstanding = false;
        /**
         * An idle update was skipped because the floor was busy; flushPending sends it later.
         */
        private boolean updatePending = false;
        /**
         * Location samples counted since the last report period was reached.
         */
        private int locationSamples = 0;

        final class SupervisionTimer extends Util.Timer {
            SupervisionTimer() {
                name = "IdleSupervisionTimer";
            }

            @Override
            public void expired() {
                supervise();
            }
        }

        /**
         * Begins supervision with a fresh contact time and one check per read timeout, and sends
         * the first idle update right away.
         */
        void start() {
            probeOutstanding = false;
            lastServerContact = util.getTimeMs();
            util.scheduleTimer(supervisionTimer, Main.NETWORK_TCP_SOCKET_READ_TIMEOUT);
            sendIdleUpdate();
        }

        /**
         * Only supervision stops; updatePending and locationSamples keep their values until reset
         * clears them.
         */
        void stop() {
            util.cancelTimer(supervisionTimer);
            probeOutstanding = false;
        }

        /** Forgets the outstanding exchange and, when registered, sends a fresh idle update. */
        void reset() {
            probeOutstanding = false;
            updatePending = false;
            locationSamples = 0;
            if (sessionState == SessionState.IDLE) {
                util.cancelTimer(supervisionTimer);
                start();
            }
        }

        /** Sends an idle update that the server must answer before the next supervision check. */
        void probe() {
            if (floorBusy) {
                return;
            }
            probeOutstanding = true;
            // Backdating the last contact by a full timeout makes the next supervision check see
            // the server as silent, and with probeOutstanding set that check ends the session
            // unless the server answers first; a probe therefore gets at most one timer period.
            lastServerContact = util.getTimeMs() - Main.NETWORK_TCP_SOCKET_READ_TIMEOUT;
            sendIdleUpdate();
        }

        void onServerContact() {
            lastServerContact = util.getTimeMs();
            probeOutstanding = false;
        }

        void onIdleUpdateAck(int status) {
            Debug.debug1(Debug.DEBUG, "CM: IdleUpdateAck ", Integer.toString(status));
            onServerContact();
        }

        /**
         * Example with read timeout T: started at 0 with contact at 0.5T, the check at T sees 0.5T
         * and does nothing; the check at 2T sees 1.5T and probes; with no answer, the check at 3T
         * ends the session. The timer is re-armed except after leaving IDLE or ending the session.
         */
        private void supervise() {
            if (sessionState != SessionState.IDLE) {
                return;
            }
            long silent = util.getTimeMs() - lastServerContact;
            if (silent >= Main.NETWORK_TCP_SOCKET_READ_TIMEOUT) {
                if (probeOutstanding) {
                    connectionFailed("server silent for " + silent + " ms");
                    return;
                }
                probeOutstanding = true;
                sendIdleUpdate();
            }
            util.scheduleTimer(supervisionTimer, Main.NETWORK_TCP_SOCKET_READ_TIMEOUT);
        }

        /** Sends an IdleUpdate with the location and any pending DnD flags. */
        void sendIdleUpdate() {
            // Skipped outside IDLE; during a busy floor the update is only marked pending.
            if (sessionState != SessionState.IDLE) {
                return;
            }
            if (floorBusy) {
                updatePending = true;
                return;
            }
            updatePending = false;
            // DnD flags are included only when pending, otherwise null. The pending flags clear
            // only when the packet is sent, so after a failed send they ride along in the next
            // update.
            boolean[] contactFlags = contactDndPending ? dndFlags(contactList) : null;
            boolean[] groupFlags = groupDndPending ? dndFlags(groupList) : null;
            Network.Packet packet = protocol.buildIdleUpdate(nextSeq(), protocol.getUid(), currentLocation(),
                    contactFlags, listVersion(contactList), groupFlags, listVersion(groupList));
            if (send(packet)) {
                contactDndPending = false;
                groupDndPending = false;
            }
        }

        /** A location sample; every report period-th sample goes out in an idle update. */
        void locationChanged() {
            // Example with report period 3: the first two samples only count, and the third sends
            // an idle update and restarts the count. Without tracking enabled every sample sends
            // one; the count also resets when the update is skipped outside IDLE.
            locationSamples++;
            int period = (lctConfig != null && lctConfig.isEnabled()) ? lctConfig.getReportPeriod() : 1;
            if (locationSamples >= period) {
                locationSamples = 0;
                sendIdleUpdate();
            }
        }

        /**
         * Called when the floor frees or the call manager returns to idle; sends nothing unless an
         * update was deferred.
         */
        void flushPending() {
            if (updatePending) {
                sendIdleUpdate();
            }
        }

        void updatePresence() {
            // A failed send reports UPDATE_PRESENCE_FAILURE, with no retry.
            if (!send(protocol.buildUpdatePresence(nextSeq()))) {
                observer.error(ErrorCode.UPDATE_PRESENCE_FAILURE, "updatePresence");
            }
        }
    }

    final class LocationObserver implements Location.Observer {
        @Override
        public void locationUpdate(final LocationInfo info) {
            // Location callbacks move onto the event queue, and a null update is ignored there.
            eventQueue.enqueue(new Task("LocationUpdate") {
                @Override
                public void process() {
                    if (info != null) {
                        idleProc.locationChanged();
                    }
                }
            });
        }
    }

    final class NetworkListener implements Network.Listener {
        @Override
        public void networkChanged() {
            eventQueue.enqueue(new Task("NetworkChanged") {
                @Override
                public void process() {
                    // Nothing happens before a start or without a configuration. States other than
                    // IDLE, UNREGISTERED and the three offline ones, such as REGISTERING, are left
                    // alone.
                    if (!running || config == null) {
                        return;
                    }
                    if (sessionState == SessionState.IDLE) {
                        // The link changed under an open channel: probe it, so that a dead
                        // channel is found by the supervision and registered again.
                        idleProc.probe();
                    } else if (sessionState == SessionState.UNREGISTERED
                            || sessionState == SessionState.NETWORK_OFFLINE
                            || sessionState == SessionState.NETWORK_OFFLINE_VOICECALL
                            || sessionState == SessionState.NETWORK_OFFLINE_RADIO_OFF) {
                        connect();
                    }
                }
            });
        }

        @Override
        public void lowerLayerDown(final int reason) {
            // Tears down as a failure would, but cancels the retry timer and reports no error, so
            // nothing reconnects until the lower layer is back or the network changes. The reason
            // picks the offline state, and any other reason gives plain NETWORK_OFFLINE.
            eventQueue.enqueue(new Task("LowerLayerDown") {
                @Override
                public void process() {
                    if (!running) {
                        return;
                    }
                    for (int i = 0; i < channels.length; i++) {
                        channels[i].disconnect();
                    }
                    activeChannel = null;
                    callManager.disable();
                    idleProc.stop();
                    util.cancelTimer(retryTimer);
                    int state = SessionState.NETWORK_OFFLINE;
                    if (reason == Network.Listener.Reason.NETWORK_OFFLINE_VOICECALL) {
                        state = SessionState.NETWORK_OFFLINE_VOICECALL;
                    } else if (reason == Network.Listener.Reason.NETWORK_OFFLINE_RADIO_OFF) {
                        state = SessionState.NETWORK_OFFLINE_RADIO_OFF;
                    }
                    setSessionState(state);
                }
            });
        }

        @Override
        public void lowerLayerUp() {
            eventQueue.enqueue(new Task("LowerLayerUp") {
                @Override
                public void process() {
                    // The observer hears of this even when the core is not running. A running,
                    // configured session that is not IDLE reconnects at once with the backoff
                    // reset, and the HTTP managers are kicked either way.
                    observer.lowerLayerUp();
                    if (running && config != null && sessionState != SessionState.IDLE) {
                        retryDelay = Main.WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT;
                        connect();
                    }
                    messageManager.kick();
                    listManager.kick();
                }
            });
        }

        @Override
        public void addressForHostname(final String hostname, final int type, final byte[] address) {
            // Resolver answers are handled on the queue thread, where onAddress drops those for
            // names no longer pending.
            eventQueue.enqueue(new Task("AddressForHostname") {
                @Override
                public void process() {
                    onAddress(hostname, type, address);
                }
            });
        }
    }

    final class CallCallbacks implements CallManagerImpl.Callbacks {
        /** 0 leaves the decision to the call manager's observer. */
        @Override
        public int getAcceptPolicy() {
            // Any session state other than IDLE gives -1.
            return (sessionState == SessionState.IDLE) ? 0 : -1;
        }

        @Override
        public void onStateChanged(int state) {
            Debug.debug1(Debug.STATE, "CM: call manager state ", Integer.toString(state));
            // A call manager back in IDLE lets a deferred idle update go out.
            if (state == CallManagerState.IDLE) {
                idleProc.flushPending();
            }
        }

        @Override
        public void onFatalError(ErrorReport.Details.Severity severity) {
            Debug.debug1(Debug.ERROR, "CM: call error ", severity);
            // Only FATAL severity is reported as FATAL_ERROR and any other as CALL_INVALID; the
            // session is not torn down in either case.
            if (severity == ErrorReport.Details.Severity.FATAL) {
                observer.error(ErrorCode.FATAL_ERROR, String.valueOf(severity));
            } else {
                observer.error(ErrorCode.CALL_INVALID, String.valueOf(severity));
            }
        }

        /** While a floor is busy idle updates wait, so signaling stays free for the call. */
        @Override
        public void onFloorChanged(boolean busy) {
            floorBusy = busy;
            if (!busy) {
                idleProc.flushPending();
            }
        }
    }

    final class ListCacheObserver implements ListCache.ListCacheListener {
        @Override
        public void onListLoaded(List list) {
            // Contact and group lists are kept by type for DnD flags, presence and group names,
            // and member lists by group id, with a newer one replacing the older; every loaded
            // list goes to the observer.
            if (list.type == Protocol.LIST_TYPE_CONTACT) {
                contactList = (ContactList) list;
            } else if (list.type == Protocol.LIST_TYPE_GROUP) {
                groupList = (GroupList) list;
            } else if (list instanceof GroupMemberList) {
                memberLists.put(Integer.valueOf(((GroupMemberList) list).id), list);
            }
            observer.listData(list);
        }

        @Override
        public void onListError(int error, int type, int gid) {
            // An error value of 0 for the contact or group list is reported as that list being
            // empty; every other case is reported as LIST_SYNC_FAILURE, with the type and group id
            // in the text.
            int code = ErrorCode.LIST_SYNC_FAILURE;
            if (error == 0 && type == Protocol.LIST_TYPE_CONTACT) {
                code = ErrorCode.CONTACT_LIST_EMPTY;
            } else if (error == 0 && type == Protocol.LIST_TYPE_GROUP) {
                code = ErrorCode.GROUP_LIST_EMPTY;
            }
            observer.error(code, "list " + type + ":" + gid);
        }

        @Override
        public void onStateChanged(int state) {
            Debug.debug1(Debug.DEBUG, "CM: list cache state ", Integer.toString(state));
        }
    }

    /** What the HTTP managers need from the session: signing and the password. */
    final class TransportSession implements ContactListManager.Session {
        @Override
        public boolean isReady() {
            // The HTTP managers count the session as ready only with voice privacy, an encrypted
            // protocol and a registered session.
            return vp != null && protocol.isEncrypted() && sessionState == SessionState.IDLE;
        }

        @Override
        public String getToken() {
            // The token they use is the observer's password, fetched on each call.
            return observer.getPassword();
        }
    }

    final class ConfigCallback implements ConfigUpdater.ConfigUpdateCallback {
        @Override
        public String getDeviceToken() {
            return deviceToken();
        }

        @Override
        public void onError(int errorId, String sessionId) {
            // One error id maps to CONFIG_UPDATE_FAILURE_NO_DATA and every other id to the timeout
            // code. The state falls back to UNREGISTERED only when a provisioning, config update
            // or sign-in step was waiting, so a failed update from a registered session stays
            // IDLE.
            Debug.debug2(Debug.ERROR, "CM: config update error ", Integer.toString(errorId), sessionId);
            observer.error(errorId == 6 ? ErrorCode.CONFIG_UPDATE_FAILURE_NO_DATA
                    : ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT, sessionId);
            if (sessionState == SessionState.PROVISION || sessionState == SessionState.CONFIG_UPDATE
                    || sessionState == SessionState.USER_AUTHENTICATION) {
                setSessionState(SessionState.UNREGISTERED);
            }
        }

        @Override
        public void onServerError(int errorCode, String userMsg) {
            Debug.debug2(Debug.ERROR, "CM: config server error ", Integer.toString(errorCode), userMsg);
            // Same fallback rule as onError; one server code maps to
            // CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED, all others to
            // CONFIG_UPDATE_FAILURE_INTERNAL.
            observer.error(errorCode == 3 ? ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED
                    : ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL, userMsg);
            if (sessionState == SessionState.PROVISION || sessionState == SessionState.CONFIG_UPDATE
                    || sessionState == SessionState.USER_AUTHENTICATION) {
                setSessionState(SessionState.UNREGISTERED);
            }
        }

        @Override
        public void onConfigReceived(Configuration configuration) {
            // Stored, applied, and followed by a fresh connection to the primary server.
            configurationReceived(configuration);
        }

        /** The server wants the user to sign in first; the grant code comes back by setGrantCode. */
        @Override
        public void onOauthConfig(Configuration configuration) {
            // Sign-in flow: the observer gets oauthUrl and the client id, setGrantCode exchanges
            // the code, onAccessToken asks for the configuration with the token, and
            // onConfigReceived applies it.
            oauthConfig = configuration.oauthConfig;
            setSessionState(SessionState.USER_AUTHENTICATION);
            observer.userAuthenticationRequired(oauthConfig.oauthUrl, platformInfo.clientId);
        }

        @Override
        public void onAccessToken(OauthAccessToken token) {
            // The token is used only while the OAuth config still has a configuration URL and the
            // token carries an access token; otherwise the session drops to UNREGISTERED.
            if (oauthConfig == null || oauthConfig.configUrl == null || token.access_token == null) {
                observer.error(ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID, "access token");
                setSessionState(SessionState.UNREGISTERED);
                return;
            }
            setSessionState(SessionState.CONFIG_UPDATE);
            configUpdater.requestAccessTokenConfig(oauthConfig.configUrl, deviceToken(), token.access_token);
        }

        @Override
        public void onProvisionInfo(Configuration.ProvisionInfo info) {
            // After activation the provision data is kept, handed to the observer to store and
            // used at once to fetch the configuration.
            provisionInfo = info;
            observer.storeProvisionConfiguration(info);
            requestConfiguration();
        }
    }

    /**
     * Answers location requests from what the core knows: this device's own position, named by
     * its user name.
     */
    final class LocationManagerImpl implements LocationManager {
        /**
         * Separate from the core observer; while it is null, queued requests are dropped.
         */
        private volatile LocationManager.Observer locationObserver = null;

        @Override
        public void registerObserver(LocationManager.Observer observer) {
            locationObserver = observer;
        }

        /**
         * state is 1 when a location source is registered and 0 when it is cleared.
         */
        void stateChanged(int state) {
            LocationManager.Observer o = locationObserver;
            if (o != null) {
                o.stateChange(state);
            }
        }

        @Override
        public void getLocationInformation(final boolean all, final String[] participants) {
            eventQueue.enqueue(new Task("GetLocationInformation") {
                @Override
                public void process() {
                    LocationManager.Observer o = locationObserver;
                    if (o == null) {
                        return;
                    }
                    // Only the device's own location is known. It is returned when all is true or
                    // the configured user name is among participants, and an empty array is
                    // returned when it is not wanted or there is no current fix; no source or no
                    // configuration gives LOCATION_MANAGEMENT_FAILURE instead.
                    if (location == null || config == null) {
                        o.error(ErrorCode.LOCATION_MANAGEMENT_FAILURE, "location unavailable");
                        return;
                    }
                    boolean wanted = all;
                    // Stops at the first participant equal to the configured user name.
                    for (int i = 0; !wanted && participants != null && i < participants.length; i++) {
                        wanted = config.username != null && config.username.equals(participants[i]);
                    }
                    LocationInfo own = location.getCurrentLocation(true);
                    if (!wanted || own == null) {
                        o.results(new NamedLocationInfo[0]);
                        return;
                    }
                    // Copies the fix field by field into a named record carrying the configured
                    // user name.
                    NamedLocationInfo named = new NamedLocationInfo();
                    named.username = config.username;
                    named.timestamp = own.timestamp;
                    named.valid = own.valid;
                    named.latitude = own.latitude;
                    named.longitude = own.longitude;
                    named.altitude = own.altitude;
                    named.heading = own.heading;
                    named.speed = own.speed;
                    named.accuracy = own.accuracy;
                    o.results(new NamedLocationInfo[]{named});
                }
            });
        }
    }

    /** Stands in until an observer registers; every event is logged and dropped. */
    static final class NullObserver implements Main.Observer {
        @Override
        public void userAuthenticationRequired(String realm, String rinstance) {
            Debug.debug1(Debug.WARN, "CM: no observer for userAuthenticationRequired ", realm);
        }

        /**
         * A null response makes onChallenge refuse registration, so challenge-based login needs a
         * registered observer.
         */
        @Override
        public byte[] getChallengeResponse(int rand, int step, byte[] challenge) {
            return null;
        }

        /**
         * A null password reaches both the support email sender and the HTTP managers' session
         * token.
         */
        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public String getProvisioningUsername() {
            return null;
        }

        @Override
        public void error(int indx, String errStr) {
            Debug.debug2(Debug.WARN, "CM: no observer for error ", Integer.toString(indx), errStr);
        }

        @Override
        public void subscriptionTimeout(int indx) {
            Debug.debug1(2, "CM: no observer for subscriptionTimeout ", Integer.toString(indx));
        }

        @Override
        public void sessionStateChange(int state) {
            Debug.debug1(Debug.DEBUG, "CM: no observer for sessionStateChange ", Integer.toString(state));
        }

        @Override
        public void serviceStateUpdate() {
            Debug.debug0(Debug.DEBUG, "CM: no observer for serviceStateUpdate");
        }

        @Override
        public void storeProvisionConfiguration(Configuration.ProvisionInfo provisionInfo) {
            Debug.debug0(Debug.WARN, "CM: no observer to store the provision configuration");
        }

        @Override
        public void storeUserConfiguration(Configuration configurationInfo) {
            Debug.debug0(Debug.WARN, "CM: no observer to store the user configuration");
        }

        @Override
        public void presenceUpdate(List list) {
            Debug.debug0(Debug.DEBUG, "CM: no observer for presenceUpdate");
        }

        @Override
        public void listData(List list) {
            Debug.debug0(Debug.DEBUG, "CM: no observer for listData");
        }

        @Override
        public void lowerLayerUp() {
            Debug.debug0(Debug.DEBUG, "CM: no observer for lowerLayerUp");
        }

        @Override
        public void featureSupported(int result) {
            Debug.debug1(Debug.DEBUG, "CM: no observer for featureSupported ", Integer.toString(result));
        }

        @Override
        public void softwareUpgradeAvailable(int flags) {
            Debug.debug1(Debug.WARN, "CM: no observer for softwareUpgradeAvailable ", Integer.toString(flags));
        }
    }
}
