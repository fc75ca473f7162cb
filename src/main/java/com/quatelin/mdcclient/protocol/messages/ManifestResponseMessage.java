package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestRejectInfo;

/**
 * Server sends this message in response to an outgoing ManifestActionMessage
 *
 */
public class ManifestResponseMessage extends AbstractMessage
{
	private ManifestRejectInfo m_MUWRejectInfo;

	/**
	 * Uses the specified contents instead of generating the content
	 * @param oHdr
	 * @param oReject
	 * @param oGPS
	 */
	public ManifestResponseMessage( HeaderInfo oHdr, ManifestRejectInfo oReject, GPSInfo oGPS )
	{
		m_MUWRejectInfo = null;	// Initialize in case the fields are blank
		
		m_HeaderInfo = oHdr;
		m_MUWRejectInfo = oReject;
		m_GPSInfo = oGPS;
		
		init();
	}
	
	/**
	 * Formats the contents from the supplied message
	 * @param sMsg
	 * @param anchor
	 */
	public ManifestResponseMessage( String sMsg, MainAnchorPoint anchor )
	{
		String [] sections = StringHelpers.split( sMsg, MessageFormatter.SOX_StartOfInfo, false );
		m_HeaderInfo = new HeaderInfo( sections[0].trim() );
		String [] data = StringHelpers.split( sections[1], MessageFormatter.XSP_InfoSecSep, false );
		m_MUWRejectInfo = new ManifestRejectInfo( data[0] );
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
			
			// MUW Reject Info
			retVal.append( MessageFormatter.SOX_StartOfInfo );
			retVal.append( m_MUWRejectInfo.formatProtocolSection() );
			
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
