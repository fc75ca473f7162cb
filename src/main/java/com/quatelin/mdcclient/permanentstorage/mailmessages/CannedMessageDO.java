/*
 * Mail message that stores the id of a configured canned text rather than the text itself, and
 * looks the text up in ConfigData when it is shown. Its record holds the type, id, date, canned id
 * and list index, which toByteArray writes and the byte-array constructor reads back in the same
 * order.
 */
package com.quatelin.mdcclient.permanentstorage.mailmessages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.CannedMessageListItem;
import com.quatelin.mdcclient.permanentstorage.ConfigData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class CannedMessageDO extends AbstractMailMessageDO
{
	private int m_CannedMsgId = 0;
	private MainAnchorPoint m_AnchorPt;
	
	/**
	 * Stamps the current time as the message date.
	 */
	public CannedMessageDO(MainAnchorPoint mainAnchor, int id, int cannedMsgId)
	{
		m_AnchorPt = mainAnchor;
		m_lDate = new Date().getTime();
		m_iMsgId = id;
		m_CannedMsgId = cannedMsgId;
		m_iMsgType = CANNED_MSG;
	}
	/**
	 * @param mainAnchor the main anchor
	 * @param msgID the message id
	 * @param mesg the message text, used when no canned message item is found
	 */
	public CannedMessageDO(MainAnchorPoint mainAnchor,int msgID, String mesg) {
		 // The canned id stays 0 and the type keeps its default 0, CANNED_MSG, so the display
		 // falls back to mesg unless the configuration has an item for id 0.
		 m_AnchorPt = mainAnchor;
		    m_lDate = new Date().getTime();
		    m_iMsgId = msgID;
		    oMessage =mesg;
	}
	
	public CannedMessageDO(MainAnchorPoint mainAnchor, byte[] bytes)
	{
		m_AnchorPt = mainAnchor;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			
			// Reads fields in toByteArray's order, 4+4+8+4+4 = 24 bytes; on a shorter array,
			// fields read before the failure keep their values and the rest keep their defaults,
			// and the error is logged only when the warn flag is set.
			m_iMsgType = dis.readInt();
			m_iMsgId = dis.readInt();
			m_lDate = dis.readLong();
			m_CannedMsgId = dis.readInt();
			m_Index = dis.readInt();
			dis.close();
			bais.close();
		}
		catch (IOException e)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0L)
			{
				RMLogger.getInstance().log(this, "Caught IOException in AbstractMailMessageDO(byte[]).", RMLogger.DEBUG_CAT_WARN);
			}
		}
	}
	
	public void setCannedMessageID(int id)
	{
		m_CannedMsgId = id;
	}
	
	@Override
	public byte[] toByteArray() throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(m_iMsgType);
		dos.writeInt(m_iMsgId);
		dos.writeLong(m_lDate);
		dos.writeInt(m_CannedMsgId);
		dos.writeInt(m_Index);
		// Closing flushes the DataOutputStream, and a ByteArrayOutputStream keeps its bytes after
		// close, so toByteArray still returns them.
		dos.close();
		baos.close();
		return baos.toByteArray();
	}
	
	public int getCannedMessageId()
	{
		return m_CannedMsgId;
	}
	
	public String getCannedMessageString()
	{
		ConfigData oConfig = m_AnchorPt.getConfigData();
		
		// Looks the item up by canned id; if none is found, oMessage is returned, which is ""
		// unless the text constructor set it.
		CannedMessageListItem msgItem = oConfig.getCannedMessageListItems(m_CannedMsgId);
		if (msgItem == null)
		{
			return oMessage;
		}
		else
		{
			return msgItem.toString();
		}
	}
}
