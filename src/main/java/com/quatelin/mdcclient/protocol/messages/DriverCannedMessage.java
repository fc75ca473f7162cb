package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.permanentstorage.mailmessages.CannedMessageDO;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class DriverCannedMessage extends AbstractMessage {
    /*=========================================================================*/
    /* Constants                                                               */
    /*=========================================================================*/
    public static final int CANNEDMSG = 7;

    /*=========================================================================*/
    /* Member Data                                                             */
    /*=========================================================================*/
    private EventTimeInfo oEventTime;
    private CannedMessageDO m_CannedMessageDO = null;
    private String oMessage;

    /*=========================================================================*/
    /* Implementation                                                          */
    /*=========================================================================*/
    /**
     * This is the implementation when a message has been canned, meaning we have the canned message string id
     */
    @SuppressWarnings("boxing")
    public DriverCannedMessage(MainAnchorPoint mainAnchor, HeaderInfo oHdr, EventTimeInfo oEvntTm, int msgID,
                               GPSInfo oGPS) {
        super();
        m_AnchorPt = mainAnchor;
        m_HeaderInfo = oHdr;
        oEventTime = oEvntTm;
        m_CannedMessageDO = new CannedMessageDO(m_AnchorPt, oHdr.getMsgTag(), msgID);
        m_GPSInfo = oGPS;
        oMessage = null;
        init();
        formatMessage();
    }

    /**
     * This is the implementation when a message has not been canned, therefore we need the actual message string
     */
    @SuppressWarnings("boxing")
    public DriverCannedMessage(MainAnchorPoint mainAnchor, HeaderInfo oHdr, EventTimeInfo oEvntTm, String msg,
                               GPSInfo oGPS) {
        super();
        m_AnchorPt = mainAnchor;
        m_HeaderInfo = oHdr;
        oEventTime = oEvntTm;
        m_CannedMessageDO = new CannedMessageDO(m_AnchorPt, oHdr.getMsgTag(), msg);
        m_GPSInfo = oGPS;
        oMessage = msg;
        init();
        formatMessage();

        // A free-text message never carries a valid canned message id.
        m_CannedMessageDO.setCannedMessageID(-1);
    }

    public DriverCannedMessage(String sMsg, MainAnchorPoint anchor) {
        super();

        String sections[] = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(sections[0].trim());

        String data[] = StringHelpers.split(sections[1], MessageFormatter.XSP_InfoSecSep, false);
        oEventTime = new EventTimeInfo(data[0]);
        if (data[1].startsWith("=")) {
            oMessage = data[1].substring(1);
        } else {
            oMessage = null;
            m_CannedMessageDO = new CannedMessageDO(anchor, m_HeaderInfo.getMsgTag(), Integer.parseInt(data[1].trim()));
        }

        m_GPSInfo = new GPSInfo(data[2].trim());
        init();
        formatMessage();
    }

    @Override
    public String formatMessage() {
        if (m_OriginalFormattedMsg.length() <= 0) {
            StringBuffer retVal = new StringBuffer();
            retVal.append(MessageFormatter.SOM_StartOfMsg);

            retVal.append(m_HeaderInfo.formatProtocolSection());

            retVal.append(MessageFormatter.SOX_StartOfInfo);
            retVal.append(oEventTime.formatProtocolSection());

            retVal.append(MessageFormatter.XSP_InfoSecSep);
            if (oMessage == null) {
                retVal.append(m_CannedMessageDO.getCannedMessageId());
            } else {
                retVal.append("=" + oMessage);
            }

            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(formatGPSInfo());

            retVal.append(MessageFormatter.EOM_EndOfMsg);
            m_OriginalFormattedMsg = setMsgLength(retVal);
        }
        return m_OriginalFormattedMsg;
    }

    /**
     * init - Initialize some attributes of the message here.
     */
    @Override
    protected void init() {
        // assign intitial values.
        bRequiresImmediateSend = true;
        bRequiresResponse = false;
        bRequiresACK = m_HeaderInfo.AckRequired();
        bHasGPS = true;
        m_ResponseMessageSize = 0;
    }

    public CannedMessageDO getCannedMsgDO() {
        return m_CannedMessageDO;
    }

}
