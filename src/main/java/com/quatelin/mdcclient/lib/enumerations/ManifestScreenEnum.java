/*
 * Bit flags for manifest screens, lying in bits 8 to 16; MASK 0xffffff00 clears the low byte and
 * keeps those bits, so (MANIFEST|PROMPTS|0x05) & MASK gives 0x8100.
 */
package com.quatelin.mdcclient.lib.enumerations;

public class ManifestScreenEnum
{
	public static final int MASK					= 0xffffff00;
	public static final int VIM_SCREEN				= (1<<16);
	public static final int ROUTE_STATS_SCR			= (1<<16);
	public static final int DEPARTURE_DATA_DEPART	= (1<<14);
	public static final int PROMPTS					= (1<<15);
	public static final int PAYMENT					= (1<<13);
	public static final int NOSHOW					= (1<<12);
	public static final int MUWDETAIL				= (1<<11);
	public static final int DEPARTURE_DATA_ARRIVAL	= (1<<10);
	public static final int MANIFEST				= (1<<8);
	public static final int MANIFEST_ACTION			= (1<<9);
}
