package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;

/**************************
 * Collects protocol sections and passes them together
 * as a message
 */
public class ManifestActionMessage extends AbstractMessage
{
	// Message data fields
	private EventTimeInfo 			m_EventTime;
	private EventTimeInfo 			m_AutoArriveEventTime;
	private ManifestUnitOfWorkEvent m_MUWEvent;
	
	public ManifestActionMessage( HeaderInfo oHdr,
								  EventTimeInfo oEvntTm,
								  EventTimeInfo oAutoEventTimeInfo,
								  ManifestUnitOfWorkEvent oMUWEvent,
								  GPSInfo oGPSInfo)
	{
		m_HeaderInfo = oHdr;
		m_EventTime = oEvntTm;
		m_AutoArriveEventTime = oAutoEventTimeInfo;
		m_MUWEvent = oMUWEvent;
		m_GPSInfo = oGPSInfo;
		
		init();
		formatMessage();
	}
	
	//  Convenience constructor
	public ManifestActionMessage(  EventTimeInfo oEvntTm,
			  					   EventTimeInfo oAutoEventTimeInfo,
			  					   ManifestUnitOfWorkEvent oMUWEvent,
			  					   GPSInfo oGPSInfo)
	{
		this(new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(),
							MessageFormatter.MANIFESTACTIONMSG,
							MessageFormatter.getNextMessageTag(),
							true),
			 oEvntTm,
			 oAutoEventTimeInfo,
			 oMUWEvent,
			 oGPSInfo);
	}
	
	public int getMUWKey()
	{
		return m_MUWEvent.getMUWKey();
	}
	
	public int getMUWID()
	{
		return m_MUWEvent.getMUWID();
	}
	
	
	/**
	 * See AbstractMessage.init for details
	 */
	protected void init()
	{
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bRequiresACK = m_HeaderInfo.AckRequired();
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
			
			// Event Time section
			retVal.append( MessageFormatter.SOX_StartOfInfo );
			retVal.append( m_EventTime.formatProtocolSection() );
			
			// Auto-arrive event time section
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			retVal.append( m_AutoArriveEventTime == null ? "\u0006" :
														 	m_AutoArriveEventTime.formatProtocolSection());
			retVal.trimToSize();
			
			// MUW Info
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			retVal.append( m_MUWEvent.formatProtocolSection() );

			// GPS section
			retVal.append( MessageFormatter.XSP_InfoSecSep );
			retVal.append( formatGPSInfo() );
			
			// Wrap it up
			retVal.append( MessageFormatter.EOM_EndOfMsg );
			
			m_OriginalFormattedMsg = setMsgLength( retVal );
		}

		return m_OriginalFormattedMsg;
	}
	
	public void setEventKind(int kind) {
		this.m_MUWEvent.setEventKind(kind);
	}

	/**
	 * @param eventTime the eventTime to set
	 */
	public void setEventTime( EventTimeInfo eventTime )
	{
		m_EventTime = eventTime;
	}

	/**
	 * @return the autoArriveEventTime
	 */
	public EventTimeInfo getAutoArriveEventTime()
	{
		return m_AutoArriveEventTime;
	}

	/**
	 * @return the oMUWEvent
	 */
	public ManifestUnitOfWorkEvent getMUWEvent()
	{
		return m_MUWEvent;
	}
	
}
