/*
 * Holds four string fields describing an alert and writes them as one protocol section: kind,
 * threshold, status and speed, joined in that order by the field separator. Values come from the
 * constructor or the setters and are appended as given, with no parsing or checks.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

/**
 * AlertInfo contains info about an Alert.
 */
public class AlertInfo extends BaseInfo
{
	//member vars
	private String m_alertKind;
	private String m_threshold;
	private String m_status;
	private String m_speedValue;

	//methods
	public AlertInfo(String alertKind, String threshold, String status, String speed)
	{
		this.m_alertKind = alertKind;
		this.m_threshold = threshold;
		this.m_status = status;
		this.m_speedValue = speed;
	}

	/**
	 * The append order here is the wire order of the fields, and a null field is appended as the
	 * text null by StringBuffer.
	 */
	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(this.m_alertKind);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.m_threshold);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.m_status);
		buf.append(MessageFormatter.FSP_InfoSecFieldSep);
		buf.append(this.m_speedValue);

		return buf.toString();
	}

	//get/set methods
	public void setAlertKind(String kind)
	{
		this.m_alertKind = kind;
	}
	public String getAlertKind()
	{
		return this.m_alertKind;
	}

	public void setThreshold(String threshold)
	{
		this.m_threshold = threshold;
	}
	public String getThreshold()
	{
		return this.m_threshold;
	}

	public void setStatus(String status)
	{
		this.m_status = status;
	}
	public String getStatus()
	{
		return this.m_status;
	}

	public void setSpeedValue(String speed)
	{
		this.m_speedValue = speed;
	}
	public String getSpeedValue()
	{
		return this.m_speedValue;
	}
}
