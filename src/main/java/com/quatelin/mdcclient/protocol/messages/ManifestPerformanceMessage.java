package com.quatelin.mdcclient.protocol.messages;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.ManifestPerformanceInfo;

public class ManifestPerformanceMessage extends AbstractMessage {
	
	private ManifestPerformanceInfo m_ManifestPerformanceInfo;
	
	private final static int CMD_MPERFDATA_SECTNUM_MPERFDATA = 0; // index of the performance data section

	public ManifestPerformanceMessage(MainAnchorPoint anchor, String msg){
	    
		String [] msgParts  = StringHelpers.split(msg, MessageFormatter.SOX_StartOfInfo, false);
 		m_HeaderInfo 		= new HeaderInfo(msgParts[0]);
		String [] infoSections = StringHelpers.split(msgParts[1], MessageFormatter.XSP_InfoSecSep, false);
		m_ManifestPerformanceInfo  = new ManifestPerformanceInfo(infoSections[CMD_MPERFDATA_SECTNUM_MPERFDATA], anchor);
		
	}
	
	public ManifestPerformanceInfo getManifestPerfInfo(){
		return this.m_ManifestPerformanceInfo;
	}

	@Override
	protected void init() {
		// Nothing to do.
		
	}

	@Override
	public String formatMessage() {
		return "";
	}
	

}
