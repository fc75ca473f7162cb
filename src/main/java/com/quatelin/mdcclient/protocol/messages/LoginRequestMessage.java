package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.sections.DeviceInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LoginRequestInfo;

public class LoginRequestMessage extends AbstractMessage
{
	public final static String LOGINMSG = "00000001";
	
	private EventTimeInfo oEventTime;
	private LoginRequestInfo oLoginInfo;
	private ConfigData oConfInfo;
	private DeviceInfo oDeviceInfo;

	public LoginRequestMessage( HeaderInfo oHdr, EventTimeInfo oEvntTm, LoginRequestInfo oLoginInfo, ConfigData oConf , DeviceInfo oDvc, GPSInfo oGps)
	{
		m_HeaderInfo = oHdr;
		oEventTime = oEvntTm;
		this.oLoginInfo = oLoginInfo;
		oConfInfo = oConf;
		oDeviceInfo = oDvc;
		m_GPSInfo = oGps;
		
		init();
		formatMessage();
	}
	
	/**
	 * See AbstractMessage.init for details
	 */
	protected void init()
	{
		bRequiresImmediateSend = true;
		bRequiresResponse = true;
		bRequiresACK = m_HeaderInfo.AckRequired();	// Applies to INBOUND messages:  tells if an ACK response is needed
		bHasGPS = false;
		
		m_ResponseMessageSize = 255;
	}

	/**
	 * Assigns the next message tag to the header
	 */
	public void incrementMsgTag()
	{
		m_HeaderInfo.setMsgTag( MessageFormatter.getNextMessageTag() );
	}
	
	/**
	 * Uses the StringBuffer utilities to build the text properly
	 */
	public String formatMessage()
	{
		if ( m_OriginalFormattedMsg.length() <=0 )
		{		
			StringBuffer retVal = new StringBuffer();
			
			// Start of message
			retVal.append( MessageFormatter.SOM_StartOfMsg );
			
			// Header section
			retVal.append( m_HeaderInfo.formatProtocolSection() );

			// Event details
			retVal.append( MessageFormatter.SOX_StartOfInfo );
			retVal.append( oEventTime.formatProtocolSection() );

			
			// Login section
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			retVal.append( oLoginInfo.formatProtocolSection() );
			
			
			// Config section
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			retVal.append( oConfInfo.formatProtocolSection() );
			
			
			// Device info
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			if (oDeviceInfo != null)
				retVal.append( oDeviceInfo.formatProtocolSection() );
			
			// GPS section
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			
			if ( m_GPSInfo!= null)
			{
				retVal.append( this.formatGPSInfo() );
			}
			else
				retVal.append( GPSInfo.getEmptyInfo().formatProtocolSection() );
			
			// Wrap it up
			retVal.append( MessageFormatter.EOM_EndOfMsg );
			
			m_OriginalFormattedMsg = setMsgLength( retVal );
		}

		return m_OriginalFormattedMsg;
	}
}
