package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

/**
 *
 * This interface is used to control a call
 *
 */
public interface Call
{
    /**
     *
     * This interface is used to receive updates on a call.
     *
     */
    public interface Observer
    {
        /**
         *
         * Update the call state
         *
         * @param state -  The state of the call
         */
        void stateChange(int state);

        /**
         *
         * Location information received on a call
         *
         * @param index - The call index
         * @param locations - The location information
         */
        void location(int index, LocationInfo locations);

        /**
         *
         * A call has ended
         *
         * @param reason - The reason the call ended
         */
        void ended(int reason);

        /**
         *
         * The call has been updated
         *
         */
        void update();


        /**
         * Notification sent from core upon acquiring the floor.
         *
         * @param code the grant code
         */
        void floorGrant(int code);


        /**
         * Notification sent upon denial of a floor request.
         *
         */
        void floorDeny();


        /**
         * Notification sent upon losing the floor.
         *
         */
        void floorRevoke();


        /**
         * Notification sent to indicate that the user currently controlling the
         * floor has voluntarily relinquished it.
         *
         */
        void floorIdle();


        /**
         * Notification sent to indicate that the floor is now controlled by a new user
         *
         * @param participant - The talker
         */
        void floorTaken(Participant participant, boolean signal);
    }

    /* User interface */

    /**
     * This is called in order to answer an incoming call.
     *
     */
    void answer();

    /**
     * Get the call index
     *
     * @return the index
     */
    int getIndex();
    
    /**
     * Get the current call state
     *
     * @return The current state
     */
    int getState();

    /**
     * Register for callbacks
     *
     * @param observer the observer for the call
     */
    void registerObserver(Observer observer);

    /**
     * Terminate a call
     *
     * This can be called to terminate a call at any point
     */
    void endCall(int reason);
    
    
    /**
     * Returns the participant currently holding the floor. Changes of talker are also pushed
     * through Observer.floorTaken.
     */
    Participant getCurrentTalker();

    /**
     * Request the floor
     *
     */
    void floorRequest();

    /**
     * Release the floor
     */
    void floorRelease();


    /**
     * Returns the display title
     * @return the display title
     */
    String getTitle();

    /**
     * Get the type of call
     *
     * @return the call type
     */
    int getCallType();

    /**
     * Returns if this call is mobile originated
     *
     * @return if the call is mobile originated
     */
    boolean isMobileOriginated();


    /**
     * Returns the participants in the call
     * @return the participants in the call (talk group)
     */
    Participant[] getParticipants();


    /**
     * Returns if this call has voice privacy enabled
     *
     * @return if this audio in this call is voice privacy enabled
     */
    boolean getVoicePrivacyEnabled();


    /**
     * Returns if the call should be treated as an override.
     * @return indicates an override
     */
    boolean getOverrideCall();

} // Call

// end of file
