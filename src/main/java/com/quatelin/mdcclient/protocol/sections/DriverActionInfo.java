/*
 * Represents a driver action such as a break or emergency change, built from values or parsed from
 * a received section. It is written back as type, context and request key, separated by the field
 * separator.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class DriverActionInfo extends BaseInfo
{
	public static final int ACTION_TYPE_ON_BREAK = 0;
	public static final int ACTION_TYPE_OFF_BREAK = 1;
	public static final int ACTION_TYPE_START_EMERGENCY = 2;
	public static final int ACTION_TYPE_END_EMERGENCY = 3;
	public static final int ACTION_TYPE_CANCEL_BREAK_REQUEST = 4;
	public static final int ACTION_TYPE_RTT = 5;
	public static final int ACTION_TYPE_PRTT = 6;
	
	private int m_ActionType = 0;
	private int m_ActionContext = 0;
	private String m_RequestKey = null;
	

	public DriverActionInfo(int actionType, int actionContext, String key)
	{
		this.m_ActionType = actionType;
		this.m_ActionContext = actionContext;
		this.m_RequestKey = key;
	}

        /**
         * A field that does not parse as an integer is skipped and its value stays 0, which for
         * the type means ACTION_TYPE_ON_BREAK. The input needs at least three fields so that
         * sections[2] exists.
         */
        public DriverActionInfo(String s)
        {
                String sections[] = StringHelpers.split(s, MessageFormatter.FSP_InfoSecFieldSep, false);
                try {
			this.m_ActionType = Integer.parseInt(sections[0]);
		}
		catch(Exception e){
                }
		try {
			this.m_ActionContext = Integer.parseInt(sections[1]);
		}
		catch(Exception e){
                }
		this.m_RequestKey = sections[2];
	}

	public String formatProtocolSection()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Integer.toString(this.m_ActionType));
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		// Context is written only for ACTION_TYPE_ON_BREAK; for example, type 2, context 7 and key
		// k give 2, an empty field, then k, and parsing that empty field back leaves context at 0.
		sb.append(this.m_ActionType == ACTION_TYPE_ON_BREAK ? Integer.toString(this.m_ActionContext) : "");
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(this.m_RequestKey);
		return sb.toString();
	}
	
	public void setActionType(int type)
	{
		//should be one of the ACTION_TYPE_XXX constants
		this.m_ActionType = type;
	}
	public int getActionType()
	{
		return this.m_ActionType;
	}
	
	public void setActionContext(int value)
	{
		this.m_ActionContext = value;
	}
	
	public void setRequestID(String key)
	{
		this.m_RequestKey = key;
	}
	public String getRequestID()
	{
		return this.m_RequestKey;
	}
}
