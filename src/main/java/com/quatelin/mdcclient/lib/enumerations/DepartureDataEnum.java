/*
 * Single-bit flags for departure data items that combine with OR, so FARE|ODOMETER gives 1 + 8 =
 * 9.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class DepartureDataEnum
{
	public static final int FARE		= (1<<0);
	public static final int ATTENDANTS	= (1<<1);
	public static final int GUESTS		= (1<<2);
	public static final int ODOMETER	= (1<<3);
	public static final int SVC_ANIMAL	= (1<<4);
	public static final int PROMPTS		= (1<<5);
}
