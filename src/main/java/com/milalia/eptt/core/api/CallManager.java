package com.milalia.eptt.core.api;

/**
 *
 * This is a controller for managing calls
 *
 */
public interface CallManager
{
    /**
     * Receives call manager events. Errors for actions queued on a Call come back here, not
     * through Call.Observer.
     */
    public interface Observer
    {
        /**
         * Asked about an incoming call. The returned int is the observer's decision.
         */
        int acceptIncomingCall(boolean vp);

        /**
         * Delivers the Call handle, including for calls started by the originate methods.
         */
        void call(Call call);

        /**
         * infoStr may be null: a failed answer reports 28 with no text, while an action on an
         * unstarted call reports 36 with the action's name.
         */
        void error(int index, int err, String infoStr);
    }

    /**
     *
     * Register an observer for call manager events
     *
     * @param observer - The observer
     */
    void registerObserver(Observer observer);

    /**
     *
     * Establish a group or channel call.<br><br>
     *
     * The call manager information is returned via a callback via {@link Observer#call}
     *
     * @param destination - The group to call
     */
    void originateGroupCall(String destination);

    /**
     *
     * Establish an adhoc call to contactIds.
     *
     * @param callType - The call type
     * @param contactIds id's to use for the ad-hoc call
     *
     */
    void originateAdhocCall(int callType, String[] contactIds);
    
    /**
     * Establish an adhoc broadcast call to contactIds.
     *
     * @param contactIds list of contact Ids to broadcast to
     */
    void originateAdhocBroadcastCall(String[] contactIds);

    /**
     * Query the call manager state
     *
     * @return the state
     */
    int getState();

    /**
     * Get a call
     *
     * @return the call
     */
    Call getCall(int gId);

    /*
     *
     * Returns true if the last received call indicated an override
     *
     * @return the override status
     */
    boolean getLastCallWasOverrideCall();

    /*
     *
     * Returns true if the recorder is busy
     *
     * @return the busy status
     */
    boolean getRecorderBusy();
}// CallManager.java
