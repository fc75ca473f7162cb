/*
 * Represents a SAPRES message carrying event time, prompt-answer data and GPS sections, built
 * either from those parts or by parsing received text. Both constructors run init and then
 * formatMessage. init sets the send flags and takes the ACK requirement from the header.
 * formatMessage builds the framed text and caches it in m_OriginalFormattedMsg.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.PromptAnswerDataInfo;

public class SAPRESMessage extends AbstractMessage {
	private EventTimeInfo m_EventTimeInfo;
	private PromptAnswerDataInfo m_PromptAnswerDataInfo;

	public SAPRESMessage(HeaderInfo headerInfo, EventTimeInfo eventTimeInfo,
			PromptAnswerDataInfo PromptAnswerDataInfo, GPSInfo gpsInfo)
	{
		m_HeaderInfo = headerInfo;
		m_EventTimeInfo = eventTimeInfo;
		m_PromptAnswerDataInfo = PromptAnswerDataInfo;
		m_GPSInfo = gpsInfo;
		this.init();
		this.formatMessage();
	}

	public SAPRESMessage(String sMsg, MainAnchorPoint anchor) {
		// String: "<Header Section><EOS><Event Time Section><Answer Data Section><GPS Section><EOTX><EOM>"
		String[] sections = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
		m_HeaderInfo = new HeaderInfo(sections[0].trim());

		// String:
		// "<Event Time Section><Answer Data Section><GPS Section><EOTX><EOM>"
		String[] data = StringHelpers.split(sections[1], MessageFormatter.XSP_InfoSecSep, false);
		// After the header, the text splits on XSP into three parts in this order: event time,
		// answer data, GPS. Only the header and the GPS text are trimmed.
		m_EventTimeInfo = new EventTimeInfo(data[0]);
		m_PromptAnswerDataInfo = new PromptAnswerDataInfo(data[1]);
		m_GPSInfo = new GPSInfo(data[2].trim());

		init();
		formatMessage();
	}

	public PromptAnswerDataInfo getSAPRESMessageInfo() {
		return m_PromptAnswerDataInfo;
	}

	public String formatMessage() {
		// The text is built only while the cache is empty, so changes to the sections after
		// construction do not appear in the result. m_OriginalFormattedMsg must already be
		// non-null here.
		if (this.m_OriginalFormattedMsg.length() <= 0) {
			StringBuffer retVal = new StringBuffer();
			retVal.append(MessageFormatter.SOM_StartOfMsg);
			retVal.append(m_HeaderInfo.formatProtocolSection());
			retVal.append(MessageFormatter.SOX_StartOfInfo);
			retVal.append(m_EventTimeInfo.formatProtocolSection());
			retVal.append(MessageFormatter.XSP_InfoSecSep);
			retVal.append(m_PromptAnswerDataInfo.formatProtocolSection());
			retVal.append(MessageFormatter.XSP_InfoSecSep);
			retVal.append(formatGPSInfo());
			retVal.append(MessageFormatter.EOM_EndOfMsg);
			// setMsgLength receives the assembled buffer, and its result is what gets cached and
			// returned.
			m_OriginalFormattedMsg = this.setMsgLength(retVal);
		}
		return m_OriginalFormattedMsg;
	}

	protected void init() {
		bRequiresImmediateSend = false;
		bRequiresResponse = false;
		bRequiresACK = m_HeaderInfo.AckRequired();
		bHasGPS = true;
		m_ResponseMessageSize = 255;
	}
}
