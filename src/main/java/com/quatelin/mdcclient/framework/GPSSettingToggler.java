package com.quatelin.mdcclient.framework;

/**
 * These methods need to be implemented by the class that controls location services.
 */

public interface GPSSettingToggler {
    boolean enableGPS();
    boolean isGPSEnabled();
}
