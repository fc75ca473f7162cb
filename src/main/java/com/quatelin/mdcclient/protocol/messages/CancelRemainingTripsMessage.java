package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestUnitOfWorkEvent;

/**
 * Cancel remaining trips
 */
public class CancelRemainingTripsMessage
		extends AbstractMessage
{
	// Our one/only payload section
	ManifestUnitOfWorkEvent m_MUWEvent;


	public CancelRemainingTripsMessage(HeaderInfo oHdr, ManifestUnitOfWorkEvent oMUWEvent)
	{
		m_HeaderInfo = oHdr;
		m_MUWEvent = oMUWEvent;

		init();

		// So we have a formatted message stored already
		formatMessage();
	}

	/**
	 * Set default message attributes
	 */
	protected void init()
	{
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bRequiresACK = false;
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

			StringBuffer retVal = new StringBuffer();
			retVal.append(MessageFormatter.SOM_StartOfMsg);

			retVal.append(m_HeaderInfo.formatProtocolSection());
			retVal.append(MessageFormatter.SOX_StartOfInfo);

			retVal.append(m_MUWEvent.formatProtocolSection());
			retVal.append(MessageFormatter.XSP_InfoSecSep);

			// the gps info section
			retVal.append(formatGPSInfo());

			retVal.append(MessageFormatter.EOM_EndOfMsg);
			m_OriginalFormattedMsg = this.setMsgLength(retVal);
		}

		return m_OriginalFormattedMsg;
	}

}
