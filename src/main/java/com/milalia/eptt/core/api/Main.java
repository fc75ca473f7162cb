package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.PerformanceMonitoring;

/**
 *
 * This is the main controller for core.
 *
 */
public interface Main
{
    /***** Inner classes *****/

    /**
     * This interface is used to report core events
     *
     */
    public interface Observer
    {

        /**
         * Asks the observer for credentials for the given realm and rinstance.
         */
        void userAuthenticationRequired(String realm, String rinstance);

        /**
         * The observer computes the response bytes for challenge. The core waits on the return
         * value.
         */
        byte[] getChallengeResponse(int rand, int step, byte[] challenge);

        String getPassword();

        String getProvisioningUsername();

        /**
         * Core errors outside any call or list manager.
         */
        void error(int indx, String errStr);

        void subscriptionTimeout(int indx);

        /**
         * Same values as getSessionState returns.
         */
        void sessionStateChange(int state);

        public void serviceStateUpdate();

        /**
         * Gives the observer provisioning data to persist. It is the same type
         * startWithProvisionConfig takes, so a stored value can be used for a later start.
         */
        void storeProvisionConfiguration(Configuration.ProvisionInfo provisionInfo);

        void storeUserConfiguration(Configuration configurationInfo);

        void presenceUpdate(List list);

        void listData(List list);

        public void lowerLayerUp();

        void featureSupported(int result);

        /**
         * flags is a bit set describing the upgrade.
         */
        void softwareUpgradeAvailable(int flags);
    }

    /*****
     * Static constants
     *****/
    public static final int FIRSTNAME_MIN_LEN = 1;
    /**
     * Minimum lengths of one only reject empty names.
     */
    public static final int LASTNAME_MIN_LEN = 1;
    /**
     * This value is in the hundreds while the timeouts below are in the thousands, so check the
     * unit before comparing them.
     */
    public static final int LOCATION_TRACKER_STORAGE_TIME = 120;
    /**
     * Same scale as the timeouts below.
     */
    public static final int LOCATION_UPDATING_PRE_TIMEOUT = 20000;
    /**
     * Twenty automatic retries after a network failure.
     */
    public static final int NETWORK_FAILURE_AUTO_RETRY_COUNT = 20;
    /**
     * 10000 for connect against 60000 for read: a connect gives up well before a stalled read.
     */
    public static final int NETWORK_TCP_SOCKET_CONNECT_TIMEOUT = 10000;
    public static final int NETWORK_TCP_SOCKET_READ_TIMEOUT = 60000;
    /**
     * Each search page can hold up to 1000 results.
     */
    public static final int SEARCH_RESULTS_PER_PAGE = 1000;
    /**
     * Only two automatic retries for a failed transaction, far fewer than for network failures.
     */
    public static final int TRANSACTION_FAILURE_AUTO_RETRY_COUNT = 2;
    /**
     * Each MIN/MAX pair bounds one retry delay range (1000 to 60000). Keep MIN no larger than MAX.
     */
    public static final int TRANSACTION_FAILURE_MAX_RETRY_TIMEOUT = 60000;
    public static final int TRANSACTION_FAILURE_MIN_RETRY_TIMEOUT = 1000;
    public static final int USERNAME_MIN_LEN = 1;
    /**
     * The wired and wireless pairs use the same bounds, but they are separate constants so each
     * can be tuned alone.
     */
    public static final int WIRED_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60000;
    public static final int WIRED_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000;
    public static final int WIRELESS_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60000;
    public static final int WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000;


    /***** Instance methods *****/

    /**
     * Start the core thread and initialize
     *
     * @param configurationInfo  - The initial configuration
     * @param platformInfo       - The platform information
     * @param serviceStates      - The services that we want
     */
    boolean start(Configuration configurationInfo, PlatformInfo platformInfo, ServiceStates serviceStates);

	/**
	 * Start the core thread and initialize
	 * @param provisionInfo the provisioning information
	 * @param platformInfo the platform information
	 * @param serviceStates the services that we want
	 * @return if the core thread was started 
	 */
    boolean startWithProvisionConfig (Configuration.ProvisionInfo provisionInfo, PlatformInfo platformInfo, ServiceStates serviceStates);

    /**
     * Update the Services
     */
    void updateServiceStates();

    /**
     * Provisional activate
     *
     * @param code                      - The provisioning code
     * @param platformInfo              - The platform information
     * @param serviceStates             - The services that we want
     * @return Success, nonSuccess
     */
    boolean provisionActivate(String code, PlatformInfo platformInfo, ServiceStates serviceStates);

    /**
     * Stop this term, unregister etc.
     */
    void stop(boolean logout);

    /**
     * Get the session state of the UE
     *
     * @return the session state
     */
    int getSessionState();

    /**
     * Get the version of core
     */
    String getVersion();

    /**
     * Hands a debug log to the core for sending to support.
     */
    void emailSupport(byte[] debugLog);

    /**
     * Is core running
     *
     * @return If core is running
     */
    boolean isRunning();

    /**
     * Register the performance monitor
     *
     * @param val The performance monitor
     */
    void registerPerfMon(PerformanceMonitoring val);

    /**
     * Register the location provider
     *
     * @param val The location provider
     */
    void registerLocation(Location val);

    /**
     * Register for callbacks
     *
     * @param listener The observer
     */
    void registerObserver(Observer listener);

    /**
     * Force a registration
     */
    void forceRegister();

    /**
     * Returns if voice privacy is enabled
     */
    boolean isVoicePrivacy();

    /**
     * Get the list manager for downloading various lists of data
     *
     * @return The list manager
     */
    ListManager getListManager();

    /**
     * Get the call manager for initiating and receiving calls
     *
     * @return The call manager
     */
    CallManager getCallManager();

    /**
     * Debug information as a table of string rows.
     */
    String[][] getDebugInfo();

    /***** Interface methods for Presence *****/

    /**
     * Update the presence
     */
    void updatePresence();

    /***** Interface methods for Message *****/

    /**
     * Get the message manager
     *
     * @return The message manager
     */
    MessageManager getMessageManager();

    /***** Interface methods for Location *****/

    /**
     * Get the location manager for managing location
     * information
     *
     * @return The location manager
     */
    LocationManager getLocationManager();

    /***** Interface methods for DND *****/

    /**
     * Set the contact dnd
     *
     * @param contacts The contacts and corresponding states
     */
    void setContactDnd(DndState[] contacts);

    /**
     * Set the group dnd
     *
     * @param groups The group ids and corresponding dnd state
     */
    void setGroupDnd(DndState[] groups);

    /**
     * Clear all dnd on contacts and groups
     */
    void clearAllContactAndGroupDnd();

    /**
     * Gives the core an access token to use.
     */
    void setAccessToken(String accessToken);

    /**
     * Gives the core a grant code to use.
     */
    void setGrantCode(String grantCode);

    /**
     * Requests presence for the members of one group.
     */
    void getGroupMemberPresence(String groupId);
}// Main.java
