/*
 * Carries a beacon id, an event end address id and a message status, and joins them in that order
 * with the field separator into one section. There is no parsing constructor, so the class only
 * builds outgoing text.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

public class BeaconInfo extends BaseInfo
{
	private String mBeaconId;
	private String mEventEndAdressId;
	private String mBeaconMsgStatus;
	
	//methods
	public BeaconInfo(String beaconId, String eventEndAddressId, String beaconMsgStatus)
	{
		this.mBeaconId = beaconId;
		this.mEventEndAdressId = eventEndAddressId;
		this.mBeaconMsgStatus = beaconMsgStatus;
	}

	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(this.mBeaconId);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.mEventEndAdressId);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.mBeaconMsgStatus);
		return buf.toString();
	}
}
