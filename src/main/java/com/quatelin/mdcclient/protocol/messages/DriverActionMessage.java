package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class DriverActionMessage extends AbstractMessage {
    /*=========================================================================*/
    /* Constants                                                               */
    /*=========================================================================*/
    /* none */

    /*=========================================================================*/
    /* Member Data                                                             */
    /*=========================================================================*/
    private EventTimeInfo m_EventTime = null;
    private DriverActionInfo m_DriverAction = null;

    /*=========================================================================*/
    /* Implementation                                                          */
    /*=========================================================================*/
    /**
     * Standard Constructor used for sending the message to the RMGate.
     *
     *
     * @param oHdr
     *            Header Info for this message
     * @param oEvntTm
     *            EventTime Info for this message
     * @param oDrvAct
     *            Driver Action Info for this message
     * @param oGPS
     *            GPSInfo for this message
     */
    public DriverActionMessage(HeaderInfo oHdr, EventTimeInfo oEvntTm, DriverActionInfo oDrvAct, GPSInfo oGPS) {
        super();

        m_HeaderInfo = oHdr;
        m_EventTime = oEvntTm;
        m_DriverAction = oDrvAct;
        m_GPSInfo = oGPS;
        init();
        formatMessage();
    }

    /**
     * Constructs a message from a string.
     *
     * @param sMsg
     *            string of message that will be used to construct the message
     * @param anchor
     *            the anchor to use
     */
    public DriverActionMessage(String sMsg, MainAnchorPoint anchor) {
        super();

        String sections[] = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
        m_HeaderInfo = new HeaderInfo(sections[0].trim());

        String data[] = StringHelpers.split(sections[1], MessageFormatter.XSP_InfoSecSep, false);
        m_EventTime = new EventTimeInfo(data[0].trim());
        m_DriverAction = new DriverActionInfo(data[1].trim());
        m_GPSInfo = new GPSInfo(data[2].trim());
        init();
        formatMessage();
    }

    @Override
    protected void init() {
        // assign intitial values.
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
            retVal.append(m_EventTime.formatProtocolSection());
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(m_DriverAction.formatProtocolSection());
            retVal.append(MessageFormatter.XSP_InfoSecSep);
            retVal.append(formatGPSInfo());
            retVal.append(MessageFormatter.EOM_EndOfMsg);
            m_OriginalFormattedMsg = setMsgLength(retVal);
        }
        return m_OriginalFormattedMsg;
    }

    public String getRequestID() {
        return m_DriverAction.getRequestID();
    }

    public DriverActionInfo getDriverInfo() {
        return m_DriverAction;
    }

    public void setGPSInfo(GPSInfo gpsSection) {
        m_GPSInfo = gpsSection;
    }

}
