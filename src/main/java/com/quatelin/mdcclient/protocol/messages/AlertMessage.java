package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.protocol.sections.AlertInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * This is a message the MDQ sends to the ground.
 */
public class AlertMessage
extends AbstractMessage
{
	/**
	 * The constituents of an alert message always in the same order
	 */
	private HeaderInfo m_HeaderInfo;
	private EventTimeInfo m_EventTime;
	private AlertInfo m_AlertInfo;
	private GPSInfo m_GPSInfo;


	/**
	 * Our one special version of a formatted message
	 */
	private String m_OriginalFormattedMsg = "";

	/**
	 * Whether to send the message right away or not
	 */
	private boolean m_ImmediateSend = false;

	/**
	 * Constructor
	 */
	public AlertMessage(HeaderInfo hdrInfo, EventTimeInfo eventInfo, AlertInfo alertInfo, GPSInfo gpsInfo)
	{
		m_HeaderInfo = hdrInfo;
		m_EventTime = eventInfo;
		m_AlertInfo = alertInfo;
		m_GPSInfo = gpsInfo;

		//Reformat the sections
		formatMessage();
	}

	/**
	 * Returns whether this message requires an ACK from ground.
	 */
	public boolean ACKRequired()
	{
		return false;
	}

	/**
	 * Stub, since no protocol variables need to be set up.
	 */
	protected void init()
	{
	}

	/**
	 * Formats the message in the protocol format for deque
	 */
	public String formatMessage()
	{
		if (m_OriginalFormattedMsg.length() <= 0)
		{

			StringBuffer alertMsg = new StringBuffer();
			alertMsg.append(MessageFormatter.SOM_StartOfMsg);
			alertMsg.append(m_HeaderInfo.formatProtocolSection());
			alertMsg.append(MessageFormatter.SOX_StartOfInfo);
			alertMsg.append(m_EventTime.formatProtocolSection());
			alertMsg.append(MessageFormatter.XSP_InfoSecSep);
			alertMsg.append(m_AlertInfo.formatProtocolSection());
			alertMsg.append(MessageFormatter.XSP_InfoSecSep);
			alertMsg.append(m_GPSInfo.formatProtocolSection());
			alertMsg.append(MessageFormatter.EOM_EndOfMsg);
			m_OriginalFormattedMsg = this.setMsgLength(alertMsg);
		}

		return m_OriginalFormattedMsg;
	}

	/**
	 * Returns the payload tag associated with this message.
	 */
	public int getMessageTag()
	{
		return m_HeaderInfo.getMsgTag();
	}

	public int getResponseMessageSize()
	{
		return 0;
	}

	public boolean hasGPSInfoSection()
	{
		return true;
	}

	/**
	 * Returns whether this message requires to be sent immediately.
	 */
	public boolean requiresImmediateSend()
	{
		return this.m_ImmediateSend;
	}

	public boolean synchronousResponseRequired()
	{
		return false;
	}

	public void immediateSend(boolean b)
	{
		m_ImmediateSend = b;
	}


	public String getOriginalFormattedMessage()
	{
		return this.m_OriginalFormattedMsg;
	}
}
