package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class PeripheralStatusInfo extends BaseInfo
{
	public static final int MSGSECT_PERISTAT_FIELDNUM_ACTION = 0;
	public static final int MSGSECT_PERISTAT_FIELDNUM_NAME = 1;
	public static final int MSGSECT_PERISTAT_FIELDNUM_RETCODE = 2;
	public static final int MSGSECT_PERISTAT_FIELDNUM_VALSTR = 3;
	public static final int MSGSECT_PERISTAT_FIELDNUM_CMDNUM = 4;
	public static final int MSGSECT_PERISTAT_MINNUMFIELDS = 5;
	
	
	public static final int PSTA_RC_C_NOTIFICATION = 0x02000100;
	public static final int PSTA_RC_C_CMD_RESPONSE = 0x02000200;
	public static final int PSTA_RC_A_ERR_SYSERR = 0x01800040;
	public static final int PSTA_RC_C_CMD_FAILURE = 0x02800300;
	
	
	private String m_Name;
	private int m_Action;
	private int m_RetCode;
	private String m_RetValString;
	private int m_CmdFieldNum;
	
	
	public PeripheralStatusInfo()
	{
		super();
	}
	
	
	public PeripheralStatusInfo(MainAnchorPoint anchor,
								String sName,
								int nAction,
								int nRetCode,
								String sRetValString,
								int nCmdFieldNum)
	{
		super();
		m_Name = sName;
		m_Action = nAction;
		m_RetCode = nRetCode;
		m_RetValString = sRetValString;
		m_CmdFieldNum = nCmdFieldNum;
	}
	

	public String formatProtocolSection()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_Action);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_Name);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_RetCode);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_RetValString);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_CmdFieldNum);
		return sb.toString();
	}


	/**
	 * @return Returns the action.
	 */
	public int getAction()
	{
		return m_Action;
	}

	
	/**
	 * @param action The action to set.
	 */
	public void setAction(int action)
	{
		this.m_Action = action;
	}

	
	/**
	 * @return Returns the name.
	 */
	public String getName()
	{
		return m_Name;
	}

	
	/**
	 * @param name The name to set.
	 */
	public void setName(String name)
	{
		this.m_Name = name;
	}

	
	/**
	 * @return Returns the return code.
	 */
	public int getRetCode()
	{
		return m_RetCode;
	}

	
	/**
	 * @param retCode The return code to set.
	 */
	public void setRetCode(int retCode)
	{
		this.m_RetCode = retCode;
	}

	
	/**
	 * @return Returns the return value string.
	 */
	public String getRetValString()
	{
		return m_RetValString;
	}

	
	/**
	 * @param retValString The return value string to set.
	 */
	public void setRetValString(String retValString)
	{
		this.m_RetValString = retValString;
	}

	
	/**
	 * @return Returns the command field number.
	 */
	public int getCmdFieldNum()
	{
		return m_CmdFieldNum;
	}

	
	/**
	 * @param cmdFieldNum The command field number to set.
	 */
	public void setCmdFieldNum(int cmdFieldNum)
	{
		this.m_CmdFieldNum = cmdFieldNum;
	}
}
