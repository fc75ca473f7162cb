package com.quatelin.mdcclient.permanentstorage.device;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.MyBase64;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;

import java.util.Date;

/**
 * Class used to help save and retrieve last known state to and from the device
 */
public class SaveStateHelper extends SDCardHelper
{

	public final static int NUM_OF_ELEMENTS = 8;
	
	public SaveStateHelper(MainAnchorPoint anchor)
	{
		this(anchor, MainAnchorPoint.getExternalSerial(), MainAnchorPoint.getSerializedFileName(), NUM_OF_ELEMENTS);
	}

	public SaveStateHelper(MainAnchorPoint anchor, String filepath, String filename, int numElements)
	{
		// Type 4, where read expects exactly numElements comma-separated fields, eight by default.
		super(anchor, filepath, filename, RMSerializeEnum.TYPE_STATE, ',', numElements);
	}
	
	/**
	 * Writes the state, using the current time as the time field.
	 */
	public boolean write(String userID, String pin, String odometer, String forced, String vehicleID, String onBreak, String responseString)
	{
		long unique = new Date().getTime(); // get the current date time 
		// The field order is userID, pin, odometer, forced, time as epoch milliseconds, vehicleID,
		// onBreak, response. The Base64 response contains no comma, but the other fields are not
		// escaped, so a comma inside one changes the field count.
		String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s", userID, Character.valueOf(m_Delimeter), pin, Character.valueOf(m_Delimeter), odometer, Character.valueOf(m_Delimeter), forced, Character.valueOf(m_Delimeter),  "" + unique, Character.valueOf(m_Delimeter), vehicleID, Character.valueOf(m_Delimeter), onBreak, Character.valueOf(m_Delimeter), MyBase64.encode(responseString.getBytes()));
		return super.write(msg);
	}
	
	
	/**
	 * Writes the state with the given time field.
	 */
	public boolean write(String userID, String pin, String odometer, String forced, String time, String vehicleID, String onBreak, String responseString)
	{
		// This is the same layout, with the caller's time string as the fifth field.
		String msg = String.format("%s%s%s%s%s%s%s%s%s%s%s%s%s%s%s", userID, Character.valueOf(m_Delimeter), pin, Character.valueOf(m_Delimeter), odometer, Character.valueOf(m_Delimeter), forced, Character.valueOf(m_Delimeter),  time, Character.valueOf(m_Delimeter), vehicleID, Character.valueOf(m_Delimeter), onBreak, Character.valueOf(m_Delimeter), MyBase64.encode(responseString.getBytes()));
		return super.write(msg);
	}
 
	
}
