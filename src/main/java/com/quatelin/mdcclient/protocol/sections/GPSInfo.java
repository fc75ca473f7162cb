package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.CalendarHelpers;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.util.Date;

public class GPSInfo extends BaseInfo
{
	// This attribute merely holds the status of the GPS device which appear
	// as the 1st char in the GPS Section and do not have anything to do with
	// the vehicle's DOT Status.
	
	private char	m_Status				= STATUS_UNKNOWN;
	private String	m_Latitude;
	private String	m_Longitude;
	private String	m_LatDir;
	private String	m_LonDir;
	private long	m_GPSPositionTime;
	private String	m_CourseMadeGood;
	private String	m_SatelliteFixQuality;
	private String	m_AccuracyFt;
	private String	m_SignalStrength;
	private String	m_NumSatellites;
	private String	m_Speed;
	private String	m_Direction;
	private String	m_MDSId;
	private boolean	isIdle					= false;

	// tracks if a speed determined from GPS is used
	private boolean	m_isSpeedDetermined		= false;

	// RESET is a GPSInfo instance with all fields blanked.
	public static final GPSInfo	RESET						= new GPSInfo().getEmptyGPSInfo();
	// define all the possible section values
	public final static char	STATUS_VALID_POSITION		= 'b';
	public final static char	STATUS_ACCURACY_UNATTAINABLE= 'c';
	public final static char	STATUS_NO_RESPONSE			= 'a';
	public final static char	STATUS_TIMED_OUT			= 'e';
	public final static char	STATUS_FIX_NOT_ATTAINABLE   = 'f';
	public final static char	STATUS_FIX_ASSIST_NOT_AVAILABLE = 'g';
	public final static char	STATUS_BATTERY_LOW			= 'h';
	public final static char	STATUS_CHIPSET_MALFUNCTION  = 'i';
	public final static char	STATUS_ACCURACY_ASSIST_DATA_UNAVAILABLE	= 'd';
	public final static char	STATUS_RESPONSE_RESTRICTED	= 'k';
	public final static char	STATUS_GPS_RECEIVER_DISCONNECTED= 'n';
	public final static char	STATUS_ALMANAC_OUT_OF_DATE  = 'j';
	public final static char	STATUS_NO_ALMANAC_OVERRIDE  = 'l';
	public final static char	STATUS_UNKNOWN_ERROR        = 'm';
	public final static char	STATUS_UNKNOWN              = 'Z';

	public GPSInfo()
	{
	}

	public GPSInfo(String GPS_info)
	{
		String[] arrGPS = StringHelpers.split(GPS_info, MessageFormatter.FSP_InfoSecFieldSep, false);
		m_Status = arrGPS[0].charAt(0);
		m_GPSPositionTime = (Long.parseLong(arrGPS[1], 16) * 1000);
		if (arrGPS.length == 2)
		{
			m_Latitude = "";
			m_Longitude = "";
			m_Speed = "";
			m_Direction = "";
		}
		else
		{
			m_Latitude = arrGPS[2];
			m_Longitude = arrGPS[3];
			m_Speed = arrGPS[4];
			m_Direction = arrGPS[5];
		}
	}

	public GPSInfo(String d_Latitude, String d_Longitude, String d_Speed, String d_Direction)
	{
		m_Status = STATUS_VALID_POSITION;
		m_GPSPositionTime = AppClock.getCurrentMiliseconds();
		m_Latitude = d_Latitude;
		m_Longitude = d_Longitude;
		m_Speed = d_Speed;
		m_Direction = d_Direction;
	}

	public String getStatusString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(m_Status);
		buf.append(m_SignalStrength);
		buf.append(m_SatelliteFixQuality);
		buf.append(m_NumSatellites);
		String sAccuracyHex = "";
		if (m_AccuracyFt != null && m_AccuracyFt.length() > 0)
		{
			try
			{
				int iAccuracyFt = Integer.parseInt(m_AccuracyFt);
				if (iAccuracyFt < 255)
				{
					sAccuracyHex = Integer.toHexString(iAccuracyFt).toUpperCase();
				}
				else
					sAccuracyHex = Integer.toHexString(255).toUpperCase();
				buf.append(sAccuracyHex);
			}
			catch (Exception ex)
			{
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_GPS) != 0)
					RMLogger.getInstance().log(this,
							"NumberFormatException - m_AccuracyFt: " + ex.toString(),
							RMLogger.DEBUG_CAT_GPS);
			}
		}
		return Character.toString(m_Status);
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Status:");
		buf.append(m_Status);
		buf.append(" DateTime:");
		buf.append(m_GPSPositionTime);
		buf.append(" Lat/Lon:");
		buf.append(m_Latitude);
		buf.append("/");
		buf.append(m_Longitude);
		buf.append(" LatDir/LonDir:");
		buf.append(m_LatDir);
		buf.append("/");
		buf.append(m_LonDir);
		buf.append(" Direction:");
		buf.append(m_Direction);
		buf.append(" CourseMadeGood:");
		buf.append(m_CourseMadeGood);
		buf.append(" Signal:");
		buf.append(m_SignalStrength);
		buf.append(" Sat Fix Quality:");
		buf.append(m_SatelliteFixQuality);
		buf.append(" Sats:");
		buf.append(m_NumSatellites);
		return buf.toString();
	}

	public String formatProtocolSectionCSV()
	{
		StringBuffer buf = new StringBuffer();

		if (m_Status == STATUS_UNKNOWN)
		{
			buf.append(new Date().toString());
			buf.append(",");
			buf.append("");
			buf.append(",");
			buf.append("");
			buf.append(",");
			buf.append("");
			buf.append(",");
			buf.append("");
		}
		else
		{
			buf.append(new Date().toString());
			buf.append(",");
			buf.append(m_Latitude);
			buf.append(",");
			buf.append(m_Longitude);
			buf.append(",");
			buf.append(m_Speed);
			buf.append(",");
			buf.append(m_Direction);
		}
		buf.append("\n");
		return buf.toString();
	}

	@Override
	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();

		if (m_Status == STATUS_UNKNOWN)
		{
			buf.append(STATUS_UNKNOWN);
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append(Long.toString(m_GPSPositionTime / 1000, 16));
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append("");
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append("");
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append("");
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append("");
		}
		else
		{
			buf.append(getStatusString());
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append(Long.toString(m_GPSPositionTime / 1000, 16));
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append(m_Latitude);
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append(m_Longitude);
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append(m_Speed);
			buf.append(MessageFormatter.FSP_InfoSecFieldSep);
			buf.append(m_Direction);
		}
		return buf.toString();
	}

	public String getDisplayLatLon()
	{
		return m_Latitude + "/" + m_Longitude;
	}

	public String getSpeedDirectionString()
	{
		StringBuffer sb = new StringBuffer();

		int iDirection = Integer.parseInt(m_Direction);

		sb.append(m_Speed);
		sb.append(" / ");
		
		// map the heading in degrees to a compass point
		if (iDirection >= 0 && iDirection <= 10)
			sb.append("N");
		else if (iDirection > 10 && iDirection <= 80)
			sb.append("NE");
		else if (iDirection > 80 && iDirection <= 100)
			sb.append("E");
		else if (iDirection > 100 && iDirection <= 170)
			sb.append("SE");
		else if (iDirection > 170 && iDirection <= 190)
			sb.append("S");
		else if (iDirection > 190 && iDirection <= 260)
			sb.append("SW");
		else if (iDirection > 260 && iDirection <= 280)
			sb.append("W");
		else if (iDirection > 280 && iDirection <= 350)
			sb.append("NW");
		else if (iDirection > 350)
			sb.append("N");
		return sb.toString();
	}

	public String getLocalGPSTime()
	{
		return CalendarHelpers.getDateTimeStringFromLong(m_GPSPositionTime);
	}
	
	public boolean StatusOK()
	{
		return (  m_Status == STATUS_VALID_POSITION
				||m_Status == STATUS_ACCURACY_UNATTAINABLE
				||m_Status == STATUS_ACCURACY_UNATTAINABLE);
	}

	/**
	 * Gets the devices MDSId.  
	 * 
	 * @return String value of the devices MDSId. 
	 */

	public String getMDSId()
	{
		return m_MDSId;
	}
	
	public void setMDSId(String m_MDSId)
	{
		this.m_MDSId = m_MDSId;
	}
	
	public String getLatitude()
	{
		return m_Latitude;
	}

	public void setLatitude(String latitude)
	{
		m_Latitude = latitude;
	}

	public String getLongitude()
	{
		return m_Longitude;
	}

	public void setLongitude(String longitude)
	{
		m_Longitude = longitude;
	}

	public String getAccuracyFt()
	{
		return m_AccuracyFt;
	}

	public void setAccuracyFt(String accuracyFt)
	{
		m_AccuracyFt = accuracyFt;
	}

	public String getSpeed()
	{
		return m_Speed;
	}

	public void setSpeed(String speed)
	{
		m_Speed = speed;
	}

	public String getDirection()
	{
		return m_Direction;
	}

	/* drops the part of the direction after the decimal point. */
	public void setDirection(String direction)
	{
		try
		{
			if (direction != null && direction.length() > 0)
			{
				if (direction.indexOf(".") >= 0)
				{
					direction = direction.substring(0, direction.indexOf("."));
				}
			}
		}
		catch (Exception ex)
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0)
				RMLogger.getInstance().log(this, "Unspecified error while setting direction",
						RMLogger.DEBUG_CAT_ERROR);

		}
		m_Direction = direction;
	}

	public char getStatus()
	{
		return m_Status;
	}

	public void setStatus(char GPSStatus)
	{
		m_Status = GPSStatus;
	}

	public String getSignalStrength()
	{
		return m_SignalStrength;
	}

	public void setSignalStrength(String signalStrength)
	{
		m_SignalStrength = signalStrength;
	}

	public String getNumSatellites()
	{
		return m_NumSatellites;
	}

	public void setNumSatellites(String numSatellites)
	{
		m_NumSatellites = numSatellites;
	}

	public String getSatelliteFixQuality()
	{
		return m_SatelliteFixQuality;
	}

	public void setSatelliteFixQuality(String satelliteFixQuality)
	{
		m_SatelliteFixQuality = satelliteFixQuality;
	}

	public long getGPSPositionTime()
	{
		return m_GPSPositionTime;
	}

	public void setGPSPositionTime(long GPSPositionTime)
	{
		m_GPSPositionTime = GPSPositionTime;
	}

	/**
	 * <p>
	 * Identify whether or not a device is idle.
	 * </p>
	 * 
	 * @return isIdle boolean value.
	 */
	public boolean isIdle()
	{
		return isIdle;
	}

	/**
	 * <p>
	 * Set the idle indicator true or false if device is idle or moving.
	 * </p>
	 * 
	 * @param idle
	 *            true or false.
	 */
	public void setIdle(boolean idle)
	{
		isIdle = idle;
	}

	/**
	 * Method to set value to indicate that speed was determined from GPS
	 * 
	 * @param isSpeedGPSDetermined
	 *            - speed determined via GPS processing
	 */
	public void setSpeedDeterminedbyGPS(boolean isSpeedGPSDetermined)
	{
		m_isSpeedDetermined = isSpeedGPSDetermined;
	}

	/**
	 * METHOD to get value accessed
	 * 
	 * @return value - boolean value true if speed was determined from GPS
	 *         processing
	 */
	public boolean isSpeedDeterminedbyGPS()
	{
		return m_isSpeedDetermined;
	}

	public String getM_LatDir()
	{
		return m_LatDir;
	}

	public void setLatDir(String dir)
	{
		m_LatDir = dir;
	}

	public String getLonDir()
	{
		return m_LonDir;
	}

	public void setLonDir(String dir)
	{
		m_LonDir = dir;
	}

	public String getCourseMadeGood()
	{
		return m_CourseMadeGood;
	}

	public void setCourseMadeGood(String angle)
	{
		m_CourseMadeGood = angle;
	}

	public GPSInfo getEmptyGPSInfo()
	{
		m_MDSId = "";
		m_Latitude = "";
		m_Longitude = "";
		m_LatDir = "";
		m_LonDir = "";
		m_CourseMadeGood = "";
		m_AccuracyFt = m_Speed = m_Direction = m_SignalStrength = m_NumSatellites = m_SatelliteFixQuality = "";

		return this;
	}
	
	/**
	 * Creates an empty GPS info with the no-response status, time-stamped with
	 * the server-synchronized time when available, else the device time.
	 * @return the new empty GPS info
	 */
	public static GPSInfo getEmptyInfo() 
	{
		GPSInfo newInfoObject = new GPSInfo().getEmptyGPSInfo();
		newInfoObject.setStatus(STATUS_NO_RESPONSE);
		if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer()) 
		{
			newInfoObject.setGPSPositionTime(AppClock.getCurrentMiliseconds());
		}
		else{
			//no AppClock update from server, set to device time
			newInfoObject.setGPSPositionTime(System.currentTimeMillis());
		}
		return newInfoObject;
	}
}
