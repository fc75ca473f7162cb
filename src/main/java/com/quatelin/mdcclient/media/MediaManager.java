/*
 * Manages the app's audio as a lazily created singleton: it puts the audio service into
 * in-communication mode and keeps a background thread forcing it back there, loads beep and
 * looping ringtone players, and holds one PTTAudioThread plus a queue of incoming packets. Every
 * push-to-talk call is forwarded to the PTTAudioThread while holding that object's monitor, so
 * forwarded calls from different threads run one at a time. Incoming packets go either to the PTT
 * player thread or into the queue, which the stream-in loop of PTTAudioThread drains. Microphone
 * on and off are sent as requests to the ALC controller.
 */
package com.quatelin.mdcclient.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;

import com.quatelin.mdcclient.R;
import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.peripherals.alc.ALCController;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class MediaManager
{
	//////////////////////////////////////////////////////////////////////
	// Inner Classes
	//////////////////////////////////////////////////////////////////////
	private class AudioManagerThread extends Thread
	{
		/**
		 * Started by the constructor; the loop has no exit and no pause, so this thread keeps
		 * polling the mode for as long as the process runs.
		 */
		@Override
		public void run()
		{// Keeps forcing the audio mode back to in-communication.
			while(true)
			{
				// Reads first and writes only on a mismatch, so setMode runs only after something
				// else has changed the mode.
				if(m_AudioManager.getMode()!=AudioManager.MODE_IN_COMMUNICATION)
					m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Member Variables
	//////////////////////////////////////////////////////////////////////
	private AudioManager      m_AudioManager;
	private MediaPlayer       m_AlertBeep;
	private MediaPlayer       m_CallBeep;
	private MediaPlayer       m_Ringtone;
	/**
	 * Unbounded and thread-safe, so add never blocks the caller; it fills only when
	 * usePTTPlayThread is false.
	 */
	private Queue<byte[]> m_AudioQueue;
	/**
	 * Used as a controller object and as the lock for every forwarded call; it is not started
	 * here, and its startStreamingIn and startStreamingOut start their own inner threads.
	 */
	private PTTAudioThread    m_AudioThread;
	private AudioManagerThread m_AudioManagerThread;

	private static MediaManager m_Instance;

	//////////////////////////////////////////////////////////////////////
	// Method: getInstance
	//////////////////////////////////////////////////////////////////////
	public static MediaManager getInstance()
	{
		// Created on the first call, which must therefore come once the activities the constructor
		// reads are set.
		if(m_Instance == null)
			m_Instance = new MediaManager();

		return m_Instance;
	}

	//////////////////////////////////////////////////////////////////////
	// Constructor
	//////////////////////////////////////////////////////////////////////
	public MediaManager()
	{
		// The constructor reads three activity references (LWUITActivity, RMMobileActivity and
		// RMMobile), and all of them must be available at this point.
		m_AudioManager = (AudioManager)LWUITActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		m_AlertBeep = MediaPlayer.create(RMMobileActivity.currentActivity.getApplicationContext(),R.raw.beep_alert);
		m_CallBeep	= MediaPlayer.create(RMMobileActivity.currentActivity.getApplicationContext(),R.raw.beep_call);
		// MediaPlayer.create returns an already prepared player for the default ringtone URI.
		m_Ringtone = MediaPlayer.create(RMMobile.getInstance().getAndroidActivity().getApplicationContext(),RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		m_Ringtone.setLooping(true);
		m_AudioQueue = new LinkedBlockingQueue<byte[]>();
		m_AudioThread  = new PTTAudioThread();
		m_AudioManagerThread = new AudioManagerThread();
		// Started last, after the mode has been set once just above.
		m_AudioManagerThread.start();
	}

	//////////////////////////////////////////////////////////////////////
	// Method: closeMicrophone
	//////////////////////////////////////////////////////////////////////
	public void closeMicrophone()
	{
		// The microphone is switched through the ALC controller, not through Android audio calls;
		// openMicrophone differs only in sending ON.
		ALCController.getInstance().issueRequest("COV","OFF");
	}

	//////////////////////////////////////////////////////////////////////
	// Method: closePTTStreamIn
	//////////////////////////////////////////////////////////////////////
	public void closePTTStreamIn()
	{
		// PTTAudioThread's own methods take no lock, so this monitor serializes them;
		// stopStreamingIn clears the shared PTT flag, interrupts the stream-in thread and then
		// stops the player thread or releases the track.
		synchronized (m_AudioThread)
		{
			m_AudioThread.stopStreamingIn();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: closePTTStreamOut
	//////////////////////////////////////////////////////////////////////
	public void closePTTStreamOut()
	{
		synchronized (m_AudioThread)
		{
			m_AudioThread.stopStreamingOut();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: enqueueAudio
	//////////////////////////////////////////////////////////////////////
	public void enqueueAudio(final byte[] audio)
	{
		synchronized (m_AudioThread)
		{
			// Read on every call. With the player thread, PTTAudioThread decompresses when
			// compression is on and hands the bytes to PlayAudioThread; otherwise the bytes are
			// queued as received and decompressed when the stream-in loop removes them.
			if(MainAnchorPoint.getAnchor().usePTTPlayThread())
				m_AudioThread.enqueueAudio(audio);
			else
				m_AudioQueue.add(audio);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: flushContent
	//////////////////////////////////////////////////////////////////////
	public void flushContent()
	{
		// Forwards to the PlayAudioThread, so initializePlayAudioThread must have run since the
		// last stopStreamingIn.
		synchronized (m_AudioThread)
		{
			m_AudioThread.flushContent();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: getAudioQueue
	//////////////////////////////////////////////////////////////////////
	public Queue<byte[]> getAudioQueue()
	{
		// The stream-in loop calls this repeatedly, so it competes for the same monitor as every
		// forwarded call.
		synchronized (m_AudioThread)
		{
			return m_AudioQueue;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: initializePlayAudioThread
	//////////////////////////////////////////////////////////////////////
	public void initializePlayAudioThread(final int sampleRateInHz,
										  final int channelConfig,
										  final int audioFormat,
										  final int bufferSizeInBytes)
	{
		// Replaces any earlier PlayAudioThread; stopStreamingIn stops and clears it, so it must be
		// called again before the next stream-in in player-thread mode.
		synchronized (m_AudioThread)
		{
			m_AudioThread.initializePlayAudioThread(sampleRateInHz,
												    channelConfig,
												    audioFormat,
												    bufferSizeInBytes);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: isPTTActive
	//////////////////////////////////////////////////////////////////////
	public boolean isPTTActive()
	{
		synchronized (m_AudioThread)
		{
			return m_AudioThread.isPTTActive();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: muteAudio
	//////////////////////////////////////////////////////////////////////
	public void muteAudio()
	{
		// Mutes five streams; the voice-call and DTMF streams are left as they are, so call audio
		// is not muted.
		m_AudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,true);	//5
		m_AudioManager.setStreamMute(AudioManager.STREAM_ALARM,true);			//4
		m_AudioManager.setStreamMute(AudioManager.STREAM_MUSIC,true);			//3 - Audio
		m_AudioManager.setStreamMute(AudioManager.STREAM_RING,true);  			//2
		m_AudioManager.setStreamMute(AudioManager.STREAM_SYSTEM,true);			//1 - System Sounds (Keyclicks etc.)
	}

	//////////////////////////////////////////////////////////////////////
	// Method: openMicrophone
	//////////////////////////////////////////////////////////////////////
	public void openMicrophone()
	{
		ALCController.getInstance().issueRequest("COV","ON");
	}

	//////////////////////////////////////////////////////////////////////
	// Method: openPTTStreamIn
	//////////////////////////////////////////////////////////////////////
	public void openPTTStreamIn()
	{
		synchronized (m_AudioThread)
		{
			m_AudioThread.startStreamingIn();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Method: openPTTStreamOut
	//////////////////////////////////////////////////////////////////////////
	public void openPTTStreamOut()
	{
		synchronized (m_AudioThread)
		{
			m_AudioThread.startStreamingOut();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: playAlertBeep
	//////////////////////////////////////////////////////////////////////
	public void playAlertBeep()
	{
		// Playback goes through the anchor's activity, not through a player held in this class.
		MainAnchorPoint.getAnchor().getRMMobileActivity().playBeep();
	}

	//////////////////////////////////////////////////////////////////////
	// Method: playAudio
	//////////////////////////////////////////////////////////////////////
	public void playAudio(final boolean play)
	{
		synchronized (m_AudioThread)
		{
			// In queue mode the stream-in loop drains when this flag is set or at least five
			// packets wait, and clears it once the queue is empty; for example, with the flag
			// clear, four waiting packets stay queued until a fifth arrives.
			m_AudioThread.playAudio(play);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: playCallBeep
	//////////////////////////////////////////////////////////////////////
	public void playCallBeep()
	{
		m_CallBeep.start();
	}

	//////////////////////////////////////////////////////////////////////
	// Method: playRingtone
	//////////////////////////////////////////////////////////////////////
	public void playRingtone()
	{
		try
		{
			// Returns the player to the idle state, so the data source can be set again even after
			// stopRingtone has left it stopped.
			m_Ringtone.reset();
			m_Ringtone.setDataSource(RMMobile.getInstance().getAndroidActivity().getApplicationContext(),RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			// Needed before start on each call, because reset discards the earlier preparation.
			m_Ringtone.prepare();
			// Set again because reset also clears looping.
			m_Ringtone.setLooping(true);
			m_Ringtone.start();
		}
		catch (Exception e)
		{
			// Any failure here is only printed, and no ringtone plays.
			e.printStackTrace();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: setAudioTrack
	//////////////////////////////////////////////////////////////////////
	public void setAudioTrack(final AudioTrack track)
	{
		synchronized (m_AudioThread)
		{
			// Marks the track ready; in queue mode the stream-in loop calls play on it once and
			// then clears that mark.
			m_AudioThread.setAudioTrack(track);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: setCompression
	//////////////////////////////////////////////////////////////////////
	public void setCompression(final int compression)
	{
		synchronized (m_AudioThread)
		{
			// Only 0 (uncompressed) and 1 (compressed) change the setting; any other value keeps
			// the current one.
			m_AudioThread.setCompression(compression);
		}
	}

	//////////////////////////////////////////////////////////////////
	// Method: setPTTStreamOut
	//////////////////////////////////////////////////////////////////
	public void setPTTStreamOut(final boolean sendData)
	{
		synchronized (m_AudioThread)
		{
			// Acts only while PTT is active: true stops receiving and starts sending, false stops
			// sending and starts receiving.
			m_AudioThread.setPTTStreamOut(sendData);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Method: stopRingtone
	//////////////////////////////////////////////////////////////////////
	public void stopRingtone()
	{
		// Leaves the player stopped; playRingtone resets and re-prepares it before playing again.
		m_Ringtone.stop();
	}

	//////////////////////////////////////////////////////////////////////
	// Method: unmuteAudio
	//////////////////////////////////////////////////////////////////////
	public void unmuteAudio()
	{
		// Undoes muteAudio on the same five streams.
		m_AudioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION,false);	//5
		m_AudioManager.setStreamMute(AudioManager.STREAM_ALARM,false);			//4
		m_AudioManager.setStreamMute(AudioManager.STREAM_MUSIC,false);			//3 - Audio
		m_AudioManager.setStreamMute(AudioManager.STREAM_RING,false);  			//2
		m_AudioManager.setStreamMute(AudioManager.STREAM_SYSTEM,false);			//1 - System Sounds (Keyclicks etc.)
	}


	public static AudioManager getAudioManager()
	{
		// Fetches the service afresh on each call, so it works without creating the singleton.
		return (AudioManager)LWUITActivity.currentActivity.getSystemService(Context.AUDIO_SERVICE);
	}
}
