/*
 * Callback that is handed a Date on each clock update.
 */
package com.quatelin.mdcclient.lib.interfaces;

import java.util.Date;

public interface ClockListener
{
	void onClockUpdate(Date date);
}
