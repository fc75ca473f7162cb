/*
 * Integer codes 0 through 11 that identify configuration fields such as the device id, server
 * address, port and retry limit; each value is distinct and they run consecutively with no gaps.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class ConfigEnum
{
	public static final int DEVICE_ID_FIELD = 0;
	public static final int SERVER_IP_FIELD = 1;
	public static final int SERVER_PORT_FIELD = 2;
	public static final int TTL_FIELD = 3;
	public static final int RETRY_LIMIT_FIELD = 4;
	
	public static final int DEVICE_PROPERTIES_FIELD = 5;
	public static final int DEBUG_PROPERTIES_FIELD = 6;
	public static final int STOP_RADIUS_FIELD = 7;
	public static final int PTT_ACTIVATION_FIELD = 8;
	public static final int WVA_IP_FIELD = 9;
	public static final int NMEA_IP_FIELD = 10;
	public static final int NMEA_PORT_FIELD = 11;
}
