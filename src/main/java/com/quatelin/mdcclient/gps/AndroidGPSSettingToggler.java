/*
 * Reports whether the Android GPS provider is on and, when asked to enable it, only shows a dialog
 * through UIController if the user's GPS option in GPSManager is set; it never switches GPS on
 * itself.
 */
package com.quatelin.mdcclient.gps;

import android.content.Context;
import android.location.LocationManager;

import com.quatelin.mdcclient.framework.GPSSettingToggler;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.impl.android.LWUITActivity;

public class AndroidGPSSettingToggler implements GPSSettingToggler
    {
    private static AndroidGPSSettingToggler m_Instance;
    private LocationManager m_LocationManager;

    public static AndroidGPSSettingToggler getInstance()
        {
        if (m_Instance == null)
            {
            m_Instance = new AndroidGPSSettingToggler();
            }

        return m_Instance;
        }

    private AndroidGPSSettingToggler()
        {
        m_LocationManager = (LocationManager)LWUITActivity.currentActivity.getSystemService(Context.LOCATION_SERVICE);
        }

    @Override
    public boolean isGPSEnabled()
        {
        return m_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

    @Override
    public boolean enableGPS()
        {
        if ( GPSManager.getInstance().getUserGPSOption() )
            {
            UIController.getInstance().showGPSEnableDialog();
            }
       // False is returned in every case, including after the dialog is shown, so callers cannot
       // read the result as GPS being on.
       return false;
        }
    }
