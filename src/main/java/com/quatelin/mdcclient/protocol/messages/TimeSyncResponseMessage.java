package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.TimeSyncResponseInfo;

public class TimeSyncResponseMessage extends AbstractMessage
{
	//member vars
	private TimeSyncResponseInfo m_TimeSyncResponseInfo;

	//methods
	public TimeSyncResponseMessage(String sMsg)
	{
		//message holds the header section followed by the time sync response section
		String[] msgParts = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
		this.m_HeaderInfo = new HeaderInfo(msgParts[0]);
		this.m_TimeSyncResponseInfo = new TimeSyncResponseInfo(msgParts[1]);
	}

	protected void init()
	{
		//set up defaults for msg consts
		this.bRequiresImmediateSend = false;
		this.bRequiresResponse = false;
		this.bRequiresACK = false;
		this.bHasGPS = false;
		this.m_ResponseMessageSize = 0;
	}

	public String formatMessage()
	{
		//not used
		return "";
	}

	//get/set methods
	public TimeSyncResponseInfo getTimeSyncResponseInfo()
	{
		return this.m_TimeSyncResponseInfo;
	}

}
