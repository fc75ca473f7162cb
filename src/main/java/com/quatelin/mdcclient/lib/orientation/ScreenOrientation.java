/*
 * Picks an orientation handler by Android API level and gives it the current LWUIT activity and
 * its default display. Callers get a handler from getInstance and then call setOrientation.
 */
package com.quatelin.mdcclient.lib.orientation;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.sun.lwuit.impl.android.LWUITActivity;

/*
 * Instantiate Appropriate Orientation based on API level 
 */
public abstract class ScreenOrientation
{
	protected static final int m_sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Captured once when the handler is built, so a handler keeps acting on the activity that was
	 * current at that time.
	 */
	protected final LWUITActivity m_Activity = LWUITActivity.currentActivity;

	protected Display m_Display;

	{
		// Runs after m_Activity is set because instance initializers run in the order they appear
		// in the source.
		m_Display = ((WindowManager) m_Activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/**
	 * Picks the orientation handler for the running API level.
	 */
	public static ScreenOrientation getInstance()
	{
		ScreenOrientation x;

		// API level 9 is Gingerbread; lower levels get the Eclair handler.
		if (m_sdkVersion < 9)
		{
			x = new EclairOrientation();
		}
		else
		{
			x = new GingerbreadOrientation();
		}

		return x;
	}

	public abstract void setOrientation();

}
