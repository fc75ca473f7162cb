package com.quatelin.mdcclient.framework;

/**
 * Observer of GPS enabled/disabled changes. Used in conjunction with {@link GPSSettingToggler}.
 */

public interface GPSSettingObserver {
    void onGPSDisabled();
    void onGPSEnabled();

}
