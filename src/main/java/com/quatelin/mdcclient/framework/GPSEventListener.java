package com.quatelin.mdcclient.framework;

import com.quatelin.mdcclient.gps.process.GPSEvent;

/**
 * classes that wish to listen to {@link GPSEvent} objects should implement this interface.
 */
public interface GPSEventListener {
    void handleGPSEvent(GPSEvent e);
}
