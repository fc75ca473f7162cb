/*
 * Locks the current activity to landscape. getInstance picks this handler below API level 9.
 */
package com.quatelin.mdcclient.lib.orientation;

import android.content.pm.ActivityInfo;

public class EclairOrientation extends ScreenOrientation
{
	public void setOrientation()
	{
		m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
}
