package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.MUWStatusUpdateInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestPerformanceInfo;

public class MUWStatusUpdateMessage extends AbstractMessage
{
	private MUWStatusUpdateInfo m_muwStatusUpdateInfo;
	private ManifestPerformanceInfo m_ManifestPerformanceInfo;

	private static final int CMD_MUWUPST_MINNUMSECTS 		= 1;
	private static final int CMD_MUWUPST_SECTNUM_MUWUPST 	= 0;
	private static final int CMD_MUWUPST_SECTNUM_MPERFDATA 	= 1;
	
	public MUWStatusUpdateMessage(String msg, MainAnchorPoint anchor)
	{
		String [] msgParts = StringHelpers.split(msg, MessageFormatter.SOX_StartOfInfo, false);
		m_HeaderInfo = new HeaderInfo(msgParts[0]);
		
		String [] infoSections = StringHelpers.split(msgParts[1], MessageFormatter.XSP_InfoSecSep, false);
		if (infoSections.length < CMD_MUWUPST_MINNUMSECTS)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) 
				RMLogger.getInstance().log(this, " **Error** Manifest update section is supposed to have atleast" + CMD_MUWUPST_MINNUMSECTS + " sections; received: " + infoSections.length, RMLogger.DEBUG_CAT_ERROR);
			return;
		}
		
		m_muwStatusUpdateInfo = new MUWStatusUpdateInfo(infoSections[CMD_MUWUPST_SECTNUM_MUWUPST]);
		
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) 
			RMLogger.getInstance().log(this, "StatusUpdateInfo extracted from the muwStatusUpdateMsg: " + m_muwStatusUpdateInfo.toString(), RMLogger.DEBUG_CAT_INFO);
			
		if (infoSections.length > CMD_MUWUPST_SECTNUM_MPERFDATA)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)  
				RMLogger.getInstance().log(this, "MUWStatusUpdateMessage has Manifest Performance section as well.  ", RMLogger.DEBUG_CAT_INFO);				
			if ((infoSections[CMD_MUWUPST_SECTNUM_MPERFDATA] != null) && (infoSections[CMD_MUWUPST_SECTNUM_MPERFDATA].length() > 0))
			{
				m_ManifestPerformanceInfo = new ManifestPerformanceInfo(infoSections[CMD_MUWUPST_SECTNUM_MPERFDATA], anchor);
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) 
					RMLogger.getInstance().log(this, "ManifestPerformance section includes: " + m_ManifestPerformanceInfo.toString(), RMLogger.DEBUG_CAT_INFO);
			}
		}
		else
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0)
				RMLogger.getInstance().log(this, "MUWStatusUpdateMessage does NOT have Manifest Performance section.  ", RMLogger.DEBUG_CAT_INFO);			
		}
	}
	
	public MUWStatusUpdateInfo getMUWStatusUpdateInfo()
	{
		return m_muwStatusUpdateInfo;
	}
	
	public ManifestPerformanceInfo getManifestPerformanceInfo()
	{
		return m_ManifestPerformanceInfo;
	}

	@Override
	protected void init()
	{
		// Nothing to do.
	}

	// Inbound message; formatting is not implemented.
	@Override
	public String formatMessage()
	{
		return null; 
	}
}
