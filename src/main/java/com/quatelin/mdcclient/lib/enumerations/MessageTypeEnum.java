/*
 * Consecutive message type codes 0 through 5, from canned to out-of-order; these are plain values,
 * not single-bit flags.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class MessageTypeEnum
{
	public static final int MSG_TYPE_CANNED			= 0;
	public static final int MSG_TYPE_NO_SHOW		= 1;
	public static final int MSG_TYPE_PAYMENT		= 2;
	public static final int MSG_TYPE_BREAK			= 3;
	public static final int MSG_TYPE_PROMPT			= 4;
	public static final int MSG_TYPE_OUT_OF_ORDER	= 5;
}
