/*
 * Three-letter string tags for debug output categories, plus one long bit flag;
 * DEBUG_CAT_MSG_INCOMING is 1<<10, which evaluates to 1024 as an int before it is widened to long.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class DebugEnum
{
	public static final String GPS = "GPS";
	public static final String FLW = "FLW";
	public static final String INC = "INC";
	public static final String OUT = "OUT";
	public static final String ERR = "ERR";
	public static final String TRE = "TRE";
	public static final String MEM = "MEM";
	public static final String UIP = "UIP";
	
	public static final String WRN = "WRN";
	public static final String INF = "INF";
	public static final String UKN = "UKN";

	public static final long DEBUG_CAT_MSG_INCOMING	=	(1<<10);
}
