/*
 * Records a log message together with its debug category and creation time, and renders it in two
 * forms: a text line such as "15:24:29.849 GPS [source] - message" from getFormattedMessage, or a
 * DebugInfo carrying a hex category and hex seconds. The timestamp is taken once, in the
 * constructor, from the server-synchronized clock when the anchor reports sync, and from the
 * system clock otherwise. Every instance formats its time through one static Calendar, locked
 * during use. getSize returns the formatted line's length, computed up front so callers can budget
 * space without building the string.
 */
package com.quatelin.mdcclient.lib.objects;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.protocol.sections.DebugInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeSensitiveMessage
{
    /**
     * Raw category bits; getPrefix and getType both read this value, and the formatted size does
     * not depend on it.
     */
    private long        m_DbgCat;
    private String      m_Source;
    private String      m_Message;
    private long        m_TimeInMillis;
    private int         m_FormattedMessageSize;
    private static final String SPACE = " ";
    private static final String OPEN = " [";
    private static final String CLOSE = "] - ";
    /**
     * Shared by every instance and built in the default time zone; Calendar holds mutable state,
     * so getFormattedTime synchronizes on it around each set-and-read sequence.
     */
    private static final Calendar calendar = Calendar.getInstance();

    /**
     * Creator
     */
    public TimeSensitiveMessage(long dbgcat, String source, String message)
    {
        this.m_DbgCat = dbgcat;

        // Chooses the clock once per message, so later changes in sync state never alter an
        // existing message's time.
        if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
            m_TimeInMillis = AppClock.getCurrentMiliseconds();
        else
            m_TimeInMillis = System.currentTimeMillis();

        m_Source = source;
        m_Message = message;

        // 22 = 12 chars of formatted time + space + 3 char prefix + OPEN + CLOSE
        m_FormattedMessageSize = source.length() + 22 + message.length();
    }

    /**
     * Returns the full String message with the time it was created prepended to the message.
     */
    public String getFormattedMessage()
    {
        // Assembled in the order time, space, prefix, " [", source, "] - ", message; this layout
        // is what the 22-character constant in the constructor counts.
        return new StringBuilder( getFormattedTime()).append(SPACE).append(getPrefix()).append(OPEN).append(m_Source).append(CLOSE).append(m_Message).toString();
    }

    public DebugInfo getDebugInfo()
    {
        // The timestamp is cut to whole seconds before hex encoding; for example, 1000000 ms
        // becomes 1000 s, which is written as "3e8".
        return new DebugInfo( Long.toHexString(m_DbgCat), Long.toString(m_TimeInMillis / 1000,16), m_Message);
    }

    /**
     * 15:24:29.849
     */
    private String getFormattedTime()
    {
        // The whole set-and-read sequence sits inside the lock, so another thread cannot move the
        // shared Calendar between setTimeInMillis and the field reads.
        synchronized (calendar)
        {
        calendar.setTimeInMillis(m_TimeInMillis);

        StringBuilder result = new StringBuilder();

        // For the hours.
        int thisHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Pads to two digits, so 7 becomes "07" and 15 stays "15"; minutes and seconds use the
        // same rule.
        result.append( thisHour < 10 ? "0" + thisHour : thisHour);

        // For the colon
        result.append(':');

        // For minutes.
        int thisMinute = calendar.get(Calendar.MINUTE);
        result.append( thisMinute < 10 ? "0" + thisMinute : thisMinute);

        result.append(':');

        // For seconds.
        int thisSecond = calendar.get(Calendar.SECOND);
        result.append( thisSecond < 10 ? "0" + thisSecond : thisSecond );

        result.append('.');

        int thisMiliSecond = calendar.get(Calendar.MILLISECOND);
        // Pads to three digits: 5 becomes "005", 42 becomes "042", and 849 stays "849".
        String miliSecondsString = (thisMiliSecond < 10) ? ("00" + thisMiliSecond) : (thisMiliSecond < 100) ? ("0" + thisMiliSecond) : ("" + thisMiliSecond) ;

        result.append(miliSecondsString);

        return result.toString();
        }
    }

    /**
     * Unlike the instance method, this builds a new SimpleDateFormat on each call and puts ':'
     * before the milliseconds, giving "15:24:29:849" rather than "15:24:29.849".
     */
    public static String getFormattedTime( long milis )
    {
        Date date = new Date(milis);
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
        return formatter.format(date);
    }

    public String getPrefix()
    {
        // The first twelve tests mask off the top byte and require an exact match. The later tests
        // only require every bit of the named category to be set. Branches are tried in order and
        // the first match wins; both target-analysis and target-detail yield "TAR", and anything
        // unmatched yields "UKN".
        if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_GPS)
            return "GPS";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_FLOW)
            return "FLW";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_MSG_INCOMING)
            return "INC";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_MSG_OUTGOING)
            return "OUT";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_WARN)
            return "WRN";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_INFO)
            return "INF";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_ERROR)
            return "ERR";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_UI)
            return "UIP";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_MUW_TREE)
            return "TRE";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_LOG_FLUSH)
            return "LGF";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_DEV_ONLY)
            return "DEV";
        else if ((m_DbgCat & 0x00FFFFFFFFFFFFFFL) == RMLogger.DEBUG_CAT_ACK)
            return "ACK";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_TARGET_ANALYSIS) == RMLogger.DEBUG_CAT_TARGET_ANALYSIS)
            return "TAR";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_GPS_ANALYSIS) == RMLogger.DEBUG_CAT_GPS_ANALYSIS)
            return "GAP";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_APC) == RMLogger.DEBUG_CAT_APC)
            return "APC";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_PERIPHERALS) == RMLogger.DEBUG_CAT_PERIPHERALS)
            return "PER";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_LOCATION) == RMLogger.DEBUG_CAT_LOCATION)
            return "LOC";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_NMEA_PARSER) == RMLogger.DEBUG_CAT_NMEA_PARSER)
            return "NME";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_J17) == RMLogger.DEBUG_CAT_J17)
            return "J17";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_J17_OUT) == RMLogger.DEBUG_CAT_J17_OUT)
            return "JOT";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_J17_IN) == RMLogger.DEBUG_CAT_J17_IN)
            return "JIN";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_J17_DETAIL) == RMLogger.DEBUG_CAT_J17_DETAIL)
            return "JDT";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_THREAD_TIMING) == RMLogger.DEBUG_CAT_THREAD_TIMING)
            return "THR";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_DG_INCOMING) == RMLogger.DEBUG_CAT_DG_INCOMING)
            return "DGI";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_DG_OUTGOING) == RMLogger.DEBUG_CAT_DG_OUTGOING)
            return "DGO";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_MW_DEVICE_INCOMING) == RMLogger.DEBUG_CAT_MW_DEVICE_INCOMING)
            return "DIN";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_MW_DEVICE_OUTGOING) == RMLogger.DEBUG_CAT_MW_DEVICE_OUTGOING)
            return "DOT";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_MW_SERVER_INCOMING) == RMLogger.DEBUG_CAT_MW_SERVER_INCOMING)
            return "SIN";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_MW_SERVER_OUTGOING) == RMLogger.DEBUG_CAT_MW_SERVER_OUTGOING)
            return "SOT";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_MEMORY) == RMLogger.DEBUG_CAT_MEMORY)
            return "MEM";
        else if ((m_DbgCat & RMLogger.DEBUG_CAT_TARGET_DETAIL) == RMLogger.DEBUG_CAT_TARGET_DETAIL)
            return "TAR";
        else
            return "UKN";
    }

    /**
     * Returns the type of this time sensitive message.
     */
    public long getType()
    {
        // Returns the unmasked value, including the top byte that getPrefix ignores in its
        // exact-match tests.
        return m_DbgCat;
    }

    public String getMessage()
    {
        return m_Message;
    }

    public int getSize()
    {
        return m_FormattedMessageSize;
    }
}
