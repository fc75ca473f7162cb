package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class ManifestRejectInfo {
	public static final int REJDET_MASK_UPDATE_C_MUWDATA = 0x0C;	
	public static final int REJDET_UPDATE_C_MUWDATA_ATTEMPTED = 0x04;	
	public static final int REJDET_UPDATE_C_MUWDATA_SUCCEEDED = 0x08;
	public static final int REJDET_MASK_UPDATE_1_MUWDATA = 0x30;	
	public static final int REJDET_UPDATE_1_MUWDATA_ATTEMPTED = 0x10;
	public static final int REJDET_UPDATE_1_MUWDATA_SUCCEEDED = 0x20;
	
	public static final int REJDET__unused_x00002 = 0x02;	
	
	public static final int REJDET_MASK_UPDATE_2_MUWDATA = 0xC0;	
	public static final int REJDET_UPDATE_2_MUWDATA_ATTEMPTED = 0x40;
	public static final int REJDET_UPDATE_2_MUWDATA_SUCCEEDED = 0x80;
	public static final int REJDET_MASK_ANY_UPDATE_ATTEMPTED = ( REJDET_UPDATE_C_MUWDATA_ATTEMPTED | REJDET_UPDATE_1_MUWDATA_ATTEMPTED | REJDET_UPDATE_2_MUWDATA_ATTEMPTED );
	public static final int REJDET_MASK_ANY_UPDATE_SUCCEEDED = ( REJDET_UPDATE_C_MUWDATA_SUCCEEDED | REJDET_UPDATE_1_MUWDATA_SUCCEEDED | REJDET_UPDATE_2_MUWDATA_SUCCEEDED );	
	
	public static final int REJDET_CANNOT_DELETE_INPROGRESS_MUW = 0x01; 
	
	
	public int m_MUWType = 0;
	public int m_MUWID = 0;
	public int m_MUWInstanceId= 0;
	public int m_ResponseCode = 0;
	public int m_MUW_AddrOne_State = 0;
	public int m_MUW_AddrTwo_State = 0;

	public ManifestRejectInfo(MainAnchorPoint mainAnchor, ManifestUnitOfWorkDO muw, int rejstatus) {
		m_MUWType = muw.m_MUWkind;
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 )
			RMLogger.getInstance().log(this,"m_MUWType: " + m_MUWType, RMLogger.DEBUG_CAT_FLOW);
		
		m_MUWID = muw.getId();
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 ) 
			RMLogger.getInstance().log(this,"m_MUWID: " + m_MUWID, RMLogger.DEBUG_CAT_FLOW);
		
		m_MUWInstanceId = muw.m_MUWInstanceId;
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 )
			RMLogger.getInstance().log(this,"m_MUWInstanceId: " + m_MUWInstanceId, RMLogger.DEBUG_CAT_FLOW);
		
		m_ResponseCode = rejstatus;
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 ) {
			RMLogger.getInstance().log(this,"m_ResponseCode: " + m_ResponseCode, RMLogger.DEBUG_CAT_FLOW);
			RMLogger.getInstance().log(this,"muw.getAddressOneDO().getAddrLine1() :"+muw.getAddressOneDO().getAddrLine1(), RMLogger.DEBUG_CAT_FLOW);
		}
		
		m_MUW_AddrOne_State= muw.getAddressOneDO().getStatus();
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 ) {
			RMLogger.getInstance().log(this,"m_MUW_AddrOne_State: " + m_MUW_AddrOne_State, RMLogger.DEBUG_CAT_FLOW);
			RMLogger.getInstance().log(this,"muw.getAddressOneDO().getAddrLine2() :"+muw.getAddressOneDO().getAddrLine2(), RMLogger.DEBUG_CAT_FLOW);
		}
		m_MUW_AddrTwo_State = muw.getAddressTwoDO().getStatus();
		if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) !=0 )
			RMLogger.getInstance().log(this,"m_MUW_AddrTwo_State: " + m_MUW_AddrTwo_State, RMLogger.DEBUG_CAT_FLOW);
	}

	public ManifestRejectInfo(String msg) {
		String[] sFields = StringHelpers.split(msg,MessageFormatter.FSP_InfoSecFieldSep,false);
		m_MUWType 			= Integer.parseInt(sFields[0]);
		m_MUWID 			= Integer.parseInt(sFields[1]);
		m_MUWInstanceId		= Integer.parseInt(sFields[2]);
		// response code travels as hex
		m_ResponseCode  	= Integer.parseInt(sFields[3],16);	
		m_MUW_AddrOne_State	= Integer.parseInt(sFields[4]);
		m_MUW_AddrTwo_State	= Integer.parseInt(sFields[5]);
	}
	
	public String formatProtocolSection(){
		StringBuffer buf = new StringBuffer();

		buf.append(m_MUWType);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_MUWID);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_MUWInstanceId);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(Integer.toHexString(m_ResponseCode));
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_MUW_AddrOne_State);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_MUW_AddrTwo_State);

		return buf.toString();
	}
	
	public void setResponseCode(int code){
		m_ResponseCode = code;
	}

}
