package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class MUWStatusUpdateInfo extends BaseInfo {

	private String m_muwKind;
	private String m_muwID;
	private String m_InstanceID;
	private String m_muwFlags;
	private String m_Address1Status;
	private String m_Address2Status;

	private static final int MSGSECT_MUWUPST_FIELDNUM_KIND = 0;
	private static final int MSGSECT_MUWUPST_FIELDNUM_OBJID = 1;
	private static final int MSGSECT_MUWUPST_FIELDNUM_INSTANCE = 2;
	private static final int MSGSECT_MUWUPST_FIELDNUM_FLAGS = 3;
	private static final int MSGSECT_MUWUPST_FIELDNUM_STOP1_STATUS = 4;
	private static final int MSGSECT_MUWUPST_FIELDNUM_STOP2_STATUS = 5;
	private static final int MSGSECT_MUWUPST_MINNUMFIELDS = 6;

	/**
	 * Constructor
	 * 
	 * @param msg
	 */
	public MUWStatusUpdateInfo(String msg) {
		String[] sFields = StringHelpers.split(msg, MessageFormatter.FSP_InfoSecFieldSep, false);


		if (sFields.length != MSGSECT_MUWUPST_MINNUMFIELDS){
			if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, " **Error** MUW update section is supposed to have " +
						MSGSECT_MUWUPST_MINNUMFIELDS + " fields; received: " + sFields.length, RMLogger.DEBUG_CAT_ERROR);
			}
		}
		else{
			m_muwKind = sFields[MSGSECT_MUWUPST_FIELDNUM_KIND];
			m_muwID = sFields[MSGSECT_MUWUPST_FIELDNUM_OBJID];
			m_InstanceID = sFields[MSGSECT_MUWUPST_FIELDNUM_INSTANCE];
			m_muwFlags = sFields[MSGSECT_MUWUPST_FIELDNUM_FLAGS];
			m_Address1Status = sFields[MSGSECT_MUWUPST_FIELDNUM_STOP1_STATUS];
			m_Address2Status = sFields[MSGSECT_MUWUPST_FIELDNUM_STOP2_STATUS];
		}
	}

	/**
	 * Constructor
	 * @param muwKind
	 * @param muwID
	 * @param instanceID
	 * @param muwFlags
	 * @param addressOneStatus
	 * @param addressTwoStatus
	 */
	public MUWStatusUpdateInfo(String muwKind, String muwID,
			String instanceID, String muwFlags, String addressOneStatus,
			String addressTwoStatus) {
		m_muwKind = muwKind;
		m_muwID = muwID;
		m_InstanceID = instanceID;
		m_muwFlags = muwFlags;
		m_Address1Status = addressOneStatus;
		m_Address2Status = addressTwoStatus;
	}

	/**
	 * Method formats RMP data into a protocol section 
	 * 
	 * @return formated RMP protocol section
	 */
	@Override
	public String formatProtocolSection() {
		StringBuffer sb = new StringBuffer();

		sb.append(m_muwKind);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_muwID);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_InstanceID);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_muwFlags);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_Address1Status);
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_Address2Status);

		return sb.toString();
	}

	public String getMUWID(){
		return m_muwID;
	}
	
	public String getMUWKind(){
		return m_muwKind;
	}
	
	public String getInstanceID(){
		return m_InstanceID;
	}

	public String getMUWFlags(){
		return m_muwFlags;
	}

	public String getAddress1Status(){
		return m_Address1Status;
	}
	public String getAddress2Status(){
		return m_Address2Status;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("MUWStatusUpdateInfo - ");
		
		sb.append("muwKind: ");
		sb.append(m_muwKind);
		
		sb.append(" muwID: ");
		sb.append(m_muwID);
		
		sb.append("InstanceID: ");
		sb.append(m_InstanceID);
		
		sb.append(" muwFlags: ");
		sb.append(m_muwFlags);
		
		sb.append(" Address1 status: ");
		sb.append(m_Address1Status);
		
		sb.append(" Address2 status: ");
		sb.append(m_Address2Status);
		
		return sb.toString();
	}

}
