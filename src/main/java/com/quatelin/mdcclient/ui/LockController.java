package com.quatelin.mdcclient.ui;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.GPSEventListener;
import com.quatelin.mdcclient.gps.process.GPSEvent;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.ui.alert.AlertController;
import com.quatelin.mdcclient.ui.screens.WhatsNextVIMA;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;

/**
 * The motion lock: while the vehicle is above a speed threshold (the threshold stack that
 * GPSSpeedAnalysis keeps is not empty) and the device's lock screen property is set, the screen
 * is locked to the motion screen (WhatsNextVIMA) and pop-ups wait. Below the thresholds the form
 * shown before the lock comes back and the waiting alerts are shown.
 */
public class LockController implements GPSEventListener
{
	/** Device property "lock screen while moving". */
	public static final long PROP_LOCK_SCREEN = 0x8000000000L;

	private WhatsNextVIMA m_VIMA;
	/** The form shown before the lock; null while unlocked. */
	private Form m_UnlockedForm;

	/**
	 * True when the lock property is set and a speed threshold is crossed.
	 */
	public boolean isLocked()
	{
		long properties = MainAnchorPoint.getAnchor().getConfigData().getDeviceProperties();
		if ((properties & PROP_LOCK_SCREEN) == 0 || !GPSManager.isRunning())
		{
			return false;
		}
		return !GPSManager.getInstance().isThresholdStackEmpty();
	}

	/**
	 * After each fix's speed analysis: shows the motion screen on locking and the earlier form
	 * on unlocking.
	 */
	@Override
	public void handleGPSEvent(GPSEvent e)
	{
		final boolean locked = isLocked();
		if (locked == (m_UnlockedForm != null))
		{
			return;
		}
		final Form previous = m_UnlockedForm;
		m_UnlockedForm = locked ? Display.getInstance().getCurrent() : null;
		Display.getInstance().callSerially(new Runnable()
		{
			public void run()
			{
				if (locked)
				{
					if (m_VIMA == null)
					{
						m_VIMA = new WhatsNextVIMA();
					}
					m_VIMA.build();
					m_VIMA.show();
					RMLogger.getInstance().f(LockController.this, "Vehicle in motion: screen locked.");
					return;
				}
				if (Display.getInstance().getCurrent() == m_VIMA)
				{
					previous.show();
				}
				RMLogger.getInstance().f(LockController.this, "Vehicle below the speed thresholds: screen unlocked.");
				try
				{
					AlertController.getInstance().displayAlerts();
				}
				catch (Exception ex)
				{
					RMLogger.getInstance().e(LockController.this, "Could not show the waiting alerts: " + ex.toString());
				}
			}
		});
	}
}
