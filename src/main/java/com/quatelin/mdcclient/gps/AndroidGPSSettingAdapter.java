/*
 * Holds one LocationListener that is registered with the Android location service for GPS provider
 * updates and passes only the GPS provider's enable and disable notices on to registered
 * GPSSettingObserver objects; location fixes and status changes arrive but are ignored. The first
 * getInstance call builds the instance from LWUITActivity.currentActivity, which must be non-null
 * by then, and requests updates with GPSManager's minimum time and distance.
 */
package com.quatelin.mdcclient.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.quatelin.mdcclient.framework.GPSSettingObserver;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.ArrayList;
import java.util.List;

public class AndroidGPSSettingAdapter implements LocationListener
	{
	private static AndroidGPSSettingAdapter m_Instance;
	private List<GPSSettingObserver> m_Listeners = new ArrayList<GPSSettingObserver>();
	private LocationManager m_LocationManager;

	public static AndroidGPSSettingAdapter getInstance()
		{
		if (m_Instance == null)
			{
			m_Instance = new AndroidGPSSettingAdapter();
			
			// Updates are requested only when the singleton is first created, so later getInstance
			// calls do not register the listener again.
			if (m_Instance.m_LocationManager != null)
			    m_Instance.m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSManager.gpsMinTime, GPSManager.gpsMinDistance, m_Instance);
			}

		return m_Instance;
		}

	private AndroidGPSSettingAdapter()
		{
		m_LocationManager = (LocationManager)LWUITActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);		
		}

	public void registerGPSSettingListener(GPSSettingObserver oo)
		{
		// contains uses equals, so an observer already in the list is not added twice and gets
		// each notice once.
		if (!m_Listeners.contains(oo))
			m_Listeners.add(oo);
		}

	@Override
	public void onLocationChanged(Location location)
		{				
		}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
		{				
		}

	@Override
	public void onProviderEnabled(String provider)
		{		
		if (provider.equals(LocationManager.GPS_PROVIDER))
			{
			for (GPSSettingObserver oo : m_Listeners)
				{
				oo.onGPSEnabled();
				}	
			}
		}

	@Override
	public void onProviderDisabled(String provider)
		{			
		if (provider.equals(LocationManager.GPS_PROVIDER))
			{
			for (GPSSettingObserver oo : m_Listeners)
				{
				oo.onGPSDisabled();
				}	
			}
		}
	}
