/*
 * Carries one integer echo tag, either given directly or parsed from the first field of a received
 * section, and writes it back as a decimal string.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class MessageTagInfo extends BaseInfo
{
	private int m_MessageEchoTag = 0;
	
	public MessageTagInfo(int tag)
	{
		m_MessageEchoTag = tag;
	}

	
	public MessageTagInfo(String msg)
	{
		try
		{
			String[] sTemp = StringHelpers.split(msg, MessageFormatter.FSP_InfoSecFieldSep, false);
			// Only the first field is read. If it is not a number, the exception is swallowed and
			// the tag stays 0.
			m_MessageEchoTag = Integer.parseInt(sTemp[0]);
		}
		catch (NumberFormatException nfe)
		{
			nfe.toString();
		}
	}
	
	public String formatProtocolSection()
	{
		return Integer.toString(m_MessageEchoTag);
	}
	
	public int getMessageEchoTag()
	{
		return m_MessageEchoTag;
	}
	
	public String toString()
	{
		return "ACK'd Message Tag: " + Integer.toString(m_MessageEchoTag);
	}

}
