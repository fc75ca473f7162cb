/*
 * Parses a received prompt-answer update: the text before the first SOX becomes a HeaderInfo, and
 * the first XSP-delimited part after it becomes a PromptAnswerDataInfo, read back through
 * getSAPRESMessageInfo.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.PromptAnswerDataInfo;

public class PromptAnswerDataUpdateMessage extends AbstractMessage {
	private PromptAnswerDataInfo m_PromptAnswerDataInfo;
	
	public PromptAnswerDataUpdateMessage(String sMsg, MainAnchorPoint anchor) {
		// String: "<Header Section><EOS><Answer Data Section><EOTX><EOM>"
		String[] sections = StringHelpers.split(sMsg, MessageFormatter.SOX_StartOfInfo, false);
		m_HeaderInfo = new HeaderInfo(sections[0].trim());

		// String: "<Answer Data Section>"
		String[] data = StringHelpers.split(sections[1], MessageFormatter.XSP_InfoSecSep, false);
		// Only data[0] is kept; anything after a further XSP is dropped.
		m_PromptAnswerDataInfo = new PromptAnswerDataInfo(data[0].trim());

		init();
		formatMessage();
	}

	public PromptAnswerDataInfo getSAPRESMessageInfo() {
		return m_PromptAnswerDataInfo;
	}

	public String formatMessage() 
	{
		return null;
	}

	protected void init() 
	{
	}


}
