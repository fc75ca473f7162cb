/*
 * Holds a text message as a HeaderInfo plus a payload string. Both are either passed in directly
 * or cut out of a received message whose header ends at the first SOX. The two fields are private
 * to this class and hide the inherited ones of the same names, so code in AbstractMessage that
 * reads its own m_HeaderInfo or m_Payload does not see values set here.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class RMPMessage extends AbstractMessage {
	private HeaderInfo m_HeaderInfo;
	private String m_Payload;

	public RMPMessage(HeaderInfo oHeaderInfo, String payload) 
	{
		m_HeaderInfo = oHeaderInfo;
		m_Payload = payload;
	}

	public RMPMessage(String sMsg, MainAnchorPoint anchorPt)
	{
		// Both separators must sit past index 0; otherwise a warning is logged and the constructor
		// returns with header and payload null.
		if (sMsg.indexOf(MessageFormatter.HSP_HeaderFieldSep) > 0 && sMsg.indexOf(MessageFormatter.SOX_StartOfInfo) > 0)
			m_HeaderInfo = new HeaderInfo(sMsg.substring(0, sMsg.indexOf(MessageFormatter.SOX_StartOfInfo)));
		else
		{
			RMLogger.getInstance().log(this, "Invalid Message - can't extract header info out of it. ", RMLogger.DEBUG_CAT_WARN);
			return;
		}

		// The log text is built only when the FLOW flag is set. For a header length of 20 and
		// msgLength 50, the payload below is characters 21 through 47.
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0)
			RMLogger.getInstance().log(this,
				"Header section is of length: " + m_HeaderInfo.getHeaderLength() + " and total message length is: " + m_HeaderInfo.getMsgLength()
					+ ", so the payload should end at: " + (m_HeaderInfo.getMsgLength() - 2) + " and the message read is of length: "
					+ sMsg.length(), RMLogger.DEBUG_CAT_FLOW);

		// msgLength counts the whole datagram, SOM and EOM included, and sMsg comes without them.
		// The payload starts one character past the header, which skips the SOX, as in
		// RMPBinaryMessage.
		m_Payload = sMsg.substring(m_HeaderInfo.getHeaderLength() + 1, m_HeaderInfo.getMsgLength() - 2);
	}

	@Override
	protected void init() 
	{
	}

	@Override
	public String formatMessage() 
	{
		return null;
	}

	public void setHeaderInfo(HeaderInfo oHeader) 
	{
		m_HeaderInfo = oHeader;
	}

	public String getPayload() 
	{
		return m_Payload;
	}

	public void setPayload(String payload) 
	{
		m_Payload = payload;
	}
}
