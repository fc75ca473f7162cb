package com.quatelin.mdcclient.gps.device;

import com.quatelin.mdcclient.protocol.sections.DeviceInfo;

public class Device {
	/**
	 * Device information is not available; always returns null.
	 */
	public static DeviceInfo GetDeviceInfo() {
		return null;
	}

	/**
	 * Always reports zero; no reading is taken from any device.
	 */
	public static int getSignalStrength() {
		return 0;
	}
}
