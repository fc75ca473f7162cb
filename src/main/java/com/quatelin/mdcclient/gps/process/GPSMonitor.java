/*
 * Runs a loop with an empty body while a volatile flag is set. terminate clears the flag and
 * interrupts the thread so run returns.
 */
package com.quatelin.mdcclient.gps.process;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;

/**
 * GPS monitor thread; loops until terminated.
 */
public class GPSMonitor extends Thread
{
	public static final int LEGACY_VIM_BUTTON_LOCK= 5;
	public static final int LEGACY_SCREEN_LOCK_THRESHOLD= 5;
	
	private volatile boolean m_bIsRunning = false;
		
	public GPSMonitor(MainAnchorPoint main, int nMaxThreshold) 
	{
	}

	public void run()
	{
		m_bIsRunning= true;
		
		while( m_bIsRunning )
		{
			
		}
	}
	
	public void terminate()
	{
		m_bIsRunning= false;
		interrupt();
	}
}
