package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * Logs user out of the application
 */
public class LogoffMessage extends AbstractMessage
{	
	public final static String LOGOFFMSG = "00000003";
	private EventTimeInfo oEventTime;
	
	public LogoffMessage( HeaderInfo oHdr, EventTimeInfo oEvntTm, GPSInfo oGps )
	{
		m_HeaderInfo = oHdr;
		oEventTime = oEvntTm;
		m_GPSInfo = oGps;

		init();
		formatMessage();
	}
	
	// Builds the message from an already formatted message string
	public LogoffMessage( String sMsg, MainAnchorPoint anchor )
	{
		String [] sections = StringHelpers.split( sMsg, MessageFormatter.SOX_StartOfInfo, false );
		m_HeaderInfo = new HeaderInfo( sections[0].trim() );
		
		String [] data = StringHelpers.split( sections[1], MessageFormatter.XSP_InfoSecSep, false );
		oEventTime = new EventTimeInfo( data[0] );
		m_GPSInfo = new GPSInfo( data[1].trim() );
		
		init();
		formatMessage();
	}
	
	/**
	 * See AbstractMessage.init for details
	 */
	protected void init()
	{
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bRequiresACK = m_HeaderInfo.AckRequired();	// Applies to INBOUND messages:  tells if an ACK response is needed
		bHasGPS = true;
		
		m_ResponseMessageSize = 0;
	}

	/**
	 * Uses the StringBuffer utilities to build the text properly
	 */
	@Override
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
			
			// GPS section
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			retVal.append( formatGPSInfo() );
			
			// Wrap it up
			retVal.append( MessageFormatter.EOM_EndOfMsg );
			
			m_OriginalFormattedMsg = setMsgLength( retVal );
		}

		return m_OriginalFormattedMsg;
	}
}
