package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.gps.process.GPSMonitor;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;

/**
 * The motion lock: while the vehicle moves faster than the lock threshold and the device's lock
 * screen property is set, the screen is locked and pop-ups wait.
 */
public class LockController
{
	/** Device property "lock screen while moving". */
	public static final long PROP_LOCK_SCREEN = 0x8000000000L;

	/**
	 * True when the lock property is set and the latest GPS speed is above the threshold.
	 */
	public boolean isLocked()
	{
		long properties = MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties();
		if ((properties & PROP_LOCK_SCREEN) == 0)
		{
			return false;
		}
		return getCurrentSpeed() > GPSMonitor.LEGACY_SCREEN_LOCK_THRESHOLD;
	}

	/**
	 * Speed of the latest fix, 0 when there is none or it has no readable speed.
	 */
	private double getCurrentSpeed()
	{
		GPSInfo latest = GPSManager.getLatestGPS();
		if (latest == null || latest.getSpeed() == null)
		{
			return 0;
		}
		try
		{
			return Double.parseDouble(latest.getSpeed().trim());
		}
		catch (NumberFormatException e)
		{
			if ((RMLogger.getInstance().getLogFlags() & 0x200L) != 0)
			{
				RMLogger.getInstance().log(this, "Speed not readable for the motion lock: " + latest.getSpeed(), 0x200L);
			}
			return 0;
		}
	}
}
