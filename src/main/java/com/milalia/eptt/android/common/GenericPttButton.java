package com.milalia.eptt.android.common;

/**
 * A push-to-talk button whose press and release events go to the Listener passed to
 * registerListener.
 */
public interface GenericPttButton {

	public interface Listener {
		/** The button in question got actuated.  For example, Bluetooth button ACTION_DOWN event
		 */
		public void buttonPress();
		
		/** The button in question got de-actuated.  For example, Bluetooth button ACTION_UP event
		 */
		public void buttonRelease();
	}
	
	public void registerListener(Listener handler);
	
	/** Whether this button presumes the consumer will enforce disallowed fast motions of bouncing
	 * a button press up and down rapidly.
	 * */
	public boolean debounceEvents();
}
