/*
 * Event type codes numbered 0 to 11 in sequence; PM_MAX, 12, is one past the last and equals the
 * number of codes before it.
 */
package com.milalia.eptt.core.common;

public class PerformanceMonitorType {
	public static final int PM_IDLE_REGISTER		= 0;
	public static final int PM_IDLE_PRESENCE		= 1;
	public static final int PM_IDLE_GROUP_PRESENCE	= 2;
	public static final int PM_LIST_SYNC			= 3;
	public static final int PM_CALL_START			= 4;
	public static final int PM_FLOOR_GRANT			= 5;
	public static final int PM_FLOOR_TAKEN			= 6;
	public static final int PM_FLOOR_IDLE			= 7;
	public static final int PM_CALL_END				= 8;
	public static final int PM_NETWORK_CHANGE		= 9;
	public static final int PM_NETWORK_FAILURE		= 10;
	public static final int PM_DOWNTIME				= 11;
	public static final int PM_MAX					= 12;
}
