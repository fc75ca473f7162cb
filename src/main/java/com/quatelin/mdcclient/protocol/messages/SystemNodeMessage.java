/*
 * Builds outgoing system node messages and parses incoming ones. The outgoing path goes public
 * constructor, then the private constructor, where init() creates a fresh header before the three
 * sections are stored; formatMessage then writes header and sections in the order of the SECTION_
 * indexes. The parsing path splits the text on SOX into header and body, then splits the body on
 * XSP. It reads the node info section, and the node type in it picks the structure info class.
 */
package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.sections.AbstractSystemNodeStructureInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.RMMobileSystemNodeStructureInfo;
import com.quatelin.mdcclient.protocol.sections.RMwAgentSystemNodeStructureInfo;
import com.quatelin.mdcclient.protocol.sections.SystemNodeInfo;

public class SystemNodeMessage extends AbstractMessage
{
	/**
	 * Positions of the sections inside the body, matching the order formatMessage writes them:
	 * event time, node info, structure info.
	 */
	public static final int SECTION_EVENT_TIME_INFO = 0;
	public static final int SECTION_NODE_INFO = 1;
	public static final int SECTION_STRUCTURE_INFO = 2;
	
	EventTimeInfo m_EventTime = null;
	SystemNodeInfo m_SysNodeInfo = null;
	AbstractSystemNodeStructureInfo m_NodeStructureInfo = null;
	
	private SystemNodeMessage(EventTimeInfo eventTimeInfo, SystemNodeInfo systemNodeInfo, AbstractSystemNodeStructureInfo payloadInfo)
	{
		// init() runs before the sections are assigned, so the header exists first; it builds its
		// own header and takes the next message tag.
		init();
		
		m_EventTime = eventTimeInfo;
		m_SysNodeInfo = systemNodeInfo;
		m_NodeStructureInfo = payloadInfo;
	}
	
	public SystemNodeMessage(String msg)
	{
		try
		{
			// Index 0 of the split is the header text and index 1 is the body; the second part is
			// read without a length check.
			String[] msgParts = StringHelpers.split(msg, MessageFormatter.SOX_StartOfInfo, false);
			
			m_HeaderInfo = new HeaderInfo(msgParts[0]);

			String[] sections = StringHelpers.split(msgParts[1], MessageFormatter.XSP_InfoSecSep, false);
			
			// The event time section at index 0 is not parsed here, so m_EventTime stays null for
			// received messages.
			m_SysNodeInfo = new SystemNodeInfo(sections[SECTION_NODE_INFO],
											   m_HeaderInfo.getOrigination());

			switch(m_SysNodeInfo.getNodeType())
			{
			case HeaderInfo.rmwagentFlagBit:	// RMw agent node
				
				m_NodeStructureInfo = new RMwAgentSystemNodeStructureInfo(m_SysNodeInfo.getStructureType(), sections[SECTION_STRUCTURE_INFO]); 
				break;
				
			case HeaderInfo.rmmobileFlagBit:	// RM mobile node
				
				m_NodeStructureInfo = new RMMobileSystemNodeStructureInfo(m_SysNodeInfo.getStructureType(), sections[SECTION_STRUCTURE_INFO]);
				break;
				
			// For any other node type, m_NodeStructureInfo stays null.
			default:
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
				{
					RMLogger.getInstance().log(this, "found unknown payload type.  payload of this message will be null.  type: " + m_SysNodeInfo.getNodeType(), RMLogger.DEBUG_CAT_WARN);
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, such as an index error when the body has fewer than three sections,
			// is only logged. The object keeps whatever fields were set before the failure.
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
			{
				RMLogger.getInstance().log(this, "caught exception while parsing system node message: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	
	public SystemNodeMessage(final int payloadType, RMMobileSystemNodeStructureInfo payloadInfo)
	{
		this(new EventTimeInfo(), new SystemNodeInfo(payloadType), payloadInfo); 
	}

	@Override
	protected void init()
	{
		m_HeaderInfo = new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(), 
									  MessageFormatter.SYSTEMNODEMSG,
									  MessageFormatter.getNextMessageTag(),
						 		   	  false);
		
		bRequiresImmediateSend = false;		// msg is not sent immediately
		bRequiresResponse = false;			// no server response msg is expected
		// Unlike the other flags, ACK is taken from the freshly built header rather than fixed.
		bRequiresACK = m_HeaderInfo.AckRequired();// calculate based on the header
		bHasGPS = false;
	}

	@Override
	public String formatMessage()
	{
		// The text is built only while the cached string is empty; later calls return the cached
		// result unchanged.
		if (m_OriginalFormattedMsg.length() <= 0)
		{
			StringBuffer retVal = new StringBuffer();
		
			// start of message
			retVal.append(MessageFormatter.SOM_StartOfMsg);
			
			// Header
			retVal.append(m_HeaderInfo.formatProtocolSection());
			retVal.append(MessageFormatter.SOX_StartOfInfo);
			
			//  event time
			retVal.append(m_EventTime.formatProtocolSection());
			retVal.append(MessageFormatter.XSP_InfoSecSep);
			
			// system node info
			retVal.append(m_SysNodeInfo.formatProtocolSection());
			retVal.append(MessageFormatter.XSP_InfoSecSep);
			
			//  system node structure info
			retVal.append(m_NodeStructureInfo.formatProtocolSection());
			
			// end of message
			retVal.append(MessageFormatter.EOM_EndOfMsg);
			
			// The assembled buffer goes through setMsgLength and the result is kept as the cached
			// formatted message.
			m_OriginalFormattedMsg = setMsgLength(retVal);
		}
		return m_OriginalFormattedMsg;
	}
	
	public SystemNodeInfo getSystemNodeInfo()
	{
		return m_SysNodeInfo;
	}
	
	public AbstractSystemNodeStructureInfo getNodeStructureInfo()
	{
		return m_NodeStructureInfo;
	}
}
