/*
 * Parses the text of a logon response section into typed settings and answers questions about them
 * through getters and feature-bit tests. The constructor splits the text into fields and reads
 * each one by position. field() supplies "" past the end and parseInt() turns "" into 0, so a
 * short message leaves its trailing settings at their defaults. A malformed number turns the
 * result into status 8. convertUnitsToDeviceSettings rescales the distance interval, odometer
 * threshold and speed thresholds in place, so a second call would scale them again.
 * SetStatusNoTabs can override the parsed status, and formatProtocolSection yields null, so
 * nothing is written back.
 */
package com.quatelin.mdcclient.protocol.sections;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.StringHelpers;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;

import java.util.Vector;

/**
 * The logon response section (second section of the logon response message). Fields, separated
 * by 0x06 (numbers decimal unless marked hex):
 * <pre>
 *  0 status             1 status text         2 feature bits (hex)  3 max visible manifest items
 *  4 status bar bits (hex)                    5 what's next control bits (hex)
 *  6 GPS report interval (s)                  7 minimum time between reports (s)
 *  8 distance interval (yards or metres)      9 speed thresholds (mph or km/h, separated by 0x07)
 * 10 minimum no-show wait time (min)         11 odometer validation threshold (miles or km)
 * 12 pre-inspection prompt list              13 enabled tab bits (hex)
 * 14-16 custom tab 1-3 prompts               17-19 custom tab 1-3 extra info (separated by 0x07)
 * </pre>
 * Fields after these (the stored copy carries one more) are ignored. Distances and speeds are in
 * the units named by the message header; convertUnitsToDeviceSettings turns them into the
 * device's units.
 *
 * Status: 0 success, 1 bad user name, 2 bad password, 3 already logged on, 4 bad protocol version,
 * 5 system error, 6 bad driver type, 7 invalid device, 8 improper message, 10 bad vehicle name,
 * 11 vehicle name not supported, 12 VLU unavailable, 13 no tabs enabled (set on the device).
 */
public class LogonResponseInfo extends BaseInfo
{
	//CONSTANTS
	public static final int MSGSECT_LOGONRSP_FIELDNUM_STATUS = 0;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_STATUSTEXT = 1;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_FEATUREBITS = 2;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_MAXVISIBLE = 3;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_STATUSBARBITS = 4;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_WHATSNEXTBITS = 5;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_GPSINTERVAL = 6;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_MINTIME = 7;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_DISTANCEINTERVAL = 8;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_SPEEDTHRESHOLDS = 9;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_NOSHOWWAIT = 10;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_ODOTHRESHOLD = 11;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_PREINSPECTION = 12;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_TABBITS = 13;
	/**
	 * Custom tab n takes its prompts from field 14 + (n - 1) and its extra info from field 17 + (n
	 * - 1); the constructor's loop adds 0 to 2 to these bases.
	 */
	public static final int MSGSECT_LOGONRSP_FIELDNUM_TAB1PROMPTS = 14;
	public static final int MSGSECT_LOGONRSP_FIELDNUM_TAB1EXTRAINFO = 17;
	/**
	 * Counts fields 0 to 19. A message with fewer fields is only logged; it is still parsed, with
	 * the missing fields read as empty.
	 */
	public static final int MSGSECT_LOGONRSP_NUMFIELDS = 20;

	public static final int LOGON_STATUS_SUCCESS = 0;
	/**
	 * SetStatusNoTabs sets this code; the constructor takes whatever status number the message
	 * carries.
	 */
	public static final int LOGON_STATUS_FAILURE_NOTABS = 13;

	// Feature bits
	public static final int FEATURE_FULL_MDC_MODE = 0x1;
	public static final int FEATURE_MAINTAIN_HISTORY = 0x2;
	public static final int FEATURE_NEW_VIMA = 0x4;
	public static final int FEATURE_VISIBLE_MANIFEST_RESTRICTED = 0x8;
	public static final int FEATURE_PERFORM_IN_ORDER = 0x10;
	public static final int FEATURE_AUTO_ARRIVE = 0x20;
	public static final int FEATURE_BREAK_REQUEST = 0x40;
	public static final int FEATURE_NOSHOW_REQUEST = 0x80;
	public static final int FEATURE_FARE_ALWAYS_DEFERRED = 0x100;
	public static final int FEATURE_FARE_DEFERRAL_ALLOWED = 0x200;
	public static final int FEATURE_TARGET_CHECK = 0x400;
	public static final int FEATURE_FALLBACK_ALLOWED = 0x800;
	public static final int FEATURE_RTT = 0x1000;
	public static final int FEATURE_PRTT = 0x2000;
	public static final int FEATURE_VIMA_NEXT_STOP = 0x4000;
	public static final int FEATURE_VIMA_SCHEDULE_ADHERENCE = 0x8000;
	public static final int FEATURE_VIMA_SYSTEM_CLOCK = 0x10000;
	public static final int FEATURE_VIMA_ETA_HIDDEN = 0x20000;
	public static final int FEATURE_GROUPING = 0x40000;
	public static final int FEATURE_LOGOFF_ONLY = 0x80000;
	public static final int FEATURE_PURGE_OUTBOUND = 0x100000;
	public static final int FEATURE_WHATS_NEXT_TAB = 0x200000;
	public static final int FEATURE_TAB_DEFAULT_ORDER = 0x400000;
	/**
	 * This bit and the two after it have no named accessor here and are tested through isFeature.
	 */
	public static final int FEATURE_FLEET_AUTO_ARRIVE_DEPART = 0x800000;
	public static final int FEATURE_DRIVER_SWAP = 0x1000000;
	public static final int FEATURE_CANCEL_STOPS = 0x2000000;

	/**
	 * Yards become metres by multiplying by this factor and metres become yards by dividing;
	 * KM_PER_MILE works the same way for miles and kilometres.
	 */
	private static final double METRES_PER_YARD = 0.9144;
	private static final double KM_PER_MILE = 1.609344;

	//FIELDS
	private MainAnchorPoint m_AnchorPt;
	/**
	 * Stays at success only if the message carries no status digits; the constructor's catch block
	 * replaces it with 8.
	 */
	private int m_iStatus = LOGON_STATUS_SUCCESS;
	private String m_StatusText = "";
	private int m_FeatureBits = 0;
	private int m_MaxNumManifestItemsVisible = 0;
	private int m_StatusBarBits = 0;
	private int m_WhatsNextControlBits = 0;
	private int m_GPSInterval = 0;
	private int m_MinTime = 0;
	private int m_DistanceInterval = 0;
	/**
	 * Holds the thresholds as received text. convertUnitsToDeviceSettings replaces each entry with
	 * its converted whole number, still as text.
	 */
	private Vector<String> m_SpeedThresholds = new Vector<String>();
	private int m_MinimumNoShowWaitTime = 0;
	private int m_OdometerValidationThreshold = 0;
	private String m_PreInspectionList = "";
	private int m_EnabledTabsBits = 0;
	/**
	 * Index 0 to 2 holds custom tab 1 to 3. These defaults remain if a number fails to parse
	 * before the tab loop is reached.
	 */
	private String[] m_TabPromptsToAsk = { "", "", "" };
	private String[][] m_TabExtraInfo = { new String[0], new String[0], new String[0] };

	//CONSTRUCTORS
	public LogonResponseInfo(String msg, MainAnchorPoint anchorPt)
	{
		m_AnchorPt = anchorPt;
		// A null result from the split is treated as a message with no fields.
		String[] fields = StringHelpers.split(msg, MessageFormatter.FSP_InfoSecFieldSep, false);
		if (fields == null)
		{
			fields = new String[0];
		}

		if (fields.length < MSGSECT_LOGONRSP_NUMFIELDS)
		{
			RMLogger.getInstance().log(this, "Invalid number of fields received in logon response section: " + fields.length
					+ "; total number of fields expected are: " + MSGSECT_LOGONRSP_NUMFIELDS, RMLogger.DEBUG_CAT_ERROR);
		}

		// Fields are read in order. If a number fails, the fields before it keep their parsed
		// values and the rest keep their defaults. For example, a bad field 6 leaves fields 2 to 5
		// set but the GPS interval at 0.
		try
		{
			m_iStatus = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_STATUS), 10);
			m_StatusText = field(fields, MSGSECT_LOGONRSP_FIELDNUM_STATUSTEXT);
			// Hex, so "A1" gives 161 = 0x80 + 0x20 + 0x1, which sets the no-show request, auto
			// arrive and full MDC mode bits. A value above 7FFFFFFF makes Integer.parseInt throw,
			// so such a value ends in status 8.
			m_FeatureBits = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_FEATUREBITS), 16);
			m_MaxNumManifestItemsVisible = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_MAXVISIBLE), 10);
			m_StatusBarBits = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_STATUSBARBITS), 16);
			m_WhatsNextControlBits = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_WHATSNEXTBITS), 16);
			m_GPSInterval = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_GPSINTERVAL), 10);
			m_MinTime = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_MINTIME), 10);
			m_DistanceInterval = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_DISTANCEINTERVAL), 10);
			// Each piece is stored unchanged as text. Blank pieces are kept here and skipped
			// during unit conversion.
			String[] speeds = StringHelpers.split(field(fields, MSGSECT_LOGONRSP_FIELDNUM_SPEEDTHRESHOLDS), MessageFormatter.SSP_InfoSubSecSep, true);
			if (speeds != null)
			{
				for (int i = 0; i < speeds.length; i++)
				{
					m_SpeedThresholds.addElement(speeds[i]);
				}
			}
			m_MinimumNoShowWaitTime = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_NOSHOWWAIT), 10);
			m_OdometerValidationThreshold = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_ODOTHRESHOLD), 10);
			m_PreInspectionList = field(fields, MSGSECT_LOGONRSP_FIELDNUM_PREINSPECTION);
			m_EnabledTabsBits = parseInt(field(fields, MSGSECT_LOGONRSP_FIELDNUM_TABBITS), 16);
			// Tab 2, for example, reads its prompts from field 15 and its extra info from field
			// 18.
			for (int i = 0; i < 3; i++)
			{
				m_TabPromptsToAsk[i] = field(fields, MSGSECT_LOGONRSP_FIELDNUM_TAB1PROMPTS + i);
				String[] extraInfo = StringHelpers.split(field(fields, MSGSECT_LOGONRSP_FIELDNUM_TAB1EXTRAINFO + i), MessageFormatter.SSP_InfoSubSecSep, false);
				// An absent or empty extra-info field becomes an empty array instead of null.
				m_TabExtraInfo[i] = extraInfo == null ? new String[0] : extraInfo;
			}
		}
		catch (NumberFormatException e)
		{
			// a response that cannot be read counts as an improper message
			RMLogger.getInstance().log(this, "Invalid numeric field in logon response section: " + e.getMessage(), RMLogger.DEBUG_CAT_ERROR);
			// With the text cleared, GetStatusString falls back to "Logon failed with status 8."
			m_iStatus = 8;
			m_StatusText = "";
		}
	}

	/**
	 * Returns "" for any index past the end, so a short message reads as empty fields instead of
	 * throwing.
	 */
	private static String field(String[] fields, int index)
	{
		return index < fields.length ? fields[index] : "";
	}

	/**
	 * Only the empty string maps to 0. Any other text, including spaces or a sign followed by
	 * nothing, goes to Integer.parseInt, which throws NumberFormatException; the constructor
	 * catches it.
	 */
	private static int parseInt(String value, int radix)
	{
		return value.length() == 0 ? 0 : Integer.parseInt(value, radix);
	}

	//METHODS
	public int GetStatus()
	{
		return m_iStatus;
	}

	/**
	 * The text shown for a failed logon.
	 */
	public String GetStatusString()
	{
		// Text from the server wins. Otherwise the message is built from the code, so status 2
		// with no text gives "Logon failed with status 2."
		if (m_StatusText.length() > 0)
		{
			return m_StatusText;
		}
		return "Logon failed with status " + m_iStatus + ".";
	}

	/**
	 * Marks the logon as failed because no tab would be shown.
	 */
	public void SetStatusNoTabs()
	{
		// Replaces any status the server sent, success included, along with its text.
		m_iStatus = LOGON_STATUS_FAILURE_NOTABS;
		m_StatusText = "No tabs configured to show.";
	}

	/**
	 * Converts the distances and speeds of the section between imperial and SI units, into the
	 * units the device is set to (device property 0x1000 = SI).
	 */
	public void convertUnitsToDeviceSettings()
	{
		// True only when every bit of PROP_METRIC is set in the device properties. The incoming
		// units are not checked here, and every call applies the factors once.
		boolean toSI = (m_AnchorPt.getConfigData().getDeviceProperties() & ConfigData.PROP_METRIC) == ConfigData.PROP_METRIC;
		double distanceFactor = toSI ? METRES_PER_YARD : 1.0 / METRES_PER_YARD;
		double mileFactor = toSI ? KM_PER_MILE : 1.0 / KM_PER_MILE;

		// With an SI device, 100 yards gives 91.44, which rounds to 91 metres. With an imperial
		// device, 100 metres gives about 109.36, which rounds to 109 yards.
		m_DistanceInterval = (int) Math.round(m_DistanceInterval * distanceFactor);
		// With an SI device, 25 miles gives 40.2336, which rounds to 40 km.
		m_OdometerValidationThreshold = (int) Math.round(m_OdometerValidationThreshold * mileFactor);
		for (int i = 0; i < m_SpeedThresholds.size(); i++)
		{
			// Entries are trimmed, and blank ones are left untouched.
			String speed = m_SpeedThresholds.elementAt(i).trim();
			if (speed.length() > 0)
			{
				// With an SI device, "55" gives 88.51, which is stored as "89". Text that is not a
				// number makes Double.parseDouble throw NumberFormatException out of this method,
				// leaving earlier entries already converted.
				m_SpeedThresholds.setElementAt(Long.toString(Math.round(Double.parseDouble(speed) * mileFactor)), i);
			}
		}

		// The message is only built and logged when the warning category is enabled in the log
		// flags.
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)
		{
			RMLogger.getInstance().log(this, "Converted logon response units to " + (toSI ? "SI" : "imperial") + ": distance interval "
					+ m_DistanceInterval + ", odometer threshold " + m_OdometerValidationThreshold + ", speed thresholds " + m_SpeedThresholds, RMLogger.DEBUG_CAT_WARN);
		}
	}

	/**
	 * True if any bit of the argument is set, so a mask such as 0x3 matches either of its two
	 * bits.
	 */
	public boolean isFeature(int bit)
	{
		return (m_FeatureBits & bit) != 0;
	}

	public boolean isFullMDCMode()
	{
		return isFeature(FEATURE_FULL_MDC_MODE);
	}

	public boolean isMaintainHistoryEnabled()
	{
		return isFeature(FEATURE_MAINTAIN_HISTORY);
	}

	public boolean isNewVIMAEnabled()
	{
		return isFeature(FEATURE_NEW_VIMA);
	}

	public boolean isVisibleManifestRestricted()
	{
		return isFeature(FEATURE_VISIBLE_MANIFEST_RESTRICTED);
	}

	public boolean isManifestPerformedInOrder()
	{
		return isFeature(FEATURE_PERFORM_IN_ORDER);
	}

	public boolean isAutoArriveEnabled()
	{
		return isFeature(FEATURE_AUTO_ARRIVE);
	}

	public boolean isBreakRequest()
	{
		return isFeature(FEATURE_BREAK_REQUEST);
	}

	public boolean isNoshowRequest()
	{
		return isFeature(FEATURE_NOSHOW_REQUEST);
	}

	public boolean isFareAlwaysDeferredToDropOffDeparture()
	{
		return isFeature(FEATURE_FARE_ALWAYS_DEFERRED);
	}

	public boolean isFareDeferralAllowed()
	{
		return isFeature(FEATURE_FARE_DEFERRAL_ALLOWED);
	}

	public boolean isTargetCheckEnabled()
	{
		return isFeature(FEATURE_TARGET_CHECK);
	}

	public boolean isFallBackModeAllowed()
	{
		return isFeature(FEATURE_FALLBACK_ALLOWED);
	}

	public boolean useRTT()
	{
		return isFeature(FEATURE_RTT);
	}

	public boolean usePRTT()
	{
		return isFeature(FEATURE_PRTT);
	}

	public boolean displayNextStopVIMA()
	{
		return isFeature(FEATURE_VIMA_NEXT_STOP);
	}

	public boolean displayScheduleAdherenceVIMA()
	{
		return isFeature(FEATURE_VIMA_SCHEDULE_ADHERENCE);
	}

	public boolean displaySystemClockVIMA()
	{
		return isFeature(FEATURE_VIMA_SYSTEM_CLOCK);
	}

	public boolean isVimaEtaHidden()
	{
		return isFeature(FEATURE_VIMA_ETA_HIDDEN);
	}

	public boolean isGroupingEnabled()
	{
		return isFeature(FEATURE_GROUPING);
	}

	public boolean isLogoffOnly()
	{
		return isFeature(FEATURE_LOGOFF_ONLY);
	}

	public boolean isPurgeOutboundMessageEnabled()
	{
		return isFeature(FEATURE_PURGE_OUTBOUND);
	}

	public boolean isWhatsNextTabOn()
	{
		return isFeature(FEATURE_WHATS_NEXT_TAB);
	}

	public boolean isTabDefaultOrder()
	{
		return isFeature(FEATURE_TAB_DEFAULT_ORDER);
	}

	public int getMaxNumManifestItemsVisible()
	{
		return m_MaxNumManifestItemsVisible;
	}

	public int GetStatusBarBits()
	{
		return m_StatusBarBits;
	}

	public int getWhatsNextControlBits()
	{
		return m_WhatsNextControlBits;
	}

	public int getGPSInterval()
	{
		return m_GPSInterval;
	}

	public int getMinTime()
	{
		return m_MinTime;
	}

	public int getDistanceInterval()
	{
		return m_DistanceInterval;
	}

	/**
	 * Returns the stored Vector itself, so changes made through it change this object's
	 * thresholds.
	 */
	public Vector<String> getSpeedThresholds()
	{
		return m_SpeedThresholds;
	}

	public int getMinimumNoShowWaitTime()
	{
		return m_MinimumNoShowWaitTime;
	}

	public int getOdometerValidationThreshold()
	{
		return m_OdometerValidationThreshold;
	}

	public String getPreInspectionList()
	{
		return m_PreInspectionList;
	}

	public int getEnabledTabsBits()
	{
		return m_EnabledTabsBits;
	}

	/**
	 * Prompt book of custom tab 1, 2 or 3; "" when the tab has none.
	 */
	public String getTabPromptsToAsk(int tabNumber)
	{
		// tabNumber 1 to 3 maps to index 0 to 2. A value of 0 or 4 throws
		// ArrayIndexOutOfBoundsException.
		return m_TabPromptsToAsk[tabNumber - 1];
	}

	/**
	 * Extra info of custom tab 1, 2 or 3 (the first entry is the tab's title).
	 */
	public String[] getTabExtraInfo(int tabNumber)
	{
		// Same mapping as getTabExtraInfo's neighbour above. The stored array itself is returned,
		// not a copy.
		return m_TabExtraInfo[tabNumber - 1];
	}

	//override
	public String formatProtocolSection()
	{
		//don't send this info back to MDC
		return null;
	}

	/**
	 * Writes the status with its text, then the settings up to the tab bits. The bit fields appear
	 * in hex without a prefix. Tab prompts and extra info are left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Status: ");
		sb.append(m_iStatus);
		sb.append(" (");
		sb.append(m_StatusText);
		sb.append(") Features: ");
		sb.append(Integer.toHexString(m_FeatureBits));
		sb.append(" Max visible: ");
		sb.append(m_MaxNumManifestItemsVisible);
		sb.append(" Status bar bits: ");
		sb.append(Integer.toHexString(m_StatusBarBits));
		sb.append(" What's next bits: ");
		sb.append(Integer.toHexString(m_WhatsNextControlBits));
		sb.append(" GPS interval: ");
		sb.append(m_GPSInterval);
		sb.append(" Min time: ");
		sb.append(m_MinTime);
		sb.append(" Distance interval: ");
		sb.append(m_DistanceInterval);
		sb.append(" Speed thresholds: ");
		sb.append(m_SpeedThresholds);
		sb.append(" No-show wait: ");
		sb.append(m_MinimumNoShowWaitTime);
		sb.append(" Odometer threshold: ");
		sb.append(m_OdometerValidationThreshold);
		sb.append(" Pre-inspection: ");
		sb.append(m_PreInspectionList);
		sb.append(" Tabs: ");
		sb.append(Integer.toHexString(m_EnabledTabsBits));
		return sb.toString();
	}
}
