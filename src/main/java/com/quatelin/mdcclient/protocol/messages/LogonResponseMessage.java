package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;

public class LogonResponseMessage extends AbstractMessage
{
	private LogonResponseInfo m_logonResponseInfo;
	private MainAnchorPoint m_AnchorPt; 
	
	/**
	 * Breaks down the message into its header and logon response info,
	 * converting units to the device settings where needed.
	 * @param sMsg		The formatted message (packed data)
	 */
	public LogonResponseMessage( String sMsg, MainAnchorPoint anchorPt)
	{
		String [] msgParts = StringHelpers.split( sMsg, MessageFormatter.SOX_StartOfInfo, false);
		m_AnchorPt = anchorPt;
		
		m_HeaderInfo = new HeaderInfo( msgParts[0]);
		m_logonResponseInfo = new LogonResponseInfo(msgParts[1], m_AnchorPt);
		
		//if device units are set to SI, but the response is given in imperial, convert the response to SI
		if ((m_AnchorPt.getConfigData().getDeviceProperties() & ConfigData.PROP_METRIC) == ConfigData.PROP_METRIC) 
		{			
			if (!m_HeaderInfo.areUnitsSIMetric()) 
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) 
				{
				RMLogger.getInstance().log(this, 
						"Device is set to SI but receiving data from RMGate that is in Imperial units; converting units to device settings", RMLogger.DEBUG_CAT_WARN);
				}
				m_logonResponseInfo.convertUnitsToDeviceSettings();
			}//end if (!m_HeaderInfo.areUnitsSIMetric())
		}
		else //else if device units are set to Imperial, but the response is given in SI, convert the response from SI to Imperial
		{			
			if (m_HeaderInfo.areUnitsSIMetric()) 
			{
				if ( ( RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN ) != 0) 
				{
				RMLogger.getInstance().log(this, 
						"Device is set to Imperial but receiving data from RMGate that is in SI units; converting units to device settings", RMLogger.DEBUG_CAT_WARN);
				}
				m_logonResponseInfo.convertUnitsToDeviceSettings();
			}//end if m_HeaderInfo.areUnitsSIMetric() 
		}//end else 

		init();		
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) 
		{
			RMLogger.getInstance().log(this, "done with LoginResponse Message - also set response info in configdate... ", RMLogger.DEBUG_CAT_FLOW);
		}
	}
	
	/**
	 * @return the logonResponseInfo
	 */
	public LogonResponseInfo getLogonResponseInfo()
	{
		return m_logonResponseInfo;
	}
	
	@Override
	public String toString()
	{
		return m_logonResponseInfo.toString();
	}
	
	/**
	 * See AbstractMessage.init for details
	 */
	protected void init()
	{
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bRequiresACK = true;	// Applies to INBOUND messages:  tells if an ACK response is needed
		bHasGPS = false;
		
		m_ResponseMessageSize = 0;
	}

	public int getMessageTag()
	{
		return 0;
	}
	
	// Inbound message; nothing to format
	public String formatMessage()
	{
		return "";
	}
}
