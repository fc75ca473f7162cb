/*
 * Pairs an event time with an odometer reading and moves them to and from a two-field section
 * whose first field is the time as hexadecimal seconds since the epoch. The no-argument
 * constructor and unusable input leave the date null. The date-only constructor takes the odometer
 * from the anchor's last reading.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.util.Date;

/**
 * EventTimeInfo 
 * The EventTimeInfo provides the system time in seconds since Jan. 1, 1970 GMT and
 * the current odometer value.
 */
public class EventTimeInfo extends BaseInfo
{
	private Date m_EventLocalDate;
	private String m_OdometerReading;

	public EventTimeInfo(Date dt, String odometer)
	{
		m_EventLocalDate = dt;
		m_OdometerReading = odometer;
	}
	public EventTimeInfo()
	{
		m_EventLocalDate = null;
		m_OdometerReading = "";
	}
	public EventTimeInfo(String s)
	{
		// Input without a field separator, including an empty string, gives a null date and an
		// empty odometer rather than an error.
		if (s.length() > 0 && !s.equals("") && s.indexOf(MessageFormatter.FSP_InfoSecFieldSep)>=0)
		{
			String sections[] = StringHelpers.split(s, MessageFormatter.FSP_InfoSecFieldSep, false);
			// A time field of zero or one character counts as absent, so a section formatted from
			// a null date reads back as the current time, not null.
			if(sections[0].length() <= 1)
			{
				//no time in the field, just the odometer, so use the current time
				m_EventLocalDate = new Date();
				m_OdometerReading = sections[1];
			}
			else
			{
				//this message is sent with system time in seconds, and time stamp is in millsecons
				m_EventLocalDate = new Date(Long.parseLong(sections[0], 16) * 1000);
				m_OdometerReading = sections[1];
			}
		}
		else
		{
			m_EventLocalDate = null;
			m_OdometerReading = "";
		}
	}
	public EventTimeInfo(Date date)
	{
		m_EventLocalDate = date;
		m_OdometerReading = MainAnchorPoint.getAnchor().getLastOdometerString();
	}
	public String formatProtocolSection()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(m_EventLocalDate == null ? "" : getEventTimeSecondsHexString());
		sb.append(MessageFormatter.FSP_InfoSecFieldSep);
		sb.append(m_OdometerReading);
		return sb.toString();
	}

	public String getEventTimeSecondsHexString()
	{
		// Drops the milliseconds and prints in base 16; for example, 95000 ms gives 95 seconds,
		// written as 5f.
		return Long.toString(m_EventLocalDate.getTime()/ 1000L, 16);
	}
	public void setOdometer(String odometer)
	{
		m_OdometerReading = odometer;
	}

	public String getEventTimeAsRawStopTime()
	{
		return CalendarHelpers.formatHHMM(m_EventLocalDate);
	}

	public String getEventTimeAsFormattedStopTime()
	{
		return CalendarHelpers.formatHHcolonMM(m_EventLocalDate);
	}

	public String getOdometerString()
	{
		return m_OdometerReading;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Time: ");
		sb.append(getEventTimeAsFormattedStopTime());
		sb.append(" Odometer: ");
		sb.append(m_OdometerReading);
		return sb.toString();
	}
}
