/*
 * Base for PTT buttons fed by broadcasts: subclasses give the intent filter, and the listener
 * field holds the last one registered.
 */
package com.milalia.eptt.android.common;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class GenericButtonReceiver extends BroadcastReceiver implements GenericPttButton {
	
	protected GenericPttButton.Listener listener = null; 
	
	public abstract IntentFilter getIntentFilter();
	
	@Override
	public void registerListener(final GenericPttButton.Listener l) {
		listener = l;
	}
}
