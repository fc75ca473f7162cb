/*
 * Base receiver for phone call state. Subclasses give the intent filter to register with and
 * report incoming, answered and idle calls to the single listener set here.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class GenericPhoneStateReceiver extends BroadcastReceiver {

	public interface Listener {
		public void incomingCall(String number);
		public void answeredCall(String number);
		public void callIdle();
	}
	
	protected Listener listener = null;
	
	public GenericPhoneStateReceiver() { }
	
	public void setListener(final Listener l) {
		listener = l;
	}
	
	/**
	 * Return which Intent Filter this receiver wants to hook.
	 */
	public abstract IntentFilter getIntentFilter();
}
