/*
 * Tracks wired-headset plug state and microphone presence from headset-plug broadcasts and passes
 * each reading to a listener. The constructor reads the sticky broadcast by registering a null
 * receiver, so getState and getMicrophone hold values right after construction. A listener set
 * later sees only broadcasts received after that, since the first onReceive runs while the
 * listener is still null.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.milalia.eptt.jcommon.Debugger;

public class HeadsetReceiver extends BroadcastReceiver {
	public static final int HEADSET_STATE_UNPLUGGED = 0;
	public static final int HEADSET_STATE_PLUGGED = 1;
	
	public interface Listener {
		public void headsetState(int state, int microphone);
	}

	private int state;
	private int microphone;

	private Listener listener;
	
	public HeadsetReceiver(final Context ctx) {
		super();
		final Intent initialState = ctx.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));
		onReceive(ctx, initialState);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Debugger.i("HR", "onReceive");
		if (intent != null) {
			// Missing extras read as unplugged with no microphone.
			state = intent.getIntExtra("state", HEADSET_STATE_UNPLUGGED);
			microphone = intent.getIntExtra("microphone", 0);
			Debugger.i("HR", "onReceive: state:" + state + ", mic: " + microphone);
    	
			if (listener != null) {
				listener.headsetState(state, microphone);
			}
		}
	}

	public int getState() {
		return state;
	}

	public int getMicrophone() {
		return microphone;
	}

	public void setListener(Listener l) {
		listener = l;
	}
}
