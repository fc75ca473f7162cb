/*
 * Reads the ringer mode from AudioManager when the broadcast arrives, not from the intent, so the
 * value passed on is the mode at that moment.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/*
 * Forwards ringer mode changes to a listener.
 */

public class RingerModeReceiver extends BroadcastReceiver {

	private Listener listener = null;

	@Override
	public void onReceive(Context c, Intent i) {
		// Broadcasts that arrive before setListener is called are dropped.
		if (listener != null) {
			AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			listener.ringerModeChange(am.getRingerMode());
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public interface Listener {
		public void ringerModeChange(int ringerMode);
	}
}
