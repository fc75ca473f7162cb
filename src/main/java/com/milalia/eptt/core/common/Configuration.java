/*
 * Holds client settings and merges a second configuration into this one. Account, server,
 * certificate and feature-key fields are plain values that copyWithVersionCompare overwrites
 * outright. Each user-facing setting is instead a Parameter carrying a version, a show flag and a
 * use value, and it is replaced only when the source version is strictly higher. The constructor
 * must run before any merge, because it builds the feature-key arrays, every parameter and both
 * sound profiles that the merge dereferences. All constructor defaults use version 0, so a source
 * still at its defaults never overrides a target.
 */
package com.milalia.eptt.core.common;

/**
 * This object handles client configuration.  Each parameter has a version number
 * associated with it; when copying, a parameter is only taken over if the source
 * has a newer version.
 */
public final class Configuration {
	/**
	 * Values stored in displayName.use; the constructor starts it at DISPLAY_NAME_USERNAME.
	 */
	public static final int DISPLAY_NAME_USERNAME = 0;
	public static final int DISPLAY_NAME_FIRST_SPACE_LAST = 1;
	public static final int DISPLAY_NAME_LAST_COMMA_FIRST = 2;
	public static final int DISPLAY_NAME_LAST_ONLY = 3;
	public static final int DISPLAY_NAME_FIRST_ONLY = 4;

	/**
	 * Values for callPriority.use, which the constructor sets to CALL_PRIORITY_VOICE (2).
	 */
	public static final int CALL_PRIORITY_NONE = 0;
	public static final int CALL_PRIORITY_PTT = 1;
	public static final int CALL_PRIORITY_VOICE = 2;
	public static final int CALL_PRIORITY_CURRENT = 3;

	/**
	 * Values for each sound profile's headsetType.use; both profiles start at
	 * HEADSET_TYPE_DEFAULT.
	 */
	public static final int HEADSET_TYPE_DEFAULT = 0;
	public static final int HEADSET_TYPE_TWO_PULSE = 1;
	public static final int HEADSET_TYPE_DELAY = 2;
	public static final int HEADSET_TYPE_BLUETOOTH = 3;

	/**
	 * Values for newMessageAlert.use, which starts at NEW_MESSAGE_ALERT_DEFAULT.
	 */
	public static final int NEW_MESSAGE_ALERT_DEFAULT = 0;
	public static final int NEW_MESSAGE_ALERT_ESCHAT = 1;
	public static final int NEW_MESSAGE_ALERT_CUSTOM = 2;

	/**
	 * Base of the versioned settings: version decides whether a merge takes the source's values,
	 * and show is taken together with them as one unit.
	 */
	public static class Parameter {
		public int version;
		public boolean show;

		public Parameter(int version, boolean show) {
			this.version = version;
			this.show = show;
		}
		/**
		 * Copy constructor; a null source leaves version 0 and show false, the Java field
		 * defaults.
		 */
		public Parameter(Parameter value) {
			if (value != null) {
				this.version = value.version;
				this.show = value.show;
			}
		}
		@Override
		public String toString() {
			// Renders as "version / show", and each subclass appends " / use" to this text.
			return String.valueOf(version) + " / " + show;
		}
	}

	public static class BooleanParameter extends Parameter {
		public boolean use;

		public BooleanParameter(int version, boolean show, boolean use) {
			super(version, show);
			this.use = use;
		}
		/**
		 * With a null source, use also stays at its default false.
		 */
		public BooleanParameter(BooleanParameter value) {
			super(value);
			if (value != null) {
				this.use = value.use;
			}
		}
		/**
		 * Takes version, show and use together only when the source version is strictly greater,
		 * so equal versions keep the current values. For example, a target at version 0 with use
		 * false merged with a source at version 2 with use true ends at version 2 with use true. A
		 * null argument throws NullPointerException.
		 */
		public void copyWithVersionCompare(BooleanParameter value) {
			if (value.version > this.version) {
				this.version = value.version;
				this.show = value.show;
				this.use = value.use;
			}
		}
		@Override
		public String toString() {
			// For a freshly constructed showAppOnPtt this yields "0 / true / true".
			final StringBuilder builder = new StringBuilder(super.toString());
			builder.append(" / ");
			builder.append(this.use);
			return builder.toString();
		}
	}

	public static class IntParameter extends Parameter {
		public int use;

		public IntParameter(int version, boolean show, int use) {
			super(version, show);
			this.use = use;
		}
		/**
		 * A null source leaves use at 0.
		 */
		public IntParameter(IntParameter value) {
			super(value);
			if (value != null) {
				this.use = value.use;
			}
		}
		/**
		 * Same strict greater-than rule as the boolean variant: a target at version 1 is left
		 * alone by a source at version 1 and replaced by one at version 2.
		 */
		public void copyWithVersionCompare(IntParameter value) {
			if (value.version > this.version) {
				this.version = value.version;
				this.show = value.show;
				this.use = value.use;
			}
		}
		@Override
		public String toString() {
			// For the default alertCallRingTime this yields "0 / true / 30".
			final StringBuilder builder = new StringBuilder(super.toString());
			builder.append(" / ");
			builder.append(this.use);
			return builder.toString();
		}
	}

	public static class StringParameter extends Parameter {
		public String use;

		public StringParameter(int version, boolean show, String use) {
			super(version, show);
			this.use = use;
		}
		/**
		 * A null source leaves use null.
		 */
		public StringParameter(StringParameter value) {
			super(value);
			if (value != null) {
				this.use = value.use;
			}
		}
		/**
		 * Takes the source string reference as it is when its version is higher, including a null
		 * use.
		 */
		public void copyWithVersionCompare(StringParameter value) {
			if (value.version > this.version) {
				this.version = value.version;
				this.show = value.show;
				this.use = value.use;
			}
		}
		@Override
		public String toString() {
			final StringBuilder builder = new StringBuilder(super.toString());
			builder.append(" / ");
			// A null use appends the text "null", as StringBuilder does for null strings.
			builder.append(this.use);
			return builder.toString();
		}
	}

	/**
	 * These identity, server and certificate fields are not versioned; a merge overwrites them
	 * with whatever the source holds, null included.
	 */
	public String username;
	public String password;
	public String firstname;
	public String lastname;
	public int userToken;

	public String serverName;
	public String serverNameB;
	public int serverPort;
	public String serverUrl;
	public int globalToken;

	public String certificate = null;
	public String certBundle = null;

	/**
	 * Stays null until a merge brings in a non-null array from the source.
	 */
	public String[] messageTemplates = null;

	/**
	 * Indexed by the FeatureKey, FeatureKeyInt and FeatureKeyString constants; the constructor
	 * allocates and seeds all three arrays.
	 */
	public boolean[] featureKeys = null;
	public String[] featureKeyStrings = null;
	public int[] featureKeyInts = null;

	/**
	 * Provisioning information.
	 */
	public static class ProvisionInfo {
		public String configUrl = null;
		public String deviceToken = null;
	}
	public ProvisionInfo provisionInfo = null;

	/*
	 * Oauth configuration
	 */
	public static class OauthConfig {
		public String oauthUrl = null;
		public String accessUrl = null;
		public String configUrl = null;
	}
	/**
	 * Null until set; a merge replaces it with a fresh OauthConfig only when the source has one,
	 * and otherwise this object keeps its own.
	 */
	public OauthConfig oauthConfig = null;

	/**
	 * The constructor creates each setting below at version 0, and a merge handles each one
	 * separately through its own copyWithVersionCompare.
	 */
	public BooleanParameter showAppOnPtt;
	public BooleanParameter startOnPowerUp;
	public BooleanParameter foregroundAppOnFlip;
	public BooleanParameter closeOnFlip;
	public BooleanParameter hideTabsInCall;
	public BooleanParameter wholeScreenAsPtt;
	public BooleanParameter startCallWithSpeaker;
	public BooleanParameter allowBluetooth;
	public BooleanParameter activateDndInSilentMode;
	public BooleanParameter activateDndInVibrateMode;
	public IntParameter alertCallRingTime;
	public BooleanParameter missedCallEndlessAlert;
	public IntParameter callPriority;
	public BooleanParameter foregroundAppOnIncomingCall;
	public BooleanParameter pttToggle;
	public BooleanParameter enableSurveillanceCall;
	public IntParameter surveillanceCallBrightness;
	public IntParameter newMessageAlert;
	public IntParameter newMessageAlertTime;
	public BooleanParameter notifyForAllMissedCalls;
	public BooleanParameter notifyForAllNewMessages;
	public BooleanParameter disableSoftPtt;

	public IntParameter displayName;
	public StringParameter defaultCallee;

	/**
	 * Group of versioned sound settings; each configuration has two instances, one default and one
	 * for the headset.
	 */
	public final static class SoundProfile {
		/**
		 * Unversioned flag that a merge copies unconditionally.
		 */
		public boolean show;
		public IntParameter callVolume;
		public BooleanParameter ringOnIncomingCall;
		public BooleanParameter vibrateOnIncomingCall;
		public IntParameter toneGain;
		public BooleanParameter playGrantTone;
		public BooleanParameter vibrateOnGrant;
		public BooleanParameter playTakenTone;
		public BooleanParameter playIdleTone;
		public BooleanParameter playDenyTone;
		public BooleanParameter playRevokeTone;
		public BooleanParameter playCallLostTone;
		public IntParameter headsetType;
		public BooleanParameter wakeLock;

		/**
		 * Leaves every parameter field null, so callers must fill them before calling
		 * copyWithVersionCompare, which dereferences each one; the Configuration constructor fills
		 * both profiles.
		 */
		public SoundProfile() {
		}

		/**
		 * Builds separate parameter objects, so later merges on the copy do not change the
		 * source's objects. A null profile leaves every field null, while a null field inside a
		 * non-null profile becomes a parameter at version 0 with show and use at their defaults.
		 */
		public SoundProfile(SoundProfile that) {
			if (that != null) {
				this.show = that.show;
				this.callVolume = new IntParameter(that.callVolume);
				this.ringOnIncomingCall = new BooleanParameter(that.ringOnIncomingCall);
				this.vibrateOnIncomingCall = new BooleanParameter(that.vibrateOnIncomingCall);
				this.toneGain = new IntParameter(that.toneGain);
				this.playGrantTone = new BooleanParameter(that.playGrantTone);
				this.vibrateOnGrant = new BooleanParameter(that.vibrateOnGrant);
				this.playTakenTone = new BooleanParameter(that.playTakenTone);
				this.playIdleTone = new BooleanParameter(that.playIdleTone);
				this.playDenyTone = new BooleanParameter(that.playDenyTone);
				this.playRevokeTone = new BooleanParameter(that.playRevokeTone);
				this.playCallLostTone = new BooleanParameter(that.playCallLostTone);
				this.headsetType = new IntParameter(that.headsetType);
				this.wakeLock = new BooleanParameter(that.wakeLock);				
			}
		}
		
		/**
		 * Requires every parameter field on both profiles to be non-null. Show is taken
		 * unconditionally, and each parameter is taken only when its source version is higher.
		 */
		final public void copyWithVersionCompare(SoundProfile that) {
			this.show = that.show;
			this.callVolume.copyWithVersionCompare(that.callVolume);
			this.ringOnIncomingCall.copyWithVersionCompare(that.ringOnIncomingCall);
			this.vibrateOnIncomingCall.copyWithVersionCompare(that.vibrateOnIncomingCall);
			this.toneGain.copyWithVersionCompare(that.toneGain);
			this.playGrantTone.copyWithVersionCompare(that.playGrantTone);
			this.vibrateOnGrant.copyWithVersionCompare(that.vibrateOnGrant);
			this.playTakenTone.copyWithVersionCompare(that.playTakenTone);
			this.playIdleTone.copyWithVersionCompare(that.playIdleTone);
			this.playDenyTone.copyWithVersionCompare(that.playDenyTone);
			this.playRevokeTone.copyWithVersionCompare(that.playRevokeTone);
			this.playCallLostTone.copyWithVersionCompare(that.playCallLostTone);
			this.headsetType.copyWithVersionCompare(that.headsetType);
			this.wakeLock.copyWithVersionCompare(that.wakeLock);
		}

		@Override
		final public String toString() {
			// Writes one "name: value" line per field, and each parameter is rendered through its
			// own toString.
			return "Show: " + show + "\n" +
					"callVolume: " + callVolume + "\n" +
					"ringOnIncomingCall: " + ringOnIncomingCall + "\n" +
					"vibrateOnIncomingCall: " + vibrateOnIncomingCall + "\n" +
					"toneGain: " + toneGain + "\n" +
					"playGrantTone: " + playGrantTone + "\n" +
					"vibrateOnGrant: " + vibrateOnGrant + "\n" +
					"playTakenTone: " + playTakenTone + "\n" +
					"playIdleTone: " + playIdleTone + "\n" +
					"playDenyTone: " + playDenyTone + "\n" +
					"playRevokeTone: " + playRevokeTone + "\n" +
					"playCallLostTone: " + playCallLostTone + "\n" +
					"headsetType: " + headsetType + "\n" +
					"wakeLock: " + wakeLock + "\n";
		}
	}

	public SoundProfile defaultSoundProfile;
	public SoundProfile headsetSoundProfile;

	/**
	 * Builds the complete default configuration; it creates everything that copyWithVersionCompare
	 * later dereferences.
	 */
	public Configuration() {
		// Always sized by the NUM_FEATURE_KEYS constants (22, 5 and 2), which copyWithVersionCompare
		// also uses as its loop bounds.
		featureKeys = new boolean[FeatureKey.NUM_FEATURE_KEYS];	// 0-21
		featureKeys[FeatureKey.FK_REPORT_LOCATION] = true;
		featureKeys[FeatureKey.FK_SHOW_MAP] = true;
		featureKeys[FeatureKey.FK_ALLOW_USER_DEACTIVATE] = true;
		featureKeys[FeatureKey.FK_ALLOW_LM_CONTACTS] = true;
		featureKeys[FeatureKey.FK_ALLOW_LM_GROUPS] = true;
		featureKeys[FeatureKey.FK_ENABLE_PM_STATS] = false;
		featureKeys[FeatureKey.FK_ENABLE_ACT] = false;
		featureKeys[FeatureKey.FK_MESSAGING] = true;
		featureKeys[FeatureKey.FK_ADHOC_BROADCAST_CALL] = false;
		featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE] = false;
		featureKeys[FeatureKey.FK_FORCE_DUTY_MODE] = false;
		featureKeys[FeatureKey.FK_SHOW_CONTACTS] = true;
		featureKeys[FeatureKey.FK_SHOW_GROUPS] = true;
		featureKeys[FeatureKey.FK_SHOW_RECENT] = true;
		featureKeys[FeatureKey.FK_SHOW_SETTINGS] = true;
		featureKeys[FeatureKey.FK_SENT_MESSAGE_STATUS] = false;
		featureKeys[FeatureKey.FK_ALLOW_VOICE_RECORD] = false;
		featureKeys[FeatureKey.FK_ALLOW_REFRESH] = true;
		featureKeys[FeatureKey.FK_ALLOW_DND] = true;
		featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED] = false;
		featureKeys[FeatureKey.FK_ALLOW_PTT] = true;
		featureKeys[FeatureKey.FK_SEND_DEBUG_LOG] = false;
		featureKeyInts = new int[FeatureKeyInt.NUM_FEATURE_KEYS];
		featureKeyInts[FeatureKeyInt.FK_DEFAULT_VIEW] = 0;
		featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD] = FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT;
		featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD] = FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT;
		featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME] = 0;
		featureKeyStrings = new String[FeatureKeyString.NUM_FEATURE_KEYS];
		// These feature keys hold strings, so the default is the text "0" rather than a number.
		featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL] = "0";
		featureKeyStrings[FeatureKeyString.FK_TOOLBAR_REQUEST_TO_TALK] = "0";
		// Parameter arguments are (version, show, use); every default starts at version 0, so any
		// incoming value with a higher version replaces it.
		showAppOnPtt = new BooleanParameter(0, true, true);
		startOnPowerUp = new BooleanParameter(0, false, true);
		foregroundAppOnFlip = new BooleanParameter(0, true, true);
		closeOnFlip = new BooleanParameter(0, true, false);
		hideTabsInCall = new BooleanParameter(0, true, false);
		wholeScreenAsPtt = new BooleanParameter(0, true, false);
		startCallWithSpeaker = new BooleanParameter(0, true, true);
		allowBluetooth = new BooleanParameter(0, true, false);
		activateDndInSilentMode = new BooleanParameter(0, true, false);
		activateDndInVibrateMode = new BooleanParameter(0, true, false);
		alertCallRingTime = new IntParameter(0, true, 30);
		missedCallEndlessAlert = new BooleanParameter(0, true, false);
		callPriority = new IntParameter(0, true, CALL_PRIORITY_VOICE);
		foregroundAppOnIncomingCall = new BooleanParameter(0, true, true);
		pttToggle = new BooleanParameter(0, true, false);
		enableSurveillanceCall = new BooleanParameter(0, true, false);
		surveillanceCallBrightness = new IntParameter(0, true, 50);
		newMessageAlert = new IntParameter(0, true, NEW_MESSAGE_ALERT_DEFAULT);
		newMessageAlertTime = new IntParameter(0, true, 1);
		notifyForAllMissedCalls = new BooleanParameter(0, true, true);
		notifyForAllNewMessages = new BooleanParameter(0, true, true);
		disableSoftPtt = new BooleanParameter(0, true, false);
		// One of two settings created with show false; the other is startOnPowerUp.
		displayName = new IntParameter(0, false, DISPLAY_NAME_USERNAME);
		defaultCallee = new StringParameter(0, true, "");

		// The two profiles start identical except for toneGain, which is 100 here and 50 in the
		// headset profile.
		defaultSoundProfile = new SoundProfile();
		defaultSoundProfile.show = true;
		defaultSoundProfile.callVolume = new IntParameter(0, true, 25);
		defaultSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
		defaultSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
		defaultSoundProfile.toneGain = new IntParameter(0, true, 100);
		defaultSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
		defaultSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
		defaultSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
		defaultSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
		defaultSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
		defaultSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
		defaultSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
		defaultSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_DEFAULT);
		defaultSoundProfile.wakeLock = new BooleanParameter(0, true, true);

		headsetSoundProfile = new SoundProfile();
		headsetSoundProfile.show = true;
		headsetSoundProfile.callVolume = new IntParameter(0, true, 25);
		headsetSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
		headsetSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
		headsetSoundProfile.toneGain = new IntParameter(0, true, 50);
		headsetSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
		headsetSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
		headsetSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
		headsetSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
		headsetSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
		headsetSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
		headsetSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
		headsetSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_DEFAULT);
		headsetSoundProfile.wakeLock = new BooleanParameter(0, true, true);
	}

	/**
	 * Merges that into this configuration in place. Feature-key arrays are copied element by
	 * element up to each NUM_FEATURE_KEYS bound, so both configurations need arrays at least that
	 * long, which the constructor provides. For example, if this.callPriority is version 0 with
	 * use 2 and that.callPriority is version 3 with use 1, this ends at version 3 with use 1; at
	 * equal versions it would stay 2.
	 */
	final public void copyWithVersionCompare(Configuration that) {
		// Copied unconditionally: a null in the source clears the value here.
		this.username = that.username;
		this.password = that.password;
		this.firstname = that.firstname;
		this.lastname = that.lastname;
		this.userToken = that.userToken;

		this.serverName = that.serverName;
		this.serverNameB = that.serverNameB;
		this.serverPort = that.serverPort;
		this.serverUrl = that.serverUrl;
		this.globalToken = that.globalToken;

		this.certificate = that.certificate;
		this.certBundle = that.certBundle;

		// Writes values into this object's existing arrays instead of sharing the source's arrays.
		for (int i = 0; i < FeatureKey.NUM_FEATURE_KEYS; i++) {
			this.featureKeys[i] = that.featureKeys[i];
		}
		for (int i = 0; i < FeatureKeyInt.NUM_FEATURE_KEYS; i++) {
			this.featureKeyInts[i] = that.featureKeyInts[i];
		}
		for (int i = 0; i < FeatureKeyString.NUM_FEATURE_KEYS; i++) {
			this.featureKeyStrings[i] = that.featureKeyStrings[i];
		}
		
		// When the source has no OAuth settings, the target's current object is left unchanged.
		if (that.oauthConfig != null) {
			this.oauthConfig = new OauthConfig();
			this.oauthConfig.oauthUrl = that.oauthConfig.oauthUrl;
			this.oauthConfig.accessUrl = that.oauthConfig.accessUrl;
			this.oauthConfig.configUrl = that.oauthConfig.configUrl;
		}

		// From here on, each setting follows the strict higher-version rule on its own, so one
		// merge can take some settings and keep others.
		this.showAppOnPtt.copyWithVersionCompare(that.showAppOnPtt);
		this.startOnPowerUp.copyWithVersionCompare(that.startOnPowerUp);
		this.foregroundAppOnFlip.copyWithVersionCompare(that.foregroundAppOnFlip);
		this.closeOnFlip.copyWithVersionCompare(that.closeOnFlip);
		this.hideTabsInCall.copyWithVersionCompare(that.hideTabsInCall);
		this.wholeScreenAsPtt.copyWithVersionCompare(that.wholeScreenAsPtt);
		this.startCallWithSpeaker.copyWithVersionCompare(that.startCallWithSpeaker);
		this.allowBluetooth.copyWithVersionCompare(that.allowBluetooth);
		this.activateDndInSilentMode.copyWithVersionCompare(that.activateDndInSilentMode);
		this.activateDndInVibrateMode.copyWithVersionCompare(that.activateDndInVibrateMode);
		this.alertCallRingTime.copyWithVersionCompare(that.alertCallRingTime);
		this.missedCallEndlessAlert.copyWithVersionCompare(that.missedCallEndlessAlert);
		this.callPriority.copyWithVersionCompare(that.callPriority);
		this.foregroundAppOnIncomingCall.copyWithVersionCompare(that.foregroundAppOnIncomingCall);
		this.pttToggle.copyWithVersionCompare(that.pttToggle);
		this.enableSurveillanceCall.copyWithVersionCompare(that.enableSurveillanceCall);
		this.surveillanceCallBrightness.copyWithVersionCompare(that.surveillanceCallBrightness);
		this.newMessageAlert.copyWithVersionCompare(that.newMessageAlert);
		this.newMessageAlertTime.copyWithVersionCompare(that.newMessageAlertTime);
		this.notifyForAllMissedCalls.copyWithVersionCompare(that.notifyForAllMissedCalls);
		this.notifyForAllNewMessages.copyWithVersionCompare(that.notifyForAllNewMessages);
		this.disableSoftPtt.copyWithVersionCompare(that.disableSoftPtt);
		this.displayName.copyWithVersionCompare(that.displayName);
		this.defaultCallee.copyWithVersionCompare(that.defaultCallee);

		// A new array holds the same string references; a null source array leaves this object's
		// templates unchanged.
		if (that.messageTemplates != null) {
			final int nMsgs = that.messageTemplates.length;
			this.messageTemplates = new String[nMsgs];
			for (int i = 0; i < nMsgs; i++) {
				this.messageTemplates[i] = that.messageTemplates[i];
			}
		}
		// Both profiles merge field by field under the same version rule, but their show flags are
		// always overwritten.
		this.defaultSoundProfile.copyWithVersionCompare(that.defaultSoundProfile);
		this.headsetSoundProfile.copyWithVersionCompare(that.headsetSoundProfile);
	}
}
