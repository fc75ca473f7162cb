/*
 * Gathers the numeric codes, sizes and limits that the protocol code shares: key, hash and nonce
 * lengths, top-level message codes, sub-protocol identifiers and versions, information-element
 * codes, length and count limits, status codes, vocoder formats, in-call data messages and
 * provisioning endpoints. Every field is a static final constant with a literal value, so the
 * compiler inlines the numbers at each use and the class holds no state. Several groups end with a
 * MAX constant one above their highest code. Versioned variants (V2, V9, V11) get codes of their
 * own rather than reusing the base code.
 */
package com.milalia.eptt.core.common;

public final class Protocol {

  /**
   * Each BYTES/BITS pair in this block agrees at eight bits per byte, for example 48 × 8 = 384, so
   * changing one side of a pair alone makes the two disagree.
   */
  public static final int HASH_SIZE_BYTES        = 48;
  public static final int HASH_SIZE_BITS         = 384;
  public static final int MAC_KEY_SIZE_BYTES     = 48;
  public static final int MAC_KEY_SIZE_BITS      = 384;
  public static final int SOD_KEY_SIZE_BYTES     = 48;
  public static final int SOD_KEY_SIZE_BITS      = 384;
  public static final int HTTP_KEY_SIZE_BYTES    = 48;
  public static final int HTTP_KEY_SIZE_BITS     = 384;
  public static final int HTTP_SIGNATURE_SIZE_BYTES = 48;
  /**
   * 0x80 is 128, a byte with only its top bit set.
   */
  public static final int DATA_PROTOCOL_VERSION  = 0x80;
  /**
   * The 24-byte HMAC signature is half of HASH_SIZE_BYTES, and CHALLENGE_LEN is also 24. The HTTP
   * nonce is only 4 bytes.
   */
  public static final int HMAC_SIGNATURE_SIZE_BYTES = 24;
  public static final int CHALLENGE_LEN          = 24;
  public static final int HTTP_NONCE_SIZE_BYTES  = 4;
  public static final int ECDSA_CHALLENGE_SIZE_BYTES  = 48;
  public static final int ECDSA_KEY_SIZE_BITS          = 384;
  /**
   * The 97-byte public key sizes work out as 1 + 2 × 48, one byte plus twice the 48-byte private
   * key size, for both the ECDSA and the ECDH constants.
   */
  public static final int ECDSA_PUBLIC_KEY_SIZE_BYTES  = 97;
  public static final int ECDSA_PRIVATE_KEY_SIZE_BYTES = 48;
  public static final int ECDSA_SIGNATURE_SIZE_BYTES   = 48;
  public static final int ECDSA_SIGNATURE_NONCE_SIZE_BYTES   = 16;
  public static final int ECDH_KEY_SIZE_BITS         = 384;
  public static final int ECDH_PUBLIC_KEY_SIZE_BYTES = 97;
  public static final int ECDH_PRIVATE_KEY_SIZE_BYTES = 48;
  /**
   * The idle and VP keys are 32 bytes, 256 bits, smaller than the 48-byte keys above. The idle
   * nonce is 12 bytes.
   */
  public static final int IDLE_NONCE_SIZE_BYTES       = 12;
  public static final int IDLE_KEY_SIZE_BYTES         = 32;
  public static final int IDLE_KEY_SIZE_BITS          = 256;
  public static final int VP_KEY_SIZE_BYTES           = 32;
  public static final int VP_KEY_SIZE_BITS            = 256;
  public static final int VOICE_PRIVACY_VERSION       =  2;
  /**
   * 16 bytes is 128 bits.
   */
  public static final int CIPHER_BLOCK_SIZE_BYTES     = 16;
  public static final int DEBUG_STRING_LEN_MAX   = 128;
  /**
   * 0xFFFF is 65535, the largest unsigned 16-bit value, and the same number as CALLID_INVALID
   * further down.
   */
  public static final int UID_SESSION_RESET_VALUE = 0xFFFF;

  /**
   * Each secure media type is its plain counterpart plus 2, so bit 1 of the value is set for the
   * secure forms and bit 0 for the video forms.
   */
  public static final int MEDIA_TYPE_AUDIO          = 0;
  public static final int MEDIA_TYPE_VIDEO          = 1;
  public static final int MEDIA_TYPE_SECURE_AUDIO   = 2;
  public static final int MEDIA_TYPE_SECURE_VIDEO   = 3;
  
  public static final int CALL_TYPE_BARGE = 0;
  public static final int CALL_TYPE_ALERT = 1;
  
  /**
   * EPTT_PROTOCOL_VERSION is one overall number, while each SUB_PROTOCOL_VERSION constant counts
   * revisions of one sub-protocol on its own. The list syncer and voice privacy reach 3, and the
   * others stay at 1.
   */
  public static final int EPTT_PROTOCOL_VERSION = 11;
  public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V3 = 3;
  public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V2 = 2;
  public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V3 = 3;
  public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V2 = 2;
  public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V1 = 1;
  public static final int SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V1 = 1;
  public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V1 = 1;
  public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V1 = 1;
  public static final int SUB_PROTOCOL_VERSION_CONFIG_UPDATER_V1 = 1;
  
  /**
   * Both service states use 0 for off and 1 for on. ServiceStates starts location at OFF and duty
   * mode at ON through these constants.
   */
  public static final int LOCATION_SERVICE_STATE_OFF = 0x0;
  public static final int LOCATION_SERVICE_STATE_ON = 0x1;
  public static final int DUTY_MODE_SERVICE_STATE_OFF = 0x0;
  public static final int DUTY_MODE_SERVICE_STATE_ON = 0x1;
  
  /**
   * Selects which service a state refers to: location 0, duty mode 1.
   */
  public static final int SERVICE_TYPE_LOCATION = 0x0;
  public static final int SERVICE_TYPE_DUTY_MODE = 0x1;

  public static final int FEATURE_MESSAGING = 0;
  public static final int FEATURE_LOCATION = 1;

  /**
   * Top-level message codes are declared out of numeric order and leave gaps: 6 to 9, 12 to 15, 23
   * to 34, 36 and 48 are unused here. LIST_ROW, LIST_ROW_DROP and LIST_ROW_MOVE take 0, 1 and 2,
   * so LIST_ROW_DROP shares 1 with REGISTER and LIST_ROW_MOVE shares 2 with REGISTER_ACK.
   */
  public static final int PROTOCOL_MSG_REGISTER      =  1;
  public static final int PROTOCOL_MSG_REGISTER_ACK  =  2;
  public static final int PROTOCOL_MSG_INVITE        =  3;
  public static final int PROTOCOL_MSG_TRYING        =  4;
  public static final int PROTOCOL_MSG_TRYING_ACK    =  5;
  public static final int PROTOCOL_MSG_CANCEL        = 10;
  public static final int PROTOCOL_MSG_CANCEL_ACK    = 11;
  public static final int PROTOCOL_MSG_LIST_ROW      =  0;
  public static final int PROTOCOL_MSG_LIST_ROW_DROP =  1;
  public static final int PROTOCOL_MSG_LIST_ROW_MOVE =  2;
  public static final int PROTOCOL_MSG_UPDATE_PRESENCE = 16;
  public static final int PROTOCOL_MSG_PRESENCE        = 17;
  public static final int PROTOCOL_MSG_PRESENCE_ACK    = 18;
  public static final int PROTOCOL_MSG_LIST_REQUEST    = 19;
  public static final int PROTOCOL_MSG_LIST_ROW_ACK    = 20;
  public static final int PROTOCOL_MSG_LIST_COMPLETE     = 21;
  public static final int PROTOCOL_MSG_LIST_COMPLETE_ACK = 22;
  public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE = 35;
  public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE_EX = 52;
  /**
   * The V9 group presence request and ack, 56 and 57, are separate from the older 38 and 39. In
   * both pairs the request is one below its ack.
   */
  public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK = 39;
  public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ = 38;
  public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V9 = 57;
  public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V9 = 56;
  public static final int PROTOCOL_MSG_NET_START_PING = 37;
  public static final int PROTOCOL_MSG_AUTH_CHALLENGE = 40;
  public static final int PROTOCOL_MSG_AUTH_RESPONSE   = 41;
  public static final int PROTOCOL_MSG_CONFIG_UPDATE = 42;
  public static final int PROTOCOL_MSG_CONFIG_UPDATE_ACK = 43;
  public static final int PROTOCOL_MSG_PING = 44;
  public static final int PROTOCOL_MSG_PING_ACK = 45;
  public static final int PROTOCOL_MSG_DEBUG            = 46;
  public static final int PROTOCOL_MSG_DEBUG_ACK       = 47;
  public static final int PROTOCOL_MSG_IDLE_UPDATE     = 49;
  public static final int PROTOCOL_MSG_KEY_AGREEMENT     = 54;
  public static final int PROTOCOL_MSG_AUTHENTICATE     = 53;
  public static final int PROTOCOL_MSG_INVITE_EX        = 51;
  public static final int PROTOCOL_MSG_PAGING_HELLO  = 55; 
  public static final int PROTOCOL_MSG_IDLE_UPDATE_ACK = 50;
  /**
   * 58 is one above the highest message code here, 57, so every code in this block lies from 0 to
   * 57.
   */
  public static final int PROTOCOL_MSG_MAX = 58;

  /**
   * Sub-protocol identifiers run from 0 to 5, with voice privacy at 1. SUB_PROTOCOL_MAX below is
   * 6, one above the highest.
   */
  public static final int SUB_PROTOCOL_VOICE_PRIVACY = 1;

  public static final int SUB_PROTOCOL_LIST_SYNCER   = 0;
  public static final int SUB_PROTOCOL_LIST_MANAGER  = 2;
  public static final int SUB_PROTOCOL_LOCATION_MANAGER = 3;
  public static final int SUB_PROTOCOL_MESSAGE_MANAGER  = 4;
  public static final int SUB_PROTOCOL_CONFIG_UPDATER   = 5;

  
  /**
   * These two are length limits, 5 and 254, not sub-protocol identifiers, even though they sit in
   * this block.
   */
  public static final int ENTERPRISE_ID_LEN_MAX = 5;
  public static final int CONFIG_UPDATE_URL_LEN_MAX = 254;
  public static final int SUB_PROTOCOL_MAX  = 6;

  /**
   * Information-element codes are declared out of order, but across this block and the next they
   * use each value from 1 to 57 exactly once. A new element therefore needs 58 or above, and no
   * MAX constant here tracks that bound.
   */
  public static final int PROTOCOL_IE_SOFTWARE_INFO           =      1;
  public static final int PROTOCOL_IE_SOFTWARE_UPGRADE        =      2;
  public static final int PROTOCOL_IE_SESSION_RESET           =      3;
  public static final int PROTOCOL_IE_DATA_PROTOCOL_PROFILES  =      4;
  public static final int PROTOCOL_IE_GROUP_CALL              =      5;
  /**
   * Group call has three codes: 5 for the base form, 26 for V2 and 54 for V11.
   */
  public static final int PROTOCOL_IE_GROUP_CALL_V2           =      26;
  public static final int PROTOCOL_IE_GROUP_CALL_V11         =      54;
  public static final int PROTOCOL_IE_ADHOC_CALL              =      6;
  public static final int PROTOCOL_IE_ADHOC_BROADCAST_CALL    =      45;
  public static final int PROTOCOL_IE_FEATURE_VERSIONS        =      7;
  public static final int PROTOCOL_IE_NEXT_IE_BIG             =      8;
  public static final int PROTOCOL_IE_TIME_TO_LIVE            =      9;
  public static final int PROTOCOL_IE_LIST_ROW_BUNDLE         =     10;
  public static final int PROTOCOL_IE_CONFIG_UPDATE           =     11;
  public static final int PROTOCOL_IE_LOCATION_TRACKING_CONFIG        =    31;
  public static final int PROTOCOL_IE_HMAC_SIGNATURE        =     12;
  public static final int PROTOCOL_IE_DSA_SIGNATURE           =     13;
  public static final int PROTOCOL_IE_FULLY_QUALIFIED_NAME_CALL   =    42;
  public static final int PROTOCOL_IE_CALL_SECURE_STATUS      =    43;
  public static final int PROTOCOL_IE_SENT_MESSAGE_STATE_NOTIFY      =    46;
  public static final int PROTOCOL_IE_ACTIVE_CALL_STATE      =    47;
  public static final int PROTOCOL_IE_MULTI_CALL_SUPPORT      =    48; 
  public static final int PROTOCOL_IE_ACTIVE_CALL_STATE_V11      =    49; 
  /**
   * Location also has three codes: 25 for the base form, 44 for V9 and 50 for V11. Active call
   * state has 47, and 49 for V11.
   */
  public static final int PROTOCOL_IE_LOCATION_V9        =    44;
  public static final int PROTOCOL_IE_LOCATION_V11        =    50;
  public static final int PROTOCOL_IE_SERVICE_STATE =    41;
  
  public static final int PROTOCOL_IE_CHALLENGE               =     14;
  public static final int PROTOCOL_IE_CHALLENGE_RESPONSE      =     15;
  public static final int PROTOCOL_IE_NONCE                   =     16;
  public static final int PROTOCOL_IE_EPHEMERAL_PUBLIC_KEY    =     17;
  public static final int PROTOCOL_IE_VOICE_PRIVACY           =     18;
  public static final int PROTOCOL_IE_SOURCE_ADDRESS          =     19;
  public static final int PROTOCOL_IE_GW_INVITE_ADDRESS       =     20;
  public static final int PROTOCOL_IE_FEATURE_SUPPORTED       =     21;
  public static final int PROTOCOL_IE_MESSAGE_NOTIFY          =     22;
  public static final int PROTOCOL_IE_SUBSCRIPTION_TIMEOUT    =     23;
  public static final int PROTOCOL_IE_CONTACT_REQUEST         =     24;
  public static final int PROTOCOL_IE_LOCATION                =     25;
  /**
   * Presence contacts use 27 and 53 for V11. Presence groups use 28 and 35 for V9.
   */
  public static final int PROTOCOL_IE_PRESENCE_CONTACTS_V11        =     53;
  public static final int PROTOCOL_IE_LIST_VERSION        =     52;
  public static final int PROTOCOL_IE_PROTOCOL_VERSIONS        =     51;
  public static final int PROTOCOL_IE_PRESENCE_CONTACTS       =     27;
  public static final int PROTOCOL_IE_PRESENCE_GROUPS       =     28;
  public static final int PROTOCOL_IE_PRESENCE_GROUPS_V9       =     35;
  public static final int PROTOCOL_IE_SOFTWARE_VERSION        =     29;
  public static final int PROTOCOL_IE_NETWORK_TYPE            =     30;
  public static final int PROTOCOL_IE_TIMESTAMP                =   32;
  public static final int PROTOCOL_IE_CALL_TYPE                =   38;
  public static final int PROTOCOL_IE_CALL_TIMERS           =     33;
  public static final int PROTOCOL_IE_DATA_DESCRIPTION        =     34;
  public static final int PROTOCOL_IE_CONTACTS_DND		=  36;
  public static final int PROTOCOL_IE_GROUPS_DND	  	=  37;
  public static final int PROTOCOL_IE_LIST_ROW_V9         = 39;
  public static final int PROTOCOL_IE_LIST_ROW_DROP_V9    = 40;
  public static final int PROTOCOL_IE_REDUNDANCY_STATUS = 55;
  public static final int PROTOCOL_IE_SERVER_CONNECTION_STATUS = 56;
  public static final int PROTOCOL_IE_UID = 57;

  
  /**
   * Redundancy types are 0 for warm standby and 1 for full.
   */
  public static final int REDUNDANCY_TYPE_WARM_STANDBY = 0;
  public static final int REDUNDANCY_TYPE_FULL = 1;
  
  /**
   * GROUPS_MAX, 511, is the largest 9-bit unsigned value, and GROUP_MEMBERS_MAX and CALL_MAX, 255,
   * are the largest 8-bit values. The name, password and phone limits are 16 or 20, and
   * TEXT_LEN_MAX is 79.
   */
  public static final int USERNAME_LEN_MAX      = 16;
  public static final int PASSWORD_LEN_MAX      = 16;
  public static final int FIRSTNAME_LEN_MAX     = 20;
  public static final int LASTNAME_LEN_MAX      = 20;
  public static final int PHONE_LEN_MAX         = 20;
  public static final int TEXT_LEN_MAX          = 79;
  public static final int GROUPS_MAX            = 511;
  public static final int GROUP_MEMBERS_MAX     = 255;
  public static final int CONTACTS_MAX          = 895;
  public static final int CALL_MAX              = 255;
  
  /**
   * Registration status codes run from 0 to 10 with no gaps, so the next free value is 11.
   */
  public static final int REGISTER_STATUS_GOOD = 0;
  public static final int REGISTER_STATUS_AUTH_FAIL = 1;
  public static final int REGISTER_STATUS_BUSY = 2;
  public static final int REGISTER_STATUS_CONFIG_UPDATE = 3;
  public static final int REGISTER_STATUS_INVALID_SOFTWARE = 4;
  public static final int REGISTER_STATUS_UNTRUSTED = 5;
  public static final int REGISTER_STATUS_KEY_AGREE_FAILED = 6;
  public static final int REGISTER_STATUS_VP_REQUIRED = 7;
  public static final int REGISTER_STATUS_SUB_TIMEOUT = 8;
  public static final int REGISTER_STATUS_PROTOCOL_VERSIONS_NOT_RECEIVED = 9;
  public static final int REGISTER_STATUS_STANDBY = 10;
  
  /**
   * 0 selects IPv4 and 1 selects IPv6.
   */
  public static final int IP_ADDRESS_TYPE_V4 = 0;
  public static final int IP_ADDRESS_TYPE_V6 = 1;
  
  /**
   * The V2 group types run from 0 to 6, with 0 as the unknown value.
   */
  public static final int GROUP_TYPE_V2_UNKNOWN = 0;
  public static final int GROUP_TYPE_V2_PERSONAL = 1;
  public static final int GROUP_TYPE_V2_MEMBER = 2;
  public static final int GROUP_TYPE_V2_ENTERPRISE = 3;
  public static final int GROUP_TYPE_V2_DISPATCH = 4;
  public static final int GROUP_TYPE_V2_BROADCAST = 5;
  public static final int GROUP_TYPE_V2_LOOPBACK = 6;
  
  /**
   * The call key is 256 bits, which is 32 bytes. The 9-byte call nonce is shorter than the 12-byte
   * idle nonce.
   */
  public static final int CALL_KEY_SIZE_BITS = 256;
  public static final int CALL_KEY_SIZE_BYTES = 32;
  public static final int CALL_NONCE_SIZE_BYTES = 9;

  /**
   * Vocoder formats take the values 1 to 9. VOCODER_FORMAT_MASK, 0x1F, keeps the low five bits (0
   * to 31), which is enough for every format here. For example, 0x23 & 0x1F = 3, which is
   * OPUS_WB_10. The mask is declared between formats 5 and 6 but is not a format itself.
   */
  public static final int VOCODER_FORMAT_EVRC = 1;
  public static final int VOCODER_FORMAT_AMR = 2;
  public static final int VOCODER_FORMAT_OPUS_WB_10 = 3;
  public static final int VOCODER_FORMAT_OPUS_WB_5 = 4;
  public static final int VOCODER_FORMAT_EVRC_VR = 5; //Evrc voice repeater
  public static final int VOCODER_FORMAT_MASK = 0x0000001F;
  public static final int VOCODER_FORMAT_OPUS_WB_2 = 6; 
  public static final int VOCODER_FORMAT_SPEEX_W_10 = 7; 
  public static final int VOCODER_FORMAT_SPEEX_WB_5 = 8; 
  public static final int VOCODER_FORMAT_SPEEX_WB_2 = 9; 

  /**
   * List types run from 0 to 3, and LIST_TYPE_GROUP_LIST_BASE, 3, is the value after the other
   * three.
   */
  public static final int LIST_TYPE_CONTACT = 0;
  public static final int LIST_TYPE_GROUP = 1;
  public static final int LIST_TYPE_ADHOC_GROUP = 2;
  public static final int LIST_TYPE_GROUP_LIST_BASE = 3;

  /**
   * This is 2, equal to SUB_PROTOCOL_VERSION_LIST_SYNCER_V2 and below the V3 constant.
   */
  public static final int LIST_SYNCER_VERSION = 2;

  /**
   * The two lengths differ by 62 − 21 = 41 bytes: 21 for NOVP and 62 for VP.
   */
  public static final int DATA_DESC_IE_NOVP_LENGTH = 21;
  public static final int DATA_DESC_IE_VP_LENGTH = 62;

  /**
   * In-call data message codes run from 1 to 31 without gaps. DATA_PROTOCOL_MSG_MAX, 32, is one
   * above the highest.
   */
  public static final int DATA_PROTOCOL_MSG_NOTIFY = 1;
  public static final int DATA_PROTOCOL_MSG_FLOOR_DENY = 2;
  public static final int DATA_PROTOCOL_MSG_HELLO = 3;
  public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN = 4;
  public static final int DATA_PROTOCOL_MSG_NOTIFY_ACK = 5;
  public static final int DATA_PROTOCOL_MSG_TRYING_ACK = 6;
  public static final int DATA_PROTOCOL_MSG_ACK = 7;
  public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK = 8;
  public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_NAME = 9;
  public static final int DATA_PROTOCOL_MSG_HELLO_ACK = 10;
  public static final int DATA_PROTOCOL_MSG_HMAC_SIGNATURE = 11;
  public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING = 12;
  public static final int DATA_PROTOCOL_MSG_FLOOR_REQUEST = 13;
  public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT = 14;
  public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK = 15;
  public static final int DATA_PROTOCOL_MSG_FLOOR_RELEASE = 16;
  public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE = 17;
  public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK = 18;
  public static final int DATA_PROTOCOL_MSG_FLOOR_DENY_ACK = 19;
  public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE = 20;
  public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK = 21;
  public static final int DATA_PROTOCOL_MSG_CANCEL = 22;
  public static final int DATA_PROTOCOL_MSG_CANCEL_ACK = 23;
  public static final int DATA_PROTOCOL_MSG_BYE = 24; 
  public static final int DATA_PROTOCOL_MSG_BYE_ACK = 25;
  public static final int DATA_PROTOCOL_MSG_OK = 26;
  public static final int DATA_PROTOCOL_MSG_LOCATION = 27; 
  public static final int DATA_PROTOCOL_MSG_RINGING = 28; 
  public static final int DATA_PROTOCOL_MSG_RINGING_ACK = 29; 
  /**
   * Versioned data messages have their own codes: LOCATION is 27 and LOCATION_V9 is 30, and NOTIFY
   * is 1 and NOTIFY_V11 is 31.
   */
  public static final int DATA_PROTOCOL_MSG_LOCATION_V9 = 30; 
  public static final int DATA_PROTOCOL_MSG_NOTIFY_V11 = 31; 

  public static final int DATA_PROTOCOL_MSG_MAX = 32;

  /**
   * PROVISION_URL and PROVISION_ACTIVATE_URL below hold the same string but are separate
   * constants, so editing one leaves the other unchanged.
   */
  public static final String PROVISION_CONSUMER_URL = "http://eptt1.provider.example/public/eptt/provision/handset.php";
  
  public static final String PROVISION_URL = "https://provision.provider.example/provision/handset.php";
  public static final String PROVISION_ACTIVATE_URL = "https://provision.provider.example/provision/handset.php";
  
  public static final String PROVISIONTEST_ACTIVATE_URL = "https://provisiontest.provider.example/provision/handset.php";
  
  /**
   * 65535 is the largest unsigned 16-bit value, the same number as UID_SESSION_RESET_VALUE.
   */
  public static final int CALLID_INVALID = 65535;
  public static final int MAX_ACTIVE_CALLS = 8;
  /**
   * Both kinds of ad hoc call are capped at 254. ADHOC_CALL_SELF_INDEX, 1023, is the largest
   * 10-bit value and lies well above that cap.
   */
  public static final int ADHOC_CALL_MAX = 254;
  public static final int ADHOC_BROADCAST_CALL_MAX = 254;
  public static final int ADHOC_CALL_SELF_INDEX = 1023;
  
  /**
   * 20 bytes, which is shorter than CHALLENGE_LEN's 24.
   */
  public static final int RESPONSE_LEN = 20;


}
