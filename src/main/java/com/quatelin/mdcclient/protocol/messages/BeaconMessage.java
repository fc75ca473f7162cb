package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.protocol.sections.BeaconInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * Beacon message
 */
public class BeaconMessage extends AbstractMessage
{
	private BeaconInfo mBeaconInfo;

	public BeaconMessage(MainAnchorPoint anchor, HeaderInfo oHeader, BeaconInfo beaconInfo)
	{
		mBeaconInfo = beaconInfo;
		m_HeaderInfo = oHeader;
	}

	/**
	 * Set default message attributes
	 */
	protected void init()
	{
		bRequiresACK = false;
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bHasGPS = false;
		m_ResponseMessageSize = 0;
	}

	/**
	 * Formats the message in the protocol format for deque
	 */
	public String formatMessage()
	{
		if (m_OriginalFormattedMsg.length() <= 0)
		{

			StringBuffer ret = new StringBuffer();
			ret.append(MessageFormatter.SOM_StartOfMsg);

			ret.append(m_HeaderInfo.formatProtocolSection());
			ret.append(MessageFormatter.SOX_StartOfInfo);

			ret.append(mBeaconInfo.formatProtocolSection());

			ret.append(MessageFormatter.EOM_EndOfMsg);

			if ( (RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW)!=0)
			{
				RMLogger.getInstance().log(this, ret.toString(), RMLogger.DEBUG_CAT_FLOW);
			}

			m_OriginalFormattedMsg = this.setMsgLength(ret);
		}

		return m_OriginalFormattedMsg;
	}

}
