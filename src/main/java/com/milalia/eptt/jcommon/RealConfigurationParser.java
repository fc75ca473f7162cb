/*
 * Converts configuration JSON to and from the app's Configuration object, using one shared Gson
 * instance. Gson first parses text into the nested mirror classes declared here (JsonConfiguration
 * and its section classes). A private convert method then copies each section that is present into
 * a Configuration, and saving runs the other convert method to build the mirror before Gson writes
 * it. A failure object in the JSON stops the copy and is returned instead. Provision info can also
 * be read and written directly as Configuration.ProvisionInfo, without going through the mirror
 * classes.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.FeatureKeyString;
import com.milalia.eptt.core.common.WebserviceFailureResponse;
import com.milalia.eptt.core.platform.Debug;

import java.lang.reflect.Type;

/*
 * JSON parsing for the configuration file
 */
public class RealConfigurationParser {

    /**
     * Built once in the constructor and shared by every parse and serialize call; it carries the
     * FeatureKeys instance creator, so any replacement must be configured the same way.
     */
    private Gson gson;

    /**
     * Registers the FeatureKeys creator so that Gson builds each featureKeys object through the
     * FeatureKeys constructor; keys missing from the JSON then keep their declared defaults, such
     * as FK_ALLOW_PTT being true, rather than Gson's zero values.
     */
    public RealConfigurationParser() {
        gson = new GsonBuilder()
            .registerTypeAdapter(FeatureKeys.class, new FeatureKeysInstanceCreator())
            .create();
    }

    /**
     * Parses jsonString into the caller's existing Configuration, updating only the sections the
     * JSON contains. Returns null on success, the failure carried in the JSON if there is one, or
     * a new FAILURE_OTHER failure when the text is null, parses to nothing or is not valid JSON.
     * Because sections are copied as they are found, the config keeps its earlier values for any
     * section absent from the JSON.
     */
    public WebserviceFailureResponse.Failure parseConfigurationFile(Configuration config, String jsonString) {
        try {
            if (jsonString != null) {
                // Gson maps each top-level key onto the JsonConfiguration field of the same name;
                // unknown keys are ignored and missing sections stay null.
                JsonConfiguration json = gson.fromJson(jsonString, JsonConfiguration.class);
                // Gson yields null rather than throwing for empty input, so that case falls
                // through to the generic failure below.
                if (json != null) {
                    return convert(config, json);
                }
            } else {
                // A null string is only logged here; the method still reports FAILURE_OTHER below.
                Debug.debug0(Debug.WARN, "parseConfigurationFile: NULL");
            }
        } catch (JsonSyntaxException e) {
            // Only syntax errors are caught here; other exceptions thrown by Gson or convert reach
            // the caller.
            Debug.exception(e);
        }

        // Reached for null input, an empty parse result or a syntax error; only the code of this
        // failure is set.
        WebserviceFailureResponse.Failure fail = new WebserviceFailureResponse.Failure();
        fail.code  = WebserviceFailureResponse.FAILURE_OTHER;
        return fail;
    }

    /**
     * Builds a fresh Configuration from jsonString. Unlike the overload above, every problem
     * collapses to null: null input, empty input, a syntax error, or a failure object inside the
     * JSON, whose code and details are discarded. Callers that need the failure reason should use
     * the two-argument form.
     */
    public Configuration parseConfigurationFile(String jsonString) {
        if (jsonString == null) return null;

        try {
            JsonConfiguration json = gson.fromJson(jsonString, JsonConfiguration.class);
            if (json != null) {
                Configuration config = new Configuration();
                WebserviceFailureResponse.Failure fail = convert(config, json);
                // A non-null result means the JSON carried a failure and nothing was copied, so
                // the half-built config is dropped.
                if (fail != null) return null;
                return config;
            }
        } catch (JsonSyntaxException e) {
            Debug.exception(e);
        }
        // If we get here, then something happened with the parsing
        return null;
    }

    /**
     * Reads provisioning JSON straight into Configuration.ProvisionInfo, so its keys must match
     * that class's field names, not the local ProvisionInfo mirror. Returns null for null input or
     * a syntax error, and also when Gson finds empty input.
     */
    public Configuration.ProvisionInfo parseProvisionConfigFile(String jsonString) {
        if (jsonString == null) return null;

        try {
            return gson.fromJson(jsonString, Configuration.ProvisionInfo.class);
        } catch (JsonSyntaxException e) {
            Debug.exception(e);
        }
        // If we get here, then something happened with the parsing
        return null;
    }

    /**
     * Serializes the whole configuration by first building the JSON mirror. Returns null if Gson
     * throws. Gson skips null fields by default, so sections the mirror leaves null, such as
     * vpInfo with no certificates or the never-set failure, are left out of the text.
     */
    public String asJsonString(Configuration config) {
        // The conversion runs outside the try, so an exception from it reaches the caller instead
        // of producing null.
        JsonConfiguration json = convert(config);

        try {
            return gson.toJson(json, JsonConfiguration.class);
        } catch (Exception e) {
            Debug.exception(e);
        }
        return null;
    }

    /**
     * Writes provision info under its own field names, the counterpart of
     * parseProvisionConfigFile, so text produced here can be read back there. Returns null if Gson
     * throws.
     */
    public String asJsonString(Configuration.ProvisionInfo provisionInfo) {
        try {
            return gson.toJson(provisionInfo, Configuration.ProvisionInfo.class);
        } catch (Exception e) {
            Debug.exception(e);
        }
        return null;
    }

    /**
     * Copy the JSON formatted configuration into our internal object.  If the
     * JSON carries a failure, nothing is copied and the failure is returned.
     * @return the failure, or null when the configuration was copied
     */
    private WebserviceFailureResponse.Failure convert(Configuration configuration, JsonConfiguration json) {
        // Check if there's a failure first in the event of provisioning
        if (json.failure != null) {
            // A failure takes precedence over everything else: the details string is wrapped under
            // the name "details", and no section is copied, which leaves the configuration
            // untouched.
            WebserviceFailureResponse.Failure failure = new WebserviceFailureResponse.Failure();
            failure.set(
                    json.failure.code,
                    new WebserviceFailureResponse.Details("details", json.failure.details));
            return failure;
        }

        // Client Info
        if (json.clientInfo != null) {
            // Text fields are copied as they are, nulls included, overwriting whatever the
            // configuration held.
            configuration.username = json.clientInfo.USERNAME;
            configuration.password = json.clientInfo.PASSWORD;
            configuration.firstname = json.clientInfo.FIRSTNAME;
            configuration.lastname = json.clientInfo.LASTNAME;
            try {
                // Numbers arrive as strings. Integer.valueOf throws NumberFormatException for both
                // malformed text and null, so a missing or bad token becomes -1. For example, "42"
                // gives 42, while "4x" or an absent USERTOKEN gives -1. The same rule applies to
                // SERVERPORT and GLOBALTOKEN below.
                configuration.userToken = Integer.valueOf(json.clientInfo.USERTOKEN);
            } catch (NumberFormatException e) {
                configuration.userToken = -1;
            }
            configuration.serverName = json.clientInfo.SERVERNAME;
            configuration.serverNameB = json.clientInfo.SERVERNAME_B;
            try {
                configuration.serverPort = Integer.valueOf(json.clientInfo.SERVERPORT);
            } catch (NumberFormatException e) {
                configuration.serverPort = -1;
            }
            configuration.serverUrl = json.clientInfo.URL;
            try {
                configuration.globalToken  = Integer.valueOf(json.clientInfo.GLOBALTOKEN);
            } catch (NumberFormatException e) {
                configuration.globalToken = -1;
            }
        }
        // VP Info
        if (json.vpInfo != null) {
            // Both certificate fields are taken together whenever the vpInfo section exists, so a
            // missing one is stored as null.
            configuration.certificate = json.vpInfo.CERTIFICATE;
            configuration.certBundle = json.vpInfo.CERTBUNDLE;
        }
        // Feature Keys
        if (json.featureKeys != null) {
            // Each flag lands in the slot its FeatureKey constant names. The target arrays must
            // already be allocated by Configuration, because this direction does not check them
            // for null. A flag absent from the JSON still arrives with its FeatureKeys default,
            // for example FK_ALLOW_PTT true and the other flags false.
            configuration.featureKeys[FeatureKey.FK_REPORT_LOCATION] = json.featureKeys.FK_REPORT_LOCATION;
            configuration.featureKeys[FeatureKey.FK_SHOW_MAP] = json.featureKeys.FK_SHOW_MAP;
            configuration.featureKeys[FeatureKey.FK_ALLOW_USER_DEACTIVATE] = json.featureKeys.FK_ALLOW_USER_DEACTIVATE;
            configuration.featureKeys[FeatureKey.FK_ALLOW_LM_CONTACTS] = json.featureKeys.FK_ALLOW_LM_CONTACTS;
            configuration.featureKeys[FeatureKey.FK_ALLOW_LM_GROUPS] = json.featureKeys.FK_ALLOW_LM_GROUPS;
            configuration.featureKeys[FeatureKey.FK_ENABLE_PM_STATS] = json.featureKeys.FK_ENABLE_PM_STATS;
            configuration.featureKeys[FeatureKey.FK_ENABLE_ACT] = json.featureKeys.FK_ENABLE_ACT;
            configuration.featureKeys[FeatureKey.FK_MESSAGING] = json.featureKeys.FK_MESSAGING;
            configuration.featureKeys[FeatureKey.FK_ADHOC_BROADCAST_CALL] = json.featureKeys.FK_ADHOC_BROADCAST_CALL;
            configuration.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = json.featureKeys.FK_ALLOW_LOCATION_DISABLE;
            configuration.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE] = json.featureKeys.FK_FORCE_DUTY_MODE;
            configuration.featureKeys[FeatureKey.FK_SHOW_CONTACTS] = json.featureKeys.FK_SHOW_CONTACTS;
            configuration.featureKeys[FeatureKey.FK_SHOW_GROUPS] = json.featureKeys.FK_SHOW_GROUPS;
            configuration.featureKeys[FeatureKey.FK_SHOW_RECENT] = json.featureKeys.FK_SHOW_RECENT;
            configuration.featureKeys[FeatureKey.FK_SHOW_SETTINGS] = json.featureKeys.FK_SHOW_SETTINGS;
            configuration.featureKeys[FeatureKey.FK_SENT_MESSAGE_STATUS] = json.featureKeys.FK_SENT_MESSAGE_STATUS;
            configuration.featureKeys[FeatureKey.FK_ALLOW_VOICE_RECORD] = json.featureKeys.FK_ALLOW_VOICE_RECORD;
            configuration.featureKeys[FeatureKey.FK_ALLOW_REFRESH] = json.featureKeys.FK_ALLOW_REFRESH;
            configuration.featureKeys[FeatureKey.FK_ALLOW_DND] = json.featureKeys.FK_ALLOW_DND;
            configuration.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED] = json.featureKeys.FK_LOC_TRACKING_ENABLED;
            configuration.featureKeys[FeatureKey.FK_ALLOW_PTT] = json.featureKeys.FK_ALLOW_PTT;
            configuration.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG] = json.featureKeys.FK_SEND_DEBUG_LOG;

            // Integer keys go to featureKeyInts under FeatureKeyInt indices; absent ones arrive as
            // 0.
            configuration.featureKeyInts[FeatureKeyInt.FK_DEFAULT_VIEW] = json.featureKeys.FK_DEFAULT_VIEW;
            configuration.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD] = json.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD;
            configuration.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD] = json.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD;
            configuration.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME] = json.featureKeys.FK_MESSAGE_PURGE_TIME;

            // String keys go to featureKeyStrings under FeatureKeyString indices; absent ones
            // arrive as null.
            configuration.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL] = json.featureKeys.FK_TOOLBAR_EMERGENCY_CALL;
            configuration.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_REQUEST_TO_TALK] = json.featureKeys.FK_TOOLBAR_REQUEST_TO_TALK;
        }
        // Settings Info
        if (json.settingsInfo != null) {
            // When settingsInfo is present, every setting is replaced with a new parameter object
            // built from the parsed one. A setting missing from the JSON passes null to its
            // constructor and still replaces the old value.
            configuration.showAppOnPtt              = new Configuration.BooleanParameter(json.settingsInfo.showAppOnPtt);
            configuration.startOnPowerUp            = new Configuration.BooleanParameter(json.settingsInfo.startOnPowerUp);
            configuration.foregroundAppOnFlip       = new Configuration.BooleanParameter(json.settingsInfo.foregroundAppOnFlip);
            configuration.closeOnFlip               = new Configuration.BooleanParameter(json.settingsInfo.closeOnFlip);
            configuration.hideTabsInCall            = new Configuration.BooleanParameter(json.settingsInfo.hideTabsInCall);
            configuration.wholeScreenAsPtt          = new Configuration.BooleanParameter(json.settingsInfo.wholeScreenAsPtt);
            configuration.startCallWithSpeaker      = new Configuration.BooleanParameter(json.settingsInfo.startCallWithSpeaker);
            configuration.allowBluetooth            = new Configuration.BooleanParameter(json.settingsInfo.allowBluetooth);
            configuration.activateDndInSilentMode   = new Configuration.BooleanParameter(json.settingsInfo.activateDndInSilentMode);
            configuration.activateDndInVibrateMode  = new Configuration.BooleanParameter(json.settingsInfo.activateDndInVibrateMode);
            configuration.alertCallRingTime         = new Configuration.IntParameter(json.settingsInfo.alertCallRingTime);
            configuration.missedCallEndlessAlert    = new Configuration.BooleanParameter(json.settingsInfo.missedCallEndlessAlert);
            configuration.callPriority              = new Configuration.IntParameter(json.settingsInfo.callPriority);
            configuration.foregroundAppOnIncomingCall=new Configuration.BooleanParameter(json.settingsInfo.foregroundAppOnIncomingCall);
            configuration.pttToggle                 = new Configuration.BooleanParameter(json.settingsInfo.pttToggle);
            configuration.enableSurveillanceCall    = new Configuration.BooleanParameter(json.settingsInfo.enableSurveillanceCall);
            configuration.surveillanceCallBrightness= new Configuration.IntParameter(json.settingsInfo.surveillanceCallBrightness);
            configuration.newMessageAlert           = new Configuration.IntParameter(json.settingsInfo.newMessageAlert);
            configuration.newMessageAlertTime       = new Configuration.IntParameter(json.settingsInfo.newMessageAlertTime);
            configuration.notifyForAllMissedCalls   = new Configuration.BooleanParameter(json.settingsInfo.notifyForAllMissedCalls);
            configuration.notifyForAllNewMessages   = new Configuration.BooleanParameter(json.settingsInfo.notifyForAllNewMessages);
            configuration.disableSoftPtt            = new Configuration.BooleanParameter(json.settingsInfo.disableSoftPtt);
            configuration.displayName               = new Configuration.IntParameter(json.settingsInfo.displayName);
            configuration.defaultCallee             = new Configuration.StringParameter(json.settingsInfo.defaultCallee);
            configuration.defaultSoundProfile       = new Configuration.SoundProfile(json.settingsInfo.defaultSoundProfile);
            configuration.headsetSoundProfile       = new Configuration.SoundProfile(json.settingsInfo.headsetSoundProfile);
        }
        // Message Templates
        if (json.messageTemplates != null) {
            // The array is stored by reference, not copied, and replaces any earlier templates.
            configuration.messageTemplates = json.messageTemplates;
        }
        if (json.provisionInfo != null) {
            // A new ProvisionInfo replaces any previous one, so fields missing from this section
            // become null instead of keeping their old values.
            configuration.provisionInfo = new Configuration.ProvisionInfo();
            configuration.provisionInfo.configUrl = json.provisionInfo.configUrl;
            configuration.provisionInfo.deviceToken = json.provisionInfo.deviceToken;
        }
        if (json.oauthConfig != null) {
            // Same replace-not-merge rule as provision info: a fresh object, filled only from this
            // section.
            configuration.oauthConfig = new Configuration.OauthConfig();
            configuration.oauthConfig.oauthUrl = json.oauthConfig.oauthUrl;
            configuration.oauthConfig.accessUrl = json.oauthConfig.accessUrl;
            configuration.oauthConfig.configUrl = json.oauthConfig.configUrl;
        }

        // there were no failures
        return null;
    }

    private JsonConfiguration convert(Configuration configuration) {
        // Builds the mirror that Gson writes. The two convert methods must stay in step: a field
        // mapped in only one direction is lost on save or on load. The failure field is never set
        // here.
        JsonConfiguration json = new JsonConfiguration();

        // Client Info
        json.clientInfo = new ClientInfo();
        // clientInfo is always emitted, even when every field is null.
        json.clientInfo.USERNAME = configuration.username;
        json.clientInfo.PASSWORD = configuration.password;
        json.clientInfo.FIRSTNAME = configuration.firstname;
        json.clientInfo.LASTNAME = configuration.lastname;
        // Integers become decimal strings. The -1 stored for a bad token is written as "-1", which
        // parses back to -1, so the value survives a save and reload.
        json.clientInfo.USERTOKEN = Integer.toString(configuration.userToken);
        json.clientInfo.SERVERNAME = configuration.serverName;
        json.clientInfo.SERVERNAME_B = configuration.serverNameB;
        json.clientInfo.SERVERPORT = Integer.toString(configuration.serverPort);
        json.clientInfo.URL = configuration.serverUrl;
        json.clientInfo.GLOBALTOKEN = Integer.toString(configuration.globalToken);

        // VP Info
        if (configuration.certificate != null || configuration.certBundle != null) {
            // vpInfo is created only when at least one certificate value exists, so a
            // configuration with neither omits the section entirely.
            json.vpInfo = new VpInfo();
            json.vpInfo.CERTIFICATE = configuration.certificate;
            json.vpInfo.CERTBUNDLE = configuration.certBundle;
        }

        // Feature Keys
        json.featureKeys = new FeatureKeys();
        // The mirror is built through its constructor, so FK_ALLOW_PTT starts true and stays true
        // if the configuration has no featureKeys array; otherwise every flag is overwritten from
        // the array.
        if (configuration.featureKeys != null) {
            json.featureKeys.FK_REPORT_LOCATION = configuration.featureKeys[FeatureKey.FK_REPORT_LOCATION];
            json.featureKeys.FK_SHOW_MAP = configuration.featureKeys[FeatureKey.FK_SHOW_MAP];
            json.featureKeys.FK_ALLOW_USER_DEACTIVATE = configuration.featureKeys[FeatureKey.FK_ALLOW_USER_DEACTIVATE];
            json.featureKeys.FK_ALLOW_LM_CONTACTS = configuration.featureKeys[FeatureKey.FK_ALLOW_LM_CONTACTS];
            json.featureKeys.FK_ALLOW_LM_GROUPS = configuration.featureKeys[FeatureKey.FK_ALLOW_LM_GROUPS];
            json.featureKeys.FK_ENABLE_PM_STATS = configuration.featureKeys[FeatureKey.FK_ENABLE_PM_STATS];
            json.featureKeys.FK_ENABLE_ACT = configuration.featureKeys[FeatureKey.FK_ENABLE_ACT];
            json.featureKeys.FK_MESSAGING = configuration.featureKeys[FeatureKey.FK_MESSAGING];
            json.featureKeys.FK_ADHOC_BROADCAST_CALL = configuration.featureKeys[FeatureKey.FK_ADHOC_BROADCAST_CALL];
            json.featureKeys.FK_ALLOW_LOCATION_DISABLE = configuration.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE];
            json.featureKeys.FK_FORCE_DUTY_MODE = configuration.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE];
            json.featureKeys.FK_SHOW_CONTACTS = configuration.featureKeys[FeatureKey.FK_SHOW_CONTACTS];
            json.featureKeys.FK_SHOW_GROUPS = configuration.featureKeys[FeatureKey.FK_SHOW_GROUPS];
            json.featureKeys.FK_SHOW_RECENT = configuration.featureKeys[FeatureKey.FK_SHOW_RECENT];
            json.featureKeys.FK_SHOW_SETTINGS = configuration.featureKeys[FeatureKey.FK_SHOW_SETTINGS];
            json.featureKeys.FK_SENT_MESSAGE_STATUS = configuration.featureKeys[FeatureKey.FK_SENT_MESSAGE_STATUS];
            json.featureKeys.FK_ALLOW_VOICE_RECORD = configuration.featureKeys[FeatureKey.FK_ALLOW_VOICE_RECORD];
            json.featureKeys.FK_ALLOW_REFRESH = configuration.featureKeys[FeatureKey.FK_ALLOW_REFRESH];
            json.featureKeys.FK_ALLOW_DND = configuration.featureKeys[FeatureKey.FK_ALLOW_DND];
            json.featureKeys.FK_LOC_TRACKING_ENABLED = configuration.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED];
            json.featureKeys.FK_ALLOW_PTT = configuration.featureKeys[FeatureKey.FK_ALLOW_PTT];
            json.featureKeys.FK_SEND_DEBUG_LOG = configuration.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG];

        }

        // With no int array the four values stay 0; the string array below likewise leaves its two
        // keys null when absent.
        if (configuration.featureKeyInts != null) {
            json.featureKeys.FK_DEFAULT_VIEW = configuration.featureKeyInts[FeatureKeyInt.FK_DEFAULT_VIEW];
            json.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD = configuration.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD];
            json.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD = configuration.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD];
            json.featureKeys.FK_MESSAGE_PURGE_TIME = configuration.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME];
        }

        if (configuration.featureKeyStrings != null) {
            json.featureKeys.FK_TOOLBAR_EMERGENCY_CALL = configuration.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL];
            json.featureKeys.FK_TOOLBAR_REQUEST_TO_TALK = configuration.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_REQUEST_TO_TALK];
        }

        // Settings Info
        json.settingsInfo = new SettingsInfo();

        // Settings are always written, each as a new parameter object built from the
        // configuration's value, mirroring the wrapping done on load.
        json.settingsInfo.showAppOnPtt = new Configuration.BooleanParameter(configuration.showAppOnPtt);
        json.settingsInfo.startOnPowerUp = new Configuration.BooleanParameter(configuration.startOnPowerUp);
        json.settingsInfo.foregroundAppOnFlip = new Configuration.BooleanParameter(configuration.foregroundAppOnFlip);
        json.settingsInfo.closeOnFlip = new Configuration.BooleanParameter(configuration.closeOnFlip);
        json.settingsInfo.hideTabsInCall = new Configuration.BooleanParameter(configuration.hideTabsInCall);
        json.settingsInfo.wholeScreenAsPtt = new Configuration.BooleanParameter(configuration.wholeScreenAsPtt);
        json.settingsInfo.startCallWithSpeaker = new Configuration.BooleanParameter(configuration.startCallWithSpeaker);
        json.settingsInfo.allowBluetooth = new Configuration.BooleanParameter(configuration.allowBluetooth);
        json.settingsInfo.activateDndInSilentMode = new Configuration.BooleanParameter(configuration.activateDndInSilentMode);
        json.settingsInfo.activateDndInVibrateMode = new Configuration.BooleanParameter(configuration.activateDndInVibrateMode);
        json.settingsInfo.alertCallRingTime = new Configuration.IntParameter(configuration.alertCallRingTime);
        json.settingsInfo.missedCallEndlessAlert = new Configuration.BooleanParameter(configuration.missedCallEndlessAlert);
        json.settingsInfo.callPriority = new Configuration.IntParameter(configuration.callPriority);
        json.settingsInfo.foregroundAppOnIncomingCall = new Configuration.BooleanParameter(configuration.foregroundAppOnIncomingCall);
        json.settingsInfo.pttToggle = new Configuration.BooleanParameter(configuration.pttToggle);
        json.settingsInfo.enableSurveillanceCall = new Configuration.BooleanParameter(configuration.enableSurveillanceCall);
        json.settingsInfo.surveillanceCallBrightness = new Configuration.IntParameter(configuration.surveillanceCallBrightness);
        json.settingsInfo.newMessageAlert = new Configuration.IntParameter(configuration.newMessageAlert);
        json.settingsInfo.newMessageAlertTime = new Configuration.IntParameter(configuration.newMessageAlertTime);
        json.settingsInfo.notifyForAllMissedCalls = new Configuration.BooleanParameter(configuration.notifyForAllMissedCalls);
        json.settingsInfo.notifyForAllNewMessages = new Configuration.BooleanParameter(configuration.notifyForAllNewMessages);
        json.settingsInfo.disableSoftPtt = new Configuration.BooleanParameter(configuration.disableSoftPtt);
        json.settingsInfo.displayName = new Configuration.IntParameter(configuration.displayName);
        json.settingsInfo.defaultCallee = new Configuration.StringParameter(configuration.defaultCallee);
        json.settingsInfo.defaultSoundProfile = new Configuration.SoundProfile(configuration.defaultSoundProfile);
        json.settingsInfo.headsetSoundProfile = new Configuration.SoundProfile(configuration.headsetSoundProfile);

        // Message Templates
        json.messageTemplates = configuration.messageTemplates;

        // Provision and OAuth sections are written only when present, copied field by field into
        // the local mirror classes.
        if (configuration.provisionInfo != null) {
            json.provisionInfo = new ProvisionInfo();
            json.provisionInfo.configUrl = configuration.provisionInfo.configUrl;
            json.provisionInfo.deviceToken = configuration.provisionInfo.deviceToken;
        }

        if (configuration.oauthConfig != null) {
            json.oauthConfig = new OauthConfig();
            json.oauthConfig.oauthUrl = configuration.oauthConfig.oauthUrl;
            json.oauthConfig.accessUrl = configuration.oauthConfig.accessUrl;
            json.oauthConfig.configUrl = configuration.oauthConfig.configUrl;
        }

        return json;
    }

    // Every JSON sub-object is broken out into its own class
    public class JsonConfiguration {
        /**
         * Each field name is the JSON key Gson reads and writes, so renaming one changes the file
         * format. Every section is a nested object except messageTemplates, which is a string
         * array.
         */
        public ClientInfo clientInfo;
        public VpInfo vpInfo;
        /**
         * Set only when the JSON reports an error; when it is set, convert returns it and copies
         * nothing else.
         */
        public Failure failure;
        public FeatureKeys featureKeys;
        public SettingsInfo settingsInfo;
        public String[] messageTemplates;
        public ProvisionInfo provisionInfo;
        public OauthConfig oauthConfig;
    }

    /**
     * Field names match the upper-case keys of the clientInfo section; numeric values are kept as
     * strings and converted to and from integers by the convert methods.
     */
    public class ClientInfo {
        public String USERNAME;
        public String PASSWORD;
        public String FIRSTNAME;
        public String LASTNAME;
        public String USERTOKEN;
        public String SERVERNAME;	//!< The hostname server
        public String SERVERNAME_B;	//!< The secondary server hostname
        public String SERVERPORT;  //!< The listening port number on the server
        public String URL; //!< The complete URL of the server
        public String GLOBALTOKEN;
        public String ENTERPRISEID;
    };

    public class VpInfo {
        public String CERTIFICATE;
        public String CERTBUNDLE;
    };

    /**
     * Mirror of the featureKeys section. Its boolean, int and string keys are split across three
     * separate arrays in Configuration, and convert maps each one by name.
     */
    public class FeatureKeys {
        public boolean FK_REPORT_LOCATION;
        public boolean FK_SHOW_MAP;
        public boolean FK_ALLOW_USER_DEACTIVATE;
        public boolean FK_ALLOW_LM_CONTACTS;
        public boolean FK_ALLOW_LM_GROUPS;
        public boolean FK_ENABLE_PM_STATS;
        public boolean FK_ENABLE_ACT;
        public boolean FK_MESSAGING;
        public boolean FK_ADHOC_BROADCAST_CALL;
        public boolean FK_ALLOW_LOCATION_DISABLE;
        public boolean FK_FORCE_DUTY_MODE;
        public boolean FK_SHOW_CONTACTS;
        public boolean FK_SHOW_GROUPS;
        public boolean FK_SHOW_RECENT;
        public boolean FK_SHOW_SETTINGS;
        public boolean FK_SENT_MESSAGE_STATUS;
        public boolean FK_ALLOW_VOICE_RECORD;
        public boolean FK_ALLOW_REFRESH;
        public boolean FK_ALLOW_DND;
        public boolean FK_LOC_TRACKING_ENABLED;
        public boolean FK_ALLOW_PTT;
        public int FK_DEFAULT_VIEW;
        public int FK_LOC_TRACKING_SAMPLE_PERIOD;
        public int FK_LOC_TRACKING_REPORT_PERIOD;
        public String FK_TOOLBAR_EMERGENCY_CALL;
        public String FK_TOOLBAR_REQUEST_TO_TALK;
        /**
         * Field initializers and the constructor take effect on parsing only because Gson builds
         * this object through FeatureKeysInstanceCreator; they supply the values for keys absent
         * from the JSON.
         */
        public boolean FK_SEND_DEBUG_LOG = false;
        public int FK_MESSAGE_PURGE_TIME = 0;

        /**
         * FK_ALLOW_PTT reads true when the JSON omits it, unlike the other flags, which default to
         * false.
         */
        public FeatureKeys() {
            FK_ALLOW_PTT = true;
        }
    };

    // Instance Creator to set default value
    private class FeatureKeysInstanceCreator implements InstanceCreator<FeatureKeys> {
        /**
         * Being an inner class of the parser, the creator can run the FeatureKeys constructor,
         * which needs an enclosing parser instance. Gson then fills the returned object from the
         * JSON, overwriting the defaults only for keys that are present.
         */
        @Override
        public FeatureKeys createInstance(Type type) {
           return new FeatureKeys();
       }
    }

    /**
     * Each setting is a Configuration parameter object that Gson builds directly from the nested
     * JSON value; a key missing from the section leaves its field null.
     */
    public class SettingsInfo {
        public Configuration.BooleanParameter showAppOnPtt;
        public Configuration.BooleanParameter startOnPowerUp;
        public Configuration.BooleanParameter foregroundAppOnFlip;
        public Configuration.BooleanParameter closeOnFlip;
        public Configuration.BooleanParameter hideTabsInCall;
        public Configuration.BooleanParameter wholeScreenAsPtt;
        public Configuration.BooleanParameter startCallWithSpeaker;
        public Configuration.BooleanParameter allowBluetooth;
        public Configuration.BooleanParameter activateDndInSilentMode;
        public Configuration.BooleanParameter activateDndInVibrateMode;
        public Configuration.IntParameter alertCallRingTime;
        public Configuration.BooleanParameter missedCallEndlessAlert;
        public Configuration.IntParameter callPriority;
        public Configuration.BooleanParameter foregroundAppOnIncomingCall;
        public Configuration.BooleanParameter enableSurveillanceCall;
        public Configuration.BooleanParameter pttToggle;
        public Configuration.IntParameter surveillanceCallBrightness;
        public Configuration.IntParameter newMessageAlert;
        public Configuration.IntParameter newMessageAlertTime;
        public Configuration.BooleanParameter notifyForAllMissedCalls;
        public Configuration.BooleanParameter notifyForAllNewMessages;
        public Configuration.BooleanParameter disableSoftPtt;
        public Configuration.IntParameter displayName;
        public Configuration.StringParameter defaultCallee;
        public Configuration.SoundProfile defaultSoundProfile;
        public Configuration.SoundProfile headsetSoundProfile;
    };

    /**
     * Local mirror of the provisionInfo section inside a full configuration; the standalone
     * provision methods use Configuration.ProvisionInfo instead.
     */
    public class ProvisionInfo {
        public String configUrl;
        public String deviceToken;
    }

    /**
     * Mirror of the oauthConfig section; its three URLs are copied one by one in both directions.
     */
    public class OauthConfig {
        public String oauthUrl;
        public String accessUrl;
        public String configUrl;
    }

    /**
     * Error payload: code becomes the returned failure's code, and details becomes its single
     * detail entry.
     */
    public class Failure {
        public int code;
        public String details;
    }

}
