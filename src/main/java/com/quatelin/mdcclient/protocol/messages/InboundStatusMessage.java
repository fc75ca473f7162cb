package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class InboundStatusMessage extends AbstractMessage
{
	public final static String INBOUNDSTATUSMSG = "00000002";
	
	public InboundStatusMessage( HeaderInfo oHdr, GPSInfo oGPS )
	{
		m_HeaderInfo = oHdr;
		m_GPSInfo = oGPS;
		
		init();
		formatMessage();
	}

	
	// Builds the message from an already formatted message string
	public InboundStatusMessage( String sMsg, MainAnchorPoint anchor )
	{
		String [] sections = StringHelpers.split( sMsg, MessageFormatter.SOX_StartOfInfo, false );
		m_HeaderInfo = new HeaderInfo( sections[0].trim() );
		m_GPSInfo = new GPSInfo( sections[1].trim() );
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
		bRequiresACK = false;		// Applies to INBOUND messages:  tells if an ACK response is needed
		
		bHasGPS = true;
		m_ResponseMessageSize = 0;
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
			
			// GPS section
			retVal.append( MessageFormatter.SOX_StartOfInfo );
			retVal.append( formatGPSInfo() );
			
			// Wrap it up
			retVal.append( MessageFormatter.EOM_EndOfMsg );
			
			m_OriginalFormattedMsg = setMsgLength( retVal );
		}

		return m_OriginalFormattedMsg;
	}

}
