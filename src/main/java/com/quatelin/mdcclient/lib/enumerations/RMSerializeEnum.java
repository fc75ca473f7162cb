/*
 * Serialization record types, each a distinct single bit from 0x1 (bit 0) to 0x40000 (bit 18), so
 * any set of types fits in one int with room up to bit 30. Sets can be built with OR and tested
 * with AND: TYPE_HEADER|TYPE_CONFIG|TYPE_STATE gives 0x7, and 0x7 & TYPE_STATE is non-zero.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class RMSerializeEnum
{
	public static final int TYPE_HEADER		= 0x00000001;
	public static final int TYPE_CONFIG		= 0x00000002;
	public static final int TYPE_STATE		= 0x00000004;
	public static final int TYPE_SETTINGS	= 0x00000008;
	public static final int TYPE_CANNED		= 0x00000010;
	public static final int TYPE_NO_SHOW	= 0x00000020;
	public static final int TYPE_PAYMENT	= 0x00000040;
	public static final int TYPE_BREAK		= 0x00000080;
	public static final int TYPE_PROMPT		= 0x00000100;
	public static final int TYPE_ACTIVE		= 0x00000200;
	public static final int TYPE_DEVICEID	= 0x00000400;
	public static final int TYPE_STORE		= 0x00000800;
	public static final int TYPE_FARES		= 0x00001000;
	public static final int TYPE_TABS		= 0x00002000;
	public static final int TYPE_LOGON		= 0x00004000;
	
	public static final int TYPE_GPS_RECORD	= 0x00008000;
	public static final int TYPE_GPS_RECORD_CSV	= 0x00010000;

	public static final int TYPE_OUT_OF_ORDER	= 0x00020000;
	public static final int TYPE_ODO_RECORD	= 0x00040000;
}
