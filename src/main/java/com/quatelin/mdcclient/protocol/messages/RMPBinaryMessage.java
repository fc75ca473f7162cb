package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * This message indicates that we are going to transfer some data to the MDC.
 * SOM is 1 SOX is 3 EOTX is 5
 */
public class RMPBinaryMessage extends AbstractMessage {
	public static final int XOTYPE_MESSAGEINTERCEPTOR_CLASS = 1;
	public static final int XOTYPE_COMMANDHANDLER_CLASS = 2;
	public static final int XOTYPE_SHARABLE_CLASS_LIBRARY = 3;
	public static final int XOTYPE_DATA_FILES = 4;
	public static final int XOTYPE_PRODUCT_INSTALL_FILES = 5;
	public static final int XOTYPE_FALLBACK_MESSAGEINTERCEPTOR_CLASS = 6;


	
	private RMLogger m_RMLogger;

	byte[] binaryPayload;

	public RMPBinaryMessage(HeaderInfo oHeaderInfo, byte[] payload,MainAnchorPoint anchor) 
	{
		this.m_AnchorPt = anchor;
		this.m_HeaderInfo = oHeaderInfo;
		// Both flags are set on the HeaderInfo object that was passed in, so the caller's header
		// is changed too.
		this.m_HeaderInfo.setBinaryFlag(true);
		this.m_HeaderInfo.setAckFlag(true);
		this.binaryPayload = payload;
		m_RMLogger = RMLogger.getInstance();
		try {
			//Create a string representation for display in the message log.
			this.m_Payload=new String(payload, MainAnchorPoint.getCharset());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	
	public RMPBinaryMessage(String sMsg, MainAnchorPoint anchorPt)
	{
		try
		{
		m_AnchorPt = anchorPt;
		m_RMLogger = RMLogger.getInstance();
		// Both STX (2) and SOX (3) must appear after position 0; the header is everything before
		// the first SOX.
		if (sMsg.indexOf(MessageFormatter.HSP_HeaderFieldSep) > 0 && sMsg.indexOf(MessageFormatter.SOX_StartOfInfo) > 0)
			this.m_HeaderInfo = new HeaderInfo(sMsg.substring(0, sMsg.indexOf(MessageFormatter.SOX_StartOfInfo)));//Header section ends and payload section begins at the SOX 
		else
			m_RMLogger.log(this, "Invalid Message - can't extract header info out of it. ", RMLogger.DEBUG_CAT_WARN );
		if(m_HeaderInfo.getMsgCode() == MessageFormatter.CMD_STREAM_MSGCODE) 
		{
			// Message code 4096 logs under flag 0x4000000000 (274877906944) and every other code
			// under 0x8000000000 (549755813888), so the two can be traced separately.
			if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_PTT)!=0)
					m_RMLogger.log(this, "Header info extracted from binary message: "+m_HeaderInfo.toString(), RMLogger.DEBUG_CAT_PTT);
		}
		else if((m_RMLogger.getLogFlags() & 0x8000000000L)!=0)	
				m_RMLogger.log(this, "Header info extracted from binary message: "+m_HeaderInfo.toString(), 549755813888L);
		if(m_HeaderInfo.getMsgCode() == MessageFormatter.CMD_STREAM_MSGCODE) 
		{
			if((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_PTT)!=0)
			{
				m_RMLogger.log(this, "Header section is of length: " + m_HeaderInfo.getHeaderLength() + 
					 " and total message Length" + m_HeaderInfo.getMsgLength() + ", so EOX delimeter should be at: "
						+ (m_HeaderInfo.getMsgLength()) + " and by the way, total message length is: " + sMsg.length()
						+ " which is minus SOM and EOM making the payload length: " + (m_HeaderInfo.getMsgLength() + 1 - (m_HeaderInfo.getHeaderLength() + 2)),
						RMLogger.DEBUG_CAT_PTT);
			}
		} 
		else if((m_RMLogger.getLogFlags() & 0x8000000000L)!=0)
			{
			m_RMLogger.log(this, "Header section is of length: " + m_HeaderInfo.getHeaderLength() + " and total message Length" + m_HeaderInfo.getMsgLength() + ", so EOX delimeter should be at: "
					+ (m_HeaderInfo.getMsgLength()) + " and by the way, total message length is: " + sMsg.length()
					+ " which is minus SOM and EOM making the payload length: " + (m_HeaderInfo.getMsgLength() + 1 - (m_HeaderInfo.getHeaderLength() + 2)), 549755813888L);
			}
			// The payload starts one character past the header, which skips the SOX.
			m_Payload = sMsg.substring(m_HeaderInfo.getHeaderLength() + 1, m_HeaderInfo.getMsgLength()-2);

		if (m_HeaderInfo.getMsgCode() == MessageFormatter.CMD_STREAM_MSGCODE) 
		{
			// For message code 4096 the payload ends one character later than for other codes.
			m_Payload = sMsg.substring(m_HeaderInfo.getHeaderLength() + 1, m_HeaderInfo.getMsgLength()-1);
		}
		
		if((m_RMLogger.getLogFlags() & 0x8000000000L)!=0)
			m_RMLogger.log(this, "*********payload: \n" + m_Payload, 549755813888L);

		try 
		{
			// binaryPayload is rebuilt from the string payload with the same charset used to
			// decode it.
			binaryPayload = m_Payload.getBytes(MainAnchorPoint.getCharset());
		} 
		catch (UnsupportedEncodingException e) 
		{
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				m_RMLogger.log(this, "*** Error: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		}
		}
		catch (Exception e) 
		{
			// Any exception thrown while parsing ends up here and is only logged, so the object
			// may be left partly filled.
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				m_RMLogger.log(this, "*** Error constructing RMPBinaryMessage: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
		}
	}

	protected void init() 
	{
	}

	public String formatMessage() 
	{
		try 
		{
			/*
			 * we don't know if our message is < 10, < 100, etc.
			 * so we need the byteoutput stream to grow to how big it needs to be, then when it is done
			 * we construct a new output stream and write the message again with its length.
			 */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// This first pass only measures the frame size; its bytes are discarded.
			baos.write(MessageFormatter.SOM_StartOfMsg); //SOM
			baos.write(m_HeaderInfo.formatProtocolSection().getBytes(MainAnchorPoint.getCharset()));
			baos.write(MessageFormatter.SOX_StartOfInfo); //SOX
			baos.write(binaryPayload);
			baos.write(MessageFormatter.EOM_EndOfMsg); //EOTX
			int length = baos.size();
			//Calculate the length of the message based on the current length. The length is the size of the current message plus
			//the size of the length of the message (a message of length ten is longer than a message of length one).
			int newLength = length + String.valueOf(length).length();
			//See if the length of the length is still over-estimated. For example, writing that a message is 101 bytes, when there are
			//only 99 bytes + the 3 characters for 101, means the length is off by one.
			if (String.valueOf(length).length() < String.valueOf(newLength).length())
				newLength++;
			// The second pass writes the real frame with the decimal length right after SOM. For
			// example, a 50-byte first pass gives newLength 52, because "52" adds two characters.
			baos = new ByteArrayOutputStream();
			baos.write(MessageFormatter.SOM_StartOfMsg); //SOM
			baos.write(String.valueOf(newLength).getBytes(MainAnchorPoint.getCharset()));
			baos.write(m_HeaderInfo.formatProtocolSection().getBytes(MainAnchorPoint.getCharset()));
			baos.write(MessageFormatter.SOX_StartOfInfo); //SOX
			baos.write(binaryPayload);
			baos.write(MessageFormatter.EOM_EndOfMsg); //EOTX
			// The bytes are decoded back into a String with the same charset, so the payload must
			// survive that round trip.
			return new String(baos.toByteArray(), MainAnchorPoint.getCharset());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// An empty string is returned if encoding fails.
		return "";
	}

	public void setHeaderInfo(HeaderInfo oHeader) 
	{
		m_HeaderInfo = oHeader;
	}

	public String getPayload(String payload) 
	{
		return m_Payload;
	}

	public void setPayload(String payload) 
	{
		m_Payload = payload;
	}

}
