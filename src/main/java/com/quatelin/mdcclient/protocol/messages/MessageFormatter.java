/*
 * Holds the wire constants that the message classes share: numeric message codes, status strings,
 * and the single control characters that delimit a message. It also holds a process-wide counter
 * that hands out message tags. The message classes build and split text with these separators in a
 * fixed nesting. SOM opens a message, SOX ends the header and starts the info part, XSP divides
 * info sections, FSP divides fields, SSP and ZSP divide finer levels, and EOM closes the message.
 */
package com.quatelin.mdcclient.protocol.messages;

public class MessageFormatter
{

    /**
     * Shared by every caller of getNextMessageTag; it starts at 0, so the first tag handed out is
     * 1.
     */
    private static int iMsgCount = 0;

    /**
     * Codes 1 through 16 are small sequential values, while most codes further down are multiples
     * of 16.
     */
    public static final int LOGINMSG = 1;
    public static final int INBOUNDSTATUSMSG = 2;
    public static final int LOGOFFMSG = 3;
    public static final int MANIFESTACTIONMSG = 4;
    public static final int MANIFESTRESPONSEMSG = 5;
    public static final int DRIVERACTIONMSG = 6;
    public static final int CANNEDMSG = 7;
    public static final int DRIVERRESPONSEMSG = 8;
    public static final int ALERTMSG = 9;
    public static final int DEBUGECHO = 10;
    public static final int PERISTATMSG = 11;
    public static final int CMD_SAPRES_MSGCODE = 12;
    public static final int CMD_SINGPRESB_MSGCODE = 13;
    public static final int CMD_CANCELTRIPS = 14;
    public static final int CMD_BEACONS = 15;
    public static final String BEACON_MSG_STATUS_ON = "38";
    public static final String BEACON_MSG_STATUS_OFF = "39";

    public static final int LOGINRESPONSEMSG = 16;

    public static final int DISPATCHMSG = 48;
    public static final int LISTMSG = 32;
    public static final int MANIFESTMSG = 64;
    public static final int MANIFESTUPDATEMSG = 128;
    public static final int HONEYDOTHISMSG = 112;
    public static final int HONEYDOTHISMSG_AGENT = 176;
    public static final int MANIFESTPERFORMACEMSG = 96;

    // these are response codes for dispatch, list and manifest
    public static final int DISPATCHRESPONSEMSG = 80;
    public static final int ACK = 256;
    public static final int NAK = 512;

    // Payment and Manifest request
    public static final int PRMANSDMSG = 144;

    // here how we define the size limits in order to determine
    // the message type
    public static final int MUWLISTSIZE = 192;

    // All Systemwide Messages should have a node ID less than or equal
    // to this number.
    public static final int SYSTEMNODEMSG = 2304;

    public static final int CMD_STREAM_MSGCODE = 4096;

    public static final int CMD_SEND_LOGS = 2560;

    public static final int CMD_PERICTL_MSGCODE = 224;

    public static final int CMD_PERICTL_MINNUMSECTS = 1;

    public static final int CMD_PERICTL_SECTNUM_PERICTL = 0;

    public static final int CMD_XFEROBJ_MSGCODE = 160;

    public static final int CMD_TIMESYNC_REQUEST_MSGCODE = 1024;
    public static final int CMD_TIMESYNC_RESPONSE_MSGCODE = 1280;

    /**
     * The bitwise OR of 1 and 14 evaluates to 15.
     */
    public static final int CMD_FALLBACKREQ_MSGCODE = 1 | 14;
    /**
     * Evaluates to 240.
     */
    public static final int CMD_FALLBACKRSP_MSGCODE = 15 * 16;

    public static final int CMD_ADMINPSW_REQUEST_MSGCODE = 1792;
    public static final int CMD_ADMINPSW_RESPONSE_MSGCODE = 2048;
    public static final int CMD_SUM_MSGCODE = 1536;

    public static final String UID_NAMESPACE = "526f7574656d61746368";

    public static final int DRIVERSWAPMSG = 8192;

    /**
     * Each delimiter is one control character and the parsers split on it, so field values must
     * not contain any of these characters; HSP separates fields inside the header.
     */
    public static final char WUT_DebugSep = 0x15;
    public static final char HSP_HeaderFieldSep  = 0x02;
    public static final char SOX_StartOfInfo     = 0x03;
    public static final char XSP_InfoSecSep      = 0x04;
    public static final char EOM_EndOfMsg        = 0x05;
    public static final char FSP_InfoSecFieldSep = 0x06;
    public static final char NON_InfoNonChar     = 0x08;
    public static final char ZSP_InfoZubFieldSep = 0x09;
    public static final char SSP_InfoSubSecSep   = 0x07;
    public static final char SOM_StartOfMsg      = '\001';
    public static final String BEGINIDLE = "1";
    public static final String ENDIDLE = "2";
    public static final String ABOVESPEED = "3";
    public static final String BELOWSPEED = "4";

    /**
     * Synchronized on the class, so concurrent callers never receive the same tag; past
     * Integer.MAX_VALUE the increment wraps to a negative value.
     */
    public static synchronized int getNextMessageTag()
    {
        iMsgCount++;
        return iMsgCount;
    }

   
}
