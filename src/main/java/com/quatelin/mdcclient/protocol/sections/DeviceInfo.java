/*
 * Describes the device with six public string fields (model, phone number, IP address, IMEI,
 * serial and SIM), which callers assign directly before formatting. The section is the six values
 * in that order with five field separators, so fields left untouched show as empty slots.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class DeviceInfo extends BaseInfo
{
	//member vars
	public String sDeviceModel = "";
	public String sDevicePhoneNum = "";
	public String sDeviceIPAddr = "";
	public String sDeviceIMEINum = "";
	public String sDeviceSerialNum = "";
	public String sDeviceSIMNum = "";

	//methods
	public DeviceInfo()
	{
	}

	public DeviceInfo(String s)
	{
		//input is ignored, all fields keep their empty defaults
	}

	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(this.sDeviceModel);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.sDevicePhoneNum);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.sDeviceIPAddr);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.sDeviceIMEINum);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.sDeviceSerialNum);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.sDeviceSIMNum);

		return buf.toString();
	}
}
