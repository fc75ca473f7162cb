package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

public class SplitUpMessage extends AbstractMessage {
	
	public static final String	MSG_HEAD			= "1";
	public static final String	MSG_BODY			= "2";
	public static final String	MSG_TAIL			= "3";
	
	private static final String STD_LINE_SEPARATOR	= System.getProperty("line.separator") + "    ";
	public static final int		MAX_RAW_MESSAGE_LENGTH = 2048;	// Don't output any messages larger than this in exceptions.
	
	private String m_splitUpFormattedString;
	private String m_SplitMsgID;
	private String m_bodyPartIndentifier;
	private String m_BinaryPayload;
	private byte[] m_messageBytes;
	private String			m_msgUnit;
	private String			m_msgPayload;						// The "payload" (message body) of the message (should be XML for RMPmsgs).
	private byte[]			m_rawByteMessage;					// The raw byte[] for the message (which may be binary-encoded message - just in case we ever need to resend it).
	private long			m_timeFirstSent			= 0;
	private long			m_timeLastSent			= 0;
	private String			m_msgTag;
	private int				m_msgCode				= 0x0000;
	private int				m_msgFlags				= 0x0000;
	
	public SplitUpMessage(HeaderInfo	oHeaderInfo,
						String			splitMsgID,
						String			bodyPartIndentifier,
						String			BinaryPayload) {
		m_HeaderInfo = oHeaderInfo;
		m_SplitMsgID = splitMsgID;
		m_bodyPartIndentifier = bodyPartIndentifier;
		m_BinaryPayload = BinaryPayload;
	}

	public SplitUpMessage(String sMsg, MainAnchorPoint anchorPt) {
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
			RMLogger.getInstance().log(this, "SplitUpMessage of length: " + sMsg.length() + " is to be processed/construced.", RMLogger.DEBUG_CAT_ERROR);
		}
		
		int payloadStartIndex = sMsg.indexOf(MessageFormatter.HSP_HeaderFieldSep);
		int payloadEndIndex = sMsg.indexOf(MessageFormatter.SOX_StartOfInfo);
		
		if (payloadStartIndex > 0 && payloadEndIndex > 0) {
			m_HeaderInfo = new HeaderInfo(sMsg.substring(0, payloadEndIndex));
			
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "Header of splitup Msg: " + m_HeaderInfo.toString(), RMLogger.DEBUG_CAT_FLOW);
			}
			
			// The message may be shorter than the length given in the header.
			if (sMsg.length() < m_HeaderInfo.getMsgLength()) {
				// Invalid message size.  Log an error and return.
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					RMLogger.getInstance().log(this, "*** Invalid message size received as message was less than what's expected... ignoring the message!", RMLogger.DEBUG_CAT_ERROR);
				}
				return;
			}
			
			// The header length must leave room for the payload within the message length.
			if (m_HeaderInfo.getHeaderLength() < 0 || m_HeaderInfo.getMsgLength() < 1 || m_HeaderInfo.getHeaderLength() + 1 > m_HeaderInfo.getMsgLength() - 1) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					RMLogger.getInstance().log(this, "*** Invalid header/message lengths received in header... ignoring the message!", RMLogger.DEBUG_CAT_ERROR);
				}
				return;
			}
			
			// Strip off leading and trailing characters from payload.
			// The length from the header is better, as it includes special characters.
			String payload = sMsg.substring(m_HeaderInfo.getHeaderLength() + 1, m_HeaderInfo.getMsgLength() - 1);
			if (payload != null && payload.length() > 0) {
				// First character should be part identifier.
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					RMLogger.getInstance().log(this, "payload.charAt(0): " + payload.charAt(0), RMLogger.DEBUG_CAT_FLOW);
				}
				
				m_bodyPartIndentifier = Character.toString(payload.charAt(0));
				
				// Parse out the split msg ID.  It's between the first char/identifier up to the next (or end) ETX.
				if (payload.indexOf(MessageFormatter.SOX_StartOfInfo) > 0) {
					m_SplitMsgID = payload.substring(1, payload.indexOf(MessageFormatter.SOX_StartOfInfo));
					
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						RMLogger.getInstance().log(this, "Split message ID parsed to be: " + m_SplitMsgID, RMLogger.DEBUG_CAT_FLOW);
					}
				} else {
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						RMLogger.getInstance().log(this, "Invalid Message - can't extract Split Message ID out of it. ", RMLogger.DEBUG_CAT_ERROR);
					}
					return;
				}
								
				// The rest is the binary payload.
				m_BinaryPayload = payload.substring(m_SplitMsgID.length() + 2);
				
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					if (m_BinaryPayload.length() >= 20) {
						RMLogger.getInstance().log(this, "Binary payload parsed to be: " + m_BinaryPayload.substring(0, 20) + " ... " + m_BinaryPayload.substring(m_BinaryPayload.length() - 20, m_BinaryPayload.length() - 1), RMLogger.DEBUG_CAT_FLOW);
					} else {
						RMLogger.getInstance().log(this, "Binary payload parsed to be: " + m_BinaryPayload, RMLogger.DEBUG_CAT_FLOW);
					}
				}
			} else {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
					RMLogger.getInstance().log(this, "*** Invalid message message received: " + sMsg, RMLogger.DEBUG_CAT_ERROR);
				}
			}
		} else {
			// Invalid message - log error
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "*** Invalid Message - can't extract header info out of it.", RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	
	/**
	 * Constructs a split-up message from a raw byte message.
	 * @param rawByteMessage
	 * @param anchor
	 * @throws WirelessClientException
	 */
	public SplitUpMessage(byte[] rawByteMessage, MainAnchorPoint anchor) throws WirelessClientException {
		String stringMessage = "";
		
		try {
			String charSet = anchor.getAnchor().getCharset();
			stringMessage = new String(rawByteMessage, charSet);
			m_messageBytes = rawByteMessage;
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();   // Should not happen
			throw new WirelessClientException("Cannot decode " + rawByteMessage.length + "-byte message: unsupported charset.\n" + uee);
		}
		
		final char HSP_CHAR = '\u0002';	// (0x02) Header Separator
		final char SOX_CHAR = '\u0003';	// (0x03) Start of text
		final char EOM_CHAR = '\u0005';	// (0x05) End of message
		int i;
		
		// Start constructing the message.
		if ((i = stringMessage.indexOf(MessageFormatter.SOM_StartOfMsg)) < 0) { // SOM_CHAR (0x01) Start of message
			throw new WirelessClientException("Cannot find SOM_CHAR within " + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		} else if (i != 0) {
			throw new WirelessClientException("Found SOM_CHAR at offset " + i + " (instead of offset 0) of " + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		}
		
		if (stringMessage.charAt(stringMessage.length() - 1) != MessageFormatter.EOM_EndOfMsg) {
			throw new WirelessClientException("Did NOT find EOM_CHAR at end (offset " + (stringMessage.length() - 1) + ") of " + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		}
		
		// Parse the stringMessage
		String stringMessageContents = stringMessage.substring(1, stringMessage.length() - 1); // Skip the leading SOM (1) and the trailing EOM (-1).
		
		String msgHeader;
		if ((i = stringMessageContents.indexOf(SOX_CHAR)) < 0) {
			throw new WirelessClientException("Cannot find SOX_CHAR within " + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		}
		
		msgHeader = stringMessageContents.substring(0, i);
		m_msgPayload = stringMessageContents.substring(i + 1);
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Message Payload: " + m_msgPayload, RMLogger.DEBUG_CAT_FLOW);
		}
		
		// If there was an EOM_CHAR in the msgHeader, this will be flagged as a malformed message...
		if ((i = msgHeader.indexOf(EOM_CHAR)) >= 0) {
			throw new WirelessClientException("Invalid message header \"" + msgHeader + "\"; contains an EOM_CHAR (see offset " + i + ")." + STD_LINE_SEPARATOR + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		}
		
		// If there were not exactly 5 header pieces, flag this as a malformed message...
		String [] headerPieces = msgHeader.split(String.valueOf(HSP_CHAR), -1);
		if (headerPieces.length != 5) {
			throw new WirelessClientException("Invalid message header \"" + msgHeader + "\"; splitting on HSP_CHAR, found " + headerPieces.length + " pieces instead of 5." + STD_LINE_SEPARATOR + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		}
		
		// Set msgTag, msgUnit, msgCode, and msgFlags from the header pieces.
		// Throws WirelessClientException if invalid/bogus or missing header pieces.
		String msgLengthString = headerPieces[0];
		m_msgTag = headerPieces[1];
		m_msgUnit = headerPieces[2];
		String msgCodeString = headerPieces[3];
		String msgFlagsString = headerPieces[4];
		
		// msgLength must be an integer
		int msgLength = 0;
		try {
			msgLength = Integer.parseInt(msgLengthString);
		} catch (NumberFormatException nfe) {
			throw new WirelessClientException("Invalid message header \"" + msgHeader + "\"; msgLength '" + msgLengthString + "' is not an integer." + STD_LINE_SEPARATOR + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".\n" + nfe);
		}
		
		// msgLength must equal the actual bytes.length
		if (msgLength != m_messageBytes.length) {
			throw new WirelessClientException("Invalid message; header msgLength says '" + msgLength + ", but it is a " + rawByteMessage.length + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".");
		}
		
		// msgCode must be a hex integer.
		try {
			m_msgCode = StringHelpers.parseHexStringAsInt(msgCodeString);
		} catch (NumberFormatException nfe) {
			throw new WirelessClientException("Invalid message header \"" + msgHeader + "\"; msgCode '" + msgCodeString + "' is not a hex integer." + STD_LINE_SEPARATOR + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".\n" + nfe);
		}
		
		// msgFlags must be a hex integer.
		try {
			m_msgFlags = StringHelpers.parseHexStringAsInt(msgFlagsString);
		} catch (NumberFormatException nfe) {
			throw new WirelessClientException("Invalid message header \"" + msgHeader + "\"; msgFlags '" + msgFlagsString + "' is not a hex integer." + STD_LINE_SEPARATOR + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".\n" + nfe);
		}
		
		// Everything passed, so construct the header and set the binary and ACK flags.
		String from = anchor.getAnchor().getConfigData().getDeviceID();
		int to;
		try {
			to = Integer.valueOf(m_msgTag);
		} catch (NumberFormatException nfe) {
			throw new WirelessClientException("Invalid message header \"" + msgHeader + "\"; msgTag '" + m_msgTag + "' is not an integer." + STD_LINE_SEPARATOR + stringMessage.length() + "-byte message (" + (stringMessage.length() > MAX_RAW_MESSAGE_LENGTH ? (stringMessage.substring(0, MAX_RAW_MESSAGE_LENGTH) + ")_display_limited_to_" + MAX_RAW_MESSAGE_LENGTH) : (stringMessage + ")") ) + ".\n" + nfe);
		}
		m_HeaderInfo = new HeaderInfo(from, m_msgCode, to, false);
		m_HeaderInfo.setBinaryFlag(true);
		m_HeaderInfo.setAckFlag(true);
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			RMLogger.getInstance().log(this, "Header obtained from outbound to be SplitUp message: " + m_HeaderInfo.toString(), RMLogger.DEBUG_CAT_FLOW);
		}
		
		m_rawByteMessage = Arrays.copyOf(rawByteMessage, rawByteMessage.length);
		m_timeLastSent = 0;
		m_timeFirstSent = 0;
	}
	
	public void setFormattedString (String FormattedString) {
		m_splitUpFormattedString = FormattedString;
	}
	
	public String getMsgTag() {
		return m_msgTag;
	}
	
	public String getMsgUnit() {
		return m_msgUnit;
	}
	
	public int getMsgCode() {
		return m_msgCode;
	}
	
	public int getMsgFlags() {
		return m_msgFlags;
	}
	
	/**
	 * Get the message payload;
	 * should only be called for received messages.
	 * 
	 * @return
	 */
	public String getMsgPayload() {
		return m_msgPayload;
	}
	
	public byte[] getRawByteMessage() {
		return m_rawByteMessage;
	}
	
	public byte[] getBytes() {
		return m_messageBytes;
	}
	
	public long getTimeFirstSent() {
		return m_timeFirstSent;
	}
	
	public long getTimeLastSent() {
		return m_timeLastSent;
	}
	
	public void setTimeSent() {
		m_timeLastSent = Calendar.getInstance().getTimeInMillis();
		if (m_timeFirstSent == 0)
			m_timeFirstSent = m_timeLastSent;
	}
	
	/**
	 * toString() returns a concise(-ish) description of the message.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RMPmsg(tag="); sb.append(m_HeaderInfo.getMsgTag());
		sb.append(", unit="); sb.append(m_msgUnit);
		sb.append(", code=x"); sb.append(m_HeaderInfo.getMsgCode());
		sb.append(", flags=x"); sb.append(Integer.toHexString(m_msgFlags).toUpperCase());
		sb.append(", "); sb.append(m_msgPayload == null ? 0 : m_msgPayload.length()); sb.append("-byte_payload");
		if (m_msgPayload != null && m_rawByteMessage != null && m_rawByteMessage.length > MAX_RAW_MESSAGE_LENGTH) {
			sb.append(" beginning with \""); sb.append(m_msgPayload.substring(0, 50)); sb.append("\" has been supressed - "); sb.append(m_msgPayload.substring(m_msgPayload.length() - 50, m_msgPayload.length()));
		} else {
			sb.append("="); sb.append(m_msgPayload);// use getMsgPayload() to see the full payload
		}
		sb.append(")");
		
		return sb.toString();
	}

	@Override
	protected void init() {
	}

	@Override
	public String formatMessage() {
		return m_splitUpFormattedString;
	}

	public void setHeaderInfo(HeaderInfo oHeader) {
		m_HeaderInfo = oHeader;
	}
	
	public String getPayload() {
		return m_BinaryPayload;
	}
	
	public void setPayload(String PayLoad) {
		m_BinaryPayload = PayLoad;
	}
	
	public String getBodyPart() {
		return m_bodyPartIndentifier;
	}
	
	public void setBodyPart(String bodyPart) {
		m_bodyPartIndentifier = bodyPart;
	}
	
	public String getSplitMsgID() {
		return m_SplitMsgID;
	}
	
	public void setSplitMsgID(String SplitMsgID) {
		m_SplitMsgID = SplitMsgID;
	}

}
