/*
 * Gives positions synchronously through getCurrentLocation, while updateCurrentLocation and
 * tracking at a rate in seconds report positions through the registered Observer.
 */
package com.milalia.eptt.core.platform;

import com.milalia.eptt.core.common.LocationInfo;

public interface Location {
    void registerObserver(Observer observer);

    LocationInfo getCurrentLocation(boolean getLatest);

    boolean updateCurrentLocation();

    boolean startTracking(int rateSeconds);

    boolean stopTracking();

    interface Observer {
        void locationUpdate(LocationInfo location);
    }
}
