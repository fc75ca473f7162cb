/*
 * Encodes outgoing EPTT signaling packets and decodes incoming ones, turning each received message
 * into calls on four listener interfaces. Builders take a packet from Network, write a one-byte
 * message id, a status or join byte and header fields, then type-length IEs, and return the packet
 * to the caller. processMessage reads the same layouts back, verifies signatures when the session
 * needs it, walks the trailing IEs and frees the packet on every exit. The instance holds session
 * state shared by both directions: the uid written into headers, the server protocol version that
 * selects V9 or V11 layouts, and the encrypted flag that buildKeyAgreement sets and reset clears.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;

public final class EpttProtocol {
    /**
     * Sizes subProtocolVersions. When the server's protocol version IE lists more sub-protocol
     * bytes than this, the extra bytes are still read but their values are dropped.
     */
    private static final int SRV_SUB_PROTOCOL_COUNT = 6;
    private static final int PROTOCOL_VERSION = 10;
    /**
     * Starts at 10, is replaced by the byte from the server's protocol version IE, and goes back
     * to 10 in reset. The code compares it against 11 to choose between V9 and V11 location IEs,
     * the register detail layout, the cancel IE form and the single-call fallback in RegisterAck.
     */
    private int protocolVersion = PROTOCOL_VERSION;
    /**
     * Holds all zeros until reset fills it with defaults. A server protocol version IE then
     * overwrites it by position, so its first byte after the version goes to slot 0, and so on.
     */
    private int[] subProtocolVersions = new int[SRV_SUB_PROTOCOL_COUNT];

    // constants for MessageControl
    private static final int MESSAGE_NET_REGISTER = 1;
    private static final int MESSAGE_NET_REGISTER_ACK = 2;
    private static final int MESSAGE_NET_TRYING = 4;
    private static final int MESSAGE_NET_CANCEL = 10;
    private static final int MESSAGE_NET_CANCEL_ACK = 11;
    private static final int MESSAGE_NET_UPDATE_PRESENCE = 16;
    private static final int MESSAGE_NET_LIST_REQUEST = 19;
    private static final int MESSAGE_NET_LIST_ROW_ACK = 20;
    private static final int MESSAGE_NET_LIST_COMPLETE = 21;
    private static final int MESSAGE_NET_LIST_COMPLETE_ACK = 22;
    private static final int MESSAGE_NET_CHALLENGE = 40;
    private static final int MESSAGE_NET_AUTH_RESPONSE = 41;
    private static final int MESSAGE_NET_CONFIG_UPDATE = 42;
    private static final int MESSAGE_NET_CONFIG_UPDATE_ACK = 43;
    private static final int MESSAGE_NET_PING = 44;
    private static final int MESSAGE_NET_PING_ACK = 45;
    private static final int MESSAGE_NET_IDLE_UPDATE = 49;
    private static final int MESSAGE_NET_IDLE_UPDATE_ACK = 50;
    private static final int MESSAGE_NET_INVITE_EX = 51;
    private static final int MESSAGE_NET_LIST_ROW_BUNDLE_EX = 52;
    private static final int MESSAGE_NET_CHALLENGE_RESPONSE = 53;
    private static final int MESSAGE_NET_KEY_AGREEMENT = 54;
    private static final int MESSAGE_NET_GRP_PRESENCE_REQ = 56;
    private static final int MESSAGE_NET_GRP_PRESENCE_ACK = 57;

    // constants for IEControl
    private static final int IE_PLATFORM_INFO = 1;
    /**
     * An IE on the wire is a length byte, then one of these type bytes, then the body. The length
     * counts the type byte and the body but not itself. For example, a List Id IE (type, id map
     * byte, 32-bit id, 16-bit version) has length 8. That is why the parsers skip an unwanted IE
     * by advancing ie_len - 1 after reading its type.
     */
    private static final int IE_SOFTWARE_UPGRADE = 2;
    private static final int IE_SESSION_RESET = 3;
    private static final int IE_SUPPORTED_VOCODER = 4;
    private static final int IE_USER_ADHOC_CALL = 6;
    private static final int IE_PHONE_DATA = 7;
    /**
     * Bodies longer than a one-byte length allows use this type. A 16-bit length follows it,
     * counting the inner type byte and the body. The parsers ignore the outer one-byte length and
     * rely on the 16-bit value.
     */
    private static final int IE_BIG = 8;
    private static final int IE_DEPR_TTL_TIMESTAMP = 9;
    private static final int IE_LIST_ROW_BUNDLE = 10;
    private static final int IE_NAMED_INFO = 11;
    private static final int IE_HMAC_SIGNATURE = 12;
    private static final int IE_DSA_SIGNATURE = 13;
    private static final int IE_USER_CHALLENGE = 14;
    private static final int IE_USER_CHALLENGE_RESPONSE = 15;
    private static final int IE_NONCE = 16;
    private static final int IE_EPHEMERAL_PUBLIC_KEY = 17;
    private static final int IE_FEATURES_SUPPORTED = 21;
    private static final int IE_MESSAGE_NOTIFY = 22;
    private static final int IE_SUBSCRIPTION_TIMEOUT = 23;
    private static final int IE_USER_GROUP_CALL_V2 = 26;
    private static final int IE_PRESENCE_CONTACTS = 27;
    private static final int IE_USER_DISPLAY_NAME = 29;
    private static final int IE_NETWORK_INFO = 30;
    private static final int IE_LOCATION_TRACKING_CONFIG = 31;
    private static final int IE_TIMESTAMP = 32;
    private static final int IE_CALL_TIMERS = 33;
    private static final int IE_DATA_DESC = 34;
    private static final int IE_GROUP_STATUS = 35;
    private static final int IE_CONTACTS_DND = 36;
    private static final int IE_GROUPS_DND = 37;
    private static final int IE_USER_CALL_TYPE = 38;
    private static final int IE_SERVICE_STATE = 41;
    private static final int IE_AS_NAME = 42;
    private static final int IE_ADHOC_BROADCAST_CALL = 45;
    private static final int IE_SENT_MESSAGE_STATE_NOTIFY = 46;
    private static final int IE_USER_CANCEL_CALL_V2 = 47;
    private static final int IE_MAX_USER_CALLS = 48;
    private static final int IE_USER_CANCEL_LIST = 49;
    private static final int IE_USER_PROTOCOL_VERSION = 51;
    private static final int IE_LIST_ID = 52;
    private static final int IE_PRESENCE_CONTACTS_V11 = 53;
    private static final int IE_USER_GROUP_CALL_V11 = 54;
    private static final int IE_REDUNDANCY_STATUS = 55;
    private static final int IE_TIMED_FLAG = 56;
    private static final int IE_USER_ID = 57;

    /**
     * Holds the reset value until setUid runs. Most headers write it as 16 bits, while the User Id
     * IE writes it as 32 bits. RegisterAck, Challenge, ChallengeResponse and KeyAgreement compare
     * the received session uid against it, but none of them changes it.
     */
    private int uid = Protocol.UID_SESSION_RESET_VALUE;
    /**
     * Set only by reset. buildRegisterRequest reads it when it sends the platform info IE, so
     * reset must run before a detailed registration.
     */
    private PlatformInfo platformInfo = null;
    /**
     * None of the four listeners is checked for null before use. Each one must be set before a
     * message or IE that reaches it arrives, and before buildKeyAgreement or a detailed
     * registration is built.
     */
    private SecurityListener securityListener = null;
    private GroupListener groupListener = null;
    private CallListener callListener = null;
    private ListRowListener listRowListener = null;

    /**
     * Supplies packets to every builder and takes them back in processMessage's finally block and
     * when a location IE fails to encrypt.
     */
    private Network network;
    private Util util;
    /**
     * Encrypts the location IE, decrypts list row bundles and stores the idle nonce from
     * KeyAgreement. It is also tested for null in RegisterAck and the register phone data IE.
     */
    private VoicePrivacy voicePrivacy;
    private Voice voice;
    /**
     * Becomes true in buildKeyAgreement and false in reset. While it is true, most received
     * messages must pass channel.verifySignatures, Challenge messages are dropped, location IEs
     * are padded and encrypted, and ListRowBundleEx bodies are decrypted.
     */
    private boolean encrypted = false;
    /**
     * Only the low 5 bits are kept; see setVocoderFormat. buildRegisterRequest refreshes it from
     * Voice before sending it.
     */
    private int vocoderFormat = VOCODER_HALF_RATE;

    private static final int VOCODER_HALF_RATE = 0;
    /**
     * Sent in the Max User Calls IE of a detailed registration. RegisterAck can lower it to 1, and
     * when it does it tells securityListener.
     */
    private int maxCalls = 1;
    /**
     * Set by reset. RegisterAck checks signatures when this is true even before encryption is on,
     * as long as voicePrivacy exists.
     */
    private boolean signatureRequired = false;

    /**
     * Indexed by message id, so each MESSAGE_NET constant above lands on its name: 44 is "Ping",
     * 45 is "PingAck" and 54 is "KeyAgreement". Entries with the -ERROR suffix are ids this class
     * neither builds nor parses.
     */
    private static String[] messageNames = {
            "ERROR",
            "Register",
            "RegisterAck",
            "Invite",
            "Trying",
            "TryingAck-ERROR",
            "Ringing-ERROR",
            "RingingAck-ERROR",
            "OK-ERROR",
            "Ack-ERROR",
            "Cancel",
            "CancelAck",
            "Bye-ERROR",
            "ByeAck-ERROR",
            "Notify-ERROR",
            "NotifyAck-ERROR",
            "UpdatePresence",
            "Presence",
            "PresenceAck",
            "ListRequest",
            "ListRowAck",
            "ListComplete",
            "ListCompleteAck",
            "FloorRequest-ERROR",
            "FloorGrant-ERROR",
            "FloorGrantAck-ERROR",
            "FloorTaken-ERROR",
            "FloorTakenAck-ERROR",
            "FloorRelease-ERROR",
            "FloorIdle-ERROR",
            "FloorIdleAck-ERROR",
            "FloorDeny-ERROR",
            "FloorDenyAck-ERROR",
            "FloorRevoke-ERROR",
            "FloorRevokeAck-ERROR",
            "ListRowBundle",
            "FloorTakenPing-ERROR",
            "NetStartPing",
            "GroupPresenceReq",
            "GroupPresenceAck",
            "AuthChallenge",
            "AuthResponse",
            "ConfigUpdate",
            "ConfigUpdateAck",
            "Ping",
            "PingAck",
            "Debug",
            "DebugAck",
            "FloorTakenName",
            "IdleUpdate",
            "IdleUpdateAck",
            "InviteEx",
            "ListRowBundleEx",
            "Authenticate",
            "KeyAgreement",
            "PagingHello",
            "GroupPresenceReqV9",
            "GroupPresenceAckV9",
    };

    /**
     * ListRowBundleEx delivers rows through onRowsReceived. A list row bundle nested in InviteEx
     * delivers them through onRowsUpdated. ListComplete delivers its status byte and 16-bit join
     * id through onListComplete.
     */
    public interface ListRowListener {
        /**
         * Filled by the row parsers in processMessage. rowId is set to 0 for row types 0 and 39,
         * or 1 for row types 1 and 40. rowName is read only for the first pair of types.
         */
        public final class ListRow {
            public int rowId;
            public int rowVersion;
            public int rowType;
            public String rowName;
        }

        void onListComplete(int join, int complete);

        void onRowsReceived(int counter, ListRow[] rows);

        void onRowsUpdated(ListRow[] rows);
    }

    /**
     * processOptionalIes calls these with whichever listener its caller passes. That is
     * securityListener for RegisterAck and groupListener for IdleUpdate and IdleUpdateAck, so both
     * implement this interface.
     */
    public interface SessionListener {
        void onSessionReset();

        void onSoftwareUpgrade(int version);

        /**
         * recovery is the channel the message arrived on when the IE's second byte is 1, and null
         * otherwise.
         */
        void onRedundancyStatus(int type, SignalingChannel recovery);
    }

    /**
     * processMessage calls these from the Trying, Cancel, CancelAck and InviteEx branches, always
     * after any required signature check has passed.
     */
    public interface CallListener {
        void onCancelAck(int status, int joinId);

        void onInvite(int status, int joinId, int callType, boolean isGroup, boolean isOverride, boolean displayMissed, SignatureData sigData, SignalingTimers timers, int listVersion, int count, int[] ids);

        void onGroupCall(int joinId, int callType, boolean isGroup, boolean displayMissed, int listVersion, int[] ids);

        void onCancel(SignalingChannel channel, int status, int joinId, int reason);

        void onTrying(int status, int joinId, SignatureData sigData, SignalingTimers signalingSessionTimers);
    }

    /**
     * Besides session events, this listener supplies the DnD flag arrays for registration and
     * receives the presence, group-flag and list-version IEs. processOptionalIes sends those IEs
     * here even when it was given securityListener.
     */
    public interface GroupListener extends SessionListener {
        void onIdleUpdate(SignalingChannel channel, int listId);

        void onConfigUpdate(SignalingChannel channel, int i, String name);

        void onMessageNotify(int ignore, int sock);

        void onListVersion(int idMap, int id, int version);

        void onGroupPresenceAck(int joinId, int uid, int groupCount, int[] groups, int[] selected, int listVersion, int prListVersion);

        void onContactsUpdate(int contact_limit, int[] presence);

        void onSentMessageStateNotify();

        void onPing(SignalingChannel channel, int listId);

        void onIdleUpdateAck(int listId);

        void onGroupFlags(int contact_limit, int[] presence);

        /**
         * Read only by buildRegisterRequest, and only when details are requested, the uid is set
         * and the server version is below 11. A null array leaves out that IE.
         */
        boolean[] getContactDndFlags();

        boolean[] getGroupDndFlags();
    }

    /**
     * Handles authentication and key agreement. It also receives the sub-protocol versions, named
     * info, feature and nonce IEs parsed by processOptionalIes, whichever listener was passed
     * there.
     */
    public interface SecurityListener extends SessionListener {
        void onSubProtocolVersion(int subProtocol, int version);

        void onGroupCallState(int phase, int uid, int timestamp, boolean hard, boolean group, int state, int ttl);

        void onChallenge(int joinId, int uid, byte[] nonce_server);

        void onKeyAgreement(int join_id, int session_uid, byte[] ea, byte[] na, byte[] nb);

        void onNamedInfo(String name);

        void onChallengeResponse(byte[] nonce_client, byte[] hmac_sig);

        void onSecurityReset();

        void onMaxCallsChanged(int max_calls);

        void onChallengeAck(int join_id, int uid, byte[] hmac_sig);

        void onNonce(int nonce_idle);

        void onFeatureSupported(int index);
    }

    /**
     * Only stores the collaborators and the starting call limit. The uid, sub-protocol defaults,
     * platform info and signature setting stay unset until reset is called.
     */
    public EpttProtocol(Network network, Util util, VoicePrivacy vp, Voice v, int maxCalls) {
        this.network = network;
        this.util = util;

        this.voicePrivacy = vp;
        this.voice = v;
        this.maxCalls = maxCalls;
    }

    /**
     * Ids 1 through 57 map into messageNames. Zero and anything out of range fall back to a
     * generated label, so messageName(0) gives "MID-0" and messageName(200) gives "MID-200".
     */
    public static String messageName(int mesgID) {
        if (mesgID > 0 && mesgID < messageNames.length) {
            return messageNames[mesgID];
        } else {
            return "MID-" + mesgID;
        }
    }

    public final int getUid() {
        return this.uid;
    }

    public final int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Only changes the value written into later packets and compared against later received
     * session uids. Packets already built keep the old uid.
     */
    public final void setUid(int uid) {
        this.uid = uid;
    }

    public final boolean isEncrypted() {
        return this.encrypted;
    }

    /**
     * Starts a new session. It drops the uid and encryption, sets the protocol version back to 10,
     * and writes the default version for each of the six sub-protocol slots. Calling it while
     * encrypted means later messages are no longer signature-checked and location IEs go out in
     * clear form.
     */
    public final void reset(PlatformInfo platformInfo, boolean signatureRequired) {
        uid = Protocol.UID_SESSION_RESET_VALUE;
        this.platformInfo = platformInfo;
        encrypted = false;
        this.signatureRequired = signatureRequired;
        protocolVersion = PROTOCOL_VERSION;

        //-- default sub protocol versions
        subProtocolVersions[Protocol.SUB_PROTOCOL_LIST_SYNCER] = Protocol.SUB_PROTOCOL_VERSION_LIST_SYNCER_V2;
        subProtocolVersions[Protocol.SUB_PROTOCOL_VOICE_PRIVACY] = Protocol.SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V2;
        subProtocolVersions[Protocol.SUB_PROTOCOL_LIST_MANAGER] = Protocol.SUB_PROTOCOL_VERSION_LIST_MANAGER_V1;
        subProtocolVersions[Protocol.SUB_PROTOCOL_LOCATION_MANAGER] = Protocol.SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V1;
        subProtocolVersions[Protocol.SUB_PROTOCOL_MESSAGE_MANAGER] = Protocol.SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V1;
        subProtocolVersions[Protocol.SUB_PROTOCOL_CONFIG_UPDATER] = Protocol.SUB_PROTOCOL_VERSION_CONFIG_UPDATER_V1;
    }

    public final void setCallListener(CallListener callListener) {
        this.callListener = callListener;
    }

    public final void setGroupListener(GroupListener groupListener) {
        this.groupListener = groupListener;
    }

    public final void setListRowListener(ListRowListener listRowListener) {
        this.listRowListener = listRowListener;
    }

    public final void setSecurityListener(SecurityListener securityListener) {
        this.securityListener = securityListener;
    }

    /**
     * Example: an input of 0x25 keeps only 0x05. buildRegisterRequest then sends 128 + 5 = 133 in
     * the Supported Vocoder IE, so the top bit is always set and the format sits in the low bits.
     */
    public final void setVocoderFormat(int vocoderFormat) {

        /* Vocoder format is a 5 bit bitmap field. Ensure only the lowest
         * bits are set. */
        this.vocoderFormat = (vocoderFormat & 0x1f);
    }

    /**
     * Returns three label/value rows. The first row is a heading whose value is null, and the
     * others show the uid and vocoder format as decimal strings.
     */
    public final String[][] getDebugInfo() {
        String[][] ret;

        ret = new String[3][2];

        ret[0][0] = "EpttProtocol";
        ret[0][1] = null;

        ret[1][0] = "UID";
        ret[1][1] = Integer.toString(uid);

        ret[2][0] = "VocoderFormat";
        ret[2][1] = Integer.toString(vocoderFormat);

        return ret;
    }

    // Public interface for EPTT Protocol
    // ie builders, packers and unpackers

    public final Network.Packet buildConfigUpdateAck(int joinId) {
        // The layout is four bytes: message id, 8-bit join id and 16-bit uid. A null return means
        // Network had no packet. Otherwise the packet passes to the caller to send or free, which
        // is the same contract as every other builder here.
        Network.Packet p;

        //-- build the message
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_CONFIG_UPDATE_ACK);
        p.pack8(joinId);
        p.pack16(uid);

        return p;
    }

    /**
     * Same three-field layout as buildConfigUpdateAck, sent with the PingAck message id.
     */
    public final Network.Packet buildPingAck(int joinId) {
        Network.Packet p;

        //-- build the message
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_PING_ACK);
        p.pack8(joinId);
        p.pack16(uid);

        return p;
    }

    /**
     * Reads a 16-bit count, then two 4-bit presence values per byte, low nibble first. Example:
     * count 3 with bytes 0x21, 0x03 gives presence [1, 2, 3]. A new byte is read only when another
     * value remains. If the packet runs out, the previous byte is reused instead.
     */
    private void parsePresenceContacts(Network.Packet rx) {
        int i;
        int contact_count, contact_limit;
        int tmp;
        int[] presence;
        int contact_pack;

        contact_count = rx.unpack16();
        presence = new int[contact_count];
        Debug.debug2(Debug.DEBUG, "EP: Unpack ", Integer.toString(contact_count), " contacts");

        //-- load the contacts, two 4 bit values per byte, low nibble first
        tmp = 0;
        if (0 < contact_count) {
            if (rx.room()) {
                tmp = rx.unpack8();
            }
        }

        // Alternates between 4 and 0. A value of 4 shifts by 0 to take the low nibble, and 0
        // shifts by 4 to take the high nibble and then loads the next byte.
        contact_limit = 4;
        for (i = 0; i < contact_count; i++) {
            contact_pack = tmp;
            presence[i] = (contact_pack >> (4 - contact_limit)) & 0x0f;
            if (contact_limit == 0) {
                if ((i + 1) < contact_count) {
                    if (rx.room()) {
                        tmp = rx.unpack8();
                    }
                }
                contact_limit = 4;
            } else {
                contact_limit = contact_limit - 4;
            }
        }

        // Always goes to groupListener, even when processOptionalIes was called with
        // securityListener as the session listener.
        groupListener.onContactsUpdate(contact_count, presence);
    }

    /**
     * Writes a Contacts DnD IE followed by a List Id IE (id map 0) that carries origin as its
     * 16-bit version.
     */
    private static void packContactDndFlags(Network.Packet p, boolean[] presenceList, int origin) {
        // Worked example: 10 flags with only the first and tenth set give length byte (10 + 7) / 8
        // + 3 = 5, count 10, then bytes 0x80 and 0x40. The first flag is bit 7 of the first byte.
        // The 3 in the length is the type byte plus the 16-bit count.
        int tmp;
        int i;
        int contact_limit;
        boolean contact;

        p.pack8((presenceList.length + 7) / 8 + 3);
        p.pack8(IE_CONTACTS_DND);
        p.pack16(presenceList.length);

        tmp = 0;
        contact_limit = 7;
        for (i = 0; i < presenceList.length; i++) {
            contact = presenceList[i];
            if (contact) {
                tmp |= (1 << contact_limit);
            }
            if (contact_limit == 0) {
                contact_limit = 7;
                p.pack8(tmp);
                tmp = 0;
            } else {
                contact_limit -= 1;
            }
        }
        // Writes a partly filled last byte. With an exact multiple of 8 flags, contact_limit is
        // back at 7, so nothing extra is written and the length formula still matches.
        if (contact_limit != 7) {
            p.pack8(tmp);
        }

        // The following List Id IE has length 8 (type, id map, 32-bit id, 16-bit version). Its
        // 32-bit id is always 0 here.
        p.pack8(8);
        p.pack8(IE_LIST_ID);
        p.pack8((byte) 0);
        p.pack32(0);
        p.pack16(origin);
    }

    /**
     * Same layout as packContactDndFlags, with the Groups DnD IE type and id map 1. The flags are
     * packed high bit first, while the Group Status parser reads them lowest bit first.
     */
    private static void packGroupDndFlags(Network.Packet p, boolean[] groupList, int origin) {
        int tmp;
        int i;
        int contact_limit;
        boolean contact;

        p.pack8((groupList.length + 7) / 8 + 3);
        p.pack8(IE_GROUPS_DND);
        p.pack16(groupList.length);

        tmp = 0;
        contact_limit = 7;
        for (i = 0; i < groupList.length; i++) {
            contact = groupList[i];
            if (contact) {
                tmp |= (1 << contact_limit);
            }
            if (contact_limit == 0) {
                contact_limit = 7;
                p.pack8(tmp);
                tmp = 0;
            } else {
                contact_limit -= 1;
            }
        }

        // The trailing partial byte follows the same rule as packContactDndFlags.
        if (contact_limit != 7) {
            p.pack8(tmp);
        }

        p.pack8(8);
        p.pack8(IE_LIST_ID);
        p.pack8((byte) 1);
        p.pack32(0);
        p.pack16(origin);
    }

    /**
     * Lengths are derived from the fields written. V11 writes the type, a 32-bit origin and 21
     * bytes of data (valid 1, latitude 4, longitude 4, then four 16-bit fields and a 32-bit
     * timestamp), giving 26. V9 has no timestamp, giving 17 bytes of data and a length of 22. When
     * encrypted, both pad the data to 32 bytes, so the length becomes 1 + 4 + 32 = 37. Returns
     * false only when encryption fails.
     */
    private boolean packLocation(Network.Packet p, int origin, LocationInfo locInfo) {
        int location_pos;

        Debug.debug1(Debug.DEBUG, "EP: include location ", (protocolVersion >= 11 ? "V11" : "V9"));

        if (protocolVersion >= 11) {
            if (encrypted == true) {
                p.pack8((byte) 37); // IE len

            } else {
                p.pack8((byte) 26); // IE len
            }
            p.pack8((byte) Protocol.PROTOCOL_IE_LOCATION_V11);     // IE type
            p.pack32(origin);

            // Marks where the data after origin starts. Encryption works on the 32 bytes from
            // here, so the type and origin stay in clear form.
            location_pos = p.len;

            p.pack8(locInfo.valid);
            p.pack32(locInfo.latitude);
            p.pack32(locInfo.longitude);
            p.pack16(locInfo.altitude);
            p.pack16(locInfo.heading);
            p.pack16(locInfo.speed);
            p.pack16(locInfo.accuracy);
            p.pack32(locInfo.timestamp);

            if (encrypted) {
                int i;

                //-- zero padding before the location data is encrypted in place
                for (i = 0; i < 11; i++) {
                    p.pack8((byte) 0);
                }

                // On failure the partly built packet is left as is. Both callers then free it and
                // return null.
                if (voicePrivacy.encryptIdleMessage(p, location_pos, 32, origin) != true) {
                    Debug.debug0(Debug.ERROR, "EP: failed to encrypt location ie");
                    return false;
                }
            }
        } else {

            if (encrypted == true) {
                p.pack8((byte) 37); // IE len
            } else {
                p.pack8((byte) 22); // IE len
            }

            p.pack8((byte) Protocol.PROTOCOL_IE_LOCATION_V9);     // IE type

            p.pack32(origin);

            location_pos = p.len;

            p.pack8(locInfo.valid);
            p.pack32(locInfo.latitude);
            p.pack32(locInfo.longitude);
            p.pack16(locInfo.altitude);
            p.pack16(locInfo.heading);
            p.pack16(locInfo.speed);
            p.pack16(locInfo.accuracy);

            if (encrypted) {
                int i;

                //-- zero padding before the location data is encrypted in place
                for (i = 0; i < 15; i++) {
                    // 17 V9 data bytes plus 15 zero bytes make the same 32-byte block that the V11
                    // path encrypts.
                    p.pack8((byte) 0);
                }

                if (voicePrivacy.encryptIdleMessage(p, location_pos, 32, origin) != true) {
                    Debug.debug0(Debug.ERROR, "EP: failed to encrypt location ie");
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Walks the IEs until the packet has no room. A zero length stops the walk with false, because
     * skipping ie_len - 1 would otherwise move the read position backwards. Unknown or ignored IEs
     * are skipped by length. Callbacks go to the passed listener for session IEs and to the
     * groupListener and securityListener fields for the rest.
     */
    private boolean processOptionalIes(Network.Packet rx, SignalingChannel channel, SessionListener listener) {
        int ie_len;
        int ie_type;

        Debug.debug0(Debug.DEBUG, "Process OptionalIes");
        while (rx.room()) {
            ie_len = rx.unpack8();
            if (ie_len == 0) {
                Debug.debug0(Debug.WARN, "EP: Invalid IE length 0");
                return false;
            }
            // If only a length byte is left, the type stays -1 and falls to the default case,
            // which skips ie_len - 1 bytes past the end.
            ie_type = -1;
            if (rx.room()) {
                ie_type = rx.unpack8();
            }

            switch (ie_type) {
                case IE_SOFTWARE_UPGRADE: {
                    // For this and the other fixed-size IEs, a length mismatch is only logged. The
                    // body is still read at its fixed size, here one 16-bit version.
                    if (ie_len != 3) {
                        Debug.debug2(Debug.WARN, "EP: IE Software Upgrade length mistmatch: ", Integer.toString(ie_len), " != 3");
                    }
                    listener.onSoftwareUpgrade(rx.unpack16());
                    break;
                }

                case IE_SESSION_RESET: {
                    if (ie_len != 1) {
                        Debug.debug2(Debug.WARN, "EP: IE Session Reset length mistmatch: ", Integer.toString(ie_len), " != 1");
                    }
                    listener.onSessionReset();
                    break;
                }

                case IE_BIG: {
                    // The one-byte length read at the top is replaced by the 16-bit big length.
                    // The skip below subtracts 1 because the inner type byte has already been
                    // read.
                    ie_len = rx.unpack16();
                    if (ie_len == 0) {
                        Debug.debug0(Debug.WARN, "EP: Invalid big IE length 0.");
                    }
                    ie_type = rx.unpack8();
                    if (ie_type == IE_PRESENCE_CONTACTS_V11) {
                        Debug.debug0(Debug.DEBUG, "EP: Presence Contacts V11");
                        parsePresenceContacts(rx);
                    } else {
                        Debug.debug3(Debug.WARN, "EP: Unknown BigIE: ", Integer.toString(ie_type), ":", Integer.toString(ie_len));
                        rx.loc = rx.loc + (ie_len - 1);
                    }
                    break;
                }

                case IE_PRESENCE_CONTACTS: {
                    parsePresenceContacts(rx);
                    break;
                }

                case IE_LOCATION_TRACKING_CONFIG: {
                    Debug.debug0(Debug.WARN, "EP: LocationTrackingConfig IE no longer supported");
                    if (ie_len <= 0) {
                        break;
                    }
                    rx.loc = rx.loc + (ie_len - 1);
                    break;
                }

                // Unpacks one bit per group, lowest bit first, after a 16-bit count. Example:
                // count 3 with byte 0x05 gives flags [1, 0, 1]. As with presence contacts, a new
                // byte is read only when more groups remain.
                case IE_GROUP_STATUS: {

                    int tmp;
                    int contact_limit;
                    int contact;
                    int contact_count;
                    int[] presence;

                    contact_count = rx.unpack16();
                    presence = new int[contact_count];
                    Debug.debug2(Debug.DEBUG, "EP: Unpack ", Integer.toString(contact_count), " groups");

                    //-- load the groups, one bit each, lowest bit first
                    tmp = 0;
                    if (0 < contact_count) {
                        if (rx.room()) {
                            tmp = rx.unpack8();
                        }
                    }
                    contact_limit = 7;
                    for (int i = 0; i < contact_count; i++) {
                        contact = (tmp >> (7 - contact_limit)) & 0x01;
                        presence[i] = contact;
                        if (contact_limit == 0) {
                            if (i + 1 < contact_count) {
                                if (rx.room()) {
                                    tmp = rx.unpack8();
                                }
                            }
                            contact_limit = 7;
                        } else {
                            contact_limit -= 1;
                        }
                    }

                    //-- notify the app
                    groupListener.onGroupFlags(contact_count, presence);
                    break;
                }

                case IE_SENT_MESSAGE_STATE_NOTIFY: {
                    if (ie_len != 1) {
                        Debug.debug2(Debug.WARN, "EP: IE SentMessageStateNotify length mismatch: ", Integer.toString(ie_len), " != 1");
                    }
                    groupListener.onSentMessageStateNotify();
                    break;
                }

                case IE_REDUNDANCY_STATUS: {
                    if (ie_len != 3) {
                        Debug.debug2(Debug.WARN, "EP: IE RedundancyStatus length mismatch: ", Integer.toString(ie_len), " != 3");
                    }
                    int type = rx.unpack8();
                    // Only a second byte of exactly 1 counts as primary. Any other value reports a
                    // null channel.
                    boolean isPrimary = rx.unpack8() == 1;
                    Debug.debug3(Debug.DEBUG, "EP: Got RedundancyStatus type=", type, ", isPrimary=", isPrimary);
                    if (isPrimary) {
                        listener.onRedundancyStatus(type, channel);
                    } else {
                        listener.onRedundancyStatus(type, null);
                    }
                    break;
                }

                case IE_USER_ID: {
                    // The uid in this IE is skipped rather than checked against the session uid.
                    rx.loc = rx.loc + (ie_len - 1);
                    break;
                }

                case IE_USER_CHALLENGE_RESPONSE: {
                    // 97 is the type byte plus two 48-byte fields. A different length ends the
                    // whole IE walk with false instead of skipping the IE.
                    if (ie_len != 97) {
                        Debug.debug1(Debug.WARN, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(ie_len));
                        return false;

                    } else {
                        byte[] client_nonce = rx.unpackData(48);
                        byte[] hmac_sig = rx.unpackData(48);
                        securityListener.onChallengeResponse(client_nonce, hmac_sig);
                    }
                    break;
                }

                case IE_NONCE: {
                    Debug.debug0(Debug.DEBUG, "EP: Found nonce. Ignoring");
                    rx.loc = rx.loc + (ie_len - 1);
                    break;
                }

                case IE_USER_PROTOCOL_VERSION: { // 0x33
                    if (ie_len < 2) {
                        Debug.debug2(Debug.WARN, "EP: IE ProtocolVersion length mismatch: ", Integer.toString(ie_len), " != 2");
                    }

                    //-- unpack the server protocol version
                    protocolVersion = rx.unpack8();

                    //-- unpack the sub protocol versions
                    for (int i = 0; i < ie_len - 2; i++) {
                        int subVersion = rx.unpack8();
                        if (i >= subProtocolVersions.length) {
                            Debug.debug1(Debug.WARN, "EP: Ignoring extra SubProtocol ", i);
                            continue;
                        }
                        subProtocolVersions[i] = subVersion;
                        Debug.debug3(Debug.STATE, "EP: Server SubProtocol ", i, ", Version ", subProtocolVersions[i]);
                        securityListener.onSubProtocolVersion(i, subProtocolVersions[i]);
                    }

                    Debug.debug1(Debug.STATE, "EP: Server Protocol Version ", protocolVersion);
                    break;
                }

                case IE_LIST_ID: {
                    if (ie_len != 8) {
                        Debug.debug2(Debug.WARN, "EP: IE ListVersion length mismatch: ", Integer.toString(ie_len), " != 8");
                    }
                    // This IE is 8 bytes: a one-byte id map, a 32-bit id and a 16-bit version. All
                    // three go to onListVersion unchanged.
                    int id_map = rx.unpack8();
                    int id = rx.unpack32();
                    int version = rx.unpack16();
                    Debug.debug5(Debug.DEBUG, "EP: Got List ", id_map, ":", id, " Version ", version);
                    groupListener.onListVersion(id_map, id, version);
                    break;
                }

                case IE_NAMED_INFO: {
                    // The read size comes from unpackString, not from ie_len.
                    String name = rx.unpackString();
                    securityListener.onNamedInfo(name);
                    break;
                }

                case IE_HMAC_SIGNATURE: {
                    Debug.debug0(Debug.DEBUG, "EP: Found HMAC sig. Ignoring");
                    rx.loc = rx.loc + (ie_len - 1);
                    break;
                }

                case IE_DSA_SIGNATURE: {
                    Debug.debug0(Debug.DEBUG, "EP: Found DSA sig. Ignoring");
                    rx.loc = rx.loc + (ie_len - 1);
                    break;
                }

                case IE_FEATURES_SUPPORTED: {
                    if (ie_len != 2) {
                        Debug.debug2(Debug.WARN, "EP: IE Feature Supported length mistmatch: ", Integer.toString(ie_len), " != 2");
                    }
                    securityListener.onFeatureSupported(rx.unpack8());
                    break;
                }

                case IE_MESSAGE_NOTIFY: {
                    if (ie_len != 5) {
                        Debug.debug2(Debug.WARN, "EP: IE Message Notify length mistmatch: ", Integer.toString(ie_len), " != 5");
                    }
                    int supportState = rx.unpack16();
                    int ignore = rx.unpack16();
                    groupListener.onMessageNotify(supportState, ignore);
                    break;
                }

                case IE_SUBSCRIPTION_TIMEOUT: {
                    if (ie_len != 5) {
                        Debug.debug2(2, "EP: IE Subscription Timeout length mismatch: ", Integer.toString(ie_len), " != 5");
                    }
                    // The 32-bit body is handed to securityListener.onNonce.
                    int id = rx.unpack32();
                    securityListener.onNonce(id);
                    break;
                }

                default: {
                    Debug.debug3(Debug.WARN, "EP: Unknown IE: ", Integer.toString(ie_type), ":", Integer.toString(ie_len));
                    // A negative length cannot come from unpack8 in normal use. The guard leaves
                    // the position alone rather than moving it backwards.
                    if (ie_len <= 0) {
                        break;
                    }
                    rx.loc = rx.loc + (ie_len - 1);
                    break;
                }
            }
        }

        return true;
    }

    /**
     * Parses a received message and hands it to the listeners. The packet is freed afterwards.
     */
    public final boolean processMessage(Network.Packet rx, SignalingChannel channel) {
        // Every message starts with a message id byte and a status byte. Each case reads its own
        // header, checks signatures when encrypted, and reports to one listener. The return value
        // says whether the message was accepted. The finally block frees rx on every path, so the
        // caller must not use the packet after this call.
        try {
            int msg_id = rx.unpack8();
            int status = rx.unpack8();

            switch (msg_id) {
                case MESSAGE_NET_REGISTER_ACK: {
                    // Unlike most incoming messages, the join id here is 8 bits, followed by a
                    // 16-bit session uid.
                    int join_id = rx.unpack8();
                    int session_uid = rx.unpack16();
                    // The message is rejected only when both sides already hold a real uid and
                    // they differ. Example: a local reset value with a received 42 passes, but a
                    // local 42 with a received 43 is dropped.
                    if (uid != Protocol.UID_SESSION_RESET_VALUE && session_uid != Protocol.UID_SESSION_RESET_VALUE && uid != session_uid) {
                        Debug.debug3(Debug.WARN, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(session_uid));
                        return false;
                    }
                    int flags = rx.unpack8();
                    int call_count = rx.unpack16();
                    // Bit 0 of flags becomes the hard flag and bits 1 to 7 become the maximum
                    // number of user calls. Example: flags 0x07 gives hard true and a maximum of
                    // 3.
                    int max_user_calls = (flags >> 1) & 0x7f;
                    // Signatures are checked here when voice privacy exists and either encryption
                    // is on or reset asked for signatures. Without voice privacy the check is
                    // skipped even if signatures were requested.
                    if (voicePrivacy != null && (encrypted || signatureRequired)) {
                        Debug.debug0(Debug.DEBUG, "Process SignatureIe");
                        if (!channel.verifySignatures(rx)) {
                            return false;
                        }
                    }
                    // The IEs run first because a protocol version IE inside them updates
                    // protocolVersion, and the single-call check below reads it. The group-call
                    // state callback also comes after any session IEs.
                    processOptionalIes(rx, channel, securityListener);
                    securityListener.onGroupCallState(status, join_id, session_uid, (flags & 1) == 1, uid != session_uid, max_user_calls, call_count);
                    // Falls back to one call when the server reports no call limit while calls
                    // exist, the server version is below 11, and more than one call was allowed
                    // here. Example: maxCalls 3, max_user_calls 0, call_count 2 and version 10 set
                    // maxCalls to 1.
                    if (max_user_calls == 0 && call_count > 0 && protocolVersion < 11 && maxCalls != 1) {
                        Debug.debug0(Debug.WARN, "EP: Server only supports one call.");
                        maxCalls = 1;
                        securityListener.onMaxCallsChanged(maxCalls);
                    }
                    return true;
                }

                case MESSAGE_NET_TRYING: {
                    // Trying, Cancel, CancelAck, ListComplete and InviteEx carry a 16-bit join id
                    // instead of the 8-bit one in RegisterAck.
                    int join_id = rx.unpack16();
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    SignalingTimers call_timers = null;
                    SignatureData tlv = null;
                    while (rx.room()) {
                        int ie_len = rx.unpack8();
                        if (ie_len == 0) {
                            Debug.debug1(Debug.WARN, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msg_id));
                            return false;
                        }
                        int ie_type = rx.unpack8();
                        switch (ie_type) {
                            case IE_BIG: {
                                int big_len = rx.unpack16();
                                // Here big_len covers the inner type byte as well, which is still
                                // unread, so it is skipped whole rather than as big_len - 1.
                                rx.loc += big_len;
                                break;
                            }

                            case IE_HMAC_SIGNATURE: {
                                rx.loc = rx.loc + (ie_len - 1);
                                break;
                            }

                            case IE_CALL_TIMERS: {
                                Debug.debug0(Debug.DEBUG, "EP: Got Call Timer IE");
                                // 16 is the type byte plus 15 body bytes: five 16-bit or 32-bit
                                // timers (2 + 2 + 4 + 2 + 2) and three one-byte resend limits.
                                if (ie_len != 16) {
                                    Debug.debug1(Debug.WARN, "EP: IE CallTimers length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                call_timers = new SignalingTimers();
                                call_timers.resendTimer = rx.unpack16();
                                call_timers.floorResendTimer = rx.unpack16();
                                call_timers.supervisionTimer = rx.unpack32();
                                call_timers.floorTakenPingTimer = rx.unpack16();
                                call_timers.helloResendTimer = rx.unpack16();
                                call_timers.maxResends = rx.unpack8();
                                call_timers.maxHelloResends = rx.unpack8();
                                call_timers.maxFloorResends = rx.unpack8();
                                break;
                            }

                            case IE_DATA_DESC: {
                                Debug.debug0(Debug.DEBUG, "EP: Got Data Desc IE");
                                // 21 is type 1 + index 1 + 16 data bytes + 16-bit offset +
                                // one-byte length. 62 adds a 9-byte iv and a 32-byte mac. A
                                // repeated Data Desc IE replaces the earlier one.
                                if (ie_len != 21 && ie_len != 62) {
                                    Debug.debug1(Debug.WARN, "EP: IE Data Desc length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                tlv = new SignatureData();
                                tlv.index = rx.unpack8();
                                tlv.data = rx.unpackData(16);
                                tlv.offset = rx.unpack16();
                                tlv.length = rx.unpack8();
                                if (ie_len == 62) {
                                    tlv.iv = rx.unpackData(9);
                                    tlv.mac = rx.unpackData(32);
                                } else {
                                    tlv.iv = null;
                                    tlv.mac = null;
                                }
                                break;
                            }

                            default: {
                                Debug.debug3(Debug.WARN, "EP: Unknown IE TRYING: ", Integer.toString(ie_type), ":", Integer.toString(ie_len));
                                rx.loc = rx.loc + (ie_len - 1);
                                break;
                            }
                        }
                    }
                    // A Trying that carries neither a Data Desc nor a Call Timers IE is accepted
                    // without notifying the call listener.
                    if (tlv == null && call_timers == null) {
                        return true;
                    }
                    callListener.onTrying(status, join_id, tlv, call_timers);
                    return true;
                }

                case MESSAGE_NET_CANCEL: {
                    int join_id = rx.unpack16();
                    // The reason byte comes before the signature check. Any trailing User Id IE is
                    // left to verifySignatures and is not parsed here.
                    int reason = rx.unpack8();
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    callListener.onCancel(channel, status, join_id, reason);
                    return true;
                }

                case MESSAGE_NET_CANCEL_ACK: {
                    int join_id = rx.unpack16();
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    callListener.onCancelAck(status, join_id);
                    return true;
                }

                case MESSAGE_NET_LIST_COMPLETE: {
                    int join_id = rx.unpack16();
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    listRowListener.onListComplete(status, join_id);
                    return true;
                }

                case MESSAGE_NET_CHALLENGE: {
                    // Once key agreement has turned encryption on, a new challenge is refused
                    // outright.
                    if (encrypted) {
                        Debug.debug0(Debug.WARN, "EP: Drop invalid Challenge message");
                        return false;
                    }
                    int session_uid = rx.unpack16();
                    // Unlike RegisterAck, this compares only the local uid. A received reset value
                    // is rejected if a uid is already set. The status byte goes to onChallenge as
                    // the join id.
                    if (uid != Protocol.UID_SESSION_RESET_VALUE && uid != session_uid) {
                        Debug.debug3(Debug.WARN, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(session_uid));
                        return false;
                    }
                    byte[] server_nonce = rx.unpackData(Protocol.CHALLENGE_LEN);
                    securityListener.onChallenge(status, session_uid, server_nonce);
                    return true;
                }

                case MESSAGE_NET_CONFIG_UPDATE: {
                    // The name is read before the signature check. The status byte goes to
                    // onConfigUpdate as its second argument.
                    String name = rx.unpackString();
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    groupListener.onConfigUpdate(channel, status, name);
                    return true;
                }

                case MESSAGE_NET_PING: {
                    // Ping is passed on without a signature check, and the status byte goes to
                    // onPing as the list id.
                    groupListener.onPing(channel, status);
                    return true;
                }

                case MESSAGE_NET_GRP_PRESENCE_ACK: {
                    // The body is a 16-bit session uid, an 8-bit group count, the 4-bit group
                    // values packed like presence contacts, one selection bit per group, and then
                    // IEs. The session uid is passed on and not compared with the local uid.
                    int session_uid = rx.unpack16();
                    int group_count = rx.unpack8();
                    int[] groups = new int[group_count];
                    int[] selected = new int[group_count];

                    //-- groups are packed as 4 bit values, low nibble first
                    int tmp = group_count > 0 && rx.room() ? rx.unpack8() : 0;
                    int contact_limit = 4;
                    for (int i = 0; i < group_count; i++) {
                        groups[i] = (tmp >> (4 - contact_limit)) & 0xf;
                        if (contact_limit == 0) {
                            if (i + 1 < group_count && rx.room()) {
                                tmp = rx.unpack8();
                            }
                            contact_limit = 4;
                        } else {
                            contact_limit -= 4;
                        }
                    }

                    //-- followed by one selection bit per group
                    int bit_limit;
                    // Selection bits start in a fresh byte only when the group nibbles filled
                    // whole bytes. Otherwise they start at bit 4 of the byte holding the last
                    // nibble. Example: 3 groups put groups 2's nibble in the low half of the
                    // second byte and the three selection bits in bits 4, 5 and 6. With 2 groups
                    // the bits start at bit 0 of a new byte.
                    if (contact_limit == 4 && rx.room()) {
                        tmp = rx.unpack8();
                        bit_limit = 7;
                    } else {
                        bit_limit = 3;
                    }
                    for (int i = 0; i < group_count; i++) {
                        selected[i] = (tmp >> (7 - bit_limit)) & 1;
                        if (bit_limit == 0) {
                            if (i + 1 < group_count && rx.room()) {
                                tmp = rx.unpack8();
                            }
                            bit_limit = 7;
                        } else {
                            bit_limit--;
                        }
                    }

                    // The signature is checked only after the packed fields, just before the IEs.
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }

                    // -1 means the matching List Id IE was not present.
                    int list_version = -1;
                    int pr_list_version = -1;
                    while (rx.room()) {
                        int ie_len = rx.unpack8();
                        if (ie_len == 0) {
                            Debug.debug1(Debug.WARN, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msg_id));
                            return false;
                        }
                        int ie_type = rx.unpack8();
                        if (ie_type == IE_LIST_ID) {
                            if (ie_len != 8) {
                                Debug.debug2(Debug.WARN, "EP: IE ListVersion length mismatch: ", Integer.toString(ie_len), " != 8");
                            }
                            int id_map = rx.unpack8();
                            rx.unpack32();
                            // Id map 1 sets list_version and any other map sets pr_list_version.
                            // The 32-bit id is read and discarded in both cases.
                            if (id_map == 1) {
                                list_version = rx.unpack16();
                            } else {
                                pr_list_version = rx.unpack16();
                            }
                            continue;
                        }
                        if (ie_type != IE_HMAC_SIGNATURE) {
                            Debug.debug3(Debug.WARN, "EP: Unknown IE in GroupPresenceAckV9: ", Integer.toString(ie_type), ":", Integer.toString(ie_len));
                        }
                        // HMAC signature IEs are skipped quietly, while any other type is logged
                        // and then skipped.
                        rx.loc = rx.loc + (ie_len - 1);
                    }
                    groupListener.onGroupPresenceAck(status, session_uid, group_count, groups, selected, list_version, pr_list_version);
                    return true;
                }

                case MESSAGE_NET_IDLE_UPDATE: {
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    // The idle update is reported before its IEs are parsed, so IE callbacks such
                    // as onListVersion arrive after onIdleUpdate.
                    groupListener.onIdleUpdate(channel, status);
                    processOptionalIes(rx, channel, groupListener);
                    return true;
                }

                case MESSAGE_NET_IDLE_UPDATE_ACK: {
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    groupListener.onIdleUpdateAck(status);
                    processOptionalIes(rx, channel, groupListener);
                    return true;
                }

                case MESSAGE_NET_INVITE_EX: {
                    // The IEs that follow build up one call description. Nothing is reported until
                    // the loop ends, so the order of IEs does not matter except that a later IE of
                    // the same type overwrites the earlier one.
                    int join_id = rx.unpack16();
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    SignatureData tlv = null;
                    boolean adhoc = false;
                    boolean expired = false;
                    boolean is_group = false;
                    int call_type = 0;
                    // display_missed stays true unless a group call IE clears it. list_version
                    // stays -1 and count 0 when the matching IEs are absent.
                    boolean display_missed = true;
                    int list_version = -1;
                    int[] ids = null;
                    boolean override = false;
                    SignalingTimers call_timers = null;
                    int count = 0;

                    while (rx.room()) {
                        int ie_len = rx.unpack8();
                        if (ie_len == 0) {
                            Debug.debug1(Debug.WARN, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msg_id));
                            return false;
                        }
                        int ie_type = rx.unpack8();
                        switch (ie_type) {
                            case IE_USER_ADHOC_CALL: {
                                Debug.debug0(Debug.DEBUG, "EP: Got AdhocCall IE");
                                // A length under 4 is rejected before the count is read, so the
                                // two starting bytes below always belong to this IE.
                                if (ie_len < 4) {
                                    Debug.debug1(Debug.WARN, "EP: IE Adhoc Call invalid length: ", Integer.toString(ie_len));
                                    return false;
                                }
                                ie_len--;
                                count = rx.unpack8();
                                ie_len--;

                                // After the type and count bytes are taken away, the body must
                                // hold exactly ceil(count * 10 / 8) bytes. Example: count 3 needs
                                // (30 + 7) / 8 = 4 bytes, so the IE length is 6.
                                if (ie_len != ((count * 10) + 7) / 8) {
                                    Debug.debug3(Debug.WARN, "EP: IE Adhoc Call invalid: ", Integer.toString(ie_len), ": ", Integer.toString(count));
                                    return false;
                                }

                                //-- ids are packed as 10 bit values
                                ids = new int[count];
                                Debug.debug2(Debug.DEBUG, "EP: Got ", Integer.toString(count), " entries");
                                // Reading uses two bytes at a time. Each id takes the low bits of
                                // id_lsb as its high part and the top bits of id_msb as its low
                                // part. Four ids use five bytes: id 0 is byte0 then the top 2 bits
                                // of byte1, id 1 is the low 6 bits of byte1 then the top 4 bits of
                                // byte2, and so on.
                                int id_lsb = rx.unpack8();
                                int id_msb = rx.unpack8();
                                ie_len -= 2;
                                int shift = 0;
                                // mask picks the high part from id_lsb and next_mask picks the low
                                // part from id_msb. Together they move through (1020, 3), (1008,
                                // 15), (960, 63) and (768, 255) as shift goes 0, 2, 4, 6. They
                                // reset when shift wraps to 0.
                                int mask = 1020;
                                int next_mask = 3;

                                for (int i = 0; i < count; i++) {
                                    int next_shift = shift + 2;
                                    ids[i] = ((id_lsb << next_shift) & mask) | ((id_msb >> (6 - shift)) & next_mask);
                                    // After the fourth id of a group, both bytes of the pair have
                                    // been used up, so two new bytes are loaded. Otherwise one new
                                    // byte moves in and id_msb becomes id_lsb.
                                    if (shift == 6) {
                                        if (rx.room() && (ie_len > 0)) {
                                            id_lsb = rx.unpack8();
                                            ie_len--;
                                        }
                                        if (rx.room() && (ie_len > 0)) {
                                            id_msb = rx.unpack8();
                                            ie_len--;
                                        }
                                        shift = 0;
                                    } else {
                                        int next;
                                        // Reading stops when the IE's byte budget runs out. In
                                        // that case id_msb is reused, so nothing past this IE is
                                        // consumed.
                                        if (rx.room() && (ie_len > 0)) {
                                            next = rx.unpack8();
                                            ie_len--;
                                        } else {
                                            next = id_msb;
                                        }
                                        id_lsb = id_msb;
                                        shift = next_shift;
                                        id_msb = next;
                                    }
                                    if (shift > 0) {
                                        mask = (mask << 2) & mask;
                                    } else {
                                        mask = 1020;
                                    }
                                    if (shift > 0) {
                                        next_mask = (next_mask * 4) + 3;
                                    } else {
                                        next_mask = 3;
                                    }
                                }
                                adhoc = true;
                                break;
                            }

                            case IE_HMAC_SIGNATURE: {
                                rx.loc = rx.loc + (ie_len - 1);
                                break;
                            }

                            case IE_USER_GROUP_CALL_V2: {
                                Debug.debug0(Debug.DEBUG, "EP: Got GroupCallV2 IE");
                                // 7 is the type byte plus two 16-bit values, a group type byte and
                                // an override byte. A wrong length rejects the whole message.
                                if (ie_len != 7) {
                                    Debug.debug2(Debug.WARN, "EP: IE GroupCallV2 length mistmatch: ", Integer.toString(ie_len), " != 7");
                                    return false;
                                }

                                int opcode = rx.unpack16();
                                int zone_opcode = rx.unpack16();
                                int int_type = rx.unpack8();

                                display_missed = true;

                                // Only the broadcast and loopback group types turn off display of
                                // missed calls.
                                if (int_type == Protocol.GROUP_TYPE_V2_BROADCAST || int_type == Protocol.GROUP_TYPE_V2_LOOPBACK) {
                                    display_missed = false;
                                }

                                override = rx.unpack8() != 0;

                                Debug.debug3(Debug.DEBUG, "EP: GroupType=", Integer.toString(int_type),
                                        ", Override=", (override ? "true" : "false"));

                                // A second value of 65535 reports only the first id. Any other
                                // value reports both ids and sets count to 2.
                                if (zone_opcode != 65535) {
                                    ids = new int[]{opcode, zone_opcode};
                                    count = 2;
                                } else {
                                    ids = new int[]{opcode};
                                    count = 1;
                                }
                                is_group = true;
                                break;
                            }

                            case IE_USER_CALL_TYPE: {
                                Debug.debug0(Debug.DEBUG, "EP: Got Call Type IE");
                                if (ie_len != 2) {
                                    Debug.debug1(Debug.WARN, "EP: IE Call Type length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                call_type = rx.unpack8();
                                break;
                            }

                            case IE_LIST_ID: {
                                if (ie_len != 8) {
                                    Debug.debug2(Debug.WARN, "EP: IE ListVersion length mismatch: ", Integer.toString(ie_len), " != 8");
                                }
                                // Unlike GroupPresenceAck, the id map and 32-bit id are ignored
                                // here. The version is kept whatever the map.
                                rx.unpack8();
                                rx.unpack32();
                                list_version = rx.unpack16();
                                break;
                            }

                            case IE_USER_GROUP_CALL_V11: {
                                Debug.debug0(Debug.DEBUG, "EP: Got GroupCallV11 IE");
                                // 7 is the type byte plus a 32-bit group id, a display-missed byte
                                // and an override byte. Only a display byte of exactly 1 sets
                                // display_missed.
                                if (ie_len != 7) {
                                    Debug.debug2(Debug.WARN, "EP: IE GroupCallV11 length mistmatch: ", Integer.toString(ie_len), " != 7");
                                    return false;
                                }
                                int group_id = rx.unpack32();
                                display_missed = rx.unpack8() == 1;
                                override = rx.unpack8() != 0;

                                Debug.debug3(Debug.DEBUG, "EP: displayMissed=", display_missed,
                                        ", Override=", (override ? "true" : "false"));

                                ids = new int[]{group_id};
                                is_group = true;
                                count = 1;
                                break;
                            }

                            case IE_BIG: {
                                int big_len = rx.unpack16();
                                if (big_len == 0) {
                                    Debug.debug1(Debug.WARN, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(msg_id));
                                    return false;
                                }
                                // A nested list row bundle is delivered right away through
                                // onRowsUpdated, before the invite itself is decided. Its 32-bit
                                // value after the type is read and discarded.
                                int big_type = rx.unpack8();
                                if (big_type == IE_LIST_ROW_BUNDLE) {
                                    Debug.debug0(Debug.DEBUG, "EP: Got ListRowBundle IE");
                                    rx.unpack32();
                                    int row_count = rx.unpack8();
                                    ListRowListener.ListRow[] rows = new ListRowListener.ListRow[row_count];
                                    for (int i = 0; i < row_count; i++) {
                                        rows[i] = new ListRowListener.ListRow();
                                        int row_type = rx.unpack8();
                                        // Only row types 0 and 39 are allowed here, and any other
                                        // type drops the whole InviteEx. Type 39 carries a 16-bit
                                        // row version and type 0 an 8-bit one.
                                        if (row_type != 0 && row_type != 39) {
                                            Debug.debug1(Debug.WARN, "EP: Unkown row type in adhoc list sync: ", Integer.toString(row_type));
                                            return false;
                                        }
                                        rows[i].rowId = 0;
                                        if (row_type == 39) {
                                            rows[i].rowVersion = rx.unpack16();
                                        } else {
                                            rows[i].rowVersion = rx.unpack8();
                                        }
                                        rows[i].rowType = rx.unpack16();
                                        int name_len = rx.unpack8();
                                        rows[i].rowName = rx.unpackFixedString(name_len);
                                    }
                                    listRowListener.onRowsUpdated(rows);
                                    break;
                                }
                                Debug.debug3(Debug.WARN, "EP: Unknown BigIE: ", Integer.toString(big_type), ":", Integer.toString(big_len));
                                rx.loc = rx.loc + (big_len - 1);
                                break;
                            }

                            case IE_DEPR_TTL_TIMESTAMP: {
                                int ttl;
                                int cur_time;

                                Debug.debug0(8, "EP: Got TTL IE");
                                if (ie_len != 3) {
                                    Debug.debug1(2, "EP: IE TTL length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                ttl = rx.unpack16();
                                // Current time in whole seconds, kept to 16 bits to match the TTL
                                // field.
                                cur_time = (int) (util.getTimeMs() / 1000L);
                                cur_time &= 0xffff;
                                //-- 16 bit times, allow for wrap around
                                if (((ttl >= 32768 || cur_time <= 32768) && ttl < cur_time) || (ttl > 32768 && cur_time < 32768)) {
                                    Debug.debug3(2, "EP: InviteEx Expired: ", Integer.toString(ttl), " < ", Integer.toString(cur_time));
                                    expired = true;
                                }
                                break;
                            }

                            case IE_CALL_TIMERS: {
                                Debug.debug0(Debug.DEBUG, "EP: Got Call Timer IE");
                                if (ie_len != 16) {
                                    Debug.debug1(Debug.WARN, "EP: IE CallTimers length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                call_timers = new SignalingTimers();
                                call_timers.resendTimer = rx.unpack16();
                                call_timers.floorResendTimer = rx.unpack16();
                                call_timers.supervisionTimer = rx.unpack32();
                                call_timers.floorTakenPingTimer = rx.unpack16();
                                call_timers.helloResendTimer = rx.unpack16();
                                call_timers.maxResends = rx.unpack8();
                                call_timers.maxHelloResends = rx.unpack8();
                                call_timers.maxFloorResends = rx.unpack8();
                                break;
                            }

                            case IE_DATA_DESC: {
                                Debug.debug0(Debug.DEBUG, "EP: Got Data Desc IE");
                                if (ie_len != 21 && ie_len != 62) {
                                    Debug.debug1(Debug.WARN, "EP: IE Data Desc length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                tlv = new SignatureData();
                                tlv.index = rx.unpack8();
                                tlv.data = rx.unpackData(16);
                                tlv.offset = rx.unpack16();
                                tlv.length = rx.unpack8();
                                if (ie_len == 62) {
                                    tlv.iv = rx.unpackData(9);
                                    tlv.mac = rx.unpackData(32);
                                } else {
                                    tlv.iv = null;
                                    tlv.mac = null;
                                }
                                break;
                            }

                            default: {
                                Debug.debug3(Debug.WARN, "EP: Unknown IE INVITE_EX: ", Integer.toString(ie_type), ":", Integer.toString(ie_len));
                                Debug.debug1(Debug.WARN, "EP: ", Debug.hexDump(rx.data, 0, rx.len));
                                rx.loc = rx.loc + (ie_len - 1);
                                break;
                            }
                        }
                    }

                    // The invite is acted on only when a Data Desc IE arrived together with an ad
                    // hoc or group IE. Otherwise it is accepted without any callback.
                    if (tlv != null && (adhoc || is_group)) {
                        if (!expired) {
                            callListener.onInvite(status, join_id, call_type, is_group, override, display_missed, tlv, call_timers, list_version, count, ids);
                            return true;
                        }
                        // An expired invite is still reported, but through onGroupCall, which gets
                        // no status, signature data, timers or count.
                        callListener.onGroupCall(join_id, call_type, is_group, display_missed, list_version, ids);
                    }
                    return true;
                }

                case MESSAGE_NET_LIST_ROW_BUNDLE_EX: {
                    if (encrypted && !channel.verifySignatures(rx)) {
                        return false;
                    }
                    // The first byte is the outer IE length and is not used. The 16-bit big length
                    // that follows gives the size.
                    rx.unpack8();
                    if (rx.unpack8() != IE_BIG) {
                        Debug.debug0(Debug.WARN, "EP: Invalid ListRowBundleEx");
                        // A wrong outer or inner type is logged and still returns true, so the
                        // message counts as handled even though nothing reaches the listener.
                        return true;
                    }
                    int big_len = rx.unpack16();
                    if (big_len == 0) {
                        Debug.debug1(Debug.WARN, "EP: Invalid big IE length 0. Dropping msgid ", Integer.toString(msg_id));
                        return false;
                    }
                    if (rx.unpack8() != IE_LIST_ROW_BUNDLE) {
                        Debug.debug0(Debug.WARN, "EP: Invalid ListRowBundleEx");
                        return true;
                    }
                    int origin = rx.unpack32();
                    if (encrypted) {
                        // The big length covers the inner type byte and the 32-bit origin, so
                        // big_len - 5 bytes of row data are decrypted in place from the current
                        // position. Example: big_len 105 decrypts 100 bytes. On a decrypt failure
                        // the message is treated as handled but not delivered.
                        if (!voicePrivacy.decryptIdleMessage(rx, rx.loc, big_len - 5, origin)) {
                            Debug.debug0(Debug.WARN, "EP: Failed to decrypt ListRowBundle IE");
                            return true;
                        }
                    }
                    int row_count = rx.unpack8();
                    ListRowListener.ListRow[] rows = new ListRowListener.ListRow[row_count];
                    for (int i = 0; i < row_count; i++) {
                        rows[i] = new ListRowListener.ListRow();
                        int row_type = rx.unpack8();
                        // Types 0 and 39 carry a name and get rowId 0, while types 1 and 40 carry
                        // no name and get rowId 1. Types 39 and 40 use 16-bit versions. Any other
                        // type leaves the row at its defaults and reads nothing more for that row.
                        if (row_type == 0 || row_type == 39) {
                            rows[i].rowId = 0;
                            if (row_type == 39) {
                                rows[i].rowVersion = rx.unpack16();
                            } else {
                                rows[i].rowVersion = rx.unpack8();
                            }
                            rows[i].rowType = rx.unpack16();
                            int name_len = rx.unpack8();
                            rows[i].rowName = rx.unpackFixedString(name_len);
                        } else if (row_type == 1 || row_type == 40) {
                            rows[i].rowId = 1;
                            if (row_type == 40) {
                                rows[i].rowVersion = rx.unpack16();
                            } else {
                                rows[i].rowVersion = rx.unpack8();
                            }
                            rows[i].rowType = rx.unpack16();
                        }
                    }
                    listRowListener.onRowsReceived(status, rows);
                    return true;
                }

                case MESSAGE_NET_CHALLENGE_RESPONSE: {
                    int session_uid = rx.unpack16();
                    if (uid != Protocol.UID_SESSION_RESET_VALUE && uid != session_uid) {
                        Debug.debug3(Debug.WARN, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(session_uid));
                        return false;
                    }
                    int ie_len = rx.unpack8();
                    int ie_type = rx.unpack8();
                    // The reply must hold exactly one challenge IE of length 49, which is the type
                    // byte plus a 48-byte HMAC. This is the same shape buildChallengeResponse
                    // writes in its first IE.
                    if (ie_len == 49 && ie_type == IE_USER_CHALLENGE) {
                        byte[] hmac_sig = rx.unpackData(48);
                        securityListener.onChallengeAck(status, session_uid, hmac_sig);
                        return true;
                    }
                    Debug.debug3(Debug.WARN, "EP: Incorrect IE in Authenticate: ", Integer.toString(ie_len), ": ", Integer.toString(ie_type));
                    return false;
                }

                case MESSAGE_NET_KEY_AGREEMENT: {
                    int session_uid = rx.unpack16();
                    if (uid != Protocol.UID_SESSION_RESET_VALUE && uid != session_uid) {
                        Debug.debug3(Debug.WARN, "EP: uid mismatch: ", Integer.toString(uid), " != ", Integer.toString(session_uid));
                        return false;
                    }
                    byte[] ea = null;
                    byte[] na = null;
                    byte[] nb = null;
                    // Accepted only after the loop has seen an ephemeral key IE. Response and
                    // nonce IEs are handled as they come and are optional.
                    while (rx.room()) {
                        int ie_len = rx.unpack8();
                        if (ie_len == 0) {
                            Debug.debug1(Debug.WARN, "EP: Invalid IE length 0. Dropping msgid ", Integer.toString(msg_id));
                            return false;
                        }
                        int ie_type = rx.unpack8();
                        switch (ie_type) {
                            case IE_USER_CHALLENGE_RESPONSE: {
                                if (ie_len != 97) {
                                    Debug.debug1(Debug.WARN, "EP: ChallengeResponse IE length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                byte[] client_nonce = rx.unpackData(48);
                                byte[] hmac_sig = rx.unpackData(48);
                                securityListener.onChallengeResponse(client_nonce, hmac_sig);
                                break;
                            }

                            case IE_NONCE: {
                                // The 12-byte nonce size is fixed and does not depend on ie_len.
                                // It is passed straight to voicePrivacy.
                                byte[] idle_nonce = rx.unpackData(12);
                                voicePrivacy.setIdleNonce(idle_nonce);
                                break;
                            }

                            case IE_EPHEMERAL_PUBLIC_KEY: {
                                // 194 is the type byte plus a 97-byte key and two 48-byte values.
                                // This is the same layout buildKeyAgreement sends.
                                if (ie_len != 194) {
                                    Debug.debug1(Debug.WARN, "EP: EphemeralPublicKey IE length mismatch: ", Integer.toString(ie_len));
                                    return false;
                                }
                                ea = rx.unpackData(97);
                                na = rx.unpackData(48);
                                nb = rx.unpackData(48);
                                break;
                            }

                            default: {
                                Debug.debug3(Debug.WARN, "EP: Unknown IE KEY_AGREE: ", Integer.toString(ie_type), ":", Integer.toString(ie_len));
                                rx.loc = rx.loc + (ie_len - 1);
                                break;
                            }
                        }
                    }
                    if (ea != null && na != null && nb != null) {
                        securityListener.onKeyAgreement(status, session_uid, ea, na, nb);
                        return true;
                    }
                    Debug.debug0(Debug.WARN, "EP: Invalid key agreement msg");
                    return false;
                }

                default:
                    // An unknown message id is refused. The packet is still freed by the finally
                    // block.
                    return false;
            }
        } catch (IndexOutOfBoundsException e) {
            // Errors raised while reading past the buffer end up here. They are logged with a hex
            // dump of the whole packet and reported as false. Other exceptions pass through, and
            // the packet is still freed.
            Debug.debug3(Debug.WARN, "EP: Got bad packet(", Integer.toString(rx.len), "): ", Debug.hexDump(rx.data, 0, rx.len));
            Debug.exception(e);
            return false;
        } finally {
            // Runs after every return and exception above, so each received packet goes back to
            // Network exactly once, through this method.
            network.freePacket(rx);
        }
    }

    /**
     * Builds the registration request.
     */
    public final Network.Packet buildRegisterRequest(int status,
                                                     String phone_name,
                                                     boolean get_details,
                                                     int app_ver,
                                                     int netType,
                                                     int network_id,
                                                     ServiceStates statuses,
                                                     String displayName,
                                                     boolean cancel_all_calls,
                                                     int[] cancellation_list,
                                                     TimedFlag time_flag) {
        // The fixed header is message id, status, one fixed byte, the phone name padded to 17
        // bytes, a flags byte, then network id, uid, app version and network type as 16-bit
        // values. The IEs follow only when get_details is true.
        Network.Packet p;
        int mobilePref;

        //-- build the registration packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_REGISTER);
        p.pack8(status);
        p.pack8((byte) 11);
        p.packFixedString(phone_name, 17); //Pad to 17

        // flags
        mobilePref = 2;

        // The flags start at 2. DnD adds 1, get_details adds 4, 8 is always added, and silent mode
        // adds 16. Example: DnD on, details requested and silent off give 2 | 1 | 4 | 8 = 15.
        if (statuses.dndMode) {
            Debug.debug0(Debug.DEBUG, "EP: DnD mode is on");
            mobilePref |= 0x01;
        }
        if (get_details) {
            mobilePref |= 0x04;
        }
        mobilePref |= 0x08;

        if (statuses.silentMode) {
            Debug.debug0(Debug.DEBUG, "EP: Silent mode is on");
            mobilePref |= 0x10;
        }
        p.pack8(mobilePref);
        p.pack16(network_id);
        p.pack16(uid);

        p.pack16(app_ver);
        p.pack16(netType);

        if (get_details) {
            // Once a uid is known and the server is below version 11, the request carries only the
            // two DnD flag IEs in place of platform info, display name and phone data. The IEs
            // after this branch are sent in both cases.
            if (uid != Protocol.UID_SESSION_RESET_VALUE && protocolVersion < 11) {
                // if we don't support protocol version 11, send presence flags and group
                // flags this way.
                if (protocolVersion < 11) {
                    boolean[] flag_array = groupListener.getContactDndFlags();
                    boolean[] contact_list = groupListener.getGroupDndFlags();

                    if (flag_array != null) {
                        packContactDndFlags(p, flag_array, 0);
                    }

                    if (contact_list != null) {
                        packGroupDndFlags(p, contact_list, 0);
                    }
                }

            } else {
                // 7 is the type byte plus a 32-bit platform id and a 16-bit software version.
                // platformInfo must already have been set by reset.
                p.pack8((byte) 7);               // IE len
                p.pack8(IE_PLATFORM_INFO);
                p.pack32(platformInfo.platformId);
                p.pack16(platformInfo.softwareVersion);

                if (displayName != null && displayName.length() > 0) {
                    // The length counts the type byte, the name bytes and the trailing zero
                    // byte, so it must stay under 256.
                    p.pack8(2 + displayName.getBytes().length);
                    p.pack8(IE_USER_DISPLAY_NAME);
                    p.packString(displayName);
                    p.pack8((byte) 0);
                }

                if (protocolVersion < 11) {
                    // Sent only to servers below version 11. The last byte is 2 when voice privacy
                    // is present and 0 when it is not.
                    p.pack8(3); // IE len
                    p.pack8(IE_PHONE_DATA); // IE type
                    p.pack8(2);
                    if (voicePrivacy != null) {
                        p.pack8(2);
                    } else {
                        p.pack8(0);
                    }
                }
            }

            // Reads the vocoder format again on each registration, so a change in Voice appears in
            // the next request.
            setVocoderFormat(voice.getVocoderFormat());

            p.pack8(2);					// IE len
            p.pack8(IE_SUPPORTED_VOCODER);	// IE type
            p.pack8(128 + vocoderFormat);

            p.pack8(2);                   // IE len
            p.pack8(IE_NETWORK_INFO);    // IE type
            p.pack8(network.getNetworkType());

            // Each service state IE is 3 bytes long: the type, a service type byte and its state
            // byte.
            p.pack8(3);                       // IE len
            p.pack8(IE_SERVICE_STATE);       // IE type
            p.pack8(Protocol.SERVICE_TYPE_LOCATION);
            p.pack8(statuses.location);        // valid flags

            p.pack8(3);                   // IE len
            p.pack8(IE_SERVICE_STATE);   // IE type
            p.pack8(Protocol.SERVICE_TYPE_DUTY_MODE);
            p.pack8(statuses.dutyMode);                  // valid flags

            // for more than 1 call support
            p.pack8(2);// IE len
            p.pack8(IE_MAX_USER_CALLS); //IE Type
            p.pack8(maxCalls);

            // 8 is the type byte, the protocol version byte and six sub-protocol bytes. This
            // matches the server's IE, whose sub-protocol count is its length minus 2.
            p.pack8(8);                   // IE len
            p.pack8(IE_USER_PROTOCOL_VERSION);                    // IE type
            p.pack8(Protocol.EPTT_PROTOCOL_VERSION); // protocol version
            p.pack8(3); // sub protocol versions
            p.pack8(3);
            p.pack8(1);
            p.pack8(1);
            p.pack8(1);
            p.pack8(1);

            if (protocolVersion >= 11) {
                // Version 11 and later send every id. The length is one type byte, one count byte
                // and two bytes per id, so 3 ids give 8. The length must fit in one byte.
                if (cancel_all_calls && cancellation_list != null) {
                    int i;

                    //-- the ie length is 2 for type and length field + the number of IDs. Each
                    //   ID is a 16 bit value
                    p.pack8((cancellation_list.length * 2) + 2);
                    p.pack8(IE_USER_CANCEL_LIST);
                    p.pack8(cancellation_list.length);

                    for (i = 0; i < cancellation_list.length; i++) {
                        p.pack16(cancellation_list[i]);
                    }
                }
            } else {
                //-- only the first user call can be cancelled here
                if (cancel_all_calls && cancellation_list != null) {
                    // Precondition: the list must hold at least one id when cancel_all_calls is
                    // set, because element 0 is read without a length check. The length 3 is the
                    // type byte plus one 16-bit id.
                    p.pack8(3);
                    p.pack8(IE_USER_CANCEL_CALL_V2);    //IE Type
                    p.pack16(cancellation_list[0]);
                }
            }

            // 8 is the type byte, the flag byte, a 16-bit count and a 32-bit time in seconds.
            p.pack8(8);                   // IE len
            p.pack8(IE_TIMED_FLAG);                    // IE type
            p.pack8(time_flag.flag ? 1 : 0);
            p.pack16(time_flag.count);

            if (time_flag.timestamp != null) {
                // getTime() divided by 1000 gives whole seconds. A missing timestamp is sent as 0.
                p.pack32((int) (time_flag.timestamp.getTime() / 1000));
            } else {
                p.pack32(0);
            }
        }

        return p;
    }

    /**
     * The header is message id, 8-bit join id and 16-bit uid. It is followed by a 5-byte group
     * call IE: the type, the 16-bit group id and a second 16-bit field fixed at 0xffff.
     */
    public final Network.Packet buildGroupInvite(int joinId, int groupId) {
        Network.Packet p;

        //-- build the group invite packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_INVITE_EX);
        p.pack8(joinId);
        p.pack16(uid);

        p.pack8(5); // IE_len
        p.pack8(Protocol.PROTOCOL_IE_GROUP_CALL); // IE type
        p.pack16(groupId);
        p.pack16(0xffff);

        return p;
    }

    /**
     * The V11 group call IE has length 7: the type, a 32-bit group id, then two zero bytes. The
     * InviteEx parser reads those two bytes as display-missed (false unless 1) and override (false
     * when 0).
     */
    public final Network.Packet buildGroupInviteByGid(int status, int groupId) {
        Network.Packet p;

        //-- build the group call packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_INVITE_EX);
        p.pack8(status);
        p.pack16(uid);

        p.pack8(7); // IE_len
        p.pack8(IE_USER_GROUP_CALL_V11);
        p.pack32(groupId);

        p.pack8(0);
        p.pack8(0);

        return p;
    }

    public final Network.Packet buildGroupPresenceRequest(int seq, int listVersion, int groupId) {
        Network.Packet p;

        //-- build the group presence request packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // The layout is message id, sequence byte, 16-bit uid, 16-bit group id, then a List Id IE.
        p.pack8(MESSAGE_NET_GRP_PRESENCE_REQ);
        p.pack8(seq);
        p.pack16(uid);

        p.pack16(groupId);

        p.pack8(8); // IE_len
        p.pack8(IE_LIST_ID);
        // Id map 1, with listVersion carried in the 16-bit version field.
        p.pack8(1);
        p.pack32(0);
        p.pack16(listVersion);

        return p;
    }

    /**
     * The 16-bit field after the status carries the nonce argument where other headers put the
     * uid. The key IE is 194 bytes long (type, 97-byte key, two 48-byte signatures), which is the
     * same layout processMessage checks on KeyAgreement.
     */
    public final Network.Packet buildKeyAgreement(int status, int nonce, byte[] key_data, byte[] signature_nb, byte[] signature_ea) {
        Network.Packet p;

        //-- build the key agreement packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_KEY_AGREEMENT);
        p.pack8(status);
        p.pack16(nonce);

        p.pack8(194); // IE_len
        p.pack8(IE_EPHEMERAL_PUBLIC_KEY);

        //-- pack the data key
        p.packData(key_data, 0, 97);

        // sig_nb
        p.packData(signature_nb, 0, 48);
        // sig_ea
        p.packData(signature_ea, 0, 48);

        // Encryption is switched on as soon as the packet is built, before it is sent. From here
        // on, received messages need signatures and Challenge messages are dropped, until reset.
        // securityListener must be set.
        encrypted = true;
        securityListener.onSecurityReset();
        return p;
    }

    /**
     * Writes a List Id IE with id map 1 that carries opcode as its version. It then writes an ad
     * hoc broadcast IE holding 10-bit ids, high bits first, in the bit order the InviteEx ad hoc
     * parser reads.
     */
    public final Network.Packet buildBroadcastInvite(int origin, int opcode, int[] presenceChanges) {
        Network.Packet p;

        //-- build the presence ids packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_INVITE_EX);   // op code
        p.pack8(origin);
        p.pack16(uid);

        p.pack8(8); // IE_len
        p.pack8(IE_LIST_ID);
        p.pack8(1);
        p.pack32(0);
        p.pack16(opcode);

        int i;

        p.pack8(((presenceChanges.length * 10) + 7) / 8 + 2); // +7 for ceiling, +2 for the ie type and count
        p.pack8(IE_ADHOC_BROADCAST_CALL);
        p.pack8(presenceChanges.length);

        // contact_limit counts how many bits of the next output byte are already used by the
        // previous id (0, 2, 4 or 6). Worked example: ids 0x3FF and 1 write 0xFF, 0xC0, then 0x10.
        // That is 3 bytes, which matches (20 + 7) / 8.
        int contact_limit = 0;
        int tmp = 0;
        int pack;

        //-- ids are packed as 10 bit values
        for (i = 0; i < presenceChanges.length; i++) {
            pack = presenceChanges[i];
            if (contact_limit == 0) {
                pack = (pack >> 2) & 0xff;
                tmp |= pack;
                p.pack8(tmp);

                tmp = 0;
                tmp = presenceChanges[i] & 0xff;
                tmp = (tmp << 6) & 0xc0;
                contact_limit = 2;
            } else if (contact_limit == 2) {
                tmp |= (pack >> 4) & 0x3f;
                p.pack8(tmp);

                tmp = 0;
                tmp = presenceChanges[i] & 0xf;
                tmp = (tmp << 4) & 0xf0;
                contact_limit = 4;
            } else if (contact_limit == 4) {
                tmp |= (pack >> 6) & 0xf;
                p.pack8(tmp);

                tmp = 0;
                tmp = presenceChanges[i] & 0x3f;
                tmp = (tmp << 2) & 0xfc;
                contact_limit = 6;
            } else {
                // The fourth id of a group takes its top 2 bits here and its low 8 bits in a byte
                // of their own, so every 4 ids fill exactly 5 bytes and the next id starts on a
                // byte boundary.
                tmp |= ((pack >> 8) & 0x3);
                p.pack8(tmp);
                tmp = 0;
                tmp = presenceChanges[i] & 0xff;
                p.pack8(tmp);
                tmp = 0;
                contact_limit = 0;
            }
        }

        // A trailing partial byte is written only when the last id stopped in the middle of a
        // byte. Ids in multiples of 4 end exactly on a boundary.
        if (contact_limit != 0) {
            p.pack8(tmp);
        }

        return p;
    }

    /**
     * The uid parameter hides the field, so the header carries the caller's value rather than the
     * session uid. The response length is taken from Protocol.RESPONSE_LEN.
     */
    public final Network.Packet buildAuthResponse(int status, int uid, byte[] response) {
        Network.Packet p;

        //-- build the challenge packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_AUTH_RESPONSE);
        p.pack8(status);  // Status
        p.pack16(uid);        // uid

        // response
        p.packData(response, 0, Protocol.RESPONSE_LEN);

        return p;
    }

    /**
     * As in buildAuthResponse, the uid written is the argument. The first IE (length 49) matches
     * the shape the ChallengeResponse branch of processMessage expects, and the second (length 97)
     * matches the challenge response IE check.
     */
    public final Network.Packet buildChallengeResponse(int status, int uid, byte[] client_nonce, byte[] sig_im, byte[] sig_mi) {
        Network.Packet p;

        //-- build the challenge response packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // Client -> Server
        p.pack8(MESSAGE_NET_CHALLENGE_RESPONSE);
        p.pack8(status);  // Status
        p.pack16(uid);        // uid

        // Challenge IE
        p.pack8(48 + 1); // IE_len
        p.pack8(IE_USER_CHALLENGE);

        p.packData(client_nonce, 0, 48);

        // ChallengeResponse IE
        p.pack8(48 + 48 + 1);
        p.pack8(IE_USER_CHALLENGE_RESPONSE);

        p.packData(sig_im, 0, 48);
        p.packData(sig_mi, 0, 48);

        return p;
    }

    /**
     * Builds a cancel message carrying our uid.
     *
     * @param status  status byte
     * @param join_id join id
     * @param reason  reason byte
     * @return the packet, or null if none could be allocated
     */
    public final Network.Packet buildCancel(int status, int join_id, int reason) {
        Network.Packet p;

        //-- build the cancel packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // Client -> Server
        p.pack8(MESSAGE_NET_CANCEL);	//Op Code
        p.pack8(status);        		// status
        p.pack16(join_id);              // join_id
        p.pack8(reason);                // Arguments

        //-- store our uid
        p.pack8(2 + 3); // IE_len
        // Length 5 is the type byte plus the uid written as 32 bits. The header uses a 16-bit join
        // id instead of a uid.
        p.pack8(IE_USER_ID);    //IE Type
        p.pack32(uid);

        return p;
    }

    /**
     * This has the same layout as buildCancel without the reason byte: message id, status, 16-bit
     * join id, then the 5-byte User Id IE.
     */
    public final Network.Packet buildCancelAck(int status, int joinId) {
        Network.Packet p;

        //-- build the cancel ack packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // Client -> Server
        p.pack8(MESSAGE_NET_CANCEL_ACK);  //Op Code
        p.pack8(status);          // status
        p.pack16(joinId);                 // join_id

        p.pack8(2 + 3); // IE_len
        p.pack8(IE_USER_ID);  // //IE Type
        p.pack32(uid);

        return p;
    }

    public final Network.Packet buildListRequest(int joinId, int listId) {
        Network.Packet p;

        //-- build the presence list request packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // The layout is six bytes: message id, 8-bit join id, 16-bit uid and 16-bit list id.
        p.pack8(MESSAGE_NET_LIST_REQUEST);
        p.pack8(joinId);
        p.pack16(uid);
        p.pack16(listId);

        return p;
    }

    public final Network.Packet buildListRowAck(int joinId) {
        Network.Packet p;

        //-- build the presence list row ack packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        // buildListRowAck and buildUpdatePresence share this four-byte layout of message id, join
        // id and uid, and differ only in the message id.
        p.pack8(MESSAGE_NET_LIST_ROW_ACK);
        p.pack8(joinId);
        p.pack16(uid);

        return p;
    }

    public final Network.Packet buildUpdatePresence(int joinId) {
        Network.Packet p;

        //-- build the update presence packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_UPDATE_PRESENCE);
        p.pack8(joinId);
        p.pack16(uid);

        return p;
    }

    /**
     * The header is message id, join id and 16-bit uid. Then come an optional location IE and a
     * timestamp IE. If encrypting the location fails, the packet is freed here and null is
     * returned, so the caller never gets a half-built packet.
     */
    public final Network.Packet buildIdleUpdateAck(int joinId, int callId, LocationInfo locInfo) {
        Network.Packet p;

        //-- build the location update packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_IDLE_UPDATE_ACK);
        p.pack8(joinId);
        p.pack16(uid);

        if (locInfo != null) {
            if (packLocation(p, callId, locInfo) == false) {
                network.freePacket(p);
                return null;
            }
        }

        //-- current time in seconds
        p.pack8(5); // IE_len
        // Length 5 is the type byte plus the current time in seconds as 32 bits.
        p.pack8(IE_TIMESTAMP);
        p.pack32((int) (util.getTimeMs() / 1000L));

        return p;
    }

    /**
     * Unlike the ack, the header has no 16-bit uid. The uid travels only in a 5-byte User Id IE.
     * The location, contact DnD and group DnD IEs follow, each only when its argument is non-null,
     * and each DnD IE carries its map id as the List Id version.
     */
    public final Network.Packet buildIdleUpdate(int joinId, int callId, LocationInfo locInfo, boolean[] presenceFlagMap, int presenceMapId, boolean[] groupFlagsMap, int groupMapId) {
        Network.Packet p;

        //-- build the group presence request packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_IDLE_UPDATE); // op code
        p.pack8(joinId); // status
        p.pack8(5); // IE_len
        p.pack8(IE_USER_ID);
        p.pack32(uid);

        if (locInfo != null) {
            if (packLocation(p, callId, locInfo) == false) {
                network.freePacket(p);
                return null;
            }
        }

        if (presenceFlagMap != null) {
            packContactDndFlags(p, presenceFlagMap, presenceMapId);
        }

        if (groupFlagsMap != null) {
            packGroupDndFlags(p, groupFlagsMap, groupMapId);
        }

        return p;
    }

    /**
     * The header adds a 16-bit callId after the uid. Each flag map that is present is followed by
     * a List Id IE carrying id_a or id_b as its version.
     */
    public final Network.Packet buildListCompleteAck(int joinId, int callId, boolean[] presence_flag_map, int id_a, boolean[] group_flags_map, int id_b) {
        Network.Packet p;

        //-- build the presence list complete packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_LIST_COMPLETE_ACK);
        p.pack8(joinId);
        p.pack16(uid);
        p.pack16(callId);

        if (presence_flag_map != null) {
            packContactDndFlags(p, presence_flag_map, id_a);
        }

        if (group_flags_map != null) {
            packGroupDndFlags(p, group_flags_map, id_b);
        }

        return p;
    }

    /**
     * Writes a List Id IE with id map 0 and list_id as the version. It then writes an ad hoc call
     * IE with 10-bit user ids, and finally a Call Type IE. The receiving side rejects the ad hoc
     * IE when users is empty, because its length check needs at least one id.
     */
    public final Network.Packet buildAdhocInvite(int joinId, int call_type, int list_id, int[] users) {
        Network.Packet p;
        int i;
        int contact_limit;
        int contact;
        int tmp;

        //-- build the adhoc invite packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_INVITE_EX);
        p.pack8(joinId);
        p.pack16(uid);

        p.pack8(8);                 // IE_len
        p.pack8(IE_LIST_ID);
        p.pack8((byte) 0);
        p.pack32(0);
        p.pack16(list_id);

        // ADHOC IE
        p.pack8(((users.length * 10) + 7) / 8 + 2); // +7 for ceiling, +2 for the ie type and count
        p.pack8(IE_USER_ADHOC_CALL);
        p.pack8(users.length);

        //-- ids are packed as 10 bit values
        tmp = 0;
        contact_limit = 0;
        contact = 0;
        for (i = 0; i < users.length; i++) {
            // Same 10-bit, high-bits-first packing as buildBroadcastInvite. The IE length above must
            // match ceil(n * 10 / 8) + 2, or the receiver rejects the IE. Example: 3 users take 4
            // bytes plus 2, so the length byte is 6.
            if (contact_limit == 0) {
                contact = (users[i] >> 2) & 0xff;
                tmp |= contact;
                p.pack8(tmp);

                tmp = 0;
                contact = users[i] & 0x3;
                tmp = (contact << 6) & 0xc0;
                contact_limit = 2;
            } else if (contact_limit == 2) {
                contact = (users[i] >> 4) & 0x3f;
                tmp |= contact;
                p.pack8(tmp);

                tmp = 0;
                contact = users[i] & 0xf;
                tmp = (contact << 4) & 0xf0;
                contact_limit = 4;
            } else if (contact_limit == 4) {
                contact = (users[i] >> 6) & 0xf;
                tmp |= contact;
                p.pack8(tmp);

                tmp = 0;
                contact = users[i] & 0x3f;
                tmp = (contact << 2) & 0xfc;
                contact_limit = 6;
            } else {
                contact = (users[i] >> 8) & 0x3;
                tmp |= contact;
                p.pack8(tmp);
                tmp = 0;
                contact = users[i] & 0xff;
                p.pack8(contact);
                tmp = 0;
                contact_limit = 0;
            }
        }

        // A partial last byte is flushed only when the user count is not a multiple of 4.
        if (contact_limit != 0) {
            p.pack8(tmp);
        }

        // call type
        p.pack8(2);                   // IE len
        // Length 2 is the type byte plus the one-byte call type. The InviteEx parser refuses any
        // other length.
        p.pack8(IE_USER_CALL_TYPE);    // IE type
        p.pack8(call_type);

        return p;
    }

    /**
     * The invite carries a name IE in place of ids, followed by the same 2-byte Call Type IE as
     * buildAdhocInvite. The length uses getBytes() with the platform's default charset.
     */
    public final Network.Packet buildNamedInvite(int joinId, int call_type, String p_name) {
        Network.Packet p;

        //-- build the instant call packet
        p = network.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MESSAGE_NET_INVITE_EX);
        p.pack8(joinId);
        p.pack16(uid);

        // IE Named Call
        p.pack8(p_name.getBytes().length + 1); // IE_len
        // The length counts the type byte and the name bytes, so the name must stay under 255
        // bytes.
        p.pack8(IE_AS_NAME);
        p.packString(p_name);

        p.pack8(2);                   // IE len
        p.pack8(IE_USER_CALL_TYPE);    // IE type
        p.pack8(call_type);

        return p;
    }

}
