/*
 * Reads the fallback login response section, whose first field is a numeric status to compare with
 * the FALLBACK_STATUS constants, and exposes it through getFallBackLoginStatus. The section is
 * only parsed and never sent, so formatting returns null.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class FallBackLoginResponseInfo extends BaseInfo
{
	//FIELDS
	private int m_iStatus;

	//CONSTANTS
	public static final int MSGSECT_FALLBACKRSP_FIELDNUM_STATUS = 0;
	public static final int MSGSECT_FALLBACKRSP_MINNUMFIELDS = 1;
	public static final int FALLBACK_STATUS_SUCCESS = 0;
	public static final int FALLBACK_STATUS_FAILURE_RMGATE_IS_AVAILABLE = 1;
	public static final int FALLBACK_STATUS_FAILURE_SYSERR = 99;
	public static final int FALLBACK_STATUS_FAILURE_INCOMPLETE_CONFIG = 10;

	//CONSTRUCTORS
	public FallBackLoginResponseInfo(String msg)
	{
                // When the split yields fewer than one field, the error is logged and status keeps
                // its default 0, the same value as FALLBACK_STATUS_SUCCESS. A non-numeric status
                // makes parseInt throw NumberFormatException out of the constructor.
                String [] fields = StringHelpers.split(msg, MessageFormatter.FSP_InfoSecFieldSep, false);

		//num fields will be 1 in this section, just the status on the rsp
		if (fields.length >= MSGSECT_FALLBACKRSP_MINNUMFIELDS )
		{
			this.m_iStatus = Integer.parseInt(fields[MSGSECT_FALLBACKRSP_FIELDNUM_STATUS]);
		}	
		else
		{
			RMLogger.getInstance().log(this, "Invalid number of fields received in fallback response section: " + fields.length + "; total number of fields expected are: " + MSGSECT_FALLBACKRSP_MINNUMFIELDS, RMLogger.DEBUG_CAT_ERROR );	
		}
	}

	//METHODS
	public int getFallBackLoginStatus()
	{
		return m_iStatus;
	}

	//override
	public String formatProtocolSection()
	{
		//don't send this info back to MDC
		return null;
	}

	public String toString()

	{
		StringBuffer sb = new StringBuffer();
		sb.append("Status: ");
		sb.append(this.m_iStatus);
		return sb.toString();
	}

}
