package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

/**
 * The server responds to a TimeSyncRequest message with this response. The
 * request tag is echoed back to the client to confirm a response to a specific
 * request. The server time is supplied to allow the client to synch with server
 * time.
 * 
 */
public class TimeSyncResponseInfo extends BaseInfo {

	private int m_RequestEchoedTag;
	private long m_ServerTime;

	private static final int MSGSECT_TSYNINFO_FIELDNUM_ORIGTAG = 0;
	private static final int MSGSECT_TSYNINFO_FIELDNUM_SVRTIME = 1;

	public TimeSyncResponseInfo(String sMsg) {
		String[] fields = StringHelpers.split(sMsg, MessageFormatter.FSP_InfoSecFieldSep, false);
		try {
			m_RequestEchoedTag = Integer
					.parseInt(fields[MSGSECT_TSYNINFO_FIELDNUM_ORIGTAG]);
		} catch (Exception e) {
			RMLogger.getInstance().log(
					this,
					"Error in "
							+ "TimeSyncResponseInfo; couldn't get the original tag: "
							+ UsefulTools.getExceptionStackTrace(e),
					RMLogger.DEBUG_CAT_ERROR);
		}
		try {
			// Server time is received and sent as hex string...
			m_ServerTime = Long.parseLong(
					fields[MSGSECT_TSYNINFO_FIELDNUM_SVRTIME], 16);
		} catch (Exception e) {
			RMLogger.getInstance().log(
					this,
					"Error in "
							+ "TimeSyncResponseInfo; couldn't get the server time: "
							+ UsefulTools.getExceptionStackTrace(e),
					RMLogger.DEBUG_CAT_ERROR);
		}
	}

	@Override
	public String formatProtocolSection() {

		// This section is only received from the server, never sent:
		return "";
	}

	public int getRequestTag() {
		return m_RequestEchoedTag;
	}

	public long getServerTime() {
		return m_ServerTime;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("TimeSyncRequest tag echoed: ");
		sb.append(m_RequestEchoedTag);
		sb.append(" ServerTime: ");
		sb.append(m_ServerTime);
		sb.append(" - ");
		sb.append(MainAnchorPoint.getAnchor().getFormattedTime(m_ServerTime));
		return sb.toString();
	}

}
