package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class HeaderInfo extends BaseInfo
{

	private String m_sDeviceId		= "";
	private int    m_iMsgCode		= 0;
	private int    m_iMsgTag		= 0;
	private int    m_iMsgFlags		= allOffFlag;
	private int    m_iMsgLength		= 0;
	private int m_HeaderLength = 0;
	
	public static final int allOffFlag		= 0;
	public static final int ackFlagBit  	= 1;	// Message requires application layer ACK
	public static final int rmpBinaryPayload = 2; // payload is binary data
	public static final int resvFlag2  		= 4;
	public static final int resvFlag3  		= 8;
	public static final int resvFlag4  	= 16;
	public static final int resvFlag5  = 32;
	public static final int siFlagBit     	= 64;	// SI Measurement Units i.e. km, km/h, etc.
	public static final int resvFlag7  = 128;
	public static final int resvFlag8 	= 256;
	public static final int resvFlag9  = 512;
	public static final int resvFlag10 = 1024;
	public static final int rmwagentFlagBit = 2048; // Set if RMWagent is sending
	public static final int rmmobileFlagBit = 4096; // Set if from RMMobile
	public static final int rmgateFlagBit = 8192; // Set if RMGate is sending
	public static final int resvFlag14 = 16384;
	public static final int resvFlag15 = 32768;


	public HeaderInfo(String sHeaderInfo)
	{
		try
		{
				String[] sHeaderFields	= StringHelpers.split(sHeaderInfo, MessageFormatter.HSP_HeaderFieldSep, false);
				m_iMsgLength= Integer.parseInt(sHeaderFields[0].trim());
				m_iMsgTag	= Integer.parseInt(sHeaderFields[1]);
				m_sDeviceId	= sHeaderFields[2];
				m_iMsgCode= Integer.parseInt(sHeaderFields[3],16);
				m_iMsgFlags	= Integer.parseInt(sHeaderFields[4],16);
				m_HeaderLength =sHeaderInfo.length();
		}
		catch (Exception ex)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				RMLogger.getInstance().log(this, "Unspecified error while constructing the Header Info", RMLogger.DEBUG_CAT_ERROR);
		}
	}
	
	public HeaderInfo(String sDeviceID, int iMsgCode, int iMsgTag, boolean bReqAck, boolean isRMwAgent)
	{
		m_sDeviceId = sDeviceID;
		m_iMsgCode = iMsgCode;
		m_iMsgTag = iMsgTag;
		setAckFlag(bReqAck);
		setRMwAgentFlag(isRMwAgent);
		// device property 0x1000 selects SI metric units
		if ((int) (MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties() & ConfigData.PROP_METRIC) != 0)
		{
			setSIMetricUnits(true);
		}
	}
	
	public HeaderInfo(String sDeviceID, int iMsgCode, int iMsgTag,boolean bReqAck) 
	{
		this(sDeviceID,iMsgCode,iMsgTag,bReqAck,false);
	}
    
	public static boolean MsgRequiresACK(String sMsg) 
	{
		String[] msgParts = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
		String msgHeader = msgParts[0];
		HeaderInfo oHeader = new HeaderInfo(msgHeader);
		return oHeader.AckRequired();
	}
	
	public void setFlagbit(int flagbit)
	{
		m_iMsgFlags = m_iMsgFlags | flagbit;
	}

	public void setRMwAgentFlag(boolean isRMwAgentMsg) {
        if (isRMwAgentMsg) {
            m_iMsgFlags |= rmwagentFlagBit;
        } else {
            m_iMsgFlags &= ~(rmwagentFlagBit);
        }
    }

	public boolean isRMwAgentMsg()
	{
		return (m_iMsgFlags & rmwagentFlagBit)  == rmwagentFlagBit;
	}
	
	public boolean isRMMobileMsg()
	{
		return (m_iMsgFlags & rmmobileFlagBit)  == rmmobileFlagBit;
	}
	public boolean isRMGateMsg()
	{
		return (m_iMsgFlags & rmgateFlagBit)  == rmgateFlagBit;
	}
	
	// 0x1000  RMMobile
	// 0x0800 for RMwAgent
	// 0x2000   RMGate
	public int getOrigination() {
	    if (isRMwAgentMsg())
	        return rmwagentFlagBit;
	    if (isRMGateMsg())
            return rmgateFlagBit;
	    if (isRMMobileMsg())
            return rmmobileFlagBit;

	    return allOffFlag;
	}
	
    public void setBinaryFlag(boolean pay_load_binary)
    {
        if (pay_load_binary)
        {
            m_iMsgFlags = m_iMsgFlags | rmpBinaryPayload;
        }
        else
        {
            m_iMsgFlags = m_iMsgFlags & ~rmpBinaryPayload;
        }
    }

    @Override
    public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append(MessageFormatter.HSP_HeaderFieldSep);
		buf.append(m_iMsgTag);
		buf.append(MessageFormatter.HSP_HeaderFieldSep);
		buf.append(m_sDeviceId);
		buf.append(MessageFormatter.HSP_HeaderFieldSep);
		buf.append(Integer.toHexString(m_iMsgCode));
		buf.append(MessageFormatter.HSP_HeaderFieldSep);
		buf.append(Integer.toHexString(m_iMsgFlags));
		
		return buf.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Msg length: ");
		buf.append(m_iMsgLength);
		buf.append(" Tag#: ");
		buf.append(m_iMsgTag);
		buf.append(" DeviceID: ");
		buf.append(m_sDeviceId);
		buf.append(" Msg Code: ");
		buf.append(Integer.toHexString(m_iMsgCode));
		buf.append(" Msg Flags: ");
		buf.append(Integer.toHexString(m_iMsgFlags));
		buf.append(" header's length: ");
		buf.append(m_HeaderLength);
		
		return buf.toString();
	}
	
	/*****************************************************************************
	 * Got Value of Message Length
	 * @return value of Length
	 *****************************************************************************/
	public int getMsgLength() 
	{
		return m_iMsgLength;
	}
	
	/*****************************************************************************
	 * Got Value of Message Tag
	 * @return int value of tag
	 *****************************************************************************/
	public int getMsgTag() 
	{
		return m_iMsgTag;
	}
	
	/*****************************************************************************
	 * Set the Msg Tag
	 * @param tag - integer message tag (msg id)
	 *****************************************************************************/
	public void setMsgTag(int tag)
	{
	    m_iMsgTag = tag;
	}
	
	/*****************************************************************************
	 * Got Value of Message Code
	 * @return value of Code
	 *****************************************************************************/
	public int getMsgCode() 
	{
		return m_iMsgCode;
	}
	
	/*****************************************************************************
	 * Method to set flag to indicate whether application layer ACK required
	 * @param bAckRequired
	 *****************************************************************************/
	public void setAckFlag(boolean bAckRequired) 
	{
	    if (bAckRequired) 
	    {
	        m_iMsgFlags = m_iMsgFlags | ackFlagBit;
	    } 
	    else 
	    {
	        m_iMsgFlags = m_iMsgFlags & ~ackFlagBit;
	    }
	}
	
	/*****************************************************************************
	 * Got Value of Message AckRequired flag 
	 * @return true if Message AckRequired flag is set
	 *****************************************************************************/
	public boolean AckRequired() 
	{
		return (m_iMsgFlags & ackFlagBit) != 0 ; 
	}
	
    /*****************************************************************************
     * It is useful to set a flag to indicate whether unit messages are SI Metric
     * or Standard (English).
     * @param bSIMetricUnits
     *****************************************************************************/
	private void setSIMetricUnits(boolean bSIMetricUnits) 
    {
        if (bSIMetricUnits) 
        {
            m_iMsgFlags = m_iMsgFlags | siFlagBit;
        } 
        else 
        {
            m_iMsgFlags = m_iMsgFlags & ~siFlagBit;
        }
    }
	
    /*****************************************************************************
     * It is useful to set a flag to indicate whether unit messages are SI Metric
     * or Standard (English).
     * @return true if Message SI Metric flag is set
     *****************************************************************************/
    public boolean areUnitsSIMetric() 
    {
        return (m_iMsgFlags & siFlagBit) != 0 ; 
    }
	
	/*****************************************************************************
	 * @return DeviceId value
	 *****************************************************************************/
	public String getID() 
	{
		return m_sDeviceId;
	}
	
	/*****************************************************************************
	 * Got Value of Message DeviceId 
	 * @return value of DeviceId
	 *****************************************************************************/
	public String getDeviceId() 
	{
		return m_sDeviceId;
	}	
	
	/*****************************************************************************
	 * @return whether Payload is binary data
	 *****************************************************************************/
	public boolean isPayLoadBinary()
	{
		return (m_iMsgFlags & rmpBinaryPayload) == rmpBinaryPayload;
	}

	/**
	 * Original header length
	 * @return the length of the parsed header string
	 */
	public int getHeaderLength()
	{
		return m_HeaderLength;
	}
}
