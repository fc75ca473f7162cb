/*
 * Runs the application's MIDlet lifecycle on Android. The first startApp initialises the LWUIT
 * display, storage permissions, screen orientation, the locale's text bundles and the UI
 * controller, then runs the splash load. Any later startApp only re-shows the root form. pauseApp
 * saves the anchor's state, while destroyApp and exitApp shut it down; all three fetch the anchor
 * with peekAnchor and skip the step when it is null, whereas startup uses getAnchor.
 */
package com.quatelin.mdcclient.anchor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.orientation.ScreenOrientation;
import com.quatelin.mdcclient.lib.resources.AlertsText;
import com.quatelin.mdcclient.lib.resources.ButtonText;
import com.quatelin.mdcclient.lib.resources.CommandsText;
import com.quatelin.mdcclient.lib.resources.HelpText;
import com.quatelin.mdcclient.lib.resources.LabelsText;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.resources.TextAreasText;
import com.quatelin.mdcclient.lib.resources.TitlesText;
import com.quatelin.mdcclient.lib.tasks.SplashLoadTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.ui.UIController;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.Locale;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The application MIDlet. The first start sets up the toolkit, the text bundles, the hub and the
 * UI controller and then runs the splash load; later starts (resumes) show the current form again.
 * A pause saves the state; a destroy or exitApp shuts the hub down.
 */
public class RMMobile extends MIDlet
{
	/**
	 * Set by the constructor, so getInstance returns the most recently constructed MIDlet.
	 */
	private static RMMobile s_Instance = null;

	/**
	 * Read and written only inside the synchronized block in startApp, so full initialisation runs
	 * at most once per instance.
	 */
	private boolean m_Started = false;

	public RMMobile()
	{
		super();
		s_Instance = this;
	}

	/**
	 * The MIDlet, or null before the activity has created it.
	 */
	public static RMMobile getInstance()
	{
		return s_Instance;
	}

	@Override
	protected void startApp() throws MIDletStateChangeException
	{
		// Only the check-and-set is locked; initialisation itself runs outside the lock. A second
		// startApp arriving mid-startup therefore takes the resume path, where the root form may
		// still be null.
		synchronized (this)
		{
			if (m_Started)
			{
				resume();
				return;
			}
			m_Started = true;
		}

		// Must come first, because the orientation, UI controller and splash steps below depend on
		// an initialised LWUIT display.
		Display.init(this);

		Activity activity = getAndroidActivity();
		LWUITActivity.verifyStoragePermissions(activity);
		try
		{
			ScreenOrientation.getInstance().setOrientation();
		}
		catch (Exception e)
		{
			// A failed orientation change is only logged, and startup continues in the current
			// orientation.
			RMLogger.getInstance().w(this, "Could not set the screen orientation: " + e.toString());
		}

		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();

		// The saved locale is loaded into all eight bundles before the UI controller and splash
		// load run, so the texts they use come from that locale.
		Locale locale = anchor.getSavedLocale();
		RMLogger.getInstance().cf(this, "Loading text bundles for locale " + locale);
		AlertsText.updateBundle(locale);
		ButtonText.updateBundle(locale);
		CommandsText.updateBundle(locale);
		HelpText.updateBundle(locale);
		LabelsText.updateBundle(locale);
		StringsText.updateBundle(locale);
		TextAreasText.updateBundle(locale);
		TitlesText.updateBundle(locale);

		UIController.getInstance();

		RMLogger.getInstance().cf(this, "Running the splash load");
		// run is called directly rather than on a new thread, so the task's body executes on the
		// thread that called startApp.
		new SplashLoadTask().run();
	}

	/**
	 * A later start: the current form is shown again.
	 */
	private void resume()
	{
		RMLogger.getInstance().f(this, "startApp on resume");
		Form form = UIController.getInstance().getRootForm();
		if (form != null)
		{
			form.show();
		}
	}

	@Override
	protected void pauseApp()
	{
		MainAnchorPoint anchor = MainAnchorPoint.peekAnchor();
		if (anchor != null)
		{
			anchor.saveState();
		}
	}

	@Override
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		MainAnchorPoint anchor = MainAnchorPoint.peekAnchor();
		if (anchor != null)
		{
			anchor.shutdown();
		}
	}

	/**
	 * Shuts the hub down and finishes the activity; the activity then ends the process.
	 */
	public void exitApp()
	{
		RMLogger.getInstance().i(this, "Exiting the application.");
		// A failure during shutdown is logged, and the activity is still finished afterwards.
		try
		{
			MainAnchorPoint anchor = MainAnchorPoint.peekAnchor();
			if (anchor != null)
			{
				anchor.shutdown();
			}
		}
		catch (Exception e)
		{
			RMLogger.getInstance().e(this, "Error shutting down:\n" + UsefulTools.getExceptionStackTrace(e));
		}
		final Activity activity = getAndroidActivity();
		if (activity != null)
		{
			// finish is posted to the activity's UI thread instead of being called on the thread
			// that invoked exitApp.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					activity.finish();
				}
			});
		}
	}

	/**
	 * Each call takes a fresh snapshot, so the three getters below can report values from
	 * different moments.
	 */
	private ActivityManager.MemoryInfo getMemoryInfo()
	{
		ActivityManager manager = (ActivityManager) getAndroidActivity().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(info);
		return info;
	}

	public long getAndroidAvailMemory()
	{
		return getMemoryInfo().availMem;
	}

	public boolean getAndroidLowMemory()
	{
		return getMemoryInfo().lowMemory;
	}

	public long getAndroidMemoryThreshold()
	{
		return getMemoryInfo().threshold;
	}
}
