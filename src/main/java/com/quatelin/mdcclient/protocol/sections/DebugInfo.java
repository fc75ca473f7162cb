/*
 * Holds a debug category, a time string and free text, built either from values or by splitting a
 * received section. It writes them back in the same three-field order.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.EchoDebugIgnore;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class DebugInfo extends BaseInfo implements EchoDebugIgnore
{
	//member vars
	private String m_sDbgCAT;
	private String m_sTime;
	private String m_sText;

	//methods
	public DebugInfo(String debugCAT, String sTime, String text)
	{
		this.m_sDbgCAT = debugCAT;
		this.m_sTime = sTime;
		this.m_sText = text;
	}

	/**
	 * Expects at least three fields after the split, because fewer would leave sections[1] or
	 * sections[2] out of range and throw.
	 */
	public DebugInfo(String sMsg)
	{
		//debug section has 3 fields: cat, time, text
                String sections[] = StringHelpers.split(sMsg, MessageFormatter.FSP_InfoSecFieldSep, false);
		this.m_sDbgCAT = sections[0];
		this.m_sTime = sections[1];
		this.m_sText = sections[2];
	}

	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(this.m_sDbgCAT);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.m_sTime);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		//don't format the text!
		buf.append(this.m_sText);
		return buf.toString();
	}
}
