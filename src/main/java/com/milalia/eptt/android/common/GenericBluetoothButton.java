/*
 * PTT button backed by a Bluetooth device, matched by name and started by address.
 */
package com.milalia.eptt.android.common;

import android.content.Context;

public interface GenericBluetoothButton extends GenericPttButton {
	public boolean isDeviceSupported(String name);
	public void start(String address);
	public void stop();
	
	public void setContext(Context ctx);
}
