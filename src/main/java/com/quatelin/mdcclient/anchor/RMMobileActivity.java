package com.quatelin.mdcclient.anchor;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.ResultReceiver;

import com.quatelin.mdcclient.avm.WVAConnector;
import com.quatelin.mdcclient.avm.WVAListener;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.AndroidResultReceiver;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.peripherals.alc.ALCController;
import com.quatelin.mdcclient.receiver.ResponseReceiver;
import com.quatelin.mdcclient.rmpay.ListenRMPay;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.HashMap;

/**
 * The launcher activity. It hosts the RMMobile MIDlet and routes activity results: request codes
 * 98 (demand) and 99 (fixed route) come from the payment app and go to ListenRMPay; any other
 * code goes to the AndroidResultReceiver registered for it.
 */
public class RMMobileActivity extends LWUITActivity
{
	public static final int RMPAY_DEMAND_REQUEST_CODE = 98;
	public static final int RMPAY_FIXED_REQUEST_CODE = 99;

	private static final int BEEP_DURATION_MS = 200;

	private final HashMap<Integer, AndroidResultReceiver> m_ResultListeners = new HashMap<Integer, AndroidResultReceiver>();
	private ResponseReceiver m_ResponseReceiver = null;
	private volatile WVAListener m_WVAListener = null;

	@Override
	public String getFullApplicationPath()
	{
		return RMMobile.class.getName();
	}

	/**
	 * Also starts listening for the audio/panic box, which reads the activity's audio service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ALCController.getInstance().start();
	}

	@Override
	protected void onDestroy()
	{
		ALCController.getInstance().stop();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		RMLogger.getInstance().f(this, "onActivityResult request " + requestCode + " result " + resultCode);
		try
		{
			if (requestCode == RMPAY_DEMAND_REQUEST_CODE)
			{
				ListenRMPay.activityResult(data, false);
			}
			else if (requestCode == RMPAY_FIXED_REQUEST_CODE)
			{
				ListenRMPay.activityResult(data, true);
			}
			AndroidResultReceiver listener;
			synchronized (m_ResultListeners)
			{
				listener = m_ResultListeners.get(Integer.valueOf(requestCode));
			}
			if (listener != null)
			{
				// The receivers take the request code first.
				listener.receive(requestCode, resultCode, data);
			}
		}
		catch (Exception e)
		{
			RMLogger.getInstance().e(this, "Error handling activity result " + requestCode + ":\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}

	public void registerResultListener(AndroidResultReceiver listener, int requestCode)
	{
		synchronized (m_ResultListeners)
		{
			m_ResultListeners.put(Integer.valueOf(requestCode), listener);
		}
	}

	public void deregisterResultListener(AndroidResultReceiver listener, int requestCode)
	{
		synchronized (m_ResultListeners)
		{
			if (m_ResultListeners.get(Integer.valueOf(requestCode)) == listener)
			{
				m_ResultListeners.remove(Integer.valueOf(requestCode));
			}
		}
	}

	/**
	 * The receiver the payment app's service answers to; its results arrive on the main thread.
	 */
	public synchronized ResponseReceiver getResponseReceiver()
	{
		if (m_ResponseReceiver == null)
		{
			m_ResponseReceiver = new ResponseReceiver(new Handler(Looper.getMainLooper()));
		}
		return m_ResponseReceiver;
	}

	/**
	 * Copies a receiver through a Parcel into a plain ResultReceiver, so the other app does not
	 * need to know the subclass. Results sent to the copy still reach the original.
	 */
	public static ResultReceiver getReceiver(ResultReceiver actualReceiver)
	{
		Parcel parcel = Parcel.obtain();
		try
		{
			actualReceiver.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return ResultReceiver.CREATOR.createFromParcel(parcel);
		}
		finally
		{
			parcel.recycle();
		}
	}

	public void registerWVAListener(WVAListener listener)
	{
		m_WVAListener = listener;
	}

	/**
	 * The listener told of odometer changes from the vehicle gateway, or null.
	 */
	public WVAListener getWVAListener()
	{
		return m_WVAListener;
	}

	/**
	 * True when there is no vehicle gateway connection.
	 */
	public boolean isWVAdead()
	{
		WVAConnector connector = MainAnchorPoint.getAnchor().getWVAConnector();
		return connector == null || connector.isWVAdead();
	}

	/**
	 * A short beep; the tone is released on the main thread once it has played.
	 */
	public void playBeep()
	{
		try
		{
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					tone.release();
				}
			}, BEEP_DURATION_MS + 50);
		}
		catch (Exception e)
		{
			RMLogger.getInstance().w(this, "Could not play beep: " + e.toString());
		}
	}

	public void makeToast(final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				android.widget.Toast.makeText(RMMobileActivity.this, text, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows a short toast on the current activity.
	 */
	public static void Toast(final String text)
	{
		final LWUITActivity activity = currentActivity;
		if (activity == null)
		{
			RMLogger.getInstance().w(RMMobileActivity.class, "No activity for toast: " + text);
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
			}
		});
	}
}
