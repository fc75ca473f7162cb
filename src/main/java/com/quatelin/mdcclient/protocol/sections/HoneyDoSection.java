package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class HoneyDoSection extends BaseInfo
{
	public static final int HDR_WAIT				= 1;
	public static final int HDR_DEBUGTOFILE 		= 2;
	public static final int HDR_DEBUGECHO			= 3;
	public static final int HDR_VLU_RESTART			= 4;
	public static final int HDR_SIGNOFF				= 5;
	public static final int HDR_SIGNIN				= 6;
	public static final int HDR_SENDLOGS			= 7;

	public static final int HDR_FIRE_TARGET	     	= 8;
	
	public static final int HDR_USE_XOB	     		= 10;
	
    public static final int XOBOP_MASK_SOP	=     3840; // SOP field mask (0x0F00)
    public static final int XOBOP_MASK_MOP	=     15;   // MOP field mask (0x000F)
    
    public static final int XOBOP_LOC_A			= 256;  // 0x0100
    public static final int XOBOP_LOC_B			= 512;  // 0x0200
    
    public static final int XOBOP_INSTALL		=  1;   //   0x0001
    public static final int XOBOP_UNINSTALL		=  2;   //   0x0002
    public static final int XOBOP_RENAME 		= 14;   //   0x000E
    public static final int XOBOP_DELETE 		= 15;   //   0x000F
		
	private int		m_HDRequest		= -1;	// what the honeydo request is
	private String	m_HDSpecifics;			// field specific to the various types of HD messages
	
	private static final int MSGSECT_HONEYDO_FIELDNUM_REQUEST = 0;
	private static final int MSGSECT_HONEYDO_FIELDNUM_SPECIFICS = 1;
	private static final int MSGSECT_HONEYDO_MINNUMFIELDS = 2;
	
	public HoneyDoSection(int honeyDoRequest, String honeyDoSpecifics)
	{
		m_HDRequest = honeyDoRequest;
		m_HDSpecifics = honeyDoSpecifics;
	}
	
	public  HoneyDoSection(String hdMsgSection)
	{
		String[] fields = StringHelpers.split(hdMsgSection, MessageFormatter.FSP_InfoSecFieldSep, false);

		if (fields.length < MSGSECT_HONEYDO_MINNUMFIELDS)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				RMLogger.getInstance().log(this, " **Error** HoneyDo section is supposed to have atleast 2 fields; received: " + fields.length, RMLogger.DEBUG_CAT_ERROR);
		}
		else
		{
			try
			{
				m_HDRequest = Integer.parseInt(fields[MSGSECT_HONEYDO_FIELDNUM_REQUEST]);
				m_HDSpecifics = fields[MSGSECT_HONEYDO_FIELDNUM_SPECIFICS];
			}
			catch (Exception ex)
			{
				// drop the section on the floor
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
					RMLogger.getInstance().log(this, " **Error** Invalid HoneyDoSection: " + UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	
	public int getHDRequest()
	{
		return m_HDRequest;
	}
	
	public String getHDSpecifics()
	{
		return m_HDSpecifics;
	}
	
	@Override
	public String formatProtocolSection()
	{
		StringBuffer sb = new StringBuffer();
		
		// format the section
		sb.append(m_HDRequest);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_HDSpecifics);
		
		return sb.toString();
	}
}
