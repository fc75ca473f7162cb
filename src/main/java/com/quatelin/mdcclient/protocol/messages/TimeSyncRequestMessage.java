/*
 * Builds a time-sync request that reuses a header supplied by the caller. The constructor wraps
 * that header's tag in a MessageTagInfo, checks that the device ID is present, sets the send flags
 * in init() and only then stores the header. formatMessage writes SOM, header, SOX, tag section
 * and EOM once and caches the length-set result.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.MessageTagInfo;

public class TimeSyncRequestMessage extends AbstractMessage
{
	private MessageTagInfo m_MsgTagInfo = null;

	public TimeSyncRequestMessage(MainAnchorPoint anchorPt,
								  HeaderInfo oHeader)	throws Exception
	{
		m_AnchorPt = anchorPt;
		m_MsgTagInfo = new MessageTagInfo(oHeader.getMsgTag());
		String deviceId = m_AnchorPt.getConfigData().getDeviceID();
		// The check runs before init() and before the header is stored. On failure only the anchor
		// and tag info have been assigned.
		if (deviceId == null)
		{
			throw new Exception("Error while processing ACK - deviceId is null; configData has not been initialized.");
		}
		
		init();
		
		m_HeaderInfo = oHeader;
	}

	@Override
	protected void init() 
	{
		bRequiresImmediateSend = true;		// send right away
		bRequiresResponse = true;
		bRequiresACK = true;
		bHasGPS = false;
	}

	@Override
	public String formatMessage() 
	{
		if (m_OriginalFormattedMsg.length() <= 0)
		{
			StringBuffer retVal = new StringBuffer();
		
			retVal.append(MessageFormatter.SOM_StartOfMsg); 
			
			// Header
			retVal.append(m_HeaderInfo.formatProtocolSection());
			retVal.append(MessageFormatter.SOX_StartOfInfo);
			
			// Message tag
			retVal.append(m_MsgTagInfo.formatProtocolSection());
			retVal.append(MessageFormatter.EOM_EndOfMsg);
			
			m_OriginalFormattedMsg = setMsgLength(retVal);
		}
		return m_OriginalFormattedMsg;
	} 

}
