package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class DriverResponseMessage extends AbstractMessage {
    /*=========================================================================*/
    /* Constants                                                               */
    /*=========================================================================*/
    public static final int OK = 0;
    public static final int YES = 1;
    public static final int NO = 2;

    private EventTimeInfo oEventTimeInfo;
    private String sMsgInstanceID;
    private int iResponse;

    /**
     * constructs the message for sending to the RMGate from the MDC
     *
     * @param oHeader
     *            the header
     * @param oEventTime
     *            the event time section
     * @param sMsgID
     *            the message id that we were responding to
     * @param iResp
     *            the response (1 'yes', 2 'no', 0 'ok')
     * @param oGps
     *            the gps record
     */
    public DriverResponseMessage(HeaderInfo oHeader, EventTimeInfo oEventTime, String sMsgID, int iResp, GPSInfo oGps) {
        super();
        m_HeaderInfo = oHeader;
        oEventTimeInfo = oEventTime;
        m_GPSInfo = oGps;
        sMsgInstanceID = sMsgID;
        iResponse = iResp;
        init();
        formatMessage();
    }

    /**
     * This Constructor parses a message received from the RMGate.
     *
     * @param sMsg
     *            The message to parse, if we had received it from the RMGate.
     * @param anchor
     *            the anchor to use
     */
    public DriverResponseMessage(String sMsg, MainAnchorPoint anchor) {
        super();

        String sections[] = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(sections[0].trim());
        String info[] = StringHelpers.split(sections[1], MessageFormatter.XSP_InfoSecSep, false);
        oEventTimeInfo = new EventTimeInfo(info[0]);
        String data[] = StringHelpers.split(info[1], MessageFormatter.FSP_InfoSecFieldSep, false);
        sMsgInstanceID = data[0];
        iResponse = Integer.parseInt(data[1]);
        m_GPSInfo = new GPSInfo(info[2].trim());
        init();
        formatMessage();
    }

    @Override
    protected void init() {
        bRequiresImmediateSend = false;
        bRequiresResponse = false;
        bRequiresACK = m_HeaderInfo.AckRequired();
        bHasGPS = true;
        m_ResponseMessageSize = 0;
    }

    @Override
    public String formatMessage() {
        if (m_OriginalFormattedMsg.length() <= 0) {
            StringBuffer retVal = new StringBuffer();
            retVal.append(MessageFormatter.SOM_StartOfMsg);
            retVal.append(m_HeaderInfo.formatProtocolSection());
            retVal.append(MessageFormatter.SOX_StartOfInfo);
            retVal.append(oEventTimeInfo.formatProtocolSection());
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(sMsgInstanceID);
            retVal.append(MessageFormatter.FSP_InfoSecFieldSep);
            retVal.append(Integer.toString(iResponse));
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(formatGPSInfo());
            retVal.append(MessageFormatter.EOM_EndOfMsg);
            m_OriginalFormattedMsg = setMsgLength(retVal);
        }
        return m_OriginalFormattedMsg;
    }
}
