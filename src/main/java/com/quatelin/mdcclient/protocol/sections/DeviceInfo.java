package com.quatelin.mdcclient.protocol.sections;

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
		buf.append('\u0006');
		buf.append(this.sDevicePhoneNum);
		buf.append('\u0006');
		buf.append(this.sDeviceIPAddr);
		buf.append('\u0006');
		buf.append(this.sDeviceIMEINum);
		buf.append('\u0006');
		buf.append(this.sDeviceSerialNum);
		buf.append('\u0006');
		buf.append(this.sDeviceSIMNum);

		return buf.toString();
	}
}
