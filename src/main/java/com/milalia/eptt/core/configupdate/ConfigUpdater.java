/*
 * Sends provisioning, OAuth and configuration requests to a server domain through the base
 * transaction processor, then turns each reply into calls on a ConfigUpdateCallback. Each request
 * method sets credentials, the auto-retry flag and expectingToken, then submits. The base class
 * later passes the reply body to onResponse, which uses expectingToken to choose between
 * access-token parsing and configuration parsing. Base-class errors and the password lookup reach
 * the same callback through the inner bridge, so setListener must be called before any request.
 * Because expectingToken is a single field set per request, a reply is parsed according to
 * whichever request set it last.
 */
package com.milalia.eptt.core.configupdate;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.WebserviceFailureResponse;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.transaction.TransactionProcessor;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.JsonParser;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Hashtable;

public final class ConfigUpdater extends TransactionProcessor {
    
    /**
     * Receives every outcome: onError for failures and bad replies, onServerError for a server
     * failure or a missing key, and one success method for each kind of reply.
     */
    public interface ConfigUpdateCallback {
        String getDeviceToken();
        void onError(int errorId, String sessionId);
        void onServerError(int errorCode, String userMsg);
        void onConfigReceived(Configuration configuration);
        void onOauthConfig(Configuration configuration);
        void onAccessToken(OauthAccessToken token);
        void onProvisionInfo(Configuration.ProvisionInfo info);
    }

    /**
     * Adapts the base class's listener to the callback. The device token serves as the password,
     * and requests are sent unsigned.
     */
    final class ConfigUpdateBridge implements ProcessorListener {

        private ConfigUpdater owner = ConfigUpdater.this;

        @Override
        public void onError(int errorId, String sessionId) {
            owner.callback.onError(errorId, sessionId);
        }

        @Override
        public String getPassword() {
            return owner.callback.getDeviceToken();
        }

        @Override
        public boolean requiresSigning() {
            return false;
        }

        @Override
        public void onStateChanged(int state) {}

    }

    private ConfigUpdateBridge bridge = new ConfigUpdateBridge();
    private VoicePrivacy vp = null;
    private JsonParser jsonParser = null;
    /**
     * True only after requestOauthToken; every other request method resets it to false before
     * submitting.
     */
    private boolean expectingToken = false;
    private ConfigUpdateCallback callback = null;

    //CONSTRUCTORS=================================================
    public ConfigUpdater(EventQueue eventQueue, Network network, Util util, 
        VoicePrivacy voicePrivacy, JsonParser jsonParser) 
    {
        super(eventQueue, network, util, voicePrivacy);
        // Called on super so the base version takes this bridge; this class's own setListener
        // takes a different type. Base-class errors then reach callback.
        super.setListener(this.bridge);
        super.setLogTag("CU");

        this.vp = voicePrivacy;
        this.jsonParser = jsonParser;
    }

    /**
     * onResponse and the bridge call callback without a null check, so set it before any request
     * is submitted.
     */
    public void setListener(ConfigUpdateCallback listener) {
        this.callback = listener;
    }

    /**
     * Posts the device's public key as hex and sends the activation code as the deviceToken query
     * parameter, with no password. If the key cannot be read, because it is null or the read
     * throws, nothing is submitted and onServerError gets code 3 with no message.
     */
    public void requestProvisioning(String smaDomain, String activationCode) {

        Hashtable queryParams = new Hashtable(2);
        queryParams.put("deviceToken", activationCode);

        Hashtable postParams = new Hashtable(1);
        byte[] publicKey = null;
        try {
            publicKey = this.vp.getEcDsaPublicKey();
        } catch (Exception e) {
            Debug.exception(e);
        }
        if (publicKey != null) {
            postParams.put("PublicKey", Helpers.toHexString(publicKey));
           
            Hashtable headers = new Hashtable(1);
            headers.put("ACCEPT", "application/json");    
                
            setCredentials(smaDomain, null);
            // Auto-retry is off here, as it is in the activation and OAuth requests; only the
            // config-update and access-token requests turn it on.
            setAutoRetry(false);
            expectingToken = false;
            
            submit(
                smaDomain,
                queryParams, 
                postParams, 
                headers
            );
        }
        else {
            Debug.debug0(Debug.WARN, "CU: public key null");
            this.callback.onServerError(3, null);
        } //end if publicKey != null
    }

    /**
     * Exchanges an authorization code for an access token without following redirects. Setting
     * expectingToken makes onResponse parse the reply as a token rather than as a configuration.
     */
    public void requestOauthToken(String smaDomain, String authCode, String clientId) {       
                
        Hashtable queryParams = new Hashtable(4);
        queryParams.put("grant_type", "authorization_code");
        queryParams.put("code", authCode);
        queryParams.put("redirect_uri", "https://localhost");
        queryParams.put("client_id", clientId);
           
        setCredentials(smaDomain, null);
        setAutoRetry(false);
        
        this.expectingToken = true;
        
        this.submitNoRedirects(
            smaDomain, 
            null, 
            queryParams, 
            false
        );
    }
    
    // useWebServiceFormat is not used; the page is always "configUpdate"
    public void requestConfigUpdate(
        String smaDomain, 
        String deviceToken, 
        boolean useWebServiceFormat
    ) {
        
        Hashtable queryParams = new Hashtable(2);
        queryParams.put("page", "configUpdate");
        
        Hashtable postParams = new Hashtable(1);
        byte[] publicKey = null;
        try {
            publicKey = this.vp.getEcDsaPublicKey();
        } catch (Exception e) {
            Debug.exception(e);
        }
        // Unlike in requestProvisioning, a missing public key here only logs a warning, and the
        // request still goes out without the PublicKey field.
        if (publicKey != null) {
            postParams.put("PublicKey", Helpers.toHexString(publicKey));
        }
        else {
            Debug.debug0(Debug.WARN, "CU: public key null");
        }
        
        Hashtable headers = new Hashtable(1);
        headers.put("ACCEPT", "application/json");        
            
        // Only this request passes a password to setCredentials; all the others pass null.
        setCredentials(smaDomain, deviceToken);
        setAutoRetry(true);
        
        this.expectingToken = false;
        
        submit(
            smaDomain,
            queryParams, 
            postParams, 
            headers
        );
    }
    
    /**
     * Decodes the reply bytes with the platform default charset and branches on expectingToken.
     * Every path ends in exactly one callback call.
     */
    @Override
    protected void onResponse(byte[] dataBytes) {
        
        if (this.expectingToken) {
            OauthAccessToken accessToken = this.jsonParser.parseAccessTokenResponse(
                new String(dataBytes)
            );
            // A null parse result means the body held no usable token. It is reported as error 6,
            // the same code used for a bad configuration.
            if (accessToken != null) {
                this.callback.onAccessToken(accessToken);
            }
            else {
                this.callback.onError(
                    6,
                    "Config Update Failure: ERROR_BAD_CONFIG"
                );
            }
        }
        else { //start if !this.expectingToken
        
            Configuration config = new Configuration();
            String result = new String(dataBytes);
            Debug.debug1(Debug.DEBUG, "CU: Got data: ", result);
            // The parser fills config in place. A non-null result is a server failure, reported
            // with its code and its detail text (null when there are no details), and nothing else
            // in config is examined.
            WebserviceFailureResponse.Failure serverErrResult = this.jsonParser.parseConfigurationFile(
                config, result
            );

            if (serverErrResult != null) {
                this.callback.onServerError(
                    serverErrResult.code, 
                    serverErrResult.details != null ? serverErrResult.details.value : null
                );
                return;
            }
            
            // Provisioning info counts only when it has a configUrl; without one, the reply falls
            // through to the normal checks.
            if (config.provisionInfo != null) {
                Debug.debug0(Debug.DEBUG, "CU: Got provision config");
                if (config.provisionInfo.configUrl != null) {
                    this.callback.onProvisionInfo(config.provisionInfo);
                    return;
                }
            }

            // Complete means a username, server name and server URL, a positive port, and
            // non-negative user and global tokens. For example, serverPort 0 or userToken -1 makes
            // the config incomplete.
            boolean validConfig =
                config.username != null &&
                config.userToken >= 0 &&
                config.serverName != null &&
                config.serverPort > 0 &&
                config.serverUrl != null &&
                config.globalToken >= 0
            ;
            
            // An incomplete server config may still carry the OAuth URLs
            if (!validConfig && config.oauthConfig != null) {
                Debug.debug0(Debug.DEBUG, "CU: Got oauth config");
                // Both OAuth URLs are needed. If either is null, validConfig stays false and the
                // reply ends as error 6.
                validConfig = config.oauthConfig.oauthUrl != null && 
                    config.oauthConfig.configUrl != null;
                if (validConfig) {
                    this.callback.onOauthConfig(config);
                    return;
                }                    
            }
            
            if (validConfig) {

                // FK_FORCE_DUTY_MODE switches off FK_ALLOW_LOCATION_DISABLE
                if (config.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE]) {
                    config.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = false;
                }
                
                // Receives the whole Configuration after the feature-key adjustment above.
                this.callback.onConfigReceived(config);
            }

            // Reached by any incomplete configuration reply, including one that has provisioning
            // info without a configUrl or OAuth config missing a URL.
            if (!validConfig) {
                this.callback.onError(
                    6,
                    "Config Update Failure: ERROR_BAD_CONFIG"
                 );
            }
        } //end if !this.expectingToken
    }

    /**
     * Posts only the activation code to the configUpdateConsumer page, with no public key or
     * password and with auto-retry off.
     */
    public void requestActivationConfig(String smaDomain, String activationCode){
        
        Hashtable queryParams = new Hashtable(1);
        queryParams.put("page", "configUpdateConsumer");
        
        Hashtable postParams = new Hashtable(1);
        postParams.put("ActivationCode", activationCode);
        
        Hashtable headers = new Hashtable(1);
        headers.put("ACCEPT", "application/json");    
            
        setCredentials(smaDomain, null);
        setAutoRetry(false);
        
        this.expectingToken = false;
            
        submit(
            smaDomain,
            queryParams, 
            postParams, 
            headers
        );
    }
    
    /**
     * Puts deviceToken and access_token into one table and passes it in the argument position the
     * other requests use for post parameters, with no query table. Auto-retry stays on.
     */
    public void requestAccessTokenConfig(String smaDomain, String deviceToken, String accessToken) {
        
        Hashtable queryParams = new Hashtable(1);
        queryParams.put("deviceToken", deviceToken);
        queryParams.put("access_token", accessToken);
                
        Hashtable headers = new Hashtable(1);
        headers.put("ACCEPT", "application/json");    
            
        setCredentials(smaDomain, null);
        setAutoRetry(true);
        
        this.expectingToken = false;
        
        submit(
            smaDomain,
            null, 
            queryParams, 
            headers
        );
    }
    
}
