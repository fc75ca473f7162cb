/*
 * Logging contract for framework extensions. Each category is a single-bit long mask. Callers AND
 * a category with getLogFlags() and call log only when the result is non-zero, passing that same
 * category as the level. Several categories can be enabled together by OR-ing their bits into the
 * flag word.
 */
package com.quatelin.mdcclient.framework.extensions;

/**
 *   An interface that should be provided by all classes who want to log messages using the framework.
 */
public interface ExtensionLoggerInterface 
{

     // Debug categories, used as bit flags.
     public final static long NEVER_USE		    = 0xFFFFFFFFFFFFFFFFL;
     /**
      * Bit 0 (value 1) is not assigned to any category, so the categories start at bit 1.
      */
     public final static long DEBUG_CAT_INFO			= 0x0000000000000002L;
     public final static long DEBUG_CAT_WARN			= 0x0000000000000004L;

     public final static long DEBUG_CAT_ERROR			= 0x0000000000000008L;
     public final static long DEBUG_CAT_DG_INCOMING	= 0x0000000000000010L;
     public final static long DEBUG_CAT_DG_OUTGOING	= 0x0000000000000020L;
     public final static long DEBUG_CAT_MW_DEVICE_INCOMING	= 0x0000000000000040L;
     public final static long DEBUG_CAT_MW_SERVER_INCOMING	= 0x0000000000000080L;
     public final static long DEBUG_CAT_FLOW			= 0x0000000000000100L;
     public final static long DEBUG_CAT_GPS			= 0x0000000000000200L;
     public final static long DEBUG_CAT_MSG_INCOMING	= 0x0000000000000400L;
     public final static long DEBUG_CAT_MSG_OUTGOING	= 0x0000000000000800L;
     public final static long DEBUG_CAT_UI			= 0x0000000000001000L;
     public final static long DEBUG_CAT_MUW_TREE		= 0x0000000000002000L;
     public final static long DEBUG_CAT_LOG_FLUSH		= 0x0000000000004000L;
     public final static long DEBUG_CAT_DEV_ONLY		= 0x0000000000008000L;
     public final static long DEBUG_CAT_ACK			= 0x0000000000010000L;
     public final static long DEBUG_CAT_TARGET_ANALYSIS	= 0x0000000000020000L;
     public final static long DEBUG_CAT_GPS_ANALYSIS	= 0x0000000000040000L;
     public final static long DEBUG_CAT_APC			= 0x0000000000080000L;
     public final static long DEBUG_CAT_MW_DEVICE_OUTGOING	= 0x0000000000100000L;
     public final static long DEBUG_CAT_PERIPHERALS	= 0x0000000000200000L;
     public final static long DEBUG_CAT_LOCATION		= 0x0000000000400000L;
     public final static long DEBUG_CAT_NMEA_PARSER	= 0x0000000000800000L;
     public final static long DEBUG_CAT_J17			= 0x0000000001000000L;
     public final static long DEBUG_CAT_J17_OUT		= 0x0000000002000000L;
     public final static long DEBUG_CAT_J17_IN		= 0x0000000004000000L;
     public final static long DEBUG_CAT_THREAD_TIMING	= 0x0000000008000000L;
     public final static long DEBUG_CAT_TARGET_DETAIL	= 0x0000000010000000L;
     public final static long DEBUG_CAT_J17_DETAIL	= 0x0000000020000000L;
     public final static long DEBUG_CAT_MW_SERVER_OUTGOING	= 0x0000000040000000L;
     /**
      * From bit 31 upward the values do not fit in a positive int, which is why the flags are
      * long. For example, 0x80000000L is 2147483648 here, but the same literal as an int would be
      * negative.
      */
     public final static long DEBUG_CAT_TOAST_GPS		= 0x0000000080000000L;
     public final static long DEBUG_CAT_ADB			= 0x0000000100000000L;
     public final static long DEBUG_CAT_SYSTEM		= 0x0000000200000000L;
     public final static long DEBUG_CAT_NO_BUFFERED_LOG	= 0x0000000400000000L;
     public final static long DEBUG_CAT_MEMORY		= 0x0000000800000000L;
     public final static long DEBUG_CAT_RFIDREADER	= 0x0000001000000000L;
     public final static long DEBUG_CAT_CUBIC			= 0x0000002000000000L;
     /**
      * Bit 63 makes this value negative as a long. A test such as (flags & DEBUG_CAT_CATASTROPHIC)
      * != 0 still works, but a test for a result greater than zero would miss it.
      */
     public final static long DEBUG_CAT_CATASTROPHIC	= 0x8000000000000000L;

    /**
     * Returns the enabled category bits; a category is on when ANDing it with this value gives a
     * non-zero result.
     */
    long getLogFlags();

    /**
     * Callers pass one category constant as logTypeLevel, the same bit they tested against
     * getLogFlags().
     */
    public void log(Object objectThatCallsThis, String sMsg, long logTypeLevel);
}
