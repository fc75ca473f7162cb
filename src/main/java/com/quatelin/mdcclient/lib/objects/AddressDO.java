package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;

import java.util.Date;

/**
 * One end point (stop) of a manifest unit of work: address one is the pick-up part, address two
 * the drop-off part. These objects are the rows of the manifest lists.
 *
 * End point types: 0 pick-up, 1 drop-off, 2 break, 3 and 4 other stop kinds.
 * Statuses: 0 not yet served, 1 arrived, 2 departed/performed, 3 no-show.
 * Visibility states: 1 visible, 2 not visible.
 * Stop status flags (auto arrive/depart): 1 entered the stop radius, 2 exited it.
 * Latitude, longitude, radius and ETA are kept as the text received; the ETA is a seconds offset
 * from the ETA as-of time. Stop times are raw "HHMM" text.
 *
 * Created only by ManifestUnitOfWorkDO, which fills the package-private fields from its record.
 */
public class AddressDO
{
	// Fields carried in the manifest record
	String m_StopTime = "";
	String m_NoEarlierTime = "";
	String m_NoLaterTime = "";
	String m_CommonName = "";
	String m_AddrLine1 = "";
	String m_AddrLine2 = "";
	String m_City = "";
	String m_Zip = "";
	String m_Status = "";
	String m_SortOrder = "";
	String m_Latitude = "";
	String m_Longitude = "";
	String m_Radius = "";
	String m_EndPointType = "";
	String m_RouteName = "";
	String m_AddressComments = "";
	String m_ExtraTitle = "";
	String m_ExtraDetail = "";

	// Local state
	String m_ETA = "";
	String m_PerformedTime = "";
	String m_Odometer = "";
	int m_VisibilityState = 1;
	private int m_StopStatusFlags = 0;
	private boolean m_AutoDeparted = false;
	private EventTimeInfo m_AutoArriveEvent = null;

	// Owner
	private final boolean m_IsPartOne;
	private final int m_MUWID;
	private final int m_MUWKey;

	/**
	 * An empty end point of the unit of work with the given id and key.
	 */
	AddressDO(boolean isPartOne, int muwID, int muwKey)
	{
		m_IsPartOne = isPartOne;
		m_MUWID = muwID;
		m_MUWKey = muwKey;
		m_EndPointType = isPartOne ? "0" : "1";
	}

	/**
	 * Deep copy.
	 */
	AddressDO(AddressDO other)
	{
		m_IsPartOne = other.m_IsPartOne;
		m_MUWID = other.m_MUWID;
		m_MUWKey = other.m_MUWKey;

		m_StopTime = other.m_StopTime;
		m_NoEarlierTime = other.m_NoEarlierTime;
		m_NoLaterTime = other.m_NoLaterTime;
		m_CommonName = other.m_CommonName;
		m_AddrLine1 = other.m_AddrLine1;
		m_AddrLine2 = other.m_AddrLine2;
		m_City = other.m_City;
		m_Zip = other.m_Zip;
		m_Status = other.m_Status;
		m_SortOrder = other.m_SortOrder;
		m_Latitude = other.m_Latitude;
		m_Longitude = other.m_Longitude;
		m_Radius = other.m_Radius;
		m_EndPointType = other.m_EndPointType;
		m_RouteName = other.m_RouteName;
		m_AddressComments = other.m_AddressComments;
		m_ExtraTitle = other.m_ExtraTitle;
		m_ExtraDetail = other.m_ExtraDetail;

		m_ETA = other.m_ETA;
		m_PerformedTime = other.m_PerformedTime;
		m_Odometer = other.m_Odometer;
		m_VisibilityState = other.m_VisibilityState;
		m_StopStatusFlags = other.m_StopStatusFlags;
		m_AutoDeparted = other.m_AutoDeparted;
		m_AutoArriveEvent = other.m_AutoArriveEvent;
	}

	/**
	 * Text that is empty or not a decimal number reads as 0.
	 */
	static int parseIntOrZero(String text)
	{
		if (text == null || text.trim().length() == 0)
		{
			return 0;
		}
		return Integer.parseInt(text.trim());
	}

	/**
	 * True if any field provided in the suggested update differs meaningfully from this one.
	 */
	public boolean isMeaningfulUpdate(AddressDO suggestedUpdates)
	{
		String[] current = getUpdatableFields();
		String[] suggested = suggestedUpdates.getUpdatableFields();
		for (int i = 0; i < current.length; i++)
		{
			if (MUW_RecordManager.isMeaningfulFieldValueChange(current[i], suggested[i]))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes over each field the update provides (non-empty); a single blank clears the field.
	 */
	public void doUpdateOfFieldsWhichAreProvided(AddressDO updates)
	{
		if (updates.m_StopTime.length() != 0)
		{ m_StopTime = StringHelpers.strButConvertBlankToEmpty(updates.m_StopTime); }
		if (updates.m_NoEarlierTime.length() != 0)
		{ m_NoEarlierTime = StringHelpers.strButConvertBlankToEmpty(updates.m_NoEarlierTime); }
		if (updates.m_NoLaterTime.length() != 0)
		{ m_NoLaterTime = StringHelpers.strButConvertBlankToEmpty(updates.m_NoLaterTime); }
		if (updates.m_CommonName.length() != 0)
		{ m_CommonName = StringHelpers.strButConvertBlankToEmpty(updates.m_CommonName); }
		if (updates.m_AddrLine1.length() != 0)
		{ m_AddrLine1 = StringHelpers.strButConvertBlankToEmpty(updates.m_AddrLine1); }
		if (updates.m_AddrLine2.length() != 0)
		{ m_AddrLine2 = StringHelpers.strButConvertBlankToEmpty(updates.m_AddrLine2); }
		if (updates.m_City.length() != 0)
		{ m_City = StringHelpers.strButConvertBlankToEmpty(updates.m_City); }
		if (updates.m_Zip.length() != 0)
		{ m_Zip = StringHelpers.strButConvertBlankToEmpty(updates.m_Zip); }
		if (updates.m_SortOrder.length() != 0)
		{ m_SortOrder = StringHelpers.strButConvertBlankToEmpty(updates.m_SortOrder); }
		if (updates.m_Latitude.length() != 0)
		{ m_Latitude = StringHelpers.strButConvertBlankToEmpty(updates.m_Latitude); }
		if (updates.m_Longitude.length() != 0)
		{ m_Longitude = StringHelpers.strButConvertBlankToEmpty(updates.m_Longitude); }
		if (updates.m_Radius.length() != 0)
		{ m_Radius = StringHelpers.strButConvertBlankToEmpty(updates.m_Radius); }
		if (updates.m_EndPointType.length() != 0)
		{ m_EndPointType = StringHelpers.strButConvertBlankToEmpty(updates.m_EndPointType); }
		if (updates.m_RouteName.length() != 0)
		{ m_RouteName = StringHelpers.strButConvertBlankToEmpty(updates.m_RouteName); }
		if (updates.m_AddressComments.length() != 0)
		{ m_AddressComments = StringHelpers.strButConvertBlankToEmpty(updates.m_AddressComments); }
		if (updates.m_ExtraTitle.length() != 0)
		{ m_ExtraTitle = StringHelpers.strButConvertBlankToEmpty(updates.m_ExtraTitle); }
		if (updates.m_ExtraDetail.length() != 0)
		{ m_ExtraDetail = StringHelpers.strButConvertBlankToEmpty(updates.m_ExtraDetail); }
	}

	/**
	 * The record fields an update may change, in a fixed order.
	 */
	private String[] getUpdatableFields()
	{
		return new String[] { m_StopTime, m_NoEarlierTime, m_NoLaterTime, m_CommonName, m_AddrLine1,
				m_AddrLine2, m_City, m_Zip, m_SortOrder, m_Latitude, m_Longitude, m_Radius,
				m_EndPointType, m_RouteName, m_AddressComments, m_ExtraTitle, m_ExtraDetail };
	}

	public boolean isPickup()
	{
		return m_IsPartOne;
	}

	public int getEndPointType()
	{
		return parseIntOrZero(m_EndPointType);
	}

	public boolean isEndPointType(int endPointType)
	{
		return getEndPointType() == endPointType;
	}

	public int getMUWID()
	{
		return m_MUWID;
	}

	public int getMUWkey()
	{
		return m_MUWKey;
	}

	public int getStatus()
	{
		return parseIntOrZero(m_Status);
	}

	public void setStatus(int status)
	{
		m_Status = Integer.toString(status);
	}

	public long getSortOrder()
	{
		if (m_SortOrder.trim().length() == 0)
		{
			return 0L;
		}
		return Long.parseLong(m_SortOrder.trim());
	}

	public String getStopTime()
	{
		return m_StopTime;
	}

	public void setStopTime(String rawStopTime)
	{
		m_StopTime = rawStopTime == null ? "" : rawStopTime;
	}

	/**
	 * The raw "HHMM" stop time as "HH:MM"; other text is returned as it is.
	 */
	public String getFormattedStopTime()
	{
		if (m_StopTime.length() == 4)
		{
			return m_StopTime.substring(0, 2) + ":" + m_StopTime.substring(2, 4);
		}
		return m_StopTime;
	}

	public String getNoEarlierTime()
	{
		return m_NoEarlierTime;
	}

	public String getNoLaterTime()
	{
		return m_NoLaterTime;
	}

	public String getCommonName()
	{
		return m_CommonName;
	}

	public String getAddrLine1()
	{
		return m_AddrLine1;
	}

	public String getAddrLine2()
	{
		return m_AddrLine2;
	}

	public String getCity()
	{
		return m_City;
	}

	public String getZip()
	{
		return m_Zip;
	}

	public String getLatitude()
	{
		return m_Latitude;
	}

	public String getLongitude()
	{
		return m_Longitude;
	}

	public String getRadius()
	{
		return m_Radius;
	}

	public String getRouteName()
	{
		return m_RouteName;
	}

	public String getAddressComments()
	{
		return m_AddressComments;
	}

	public String getExtraTitle()
	{
		return m_ExtraTitle;
	}

	public String getExtraDetail()
	{
		return m_ExtraDetail;
	}

	public String getETA()
	{
		return m_ETA;
	}

	public void setETA(String eta)
	{
		m_ETA = eta == null ? "" : eta;
	}

	public int getVisibilityState()
	{
		return m_VisibilityState;
	}

	public void setVisibilityState(int visibilityState)
	{
		m_VisibilityState = visibilityState;
	}

	public String getPerformedTime()
	{
		return m_PerformedTime;
	}

	/**
	 * Stamps the performed time (HH:MM, from the server-synchronised clock when available) and the
	 * odometer reading of now.
	 */
	public void setPerformedTime()
	{
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		Date now;
		if (anchor.isTimeSynchronizedWithServer())
		{
			now = new Date(AppClock.getCurrentMiliseconds());
		}
		else
		{
			now = new Date();
		}
		m_PerformedTime = CalendarHelpers.formatHHcolonMM(now);
		String odometer = anchor.getLastOdometerString();
		m_Odometer = odometer == null ? "" : odometer;
	}

	public String getOdometer()
	{
		return m_Odometer;
	}

	public int getStoptStatusFlags()
	{
		return m_StopStatusFlags;
	}

	/**
	 * Adds the given stop status flags to those already set.
	 */
	public void setStoptStatusFlags(int stopStatusFlags)
	{
		m_StopStatusFlags |= stopStatusFlags;
	}

	public void clearStopStatus()
	{
		m_StopStatusFlags = 0;
	}

	public EventTimeInfo getAutoArriveEvent()
	{
		return m_AutoArriveEvent;
	}

	public void setAutoArriveEvent(EventTimeInfo autoArriveEvent)
	{
		m_AutoArriveEvent = autoArriveEvent;
	}

	public boolean isAutoDeparted()
	{
		return m_AutoDeparted;
	}

	public void setAutoDeparted(boolean autoDeparted)
	{
		m_AutoDeparted = autoDeparted;
	}

	/**
	 * Short text naming the stop, for logs.
	 */
	public String zString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[MUW key ");
		sb.append(m_MUWKey);
		sb.append(m_IsPartOne ? " part 1 " : " part 2 ");
		sb.append(getFormattedStopTime());
		sb.append(' ');
		sb.append(m_CommonName.length() > 0 ? m_CommonName : m_AddrLine1);
		sb.append(" status ");
		sb.append(getStatus());
		sb.append(']');
		return sb.toString();
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("AddressDO(");
		sb.append(" MUW ID: ");
		sb.append(m_MUWID);
		sb.append(" MUW key: ");
		sb.append(m_MUWKey);
		sb.append(m_IsPartOne ? " part: 1" : " part: 2");
		sb.append(" type: ");
		sb.append(m_EndPointType);
		sb.append(" status: ");
		sb.append(m_Status);
		sb.append(" sort: ");
		sb.append(m_SortOrder);
		sb.append(" stop time: ");
		sb.append(m_StopTime);
		sb.append(" window: ");
		sb.append(m_NoEarlierTime);
		sb.append('-');
		sb.append(m_NoLaterTime);
		sb.append(" name: ");
		sb.append(m_CommonName);
		sb.append(" address: ");
		sb.append(m_AddrLine1);
		sb.append(' ');
		sb.append(m_AddrLine2);
		sb.append(' ');
		sb.append(m_City);
		sb.append(' ');
		sb.append(m_Zip);
		sb.append(" lat/lon/radius: ");
		sb.append(m_Latitude);
		sb.append('/');
		sb.append(m_Longitude);
		sb.append('/');
		sb.append(m_Radius);
		sb.append(" ETA: ");
		sb.append(m_ETA);
		sb.append(" visibility: ");
		sb.append(m_VisibilityState);
		sb.append(" stop status flags: ");
		sb.append(m_StopStatusFlags);
		sb.append(" )");
		return sb.toString();
	}
}
