/*
 * Decodes a received binary transfer. The parent constructor extracts the header and turns the
 * payload text into binaryPayload. This class then splits that payload at its first SOX byte:
 * FSP-separated metadata (object type, name, declared length) comes before it and the object data
 * after it. Outgoing instances built from a byte array reuse the parent's framing, and their
 * metadata fields keep their defaults unless the setters fill them.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * This message indicates that we are going to transfer some data to the MDC.
 * SOX is 3
 */
public class RMPBinaryTransferMessage extends RMPBinaryMessage {
	/**
	 * Field initializers run after the parent constructor returns and before the rest of this
	 * constructor's body, so this logger is ready for the SOX search; it is separate from the
	 * parent's private logger.
	 */
	private RMLogger m_RMLogger = RMLogger.getInstance();
	
	// metadata fields
	private int m_objectType;
	private String m_objectName;
	private int m_objectLength;
	private byte[] m_objectData;

	public RMPBinaryTransferMessage(HeaderInfo oHeaderInfo, byte[] payload,MainAnchorPoint anchorPoint) 
	{
		super(oHeaderInfo, payload,anchorPoint);

	}

	public RMPBinaryTransferMessage(String incomingMessage,  MainAnchorPoint anchor)
	{
		super(incomingMessage, anchor);

		int soxIndex = -1;

		try 
		{		 
			// find our start of data (after SOX)
			for (int i = 0; i < this.binaryPayload.length; i++)
			{
				// Only the first SOX counts, so the loop stops there, and any later SOX byte stays
				// inside m_objectData.
				if (binaryPayload[i] != MessageFormatter.SOX_StartOfInfo) 
				{ // SOX
					continue;
				}
				else
				{
					soxIndex = i;

					if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
					{
						m_RMLogger.log(this, "SOX found at: " + i, RMLogger.DEBUG_CAT_FLOW);
					}
				}

				if(soxIndex != -1) 
				{// found it
					break;
				}
			}

			// check to make sure the soxIndex contains something
			if(soxIndex == -1)
			{
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0)
				{
					m_RMLogger.log(this, "Couldn't find SOX", RMLogger.DEBUG_CAT_FLOW);
				}
				// With no SOX, type, name, length and data keep their defaults (0, null, 0, null).
				return;
			}
			
			// transfer metadata information from the binaryPayload data to a readable byte array
			byte[] metaData = new byte[soxIndex];
			for (int i = 0; i < soxIndex; i++)
			{
				metaData[i] = this.binaryPayload[i];
			}
			
			// For example, "4<FSP>file.dat<FSP>10<SOX>" followed by ten bytes gives type 4, name
			// "file.dat", length 10 and those ten bytes as data.
			String[] metaDataStrings = new String(metaData, MainAnchorPoint.getCharset()).split(String.valueOf(MessageFormatter.FSP_InfoSecFieldSep));
			try
			{
				// A bad type is only logged and leaves the type at 0, so parsing goes on. A
				// missing name, or a missing or non-numeric length, throws into the outer catch
				// instead and leaves m_objectData null.
				m_objectType = Integer.parseInt(metaDataStrings[0]);
			}
			catch(Exception e)
			{
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)  
				{
					m_RMLogger.log(
							this,
							"*** Error grabbing Binary payload's object type: "
									+ UsefulTools.getExceptionStackTrace(e),
							RMLogger.DEBUG_CAT_ERROR);
				}
			}
			
			//we have a name
			m_objectName = metaDataStrings[1];

			// The declared length is stored as read and is not compared with the size of the data
			// copied below.
			m_objectLength = Integer.parseInt(metaDataStrings[2]);
			
			// the object data is everything after the SOX
			m_objectData = Arrays.copyOfRange(binaryPayload, (soxIndex+1), binaryPayload.length);
			}
		catch (UnsupportedEncodingException e) 
		{
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)  
			{
				m_RMLogger.log(
						this,
						"*** Error: "
								+ UsefulTools.getExceptionStackTrace(e),
						RMLogger.DEBUG_CAT_ERROR);
			}
		}
		catch (Exception e) 
		{
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
			{
				m_RMLogger.log(
						this,
						"*** Error: "
								+ UsefulTools.getExceptionStackTrace(e),
						RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}

	public String formatMessage() 
	{
		// The metadata fields are not written back; the output is built only from binaryPayload.
		return super.formatMessage();
	}


	public int getObjectType() {
		return m_objectType;
	}


	public void setObjectType(int objectType) {
		this.m_objectType = objectType;
	}


	public String getObjectName() {
		return m_objectName;
	}


	public void setObjectName(String objectName) {
		this.m_objectName = objectName;
	}


	public int getObjectLength() {
		return m_objectLength;
	}


	public void setObjectLength(int objectLength) {
		this.m_objectLength = objectLength;
	}


	public byte[] getObjectData() {
		return m_objectData;
	}


	public void setObjectData(byte[] objectData) {
		this.m_objectData = objectData;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("RMPBinaryTransferMessage -");
		sb.append(" Object Name: ");
		sb.append(m_objectName);
		sb.append(" ObjectType: ");
		sb.append(m_objectType);
		sb.append(" ObjectLength: ");
		sb.append(m_objectLength);
		return sb.toString();
	}

	
}
