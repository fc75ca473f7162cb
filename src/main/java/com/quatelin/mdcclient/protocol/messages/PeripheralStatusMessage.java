/*
 * Builds an outgoing peripheral status report: the header, then event time, peripheral status and
 * GPS sections joined by XSP, closed by EOM and sized by setMsgLength. Its overrides ask for an
 * ACK, no immediate send and no synchronous response. They also report that a GPS section is
 * present.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.PeripheralStatusInfo;

public class PeripheralStatusMessage extends AbstractMessage   
{
    /**
     * Leaves every section null; formatMessage relies on the sections the other constructor
     * supplies.
     */
    public PeripheralStatusMessage()
    {
    }
    
   
    
    public PeripheralStatusMessage(MainAnchorPoint anchorPt,
            HeaderInfo headerInfo,
            EventTimeInfo eventTimeInfo,            
            GPSInfo gpsInfo,
            PeripheralStatusInfo peristatInfo)
    {
        // This assigns the class's own field, which hides the inherited one; the next line sets
        // the inherited field as well, so base-class code sees the same header.
        m_HeaderInfo = headerInfo;
        super.m_HeaderInfo = headerInfo;
        m_EventTimeInfo = eventTimeInfo;
        m_GPSinfo = gpsInfo;
        m_PeriStatInfo = peristatInfo;
    }
    
    @Override
    protected void init()
    {

    }
    
    @Override
    public String formatMessage()
    {
        // Section order is fixed: event time, peripheral status, then GPS.
        if (m_OriginalFormattedMsg.length() <= 0)
        {
            StringBuffer retVal = new StringBuffer();

            retVal.append(MessageFormatter.SOM_StartOfMsg);

            retVal.append(m_HeaderInfo.formatProtocolSection());

            retVal.append(MessageFormatter.SOX_StartOfInfo);

            retVal.append(m_EventTimeInfo.formatProtocolSection());

            retVal.append(MessageFormatter.XSP_InfoSecSep);

                         
            retVal.append(m_PeriStatInfo.formatProtocolSection());
            
            retVal.append(MessageFormatter.XSP_InfoSecSep);

            retVal.append(m_GPSinfo.formatProtocolSection());

            retVal.append(MessageFormatter.EOM_EndOfMsg);

            // The result is kept in this class's own field, which getOriginalFormattedMessage
            // returns.
            m_OriginalFormattedString = setMsgLength(retVal);
        }

        return m_OriginalFormattedString;
    }
    
    @Override
    public boolean ACKRequired()
    {
        return true;
    }
    
    @Override
    public boolean requiresImmediateSend()
    {
        return false;
    }
    
    @Override
    public boolean synchronousResponseRequired()
    {
        return false;
    }
    
    @Override
    public int getMessageTag()
    {
        // The tag is read from the header, so it is whatever tag the header was built with.
        return m_HeaderInfo.getMsgTag();
    }
    
    @Override
    public int getResponseMessageSize()
    {
        return 0;
    }
    
    @Override
    public String getOriginalFormattedMessage()
    {
        // Returns an empty string until formatMessage has run.
        return m_OriginalFormattedString;
    }

    @Override
    public boolean hasGPSInfoSection()
    {
       return true; 
    }
    
    public PeripheralStatusInfo getPeriStatInfo() {return m_PeriStatInfo;}

    private String m_OriginalFormattedString = "";
    /**
     * Hides the inherited field of the same name.
     */
    private HeaderInfo m_HeaderInfo;
    private EventTimeInfo m_EventTimeInfo;
    private GPSInfo m_GPSinfo;
    private PeripheralStatusInfo m_PeriStatInfo;
}
