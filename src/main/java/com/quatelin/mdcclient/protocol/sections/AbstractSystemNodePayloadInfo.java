package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public abstract class AbstractSystemNodePayloadInfo extends BaseInfo
{
	protected AbstractNodePayload m_Payload = null;
	protected int m_PayloadType = 0;

	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		if (this.m_Payload.getFields() == null || this.m_Payload.getFields().length < 1)
		{
			//payload should include functional info of some kind, but if not payload was null or empty, just report empty string
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) 
			{
				RMLogger.getInstance().log(this, "payload has no fields or was null!  using empty string for payload.", RMLogger.DEBUG_CAT_WARN);
			}
		}
		else
		{
			buf.append(this.m_Payload.getFields()[0]);
			for (int i = 1 ; i < this.m_Payload.getFields().length ; i++)
			{
				buf.append(MessageFormatter.SSP_InfoSubSecSep);
				buf.append(this.m_Payload.getFields()[i]);
			}
			
		}
		return buf.toString();
	}
	
	public AbstractNodePayload getPayload()
	{
		return this.m_Payload;
	}
	
	public int getPayloadType()
	{
		return this.m_PayloadType;
	}

	public void setPayloadType(int payloadType)
	{
		this.m_PayloadType = payloadType;
	}

	//***************************************************************************
	//note, the following are set to public so that other packages can see them
	//***************************************************************************
	public abstract class AbstractNodePayload
	{
		public abstract String[] getFields();
	}
}
