package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.NamedLocationInfo;

/**
 *
 * This is an accessor to the location
 *
 */
public interface LocationManager
{
    /**
     *
     * This interface is used to report location info
     *
     */
    public interface Observer
    {
        /**
         *
         * A state change event
         *
         * @param state - The state that has changed
         */
        void stateChange(int state);

        /**
         *
         * A location information result message
         *
         * @param locations - An array of named locations
         */
        void results(NamedLocationInfo[] locations);

        /**
         *
         * Report an error for a previous operation
         *
         */
        void error(int index, String info);
    }

    /**
     *
     * register an observer for location manager event callbacks
     *
     * @param observer - The observer
     */
    void registerObserver(Observer observer);

    /**
     *
     * Request location information
     *
     * @param participants - An array of named participants (individuals or
     *                       groups) you want locations for
     */
    void getLocationInformation(boolean all, String[] participants);

}// LocationManager.java
