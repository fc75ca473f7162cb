package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.framework.listitem.AbstractListItem;
import com.quatelin.mdcclient.lib.utils.RMP_CRC;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.io.UnsupportedEncodingException;

public class ListMessageInfo extends BaseInfo
{
	public static final int CANNED_MSG_LIST = 0;
	public static final int NO_SHOW_TYPE_LIST = 1;
	public static final int PAYMENT_TYPE_LIST = 2;
	public static final int BREAK_TYPE_LIST = 3;
	public static final int PROMPTS_LIST = 4;
	private int m_iListID =  0;
	
	public AbstractListItem[] m_arroListItems = null;
	
	public ListMessageInfo(int list_type, AbstractListItem[] messages)
	{
		m_iListID = list_type;
		m_arroListItems = messages;
	}	

	@Override
	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Integer.toString(m_iListID));
		
		if (m_arroListItems != null)
		{
			for (int i=0; i<m_arroListItems.length; i++)
			{
				if (m_arroListItems[i] != null)
				{
					buf.append(MessageFormatter.FSP_InfoSecFieldSep);
					buf.append(m_arroListItems[i].toProtocolString());
				}
			}
		}
		return buf.toString();
	}
	
	//Generate the CRC for List Information. This check will assure List Message with same ListID but have different contents has different CRC Value.
	public int getCRCValue() {
	
		// Calculate the CRC for List Message		
		RMP_CRC crc = new RMP_CRC();
		String data = this.formatProtocolSection();
		
		try {
			// Calculate the CRC checksum
			return crc.calc(data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
