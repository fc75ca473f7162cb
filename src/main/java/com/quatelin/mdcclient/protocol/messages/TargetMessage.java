/*
 * Parses an incoming target message by splitting it on SOX. The header part is parsed into a
 * HeaderInfo that is then discarded, and the body part, with the anchor, builds the TargetDO
 * returned by getTargetDO.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.objects.TargetDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

public class TargetMessage 
{
	private TargetDO m_TargetDO;
	
	public TargetMessage(String sMsg,
			  		     MainAnchorPoint anchorPt)
	{
		String[] msgParts = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
		
		new HeaderInfo(msgParts[0]);
		m_TargetDO = new TargetDO(msgParts[1], anchorPt);
	}

	public TargetDO getTargetDO()
	{
		return m_TargetDO;
	}
}
