package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class LoginRequestInfo extends BaseInfo {


	/*DriverType_ used for logon DriverType_Flags (can be OR'd) */
	static public int DEFAULT				= 0x00;
	static public int WHEELCHAIR_TEST		= 0x01;
	static public int WHEELCHAIR_TEST_SUCCESS= WHEELCHAIR_TEST; // WARNING: this is duplication of WHEELCHAIR_TEST value.
	static public int DRIVER				= 0x04;
	static public int SUPERVISOR			= 0x08;
	/*end DriverType_ Flags */
	
	private String m_sDriverId = null;
	private String m_sDriverPIN = null;
	private String m_sDriverPINType = null;
	private String m_sVehicle = null;
	private int m_iDriverType = DEFAULT;
	private int m_iTestsPerformed = 0;	//same flags as DriverType
	private int m_iTestOutcomes = 0;		//same flags as DriverType
	
	static public int SUBFIELD_PIN_INDEX = 0;
	static public int SUBFIELD_PIN_TYPE_INDEX = 1;
	static public String PIN_TYPE_CLEAR_TEXT = "0";

	public LoginRequestInfo(){
		
	}
	
	public LoginRequestInfo(String msg){
		String[] fields= StringHelpers.split(msg,MessageFormatter.FSP_InfoSecFieldSep,false);
		m_sDriverId = fields[0];
		String subFields[] = StringHelpers.split(fields[1],MessageFormatter.SSP_InfoSubSecSep,false);
		if( subFields != null && subFields.length == 2){
			m_sDriverPIN = subFields[SUBFIELD_PIN_INDEX];
			m_sDriverPINType = subFields[SUBFIELD_PIN_TYPE_INDEX];
		} else {
			m_sDriverPIN = fields[1];
			m_sDriverPINType = PIN_TYPE_CLEAR_TEXT;
		}
		m_iDriverType = Integer.parseInt(fields[2]);
		m_iTestsPerformed = Integer.parseInt(fields[3], 16);
		m_iTestOutcomes = Integer.parseInt(fields[4], 16);
		m_sVehicle = fields[5];
	}
	
	public LoginRequestInfo(String driverID, String driverPIN){
		m_sDriverId = driverID;
		m_sDriverPIN = driverPIN;
		m_sDriverPINType = PIN_TYPE_CLEAR_TEXT;
		m_sVehicle = "";
		m_iDriverType = DEFAULT;
		m_iTestsPerformed = 0;
		m_iTestOutcomes = 0;
	}
	
	public LoginRequestInfo(String id, String pin, String vehicle){
		m_sDriverId = id;
		m_sDriverPIN = pin;
		String subFields[] = StringHelpers.split(m_sDriverPIN,MessageFormatter.SSP_InfoSubSecSep,false);
		if( subFields != null && subFields.length == 2){
			m_sDriverPIN = subFields[SUBFIELD_PIN_INDEX];
			m_sDriverPINType = subFields[SUBFIELD_PIN_TYPE_INDEX];
		} else {
			m_sDriverPIN = pin;
			m_sDriverPINType = PIN_TYPE_CLEAR_TEXT;
		}
		m_sVehicle = vehicle;
		m_iDriverType = DEFAULT;
		m_iTestsPerformed = 0;
		m_iTestOutcomes = 0;		
	}
	public LoginRequestInfo(String id, String pin, String pinType, String vehicle){
		m_sDriverId = id;
		m_sDriverPIN = pin;
		if( pinType != null )
			m_sDriverPINType = pinType;
		else
			m_sDriverPINType = PIN_TYPE_CLEAR_TEXT;
		
		m_sVehicle = vehicle;
		m_iDriverType = DEFAULT;
		m_iTestsPerformed = 0;
		m_iTestOutcomes = 0;		
	}
	
	@Override
	public String formatProtocolSection(){
		StringBuffer buf = new StringBuffer();
		buf.append(m_sDriverId);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_sDriverPIN);
		buf.append(MessageFormatter.SSP_InfoSubSecSep);
		buf.append(m_sDriverPINType);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(Integer.toString(m_iDriverType));
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(Integer.toHexString(m_iTestsPerformed));
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(Integer.toHexString(m_iTestOutcomes));
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(m_sVehicle);
		return buf.toString();
	}
	
	public void setDriverId(String id){
		m_sDriverId = id;
	}
	public String getDriverId(){
		return m_sDriverId;
	}
	public void setDriverPIN(String pin){
		m_sDriverPIN = pin;
	}
	public String getDriverPIN(){
		return m_sDriverPIN;
	}
	public void setVehicle(String veh){
		m_sVehicle = veh;
	}
	public String getVehicle(){
		return m_sVehicle;
	}
	public void setDriverType(int type){
		m_iDriverType = type;
	}
	public int getDriverType(){
		return m_iDriverType;
	}
	public void setTestsPerformed(int tests){
		m_iTestsPerformed = tests;
	}
	public int getTestsPerformed(){
		return m_iTestsPerformed;
	}
	public void setTestOutcomes(int outcomes){
		m_iTestOutcomes = outcomes;
	}
	public int getTestOutcomes(){
		return m_iTestOutcomes;
	}
}
