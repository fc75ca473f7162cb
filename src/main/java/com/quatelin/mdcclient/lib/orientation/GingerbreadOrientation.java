/*
 * From API level 9, switches the activity to reverse landscape when the display reports a
 * 180-degree rotation; otherwise it requests nothing.
 */
package com.quatelin.mdcclient.lib.orientation;

import android.content.pm.ActivityInfo;
import android.view.Surface;

public class GingerbreadOrientation extends ScreenOrientation
{

	public void setOrientation()
	{
		if (m_Display.getRotation() == Surface.ROTATION_180)
		{
			m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
	}
}
