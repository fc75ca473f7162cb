/*
 * On each broadcast, sets up the WVA again when the device is online, then restarts time sync and
 * connectivity checks unless the first load is running or a driver is logged in; exceptions are
 * logged.
 */
package com.quatelin.mdcclient.lib.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;

public class NetReceiver extends BroadcastReceiver
{

	RMLogger logger = RMLogger.getInstance();

	MainAnchorPoint anchorPoint = MainAnchorPoint.getAnchor();

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			boolean internetAvailable = RMConnectivityStatusUtils.isDeviceOnline();

			if(internetAvailable)
			{
				anchorPoint.setWVANew(true);
				anchorPoint.setupWVA();
			}

			// Returning here skips the check restart but not the WVA setup above.
			if(anchorPoint.isFirstLoadingIn())
				return;

			if(!anchorPoint.isDriverLoggedIn())
			{
				anchorPoint.startTimeSyncAndConnectivityChecks();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logger.e(this, "RMMobile - Error establishing NetReceiver check");
		}
	}
}
