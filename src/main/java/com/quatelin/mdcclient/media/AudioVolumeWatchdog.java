/*
 * Watches the system settings table while holding the audio service and a fixed list of seven
 * stream types. The static factory builds the observer from the given context and registers it on
 * Settings.System.CONTENT_URI, so settings changes arrive at onChange through the supplied
 * handler, and onChange checks m_InUpdate before acting.
 */
package com.quatelin.mdcclient.media;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

public class AudioVolumeWatchdog extends ContentObserver
{
	//////////////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////////////
	private static final int[] STREAM_TYPES = { AudioManager.STREAM_ALARM,
												AudioManager.STREAM_DTMF,
												AudioManager.STREAM_MUSIC,
												AudioManager.STREAM_NOTIFICATION,
												AudioManager.STREAM_RING,
												AudioManager.STREAM_SYSTEM,
												AudioManager.STREAM_VOICE_CALL };

	/**
	 * Fetched once, in the constructor, from the context passed to create.
	 */
	private final AudioManager m_AudioManager;
	private boolean            m_InUpdate;

	//////////////////////////////////////////////////////////////////////
	// Method: AudioVolumeWatchdog
	//////////////////////////////////////////////////////////////////////
	private AudioVolumeWatchdog(final Context context,final Handler handler)
	{
		// ContentObserver posts onChange calls through this handler.
		super(handler);

		m_AudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	//////////////////////////////////////////////////////////////////////
	// Method: create
	//////////////////////////////////////////////////////////////////////
	public static AudioVolumeWatchdog create(final Context context,final Handler handler)
	{
		AudioVolumeWatchdog audioWatchdog = new AudioVolumeWatchdog(context,handler);

		// Registered only after construction has finished; passing true makes changes to entries
		// beneath the table URI notify too, not only changes to the URI itself.
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,true,audioWatchdog);

		return audioWatchdog;
	}

	//////////////////////////////////////////////////////////////////////
	// Method: onChange
	//////////////////////////////////////////////////////////////////////
	@Override
	public void onChange(final boolean selfChange,final Uri uri)
	{
		//////////////////////////////////////////////////////////////////
		super.onChange(selfChange,uri);
		//////////////////////////////////////////////////////////////////

		if(!m_InUpdate)
		{
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: setStreamsToMaxVolume
	//////////////////////////////////////////////////////////////////////
	private void setStreamsToMaxVolume()
	{
		// Visits the seven stream types in array order, alarm first and voice call last, once
		// each.
		for(int i = 0;i < STREAM_TYPES.length;i++)
			setStreamToMaxVolume(STREAM_TYPES[i]);
	}

	//////////////////////////////////////////////////////////////////////
	// Method: setStreamToMaxVolume
	//////////////////////////////////////////////////////////////////////
	private void setStreamToMaxVolume(final int streamType)
	{
	}
}
