/*
 * Runs the push-to-talk core inside an Android service. onCreate builds the platform adapters
 * (voice, network, databases, location, performance monitor, optional voice privacy), loads
 * optional device-specific receivers and buttons from class names in manifest meta-data, and then
 * creates the core with CoreObserver as its observer. onStartCommand calls startCore, which
 * provisions or registers through doRegister and core.start. The configuration is read lazily from
 * private JSON files, merged by setConfig, written back and mirrored into the default preferences.
 * Phone, ringer, connectivity and button events update shared fields (serviceStates, errorBits,
 * serverError, implicitDnd), which updateCoreServiceStates sends to the core and
 * updateNotificationMessage turns into a status icon.
 */
package com.milalia.eptt.android.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.android.internal.telephony.ITelephony;
import com.milalia.eptt.android.common.AndroidDevice;
import com.milalia.eptt.android.common.DebuggerObserver;
import com.milalia.eptt.android.common.DisplayNameFactory;
import com.milalia.eptt.android.common.GenericBluetoothButton;
import com.milalia.eptt.android.common.GenericButtonReceiver;
import com.milalia.eptt.android.common.GenericPhoneStateReceiver;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.MessageDatabase;
import com.milalia.eptt.android.common.RealDb;
import com.milalia.eptt.android.common.RealPerfMonObserver;
import com.milalia.eptt.android.common.RealUtil;
import com.milalia.eptt.android.common.RealVoice;
import com.milalia.eptt.android.common.RecentsDatabase;
import com.milalia.eptt.android.common.RemoteControlReceiver;
import com.milalia.eptt.android.location.RealLocation;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.Factory;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.FeatureKeyString;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPerfMon;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bound and started service that owns the core and every adapter the core is built from. Inner
 * listener classes write most of the fields below, and the getters used by the binder and the
 * observer read them, so these fields are state shared between callbacks. The handler field is
 * created with the service object, on the thread that constructs it, and createLocation posts its
 * work to it.
 */
public class CoreService extends Service {
	private static final String TAG = "SERV";
	public static final String PREFS_NAME = "eschat-prefs";
	private static final String KEY_FILE = "keyfile";
	private static final String CONFIG_FILE = "configfile";
	public static final String CONFIG_FILE_JSON = "config.json";
	public static final String PROVISION_CONFIG_FILE_JSON = "provision.json";
	public static final String CONTACT_PREFIX = "C:";
	public static final String GROUP_PREFIX = "G:";
	public static final String CALLEE_TOKEN = ":";
	public static final String INVALID_CALLEE = "";
	public static final String GOOGLE_MARKET_INSTALLER = "com.android.vending";
	public static final String PACKAGE_AMR = "com.amr.eptt.android";
	public static final String PAYMENT_URL = "https://www.vendor.example/index.php?page=pricing";

	/**
	 * Error flags kept in errorBits. The constant values are ORed in and masked out as they are,
	 * not used as shift counts: ERROR_BIT_OFFLINE_VOICECALL adds 1, ERROR_BIT_OFFLINE_RADIO_OFF
	 * adds 2 and ERROR_BIT_NO_CONFIG adds 4. updateNotificationMessage only tests errorBits > 0,
	 * so any set flag turns the icon to ERROR while failure display is on.
	 */
	public static final byte ERROR_BIT_OFFLINE = 0;
	public static final byte ERROR_BIT_OFFLINE_VOICECALL = 1;
	public static final byte ERROR_BIT_OFFLINE_RADIO_OFF = 2;
	public static final byte ERROR_BIT_SERVICE_FAILURE = 3;
	public static final byte ERROR_BIT_NO_CONFIG = 4;

	/**
	 * Overall health of the service, read through getState. Every startCore variant and
	 * setServerError(false) put it back to SOFTARE_VALID. softwareUpdateNotify and
	 * subscriptionTimeoutNotify set other values when fatal, and authFailureNotify and
	 * serverBusyNotify set them always. No other code in this class reads the field.
	 */
	public static enum CsState {
		SOFTARE_VALID,
		SOFTWARE_INVALID,
		SUBSCRIPTION_TIMEOUT,
		AUTH_FAILURE,
		SERVER_BUSY
	}
	private CsState state = CsState.SOFTARE_VALID;
	public CsState getState() { return state; }

	/**
	 * Returned by every onBind call, so one binder instance serves all clients for the lifetime of
	 * this service object.
	 */
	private CoreBinder binder = new CoreBinder(this);

	/**
	 * Null until createCore runs at the end of createCoreInterfaces, and set back to null by
	 * destroyCore(true). onStartCommand treats a null core as a torn-down service and runs
	 * onCreate again to rebuild everything.
	 */
	Main core = null;
	/**
	 * Current PTT call, handed in through setCall. The phone-state listeners read its state to
	 * choose between ending the PTT call, rejecting the phone call and releasing the floor. The
	 * emergency code releases its floor. When it is null, those steps are skipped.
	 */
	private Call call = null;
	RealVoice voice;

	private EmergencyVoice emergencyVoice = null;
	private EmergencyVoiceListener emergencyVoiceListener = new EmergencyVoiceListener();
	private EmergencyVoiceRecordTimer emergencyVoiceRecordTimer = new EmergencyVoiceRecordTimer();

	/**
	 * DND implied by the ringer mode (vibrate or silent, with the matching config option on). It
	 * is kept apart from the user's own DND preference stored under "dnd". Both feed serviceStates
	 * in updateCoreServiceStates, and disableDnd clears both.
	 */
	boolean implicitDnd = false;
	/**
	 * Location state the user wants, driven by duty mode and by setLocationMode.
	 * updateCoreServiceStates copies it into serviceStates.location only while the location
	 * provider is enabled. createLocation uses it to decide whether location is registered with
	 * the core.
	 */
	private int userLocationState = Protocol.LOCATION_SERVICE_STATE_ON;
	private MessageDatabase messageDb = null;
	private MessageDbListener messageDbListener;
	private RecentsDatabase recentsDb = null;
	private RealPim pim = null;
	private RealDb db = null;
	RealVoicePrivacy vp = null;
	private PlatformInfo platformInfo;
	private Configuration config;
	private Configuration.ProvisionInfo provisionConfig;
	RealNetwork network;
	private RealPerfMon perfMon;
	private Handler handler = new Handler();
	RealUtil util;
	private Network.Listener coreNetworkListener;
	RealLocation location;
	private ConnectivityListener connectivityListener;
	private VoiceListener voiceListener;
	private RealPhoneStateListener phoneStateListener;
	private RealGenericPhoneStateListener genericPhoneStateListener;
	private RemoteControlListener remoteControlListener;

	private ConnectivityReceiver connectivityReceiver;
	private RingerModeReceiver ringerModeReceiver;
	private RingerModeListener ringerModeListener;

	private GenericPhoneStateReceiver genericPhoneStateReceiver;

	private TelephonyManager telephonyManager;

	private GenericButtonReceiver genericButtonReceiver;
	private GenericButtonReceiver genericButtonReceiver2;
	private GenericPttButton genericPttButton;
	private GenericBluetoothButton genericBluetoothButton;

	private ComponentName remoteControlReceiver;

	/**
	 * Created in createCoreInterfaces after the core, because it needs the core's call manager.
	 * The remote-control and generic button listeners forward every press and release here, so it
	 * must exist before any button event arrives.
	 */
	PTTButtonStateMachine pttBSM;

	boolean pttButtonPressed = false;

	/**
	 * These start in the error condition. serverError is true and ERROR_BIT_NO_CONFIG is set, so
	 * the icon reads ERROR until a config is loaded (getConfig or setConfig clear the bit) and
	 * setServerError(false) is reported. displayFailureNotification decides whether those errors
	 * show at all.
	 */
	boolean serverError = true;
	int errorBits = ERROR_BIT_NO_CONFIG;
	boolean displayFailureNotification = true;

	/**
	 * Raw ConnectivityManager type and TelephonyManager subtype of the active network. The
	 * phone-state and connectivity listeners use them to tell whether the data link shares the
	 * radio with voice calls.
	 */
	private int networkType;
	private int networkSubtype;
	/**
	 * Core-side values produced by setNetworkType. lastNetworkType is returned through
	 * NetworkObserver.getNetworkType, and lastNetworkSpeedType is passed to voice.
	 * onSignalStrengthsChanged fills lastSignalStrength.
	 */
	private int lastNetworkSpeedType;
	private int lastNetworkType;
	private int lastSignalStrength;

	private ServiceNotification serviceNotification;

	/**
	 * Only the generic phone state listener updates this. With no device-specific receiver loaded,
	 * it stays CALL_STATE_IDLE whatever the phone does.
	 */
	private int genericPhoneCallState = TelephonyManager.CALL_STATE_IDLE;
	private PhoneStateReceiver phoneStateReceiver;
	
	/**
	 * Pending compose screen. storeComposeMessageContext saves it and resumeComposeMessageContext
	 * starts it once and then clears both fields. unregistered also clears them when the service
	 * goes away.
	 */
	private Intent composeMsgIntent;
	private Bundle composeMsgBundle;
	
	private ServiceIntent serviceIntent;
	private ServiceResources serviceResources;

	private RealJsonParser jsonParser;

	private boolean bgMessageNotified = false;
	private boolean bgCallNotified = false;

	/**
	 * destroyCore sets this before stopping the core. unregistered reads it to choose between
	 * tearing the service down with stopSelf and only refreshing the network status, and then
	 * resets it.
	 */
	private boolean timeToDie = false;

	private static final int MESSAGES_PER_PAGE = 20;

	private ServiceStates serviceStates;
	private Object uiState;
	private String bluetoothAddress = null;
	private String bluetoothName = null;
	private boolean isBluetoothConnected = false;
	CoreObserver observer;

	private String oauthUrl = null;
	private String oauthMethod = null;

	/**
	 * Hourly purge timer. purgeOldMessages cancels it first and schedules it again at the end, so
	 * at most one expiry is pending. It stays off while there is no config or purging is disabled.
	 */
	private final Util.Timer purgeOldMessagesTimeout = new Util.Timer() {
		@Override
		public void expired() {
			purgeOldMessages();
		}
	};

	/**
	 * Marks the service as running before anything else, so the flag is already set during the
	 * long setup. onStartCommand also calls this method directly when core is null. That repeats
	 * the whole setup: receivers are registered again and every adapter and the core are rebuilt.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		CoreServiceStates.running = true;
		Debugger.i(TAG, "onCreate");
		continueOnCreate();
	}

	/**
	 * Unregisters the receivers (each call tolerates a receiver that was never registered),
	 * releases voice and stops every timer run by util. util is the first thing continueOnCreate
	 * creates, so it exists here once onCreate has run.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Debugger.i(TAG, "onDestroy");

		unregisterReceivers();
		if (voice != null) {
			voice.cleanup(0);
		}
		util.stopAllTimers();
		CoreServiceStates.running = false;
	}

	public RealVoice getVoice() {
		return voice;
	}

	public int getNetworkSpeedType() {
		return lastNetworkSpeedType;
	}

	public ServiceStates getServiceStates() {
		return serviceStates;
	}

	public Main getCore() {
		return core;
	}

	public MessageManager getMessageManager() {
		return core.getMessageManager();
	}

	public CoreObserver getObserver() {
		return observer;
	}

	public RealUtil getUtil() {
		return util;
	}

	public PlatformInfo getPlatformInfo() {
		return platformInfo;
	}

	public MessageDatabase getMessageDb() {
		return messageDb;
	}
	public RecentsDatabase getRecentsDb() {
		return recentsDb;
	}
	public int getGenericPhoneCallState() {
		return genericPhoneCallState;
	}
	/**
	 * Passed to the core as platformInfo.platformId, and to the performance monitor when
	 * statistics are enabled.
	 */
	private static final int PLATFORM_ID = 0x7FFFFFFC;

	/**
	 * Setup order matters. util comes first because the debugger and AlarmReceiver use it, then
	 * the system receivers, then createCoreInterfaces, and only after that the optional service
	 * resources, notifier and service intent. The notifier is loaded after createCoreInterfaces
	 * because updateNotificationMessage reads network, which that method creates. Until then
	 * serviceNotification is null and every notification update returns at once.
	 */
	private void continueOnCreate() {
		final String debugDirectory = RealUtil.getDebugDirectoryName(this);
		util = new RealUtil(this, AlarmReceiver.class);
		AlarmReceiver.setUtil(util);

		Debugger.create(debugDirectory, new DebuggerObserver());

		Debugger.w(TAG, "ESCHAT: Starting Version " + getVersionName());
		Debugger.w(TAG, "ESCHAT: This is a " + Build.MANUFACTURER + " " + Build.MODEL);
		Debugger.w(TAG, "ESCHAT: package=" + getPackageName());
		Debugger.w(TAG, "ESCHAT: " + getApkInfoAsString());

		connectivityReceiver = new ConnectivityReceiver(this);
		registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		connectivityListener = new ConnectivityListener();
		connectivityReceiver.setListener(connectivityListener);

		// Optional plug-ins all load the same way: a class name is read from manifest meta-data,
		// the class is loaded by reflection and built with its public no-argument constructor. A
		// missing key skips the block. A missing class, a wrong type or a failing constructor
		// throws into the catch, which leaves the field null; later uses of this field check for
		// null.
		Debugger.i(TAG, "attempt to load generic phone state receiver");
		try {
			String psrClassName = getMetaDataString("genericPhoneStateReceiver");
			if (psrClassName != null) {
				Class<?> c = Class.forName(psrClassName);
				if (c != null) {
					genericPhoneStateReceiver = (GenericPhoneStateReceiver)c.getConstructor().newInstance();
					if (genericPhoneStateReceiver != null) {
						registerReceiver(genericPhoneStateReceiver, genericPhoneStateReceiver.getIntentFilter());
						genericPhoneStateListener = new RealGenericPhoneStateListener();
						genericPhoneStateReceiver.setListener(genericPhoneStateListener);
						Debugger.i(TAG, "registered generic phone state receiver");
					}
				}
			}
		} catch (Exception e) {
			// the generic phone state receiver is optional
		}

		// The built-in phone state receiver is always registered. The same listener is also
		// registered with TelephonyManager for signal-strength updates, which it stores for
		// NetworkObserver.getSignalStrength.
		phoneStateReceiver = new PhoneStateReceiver();
		registerReceiver(phoneStateReceiver, phoneStateReceiver.getIntentFilter());
		phoneStateListener = new RealPhoneStateListener();
		phoneStateReceiver.setListener(phoneStateListener);
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// Ringer mode changes reach setImplicitDndFromRingerMode through RingerModeListener,
		// except while a PTT call is active.
		ringerModeReceiver = new RingerModeReceiver();
		registerReceiver(ringerModeReceiver, new IntentFilter("android.media.RINGER_MODE_CHANGED"));
		ringerModeListener = new RingerModeListener();
		ringerModeReceiver.setListener(ringerModeListener);

		// Builds the config, voice, databases, network and core. It runs before the service
		// resources are loaded, so the software version string is first built with the application
		// name "Unknown" and is rebuilt below once the resources exist.
		createCoreInterfaces();

		Debugger.i(TAG, "attempt to load service resources");
		try {
			String srClassName = getMetaDataString("serviceResources");
			if (srClassName != null) {
				Class<?> c = Class.forName(srClassName);
				if (c != null) {
					serviceResources = (ServiceResources)c.getConstructor().newInstance();
					if (serviceResources != null) {
						serviceResources.setContext(this);
						// Rebuilds the version string in platformInfo now that the resources can
						// supply the application name.
						setSoftwareversionString();
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load service resources: ", e);
		}

		Debugger.i(TAG, "attempt to load service notifier");
		try {
			String snClassName = getMetaDataString("serviceNotification");
			if (snClassName != null) {
				Class<?> c = Class.forName(snClassName);
				if (c != null) {
					serviceNotification = (ServiceNotification)c.getConstructor().newInstance();
					if (serviceNotification != null) {
						serviceNotification.setCoreService(this);
						
						// First notification update after the notifier exists. Earlier updates
						// during setup were skipped because serviceNotification was still null.
						updateNotificationMessage();
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load service notifier", e);
		}

		Debugger.i(TAG, "attempt to load serviceIntent");
		try {
			String snClassName = getMetaDataString("serviceIntent");
			if (snClassName != null) {
				Class<?> c = Class.forName(snClassName);
				if (c != null) {
					serviceIntent = (ServiceIntent)c.getConstructor().newInstance();
					if (serviceIntent != null) {
						serviceIntent.setCoreService(this);
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load serviceIntent", e);
		}

	}

	/**
	 * Creates every adapter the core is built from, then the core itself, in dependency order.
	 * Config comes before voice because voice takes it. Observer and network come before
	 * createCore because Factory.createMain takes them. The core comes before pttBSM, which needs
	 * its call manager. KeyInvalidException from the voice privacy step, and any other exception
	 * outside the plug-in catches, leaves onCreate.
	 */
	private void createCoreInterfaces() {
		final String debugDirectory = RealUtil.getDebugDirectoryName(this);
		jsonParser = new RealJsonParser();
		// Loads the config from disk if a file exists. It may stay null on a first install, and
		// the uses below check for that.
		getConfig();
		platformInfo = new PlatformInfo();
		platformInfo.platformId = PLATFORM_ID;
		platformInfo.messageCacheEnabled = false;
		platformInfo.messagesPerPage = MESSAGES_PER_PAGE;
		platformInfo.messageManagerAllowedOnCall = false;
		platformInfo.locationOsDriven = getMetaDataBoolean("locationOsDriven");
		platformInfo.softwareVersion = 0;
		platformInfo.softwareVersionString = "Unknown";
		// Replaces the "Unknown"/0 defaults with the package version when package info is found.
		// If the lookup fails, the defaults stay.
		setSoftwareversionString();
		platformInfo.clientId = getMetaDataString("oauthClientId");
		// A stored provision URL takes precedence. When none is stored, the value PlatformInfo
		// already holds is kept.
		platformInfo.provisionUrl = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("provisionUrl", platformInfo.provisionUrl);
		
		db = new RealDb(this);
		pim =  new RealPim();


		Debugger.i(TAG, "create voice: " + config);
		voiceListener = new VoiceListener();
		// Meta-data may override the tone file names (see getToneFilenames). AudioSettingsReal
		// lets voice store in-call volumes in the service preferences.
		voice = new RealVoice(this, getToneFilenames(), new AudioSettingsReal(), util);
		voice.setConfig(config);
		voice.configChange();
		voice.setListener(voiceListener);
		// Sets implicitDnd from the current ringer mode. serviceStates does not exist yet, so the
		// updateCoreServiceStates call inside setImplicitDndEnabled does nothing here. The value
		// reaches serviceStates.silentMode when serviceStates is created below.
		setImplicitDndFromRingerMode(getVoice().getRingerMode());



		Debugger.i(TAG, "register media button");
		// Media button events arrive through RemoteControlReceiver. The listener and util are
		// handed to it through static setters, and the component name goes to voice.
		remoteControlReceiver = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());

		remoteControlListener = new RemoteControlListener();
		RemoteControlReceiver.registerListener(remoteControlListener);
		RemoteControlReceiver.setUtil(util);
		voice.setRemoteControlReceiver(remoteControlReceiver);





		// Up to four optional button sources are loaded the same way. Each gets its own
		// GenericButtonListener carrying that source's debounceEvents flag, and the flag is passed
		// to pttBSM on every press and release.
		Debugger.i(TAG, "attempt to load generic PTT button");
		try {
			String gpbClassName = getMetaDataString("genericPttButton");
			if (gpbClassName != null) {
				Class<?> c = Class.forName(gpbClassName);
				if (c != null) {
					genericPttButton = (GenericPttButton)c.getConstructor().newInstance();
					if (genericPttButton != null) {
						genericPttButton.registerListener(new GenericButtonListener(genericPttButton.debounceEvents()));
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load generic button receiver", e);
		}

		Debugger.i(TAG, "attempt to load generic button receiver");
		try {
			String gbrClassName = getMetaDataString("genericButtonReceiver");
			if (gbrClassName != null) {
				Class<?> c = Class.forName(gbrClassName);
				if (c != null) {
					genericButtonReceiver = (GenericButtonReceiver)c.getConstructor().newInstance();
					if (genericButtonReceiver != null) {
						registerReceiver(genericButtonReceiver, genericButtonReceiver.getIntentFilter());
						genericButtonReceiver.registerListener(new GenericButtonListener(genericButtonReceiver.debounceEvents()));
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load generic button receiver", e);
		}

		Debugger.i(TAG, "attempt to load generic bluetooth button");
		try {
			String gbbClassName = getMetaDataString("genericBluetoothButton");
			if (gbbClassName != null) {
				Class<?> c = Class.forName(gbbClassName);
				if (c != null) {
					genericBluetoothButton = (GenericBluetoothButton)c.getConstructor().newInstance();
					if (genericBluetoothButton != null) {
						genericBluetoothButton.setContext(this);
						genericBluetoothButton.registerListener(new GenericButtonListener(genericBluetoothButton.debounceEvents()));
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load generic bluetooth button", e);
		}

		try {
			String gbrClassName = getMetaDataString("genericButtonReceiver2");
			if (gbrClassName != null) {
				Debugger.i(TAG, "attempt to load generic button receiver");
				Class<?> c = Class.forName(gbrClassName);
				if (c != null) {
					genericButtonReceiver2 = (GenericButtonReceiver)c.getConstructor().newInstance();
					if (genericButtonReceiver2 != null) {
						registerReceiver(genericButtonReceiver2, genericButtonReceiver2.getIntentFilter());
						genericButtonReceiver2.registerListener(new GenericButtonListener(genericButtonReceiver2.debounceEvents()));
					}
				}
			}
		} catch (Exception e) {
			Debugger.e(TAG, "Failed to load Kyocera button receiver", e);
		}

		// The performance monitor is created here, but processFeatureKeysAndSettings enables or
		// disables it according to the config.
		perfMon = new RealPerfMon(debugDirectory, new RealPerfMonObserver());


		// Initial states: user DND comes from the stored preference, and silent mode comes from
		// implicitDnd only when the config allows DND. updateCoreServiceStates recomputes both on
		// every later change.
		serviceStates = new ServiceStates();
		serviceStates.dndMode = getUserDndEnabled();
		serviceStates.silentMode = ((getConfig() != null && getConfig().featureKeys[FeatureKey.FK_ALLOW_DND]) ? getImplicitDndEnabled() : false);
		// Order matters here. The location mode preference sets serviceStates.location, and then
		// duty mode sets userLocationState. At start, the user location state therefore follows
		// duty mode, not the stored location mode.
		initLocationModeFromPrefs();
		initDutyModeFromPrefs();

		// With voice privacy on, the native library is loaded and a key must be loaded or
		// generated. If that fails, KeyInvalidException leaves onCreate and the service does not
		// come up without a key.
		boolean useVoicePrivacy = getMetaDataBoolean("useVoicePrivacy");
		if (useVoicePrivacy) {
			Debugger.e(TAG, "using voice privacy");
			System.loadLibrary("jnivp");
			vp = new RealVoicePrivacy();
			if(!loadKey()){
				Debugger.e(TAG, "Failed to load/generate ECDSA key. Die");
				throw new KeyInvalidException("Failed to generate key pair");
			}
		}
		// The message database reports count changes through MessageDbListener, which passes them
		// to the observer.
		messageDb = new MessageDatabase(this);
		messageDbListener = new MessageDbListener();
		messageDb.registerListener(messageDbListener);

		recentsDb = new RecentsDatabase(this);

		observer = new CoreObserver(this);


		// A SocketException from RealNetwork is printed and creation goes on, leaving network and
		// networkObserver unset.
		try {
			createNetwork();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// Posts the initial message counts. On first creation serviceNotification is still null
		// here, because the notifier is loaded later in continueOnCreate, so this only acts when a
		// notifier remains from an earlier run.
		messageNotifyInit();

		// The core is created last because Factory.createMain takes the observer, database,
		// network, PIM, util, voice and voice-privacy adapters built above.
		createCore();
		pttBSM = new PTTButtonStateMachine(this, core.getCallManager(), voice);
		pttBSM.setListener(new PttButtonStateChangeListener());
		observer.setPttBsm(pttBSM);

	}

	/**
	 * NetworkObserver.registerListener stores whatever listener it receives as
	 * coreNetworkListener. The connectivity and phone-state listeners call that listener to report
	 * the link going down or up.
	 */
	private void createNetwork() throws SocketException {
		Debugger.i(TAG,"LMR: createNetwork: ");
		network = new RealNetwork();
		networkObserver = new NetworkObserver();
		network.registerObserver(networkObserver);
	}

	/**
	 * Registers the observer for the core and for each of its four managers, so call, list,
	 * location and message events all reach CoreObserver.
	 */
	protected void createCore() {
		core = Factory.createMain(observer, db, network, pim, util, voice, vp, jsonParser, 1);
		core.registerObserver(observer);
		core.getCallManager().registerObserver(observer.getCallManagerObserver());
		core.getListManager().registerObserver(observer.getListManagerObserver());
		core.getLocationManager().registerObserver(observer.getLocationManagerObserver());
		core.getMessageManager().registerObserver(observer.getMessageManagerObserver());
	}

	/**
	 * Recomputes location handling on the handler's thread, so callers return before the work runs
	 * and successive calls run in order. Example: reporting on, map off and user location off
	 * stops any RealLocation and registers null with the core. Reporting on with user location on
	 * creates a RealLocation if needed and registers it.
	 */
	protected void createLocation() {

		
		handler.post(new Runnable() {

			@Override
			public void run() {

				// Everything below needs four things: location support according to the observer,
				// a config with reporting or map enabled, and a location service that is both
				// available and enabled. If any of them fails, an existing RealLocation is stopped
				// and dropped.
				if (observer.locationSupported && config != null && (config.featureKeys[FeatureKey.FK_REPORT_LOCATION] || config.featureKeys[FeatureKey.FK_SHOW_MAP]) && RealLocation.isLocationAvailable(CoreService.this) && RealLocation.isLocationEnabled(CoreService.this)) {

					// A RealLocation is kept when reporting is on with user location on, or when
					// the map feature is on. In all other cases it is stopped and released.
					if (config.featureKeys[FeatureKey.FK_REPORT_LOCATION] && userLocationState == Protocol.LOCATION_SERVICE_STATE_ON || config.featureKeys[FeatureKey.FK_SHOW_MAP]) {
						if (location == null) {
							Debugger.i(TAG, "create real location");
							location = new RealLocation(CoreService.this, util);
							location.setServiceListener(new LocationListener());

						}
					}
					else {
						if (location != null) {
							Debugger.i(TAG, "destroy real location");
							core.registerLocation(null);
							location.realStop();
							location = null;
						}
					}


					// Registration with the core is separate from keeping the object. The map
					// feature alone keeps a RealLocation alive without the core receiving its
					// positions.
					if (config.featureKeys[FeatureKey.FK_REPORT_LOCATION] && userLocationState == Protocol.LOCATION_SERVICE_STATE_ON) {
						Debugger.i(TAG, "register location with core");
						core.registerLocation(location);
					}
					else {
						Debugger.i(TAG, "deregister location with core");
						core.registerLocation(null);
					}

					if ((!config.featureKeys[FeatureKey.FK_REPORT_LOCATION] || userLocationState == Protocol.LOCATION_SERVICE_STATE_OFF) && config.featureKeys[FeatureKey.FK_SHOW_MAP]) {
						Debugger.i(TAG, "stop updating core location");
						location.getCurrentLocation(true);
					}
					
				}
				else {
					// With no RealLocation but the features enabled, the only step left is to log
					// when the location service is not available.
					if (location != null) {
						Debugger.i(TAG, "destroy real location");
						if (core != null) {
							core.registerLocation(null);
						}
						location.realStop();
						location = null;
					}
					else {
						if (observer.locationSupported && config != null && (config.featureKeys[FeatureKey.FK_REPORT_LOCATION] || config.featureKeys[FeatureKey.FK_SHOW_MAP])) {
							boolean ret = RealLocation.isLocationAvailable(CoreService.this);
							if (!ret) {
								Debugger.e(TAG, "GooglePlayServices returned " + ret);
							}
						}
					}
				}
			}

		});


	}

	/**
	 * Starts the core without an activation code. There are three outcomes. With no config, no
	 * provision config and auto-provisioning allowed in meta-data, the core is activated with the
	 * upper-case device serial. With a config or a provision config, doRegister runs. Otherwise
	 * nothing happens, and the core stays stopped until startCore with a code or
	 * startCoreWithProvisionConfig is called.
	 */
	@SuppressLint("DefaultLocale")
	protected void startCore() {
		Debugger.i(TAG, "startCore");
		state = CsState.SOFTARE_VALID;

		// Voice must finish initializing before the core can start.
		if (voice != null) {
			voice.waitInit();
		}
		if (config == null) {
			getConfig();
		}


		if ((config == null) &&
				(getMetaDataBoolean("autoProvisionWithSerialNumber")) &&
				(getProvisionConfig() == null)) {
			// No configuration at all: the client allows auto-provisioning with the serial number
			String serialNumber = getSerialNumber();
			Debugger.i(TAG, "Do auto provision with serial number: " + serialNumber);
			core.provisionActivate(serialNumber, platformInfo, serviceStates);
		} else if (config != null || getProvisionConfig() != null) {
			doRegister();
		}
	}

	// Starts the core with an activation code; a code that matches the device serial number
	// (optionally after a one-character prefix) is not stored as activation code
	public void startCore(String activationCode) {
		Debugger.i(TAG, "startCore with activationCode");
		state = CsState.SOFTARE_VALID;

		if (voice != null) {
			voice.waitInit();
		}
		if (config == null) {
			getConfig();
		}
		String sn = getSerialNumber();
		// getSerialNumber returns upper case, while the code is compared as given. Example: with
		// serial ABC123, the code ABC123 or XABC123 removes the stored activation code. The code
		// abc123 does not match, so setActivationCode stores it upper-cased.
		if (activationCode.equals(sn) || activationCode.substring(1).equals(sn)) {
			Debugger.i(TAG, "This device uses serial number instead of activation code.");
			setActivationCode(null);
		} else {
			setActivationCode(activationCode);
		}
		// Reads the provisionConfig field directly instead of calling getProvisionConfig. A
		// provision file that has not been read yet therefore counts as absent here, and
		// activation is requested.
		if ((config == null) && (provisionConfig == null)) {
			core.provisionActivate(activationCode, platformInfo, serviceStates);
		} else {
			doRegister();
		}
	}

	// Registers using the provision config only; the regular config is dropped
	public void startCoreWithProvisionConfig() {
		Debugger.i(TAG, "startCore with provisionConfig");
		state = CsState.SOFTARE_VALID;

		if (voice != null) {
			voice.waitInit();
		}
		// Only the in-memory config is cleared; the JSON file remains, so the next getConfig()
		// loads it again. doRegister reads the provision config from its file when the field is
		// not set yet.
		config = null;
		doRegister();
	}

	

	/**
	 * Requests a non-final stop only when the core is running. core must be non-null.
	 */
	protected void stopCore() {
		Debugger.i(TAG, "stopCore");
		if (core.isRunning()) {
			core.stop(false);
		}
	}

	/**
	 * Tears the session down. The error state goes back to its start values (server error, no
	 * config), all notifications are cancelled and voice is released before the core is stopped.
	 * timeToDie records whether unregistered should then stop the service.
	 */
	protected void destroyCore(boolean die) {
		Debugger.i(TAG, "destroyCore, die=" + die);
		serverError = true;
		errorBits = ERROR_BIT_NO_CONFIG;
		cancelNotifications();
		timeToDie = die;
		if (voice != null) {
			voice.cleanup(0);
		}


		if (core != null && core.isRunning()) {
			final int state = core.getSessionState();
			// Session states IDLE to LIST_SYNC go through core.stop(true). In every other state,
			// and when the core is not running, unregistered() runs at once. timeToDie is set
			// above, so whichever path reaches unregistered() tears the service down when die is
			// true.
			if (state == SessionState.IDLE ||
					state == SessionState.PRESENCE ||
					state == SessionState.GROUP_PRESENCE ||
					state == SessionState.UPDATE ||
					state == SessionState.LIST_SYNC) {
				core.stop(true);
			} else {
				unregistered();
			}
		} else {
			unregistered();
		}
		// The core reference is dropped only after the stop has been requested, and onStartCommand
		// rebuilds it through onCreate. observer.reset runs in both cases.
		if (die) {
			core = null;
		}
		observer.reset();
	}

	/**
	 * Reads the network type from the active network before starting, so voice and NetworkObserver
	 * see the current type when the core connects. A loaded config takes precedence over the
	 * provision config, which is read from its file if needed. With neither, nothing starts.
	 * Feature processing does nothing without a config.
	 */
	private void doRegister() {
		Debugger.i(TAG, "doRegister");
		processFeatureKeysAndSettings();

		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null) {
			setNetworkType(networkInfo.getType(), networkInfo.getSubtype());
		}

		if (config != null) {
			core.start(config, platformInfo, serviceStates);
		} else if (getProvisionConfig() != null) {
			core.startWithProvisionConfig(provisionConfig, platformInfo, serviceStates);
		}
	}

	/**
	 * Applies a loaded config to the adapters. Returns false without a config and true otherwise.
	 * It needs the core (for perfMon registration) and serviceStates (for duty mode). It runs on
	 * every register and every setConfig, so each step must be safe to repeat.
	 */
	public boolean processFeatureKeysAndSettings() {
		if (config == null) {
			return false;
		}
		if (messageDb != null) {
			messageDb.setUsername(config != null ? config.username : null);
		}
		if (perfMon != null) {
			// With statistics on, the monitor uploads every 10 * 60 * 1000 = 600,000 ms and is
			// registered with the core. Otherwise it is disabled and the core receives null.
			if (config.featureKeys[FeatureKey.FK_ENABLE_PM_STATS]) {
				perfMon.setEnabled(true);
				perfMon.setUsername(config.username);
				perfMon.setServerUrl(config.serverUrl);
				perfMon.setSoftwareVersion(platformInfo.softwareVersionString);
				perfMon.setPlatformId(platformInfo.platformId);
				perfMon.setUploadPeriod(10 * 60 * 1000L);

				core.registerPerfMon(perfMon);
			} else {
				perfMon.setEnabled(false);
				core.registerPerfMon(null);
			}
		}

		if (config.featureKeys[FeatureKey.FK_REPORT_LOCATION] || config.featureKeys[FeatureKey.FK_SHOW_MAP]) {
			createLocation();
		}

		// When the config does not allow DND, disableDnd(true) clears user DND, implicit DND and
		// every contact and group DND in the core.
		if (config.featureKeys[FeatureKey.FK_ALLOW_DND] && getVoice() != null) {
			setImplicitDndFromRingerMode(getVoice().getRingerMode());
		} else {
			disableDnd(true);
		}

		// Headset type, Bluetooth button, duty mode and display name are applied last, after DND.
		RemoteControlReceiver.setHeadsetType(config != null ? config.headsetSoundProfile.headsetType.use : Configuration.HEADSET_TYPE_DEFAULT);
		doGenericBluetoothButtonConnect();

		setDefaultDutyMode();

		setConfigAmr(config);

		return true;
	}

	///////////////////////////////////////////////////////////////////////////////
	// DND
	///////////////////////////////////////////////////////////////////////////////
	protected boolean getUserDndEnabled() {
		// User DND is stored in the service preference file, not in the default preferences that
		// hold the user settings.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getBoolean("dnd", false);
	}
	// actually sets the preference without updating the service states
	protected void setUserDndEnabledPref(boolean dnd) {
		Debugger.i(TAG, "setUserDnd " + dnd);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dnd", dnd);
		editor.commit();
	}
	/**
	 * Stores the preference, then sends the service states to the core.
	 */
	protected void setUserDndEnabled(boolean dnd) {
		setUserDndEnabledPref(dnd);
		updateCoreServiceStates(true);
	}

	protected boolean getImplicitDndEnabled() {
		return implicitDnd;
	}
	protected void setImplicitDndEnabled(boolean dnd) {
		implicitDnd = dnd;
		updateCoreServiceStates(true);
	}

	/**
	 * Implicit DND is true only when the config allows DND and either the ringer is on vibrate
	 * with activateDndInVibrateMode or on silent with activateDndInSilentMode. A normal ringer, no
	 * config or DND not allowed all give false. Example: ringer silent, option on and implicitDnd
	 * false before, so setImplicitDndEnabled(true) runs and states are sent. Without a change
	 * nothing is sent.
	 */
	protected void setImplicitDndFromRingerMode(int ringerMode) {
		boolean oldImplicitDnd = implicitDnd;
		boolean newImplicitDnd = false;
		Debugger.i(TAG, "setImplicitDnd: old=" + oldImplicitDnd + ", RM=" + ringerMode);
		if (getConfig() != null) {
			if(getConfig().featureKeys[FeatureKey.FK_ALLOW_DND]) {
				if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					if (config != null && config.activateDndInVibrateMode.use) {
						Debugger.i(TAG, "setImplictDndOn");
						newImplicitDnd = true;
					}
				} else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
					if (config != null && config.activateDndInSilentMode.use) {
						Debugger.i(TAG, "setImplictDndOn");
						newImplicitDnd = true;
					}
				}
			}
		}

		if (oldImplicitDnd != newImplicitDnd) {
			setImplicitDndEnabled(newImplicitDnd);
		}
	}

	protected void disableImplicitDnd() {
		Debugger.i(TAG, "disableImplicitDnd: old=" + implicitDnd);
		if (implicitDnd) {
			setImplicitDndEnabled(false);
		}
	}

	/**
	 * Stores the mode, copies it into serviceStates, derives the user location state, recomputes
	 * location and sends the states. serviceStates must already exist.
	 */
	protected void setDutyMode(int mode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("dutyMode", mode);
		editor.commit();
		serviceStates.dutyMode = mode;
		// Duty mode ON turns user location on; any other value turns it off.
		if (mode == Protocol.DUTY_MODE_SERVICE_STATE_ON) {
			userLocationState = Protocol.LOCATION_SERVICE_STATE_ON;
		}
		else {
			userLocationState = Protocol.LOCATION_SERVICE_STATE_OFF;
		}
		createLocation();
		updateCoreServiceStates(true);
	}

	/**
	 * Runs on every config application through processFeatureKeysAndSettings. A stored non-ON duty
	 * mode therefore survives only while FK_FORCE_DUTY_MODE is set. config must be loaded.
	 */
	private void setDefaultDutyMode() {
		// Without FK_FORCE_DUTY_MODE, duty mode is forced to ON and persisted.
		if (!config.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE]) {
			setDutyMode(Protocol.DUTY_MODE_SERVICE_STATE_ON);
		}
		else {
			updateNotificationMessage();
		}
	}

	/**
	 * Duty mode defaults to ON when nothing is stored, and the user location state follows it.
	 */
	private void initDutyModeFromPrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		serviceStates.dutyMode = settings.getInt("dutyMode", Protocol.DUTY_MODE_SERVICE_STATE_ON);
		if (serviceStates.dutyMode == Protocol.DUTY_MODE_SERVICE_STATE_ON) {
			userLocationState = Protocol.LOCATION_SERVICE_STATE_ON;
		}
		else {
			userLocationState = Protocol.LOCATION_SERVICE_STATE_OFF;
		}
	}

	protected int getDutyMode() {
		return serviceStates.dutyMode;
	}

	/**
	 * Sets the user location state directly and leaves duty mode alone. A later setDutyMode, or a
	 * restart through initDutyModeFromPrefs, derives the state from duty mode again.
	 */
	protected void setLocationMode(int mode) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("locationMode", mode);
		editor.commit();
		userLocationState = mode;
		createLocation();
		updateCoreServiceStates(true);
	}

	/**
	 * Only sets the first value of serviceStates.location. On the next update,
	 * updateCoreServiceStates overwrites it with userLocationState or OFF.
	 */
	private void initLocationModeFromPrefs() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		serviceStates.location = settings.getInt("locationMode", Protocol.LOCATION_SERVICE_STATE_ON);
	}

	protected int getLocationMode() {
		return userLocationState;
	}

	private void setConfigBuildNumber(int number) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("configBuildNumber", number);
		editor.commit();
	}
	/**
	 * Returns -1 when nothing is stored, which differs from any build number read from the package
	 * and so makes getConfig reset the tokens.
	 */
	private int getConfigBuildNumber() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getInt("configBuildNumber", -1);
	}

	private void setSoftwareUpdateNotifyVersion(int version) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putInt("softwareUpdateNotifyVersion", version);
		editor.commit();
	}
	/**
	 * Highest non-fatal update version already announced, or 0 when nothing is stored.
	 */
	int getSoftwareUpdateNotifyVersion() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getInt("softwareUpdateNotifyVersion", 0);
	}


	public void setCall(Call call) {
		this.call = call;
	}



	/**
	 * Pages start at 1. With 20 per page from platformInfo, page 1 returns messages 0 to 19 and
	 * page 3 starts at 40.
	 */
	protected MessageMetaData[] getMessageList(int page) {
		int begin = (page - 1) * platformInfo.messagesPerPage;
		int count = platformInfo.messagesPerPage;

		return messageDb.getMessageMetaData(begin, count);

	}

	protected void statusMessage(final int mid, final int status) {
		// The message manager is told first and the local database second. getMessageManager reads
		// the core, so core must exist.
		getMessageManager().statusMessage(mid, status);
		// Status DELETED deletes the local copy after the message manager is told; purgeOldMessages
		// relies on this.
		if (status == MessageMetaData.Status.DELETED) {
			messageDb.deleteMessage(mid);
		}
		else messageDb.statusMessage(mid, status);
	}

	/**
	 * Recomputes the DND, silent and location fields and decides whether the core must be told. An
	 * active emergency call forces both DND flags off. A location change forces a send even if the
	 * caller passed false. Example: user location ON, provider disabled and serviceStates.location
	 * ON gives OFF and send true. With something to send and a core, the states go to the core;
	 * otherwise only the observer is told.
	 */
	private void updateCoreServiceStates(boolean send) {
		if (serviceStates != null) {
			final boolean emergencyCallActive = isEmergencyCallActive();
			serviceStates.dndMode = (emergencyCallActive ? false : getUserDndEnabled());
			serviceStates.silentMode = (getConfig() != null && getConfig().featureKeys[FeatureKey.FK_ALLOW_DND] && !emergencyCallActive ? getImplicitDndEnabled() : false);
			Debugger.i(TAG, "updateCoreServiceStates: dnd: " + serviceStates.dndMode + ", " + serviceStates.silentMode + ", " + emergencyCallActive);

			final boolean locationEnabled = RealLocation.isLocationEnabled(this);
			Debugger.i(TAG, "location provider state: " + serviceStates.location);
			if (locationEnabled) {
				if (serviceStates.location != userLocationState) {
					send = true;
				}
				Debugger.i(TAG, "location provider on: " + send);
				serviceStates.location = userLocationState;
			}
			else {
				if (serviceStates.location != Protocol.LOCATION_SERVICE_STATE_OFF) {
					send = true;
				}
				Debugger.i(TAG, "location provider off: " + send);
				serviceStates.location = Protocol.LOCATION_SERVICE_STATE_OFF;
			}

			updateNotificationMessage();

			if (send && core != null) {
				core.updateServiceStates();
				// After a send, location is registered again when FK_REPORT_LOCATION is on and
				// either user location is on or FK_FORCE_DUTY_MODE and FK_ALLOW_LOCATION_DISABLE
				// are both off. config is dereferenced here, so a send with a core present needs a
				// loaded config.
				if ((!config.featureKeys[FeatureKey.FK_FORCE_DUTY_MODE] &&
						!config.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE]) || userLocationState != Protocol.LOCATION_SERVICE_STATE_OFF) {
					if (config.featureKeys[FeatureKey.FK_REPORT_LOCATION]) {
						Debugger.i(TAG, "updateCoreServiceStates: registerLocation");
						core.registerLocation(location);
					}
				}
			} else if (observer != null) {
				observer.serviceStateUpdate();
			}
		}
	}


	/**
	 * Lazily loads the config and caches it, so later calls return the cached object without
	 * reading disk. It tries the JSON file first, then the legacy file. A legacy config pulls in
	 * the user settings and zeroes both tokens to force a config update. Every load then
	 * normalizes the headset type, applies the display name, checks the build number, logs the
	 * config and clears the no-config bit. Returns null when no file could be read.
	 */
	public Configuration getConfig() {
		if (config == null) {
			readConfigJson();
			if (config == null) {
				readConfigOld();
				if (config != null) {
					Debugger.i(TAG, "Read in old style config. Force config update");
					// config is already set at this point, so the getConfig call inside
					// updateConfigFromSettings returns it instead of loading again.
					updateConfigFromSettings();
					config.userToken = 0;
					config.globalToken = 0;
				}
			}

			if (config != null) {
				normalizeHeadsetType(config);
				setConfigAmr(config);

				// A config stored by a different app build has both tokens zeroed. Example: stored
				// build number -1 (never written) against app build 412 is a mismatch and forces
				// an update.
				int configVersion = getConfigBuildNumber();
				int appVersion = getBuildNumber();
				if (configVersion != appVersion) {
					Debugger.w(TAG, "Version number mismatch. Force config update. " + configVersion + " != " + appVersion);
					config.userToken = 0;
					config.globalToken = 0;
					// When the stored build number is below 300, a non-empty defaultCallee
					// preference is copied into the config with version 1 and shown, and the JSON
					// file is written again.
					if (configVersion < 300) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
						String callee = null;
						if (settings != null) {
							callee = settings.getString("defaultCallee", null);
						}
						if (callee != null && !callee.equals("")) {
							Debugger.w(TAG, "Set defaultCallee in config to " + callee);
							config.defaultCallee.version = 1;
							config.defaultCallee.show = true;
							config.defaultCallee.use = callee;
							String json = jsonParser.getConfigurationParser().asJsonString(config);
							writeConfig(CONFIG_FILE_JSON, json);
						}
					}
				}
				printConfig();

				// Loading a config clears the no-config bit, and deleteConfig sets it again.
				updateErrorBits(0, ERROR_BIT_NO_CONFIG);
				updateNotificationMessage();
			}
		}
		return config;
	}


	/**
	 * Merges an incoming configuration into the held config and stores it. FK_SEND_DEBUG_LOG is
	 * cleared in the incoming object before the merge, and the debug report then runs on a new
	 * thread. If no config is loaded, an empty one is created first. After that the held object
	 * keeps its identity while copyWithVersionCompare updates its contents.
	 */
	public void setConfig(Configuration configuration) {
		if (configuration != null && configuration.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG]) {
			Debugger.w(TAG, "Got FK_SEND_DEBUG_LOG. Doing email support");
			configuration.featureKeys[FeatureKey.FK_SEND_DEBUG_LOG] = false;
			// The report (debug text plus zipped log files) is built on its own thread and passed
			// to core.emailSupport. getDebugZip may return null, and that null is passed on
			// unchanged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final Configuration conf = getConfig();
					String serverName = getEnterpriseServerName();
					if (serverName == null) {
						serverName = "UNKNOWN";
					}
					String phoneNumber = getMobileNumber();
					if (phoneNumber == null) {
						phoneNumber = "UNKNOWN";
					}
					final String subject = (serviceResources != null ? serviceResources.getDebugSubject() : "Unknown Android Debug: ") +
							(conf != null ? conf.username + "@" + serverName : "Unconfigured: Phone Number: " + phoneNumber);
					String mesg = getDebugInformation();
					mesg = "Subject: " + subject +"\nMessage: " + "Auto-generated by FK_SEND_DEBUG_LOG\n" + mesg;
					byte[] debugZip = getDebugZip(mesg);
					core.emailSupport(debugZip);
				}
			}).start();
		}

		if (config == null) {
			config = new Configuration();
		}
		// Below API 14, Bluetooth is turned off in the held config before the merge.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			config.allowBluetooth.use = false;
		}
		normalizeHeadsetType(config);
		setConfigAmr(configuration);

		config.copyWithVersionCompare(configuration);
		updateSettingsFromConfig();

		if (voice != null) {
			voice.setConfig(config);
			voice.configChange();
		}
		String json = jsonParser.getConfigurationParser().asJsonString(config);
		// The build number is recorded only after a successful write. If the write fails, the old
		// number stays, and the next load from disk sees a mismatch and zeroes the tokens.
		if (writeConfig(CONFIG_FILE_JSON, json) == true) {
			setConfigBuildNumber(getBuildNumber());
		}

		// The merged config is then applied to the adapters, and the no-config bit is cleared.
		processFeatureKeysAndSettings();
		updateErrorBits(0, ERROR_BIT_NO_CONFIG);
		updateNotificationMessage();
	}
	public boolean wasConfigUpdated() {
		return observer.wasConfigUpdated();
	}

	/**
	 * Kept in memory and written to its JSON file; the result of the write is not checked.
	 */
	public void setProvisionConfig(Configuration.ProvisionInfo provisionConfig) {
		this.provisionConfig = provisionConfig;
		String json = jsonParser.getConfigurationParser().asJsonString(provisionConfig);
		writeConfig(PROVISION_CONFIG_FILE_JSON, json);
	}


	/**
	 * Reads the file when no provision config is held. A missing or unreadable file leaves null,
	 * so each call tries the file again.
	 */
	Configuration.ProvisionInfo getProvisionConfig() {
		if (provisionConfig == null) {
			readProvisionConfig();
		}
		return provisionConfig;
	}
	/**
	 * Lines are joined without separators before parsing. Any exception, including a missing file,
	 * is logged and results in null.
	 */
	private void readProvisionConfig() {
		provisionConfig = null;
		try {
			InputStream fis = null;
			fis = openFileInput(PROVISION_CONFIG_FILE_JSON);
			if (fis != null ) {

				InputStreamReader inputStreamReader = new InputStreamReader(fis);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String receiveString = "";
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				fis.close();
				String ret = stringBuilder.toString();
				Debugger.i(TAG, "ProvisionConfigJSON: " + ret);
				provisionConfig = jsonParser.getConfigurationParser().parseProvisionConfigFile(ret);
			}
		}
		catch (Exception e) {
			Debugger.e(TAG, "error reading config file: " + e.toString());
			provisionConfig = null;
		}
	}




	/**
	 * openFileInput throws FileNotFoundException when the file does not exist. The catch turns
	 * that into a null config and an error log entry.
	 */
	private void readConfigJson() {
		try {
			InputStream fis = null;
			fis = openFileInput(CONFIG_FILE_JSON);
			if (fis != null ) {

				InputStreamReader inputStreamReader = new InputStreamReader(fis);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String receiveString = "";
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}

				fis.close();
				String ret = stringBuilder.toString();
				Debugger.i(TAG, "ConfigJSON: " + ret);
				config = jsonParser.getConfigurationParser().parseConfigurationFile(ret);				
			}
		}
		catch (Exception e) {
			Debugger.e(TAG, "error reading config file: " + e.toString());
			config = null;
		}
	}

	/**
	 * The file is opened twice because the first parse consumes the stream. The current format is
	 * tried first, and the old reader-based format when that returns null. A missing file is
	 * logged at info level and other failures print a stack trace; both leave config null.
	 */
	private void readConfigOld() {
		Debugger.i(TAG, "readConfig");
		try {
			FileInputStream fis = openFileInput(CONFIG_FILE);
			config = ConfigInfo.parse(fis);
			fis.close();
			if (config == null) {
				Debugger.e(TAG, "no config. try to read old format");
				fis = openFileInput(CONFIG_FILE);
				config = ConfigInfo.parseOld(new InputStreamReader(fis));
				fis.close();
			}
			if (config != null) {
				if (config.certificate != null) {
					Debugger.i(TAG, "certificate: " + Helpers.toHexString(config.certificate.getBytes()));
				}
				if (config.certBundle != null) {
					Debugger.i(TAG, "certBundle: " + Helpers.toHexString(config.certBundle.getBytes()));
				}
			}
		} catch (FileNotFoundException e) {
			Debugger.i(TAG, "config file does not exist");
			config = null;
		} catch (Exception e) {
			e.printStackTrace();
			config = null;
		}
	}
	private void printConfig() {
		Debugger.i(TAG, "printConfig (ConfigBuildNumber: " + getConfigBuildNumber() + ")");
		if (config != null) {
			Debugger.i(TAG, "username: " + config.username);
			Debugger.i(TAG, "userToken: " + config.userToken);
			Debugger.i(TAG, "serverName: " + config.serverName);
			Debugger.i(TAG, "serverPort: " + config.serverPort);
			Debugger.i(TAG, "serverUrl: " + config.serverUrl);
			Debugger.i(TAG, "globalToken: " + config.globalToken);
			Debugger.i(TAG, "certBundle: " + config.certBundle);
			Debugger.i(TAG, "callPriority: " + (config.callPriority != null ? config.callPriority : "null"));
			for(int i = 0; i < FeatureKey.NUM_FEATURE_KEYS; i++)
				Debugger.i(TAG, "FeatureKey[" + i + "] " + FeatureKey.getName(i) + ": " + config.featureKeys[i]);

			for(int i = 0; i < FeatureKeyString.NUM_FEATURE_KEYS; i++)
				Debugger.i(TAG, "FeatureKeyString[" + i + "] " +  FeatureKeyString.getName(i) + ": " + config.featureKeyStrings[i]);

			for(int i = 0; i < FeatureKeyInt.NUM_FEATURE_KEYS; i++)
				Debugger.i(TAG, "FeatureKeyInt[" + i + "] " + FeatureKeyInt.getName(i) + ": " + config.featureKeyInts[i]);
		}
	}
	/**
	 * openFileOutput in MODE_PRIVATE replaces the earlier content of the file. Returns true after
	 * flush and close, and false after logging any exception.
	 */
	private boolean writeConfig(String fileName, String json) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(fileName, MODE_PRIVATE));
			Debugger.i(TAG, "writeConfig " + fileName + "=" + json);
			outputStreamWriter.write(json);
			outputStreamWriter.flush();
			outputStreamWriter.close();
			return true;
		}
		catch (Exception e) {
			Debugger.e(TAG, "writeConfig failure");
			Debugger.exception(e);
			return false;
		}
	}


	/**
	 * The provision config (file and field, but not the key file) is removed only when a config is
	 * loaded and has no oauthConfig. Then both config files are deleted, the message database
	 * loses its user name, the no-config bit is set and failure display is turned back on. With
	 * config null, purgeOldMessages stops rescheduling itself.
	 */
	protected void deleteConfig() {
		if (config != null && config.oauthConfig == null) {
			deleteProvisionConfig(false);
		}
		config = null;
		deleteFile(CONFIG_FILE);
		deleteFile(CONFIG_FILE_JSON);
		messageDb.setUsername(null);

		updateErrorBits(ERROR_BIT_NO_CONFIG, 0);
		displayFailureNotification = true;
		updateNotificationMessage();
	}

	/**
	 * The key file is deleted only on request, so a later loadKey still finds the existing key
	 * unless deleteKeyFile was true.
	 */
	protected void deleteProvisionConfig(boolean deleteKeyFile) {
		Debugger.i(TAG, "deleteProvisionConfig");

		provisionConfig = null;
		deleteFile(PROVISION_CONFIG_FILE_JSON);
		if (deleteKeyFile) {
			deleteFile(KEY_FILE);
		}
	}

	protected void resetDb() {
		if (db != null) {db.reset();}
	}
	// The enterprise server name is the first path segment of the server URL
	public String getEnterpriseServerName() {
		String name = null;
		if (config != null) {
			name = config.serverName;
			String url = config.serverUrl;
			if (url != null) {
				int index = url.indexOf('/', 8);
				if (index > 0) {
					int nextIndex = url.indexOf('/', index + 1);
					if (nextIndex > 0) {
						name = url.substring(index + 1, nextIndex);
					}
				}
			}
		}
		return name;
	}
	/**
	 * Loads the key from KEY_FILE. If that throws or returns false, a new key is generated and
	 * written over the same file. Returns true if either step succeeds. Returns false when there
	 * is no voice privacy object or both steps fail, which makes createCoreInterfaces throw.
	 */
	private boolean loadKey(){
		if(vp!=null){
			Debugger.i(TAG, "load vp key");
			boolean keyload = false;
			try{
				keyload = vp.loadKey(openFileInput(KEY_FILE));
			}
			catch(Exception e){
				Debugger.e(TAG, "Failed to load VP key: "+e.toString());
			}
			if(keyload) return true;
			else{
				Debugger.i(TAG, "could not read key. try to make new one");				
				try{
					if(vp.generateKey(openFileOutput(KEY_FILE, MODE_PRIVATE))) return true;
					else Debugger.e(TAG, "could not generate and save key");
				}
				catch(Exception e){
					Debugger.exception(e);
				}
			}
		}
		else Debugger.i(TAG, "no vp");
		return false;
	}
	@Override
	public IBinder onBind(Intent arg0) {
		Debugger.i(TAG, "onBind: " + arg0);
		return binder;
	}
	/**
	 * Returning true makes Android call onRebind, not onBind, when clients bind again after all of
	 * them have unbound.
	 */
	@Override
	public boolean onUnbind(Intent arg0) {
		Debugger.i(TAG, "onUnbind: " + arg0);
		return true;
	}

	/**
	 * Every start intent, redelivered ones included, first rebuilds the service if
	 * destroyCore(true) dropped the core. It then handles the two emergency actions and starts the
	 * core if it is not running. START_REDELIVER_INTENT makes the system deliver the last intent
	 * again if the process is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Debugger.i(TAG, "onStartCommand: Intent: " + (intent != null ? intent.getPackage() + "/" + intent.getAction() : "null"));

		// recreate the service state if the core was torn down
		if (core == null) {
			onCreate();
		}

		// A start request is ignored while an emergency is already active, and a cancel request is
		// ignored when none is active. A repeated action therefore does not toggle the burst.
		if (intent != null && START_EMERGENCY_CALL.equals(intent.getAction())) {
			Debugger.i(TAG, "onStartCommand: start emergency call: " + getCore() + ", " + isEmergencyCallActive());
			if (getCore() != null && !isEmergencyCallActive()) {
				startEmergencyCall();
			}
		} else if (intent != null && CANCEL_EMERGENCY_CALL.equals(intent.getAction())) {
			Debugger.i(TAG, "onStartCommand: cancel emergency call: " + getCore() + ", " + isEmergencyCallActive());
			if (getCore() != null && isEmergencyCallActive()) {
				cancelEmergencyCall();
			}
		}

		if (core != null && !core.isRunning()) {
			startCore();
		}

		return START_REDELIVER_INTENT;
	}

	/**
	 * Only a real change updates the notification, and clearing the error also sets state back to
	 * valid. The network status check runs on every call.
	 */
	protected void setServerError(boolean serverError) {
		if (this.serverError != serverError) {
			this.serverError = serverError;
			Debugger.i(TAG, "setServerError: "+serverError);

			if (serverError == false) {
				state = CsState.SOFTARE_VALID;
			}
			updateNotificationMessage();
		}
		checkNetworkStatus();
	}

	/**
	 * Chooses one icon. ERROR shows when failure display is on and there is a server error, a down
	 * link or any error bit. Otherwise DND shows when user or implicit DND is on and no emergency
	 * is active, and NORMAL in all other cases. The link check uses the cached value without
	 * refreshing. Example: no server error, link up, errorBits 0 and user DND on gives DND.
	 * network must exist whenever a notifier is set.
	 */
	public void updateNotificationMessage() {
		if (serviceNotification != null) {
			Debugger.i(TAG, "Update Notification: serverError: " + serverError + ", lowerLayerUp: " + network.isLowerLayerUp(false) + ", errorBits: 0x" + Integer.toHexString(errorBits) + ", display: " + displayFailureNotification);

			ServiceNotification.Status status = ServiceNotification.Status.NORMAL;
			if (displayFailureNotification && (serverError || !network.isLowerLayerUp(false)  || errorBits > 0)) {
				Debugger.i(TAG, "set error status icon");
				status = ServiceNotification.Status.ERROR;
			} else if ((getUserDndEnabled()||getImplicitDndEnabled()) && !isEmergencyCallActive()) {
				Debugger.i(TAG, "set dnd status icon");
				status = ServiceNotification.Status.DND;
			}

			serviceNotification.statusUpdate(status, serviceStates.dutyMode);
		}
	}
	public void updateServiceNotification(Notification notification) {
		// Notification id ONGOING_NOTIFICATION is the one cancelNotifications removes first.
		startForeground(ServiceNotification.ONGOING_NOTIFICATION, notification);
	}

	/**
	 * Initial message notification, with true as the last argument; messageNotify sends the same
	 * data with false.
	 */
	private void messageNotifyInit() {
		if (serviceNotification != null) {
			serviceNotification.messageNotify(messageDb.getNewMessageCount(), messageDb.getUnopenedMessageCount(), getNewMessageMetaData(0, messageDb.getNewMessageCount()), true);

			updateNotificationMessage();
		}
	}

	/**
	 * The counts are read again from messageDb, together with the unopened messages from other
	 * users.
	 */
	public void messageNotify(int newMessageCount, int unopenedMessages) {
		if (serviceNotification != null) {
			serviceNotification.messageNotify(messageDb.getNewMessageCount(), messageDb.getUnopenedMessageCount(), getNewMessageMetaData(0, messageDb.getNewMessageCount()), false);

			updateNotificationMessage();
		}
	}

	/**
	 * Looks only at the first count rows from the database and keeps the ones not sent by this
	 * user that are still UNOPENED. Example: count 3 with rows "own message", "unopened from
	 * another user" and "opened from another user" gives one entry. The list is empty when there
	 * is no config or no rows.
	 */
	private List<MessageMetaData> getNewMessageMetaData(int pos, int count) {
		final List<MessageMetaData> mdl = new ArrayList<MessageMetaData>(0);
		int proccount = 0;
		MessageMetaData[] mda = messageDb.getMessageMetaData(0, count);
		if (mda != null && config != null) {
			for (int i = 0; i < mda.length && proccount < count; i++) {
				if (mda[i] != null && mda[i].from != null && !mda[i].from.equals(config.username) && mda[i].status == MessageMetaData.Status.UNOPENED) {
					mdl.add(mda[i]);
					proccount++;
				}
			}
		}
		return mdl;
	}

	/**
	 * Turns failure display on or off and refreshes the icon. While it is off, errors no longer
	 * show as ERROR.
	 */
	protected void failureNotify(boolean displayFailure) {
		Debugger.i(TAG, "serviceFailureNotify: " + displayFailure);
		displayFailureNotification = displayFailure;
		updateNotificationMessage();
	}

	protected boolean getFailureNotifyState() {
		Debugger.i(TAG, "getFailureNotifyState: " + displayFailureNotification);
		return displayFailureNotification;
	}

	/**
	 * Clears first, then sets, so a bit named in both ends up set. Example: errorBits 5 (4|1) with
	 * set 0 and clear 4 gives 1; errorBits 5 with set 2 and clear 1 gives 6.
	 */
	protected void updateErrorBits(int setErrorBits, int clearErrorBits) {
		errorBits &= ~clearErrorBits;
		errorBits |= setErrorBits;
		Debugger.i(TAG, "updateErrorBits: 0x" + errorBits + ", set 0x" + Integer.toHexString(setErrorBits) + ", clear 0x" + Integer.toHexString(clearErrorBits));
	}

	/**
	 * A fatal update always notifies and marks the software invalid without storing a version. A
	 * non-fatal update notifies only for a version newer than both the installed version and the
	 * last announced one, and that version is then stored, so each version is announced once.
	 * Example: installed 410, stored 0, version 420 notifies and stores 420; 420 again does
	 * nothing.
	 */
	protected void softwareUpdateNotify(int version, boolean fatal) {
		if (fatal || (version > getPlatformInfo().softwareVersion && version > getSoftwareUpdateNotifyVersion())) {
			if (fatal) {
				state = CsState.SOFTWARE_INVALID;
			} else {
				setSoftwareUpdateNotifyVersion(version);
			}
			if (serviceNotification != null) {
				serviceNotification.softwareUpdateNotify(version, fatal);
				updateNotificationMessage();
			}
		}
	}

	/**
	 * A non-fatal timeout still notifies but leaves state unchanged.
	 */
	protected void subscriptionTimeoutNotify(boolean fatal) {
		Debugger.i(TAG, "subscriptionTimeoutNotify, fatal: " + fatal);
		if (fatal) {
			state = CsState.SUBSCRIPTION_TIMEOUT;
		}
		if (serviceNotification != null) {
			serviceNotification.subscriptionTimeoutNotify(fatal);
			updateNotificationMessage();
		}
	}

	/**
	 * Only state changes here; no notification is posted.
	 */
	protected void authFailureNotify() {
		state = CsState.AUTH_FAILURE;
	}

	protected void serverBusyNotify() {
		state = CsState.SERVER_BUSY;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void missedCallNotify(CallHist.Entry entry) {
		if (serviceNotification != null) {
			serviceNotification.missedCallNotify(entry);
			updateNotificationMessage();
		}
	}

	/**
	 * cancelAll removes every notification this app has posted, including message and missed-call
	 * notifications.
	 */
	protected void cancelNotifications() {
		Debugger.i(TAG, "Cancel Notifications");
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// ONGOING_NOTIFICATION is the foreground notification posted by updateServiceNotification.
		nm.cancel(ServiceNotification.ONGOING_NOTIFICATION);
		nm.cancelAll();
	}

	public void setBgCallNotified(boolean value) {
		bgCallNotified = value;
	}
	public boolean getBgCallNotified() {
		return bgCallNotified;
	}

	public void setBgMessageNotified(boolean value) {
		bgMessageNotified = value;
	}
	public boolean getBgMessageNotified() {
		return bgMessageNotified;
	}

	protected void setUiState(Object state) {
		uiState = state;
		Debugger.i(TAG, "setListViewState: "+state);
	}
	protected Object getUiState() {
		return uiState;
	}

	public boolean getInBackground() {
		return observer.inBackground();
	}

	protected int getCallPriority() {
		// Without a config, CALL_PRIORITY_VOICE applies.
		return config != null ? config.callPriority.use : Configuration.CALL_PRIORITY_VOICE;
	}

	@SuppressLint("DefaultLocale")
	public String getSerialNumber() {
		// Build.SERIAL in upper case. It is used for auto-provisioning and compared with
		// activation codes in startCore.
		return Build.SERIAL.toUpperCase();
	}
	/**
	 * Keeps only the last 10 characters of the line number, so a 12-character number loses its
	 * first two. Shorter numbers are returned unchanged. On an emulator or without a
	 * TelephonyManager the result is null.
	 */
	public String getMobileNumber() {
		String num = null;
		if (!isEmulator() && telephonyManager != null) {
			num = telephonyManager.getLine1Number();
			if (num != null && num.length() >= 10) {
				num = num.substring(num.length() - 10, num.length());
			}
		}
		return num;
	}
	/**
	 * Account names that match the platform email pattern, in account order. On an emulator the
	 * list is empty.
	 */
	public Vector<String> getEmailAddresses() {
		Vector<String> list  = new Vector<String>(0);
		if (!isEmulator()) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(this).getAccounts();
			for (Account account : accounts) {
				if(emailPattern.matcher(account.name).matches()) {
					list.add(account.name);
					Debugger.i(TAG, "getEmailAddresses: " + account.name);
				}
			}
		}
		return list;
	}
	private final boolean isEmulator() {
		return "google_sdk".equals(Build.PRODUCT) || "generic".equals(Build.PRODUCT);
	}

	// maps the Android network type/subtype to the core's network type and speed class
	private void setNetworkType(int type, int subtype) {
		// Every call starts from UNKNOWN. A type other than Wi-Fi, mobile or 6, or a mobile
		// subtype not listed, therefore reports unknown type and speed. The speed class is passed
		// to voice.
		networkType = type;
		networkSubtype = subtype;
		lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_UNKNOWN;
		lastNetworkType = Network.NetworkType.UNKNOWN;
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_WIFI;
			lastNetworkType = Network.NetworkType.WIFI;
		} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
			switch (networkSubtype) {
			case TelephonyManager.NETWORK_TYPE_GPRS: lastNetworkType = Network.NetworkType.GPRS; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_1G; break;
			case TelephonyManager.NETWORK_TYPE_EDGE: lastNetworkType = Network.NetworkType.EDGE; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_2G; break;
			case TelephonyManager.NETWORK_TYPE_UMTS: lastNetworkType = Network.NetworkType.UMTS; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_3G; break;
			case TelephonyManager.NETWORK_TYPE_CDMA: lastNetworkType = Network.NetworkType.CDMA; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_1G; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0: lastNetworkType = Network.NetworkType.EVDO_0; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_3G; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A: lastNetworkType = Network.NetworkType.EVDO_A; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_3G; break;
			case TelephonyManager.NETWORK_TYPE_1xRTT: lastNetworkType = Network.NetworkType.ONE_X_RTT; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_2G; break;
			case TelephonyManager.NETWORK_TYPE_HSDPA: lastNetworkType = Network.NetworkType.HSDPA; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G; break;
			case TelephonyManager.NETWORK_TYPE_HSUPA: lastNetworkType = Network.NetworkType.HSUPA; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G; break;
			case TelephonyManager.NETWORK_TYPE_HSPA: lastNetworkType = Network.NetworkType.HSPA; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G; break;
			case TelephonyManager.NETWORK_TYPE_IDEN: lastNetworkType = Network.NetworkType.IDEN; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_1G; break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B: lastNetworkType = Network.NetworkType.EVDO_B; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G; break;
			case TelephonyManager.NETWORK_TYPE_LTE: lastNetworkType = Network.NetworkType.LTE; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G; break;
			case TelephonyManager.NETWORK_TYPE_EHRPD: lastNetworkType = Network.NetworkType.EHRPD; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_3G; break;
			case TelephonyManager.NETWORK_TYPE_HSPAP: lastNetworkType = Network.NetworkType.HSPAP; lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G; break;
			default: break;
			}
		} else if (networkType == 6/* TYPE_MOBILE_4G */) {
			lastNetworkSpeedType = Network.NetworkSpeedType.NETWORK_4G;
			lastNetworkType = Network.NetworkType.WIMAX;
		}
		Debugger.w(TAG, "setNetworkType: type: " + lastNetworkType + ", lastNetworkSpeedType: " + lastNetworkSpeedType);
		if (voice != null) {
			voice.setNetworkSpeedType(lastNetworkSpeedType);
		}
	}

	/**
	 * Called by destroyCore and from outside this class. With timeToDie set, it stops location,
	 * the Bluetooth button and voice, forgets the compose context, unregisters the receivers,
	 * stops the service and clears the flag. Otherwise it only refreshes the network status.
	 */
	public void unregistered() {
		if (timeToDie) {
			Debugger.w(TAG, "EPTT core service going away");
			if (location != null) {
				location.realStop();
				location = null;
			}
			if (genericBluetoothButton != null) {
				genericBluetoothButton.stop();
				genericBluetoothButton = null;
			}
			if (voice != null) {
				voice.quit();
			}
			clearComposeMessageContext();
			unregisterReceivers();
			stopSelf();
			timeToDie = false;
		} else {
			checkNetworkStatus();
		}
	}

	/**
	 * Each receiver is unregistered in its own try block. Android throws IllegalArgumentException
	 * for a receiver that is not registered, and one failure must not skip the rest.
	 */
	private void unregisterReceivers() {
		try { unregisterReceiver(connectivityReceiver); } catch (IllegalArgumentException e) {}
		try { unregisterReceiver(phoneStateReceiver); } catch (IllegalArgumentException e) {}
		try { if (genericPhoneStateReceiver != null) {unregisterReceiver(genericPhoneStateReceiver);} } catch (IllegalArgumentException e) {}
		try { unregisterReceiver(ringerModeReceiver); } catch (IllegalArgumentException e) {}
		try { if (genericButtonReceiver != null) {unregisterReceiver(genericButtonReceiver);} } catch (IllegalArgumentException e) {}
		try { if (genericButtonReceiver2 != null) {unregisterReceiver(genericButtonReceiver2);} } catch (IllegalArgumentException e) {}
	}

	/**
	 * Asks ConnectivityManager again (refresh true). Offline sets the voice-call offline bit and
	 * turns failure display on. Online only clears that bit and does not refresh the icon.
	 */
	private void checkNetworkStatus() {
		if (network != null) {
			if (!network.isLowerLayerUp(true)) {
				Debugger.i(TAG, "checkNetworkStatus: offline");
				updateErrorBits(ERROR_BIT_OFFLINE_VOICECALL, 0);
				failureNotify(true);
			} else {
				Debugger.i(TAG, "checkNetworkStatus: online");
				updateErrorBits(0, ERROR_BIT_OFFLINE_VOICECALL);
			}
		}
	}

	/**
	 * Starting needs active true and no existing burst. It creates EmergencyVoice, clears DND
	 * without forcing, starts recording and starts the 30-second timer. Any other call while a
	 * burst exists ends it, whatever active is: recording stops, the floor is released and the
	 * observer is told. onStartCommand checks isEmergencyCallActive before both of its emergency
	 * actions.
	 */
	public void setEmergencyCallActive(boolean active) {
		Debugger.i(TAG, "setEmergencyCallActive: " + active);
		if (active && emergencyVoice == null) {
			emergencyVoice = new EmergencyVoice(voice, util);
			emergencyVoice.registerListener(emergencyVoiceListener);
			disableDnd(false);
			voice.setEmergencyVoice(emergencyVoice);
			voice.startVoiceRecordEmergency();
			emergencyVoiceRecordTimer.start();
		} else if (emergencyVoice != null) {
			emergencyVoiceListener.reset();
			voice.stopVoiceRecordEmergency();
			if (call != null) {
				call.floorRelease();
			}
			emergencyVoice.quit();
			voice.setEmergencyVoice(null);
			emergencyVoice = null;
			observer.emergencyBurstComplete();
		}
	}
	public boolean isEmergencyCallActive() {
		return emergencyVoice != null;
	}

	/**
	 * True when no burst exists or when the listener has seen delivery complete.
	 */
	public boolean isEmergencyCallDeliveryComplete() {
		Debugger.i(TAG, "isEmergencyCallDeliveryComplete: " + emergencyVoice + "," + (emergencyVoiceListener.isDeliveryComplete()));
		return (emergencyVoice == null || emergencyVoiceListener.isDeliveryComplete());
	}

	/**
	 * The defaults array is changed in place for the floor-deny and custom tone slots when
	 * meta-data names a file.
	 */
	private String[] getToneFilenames() {
		String[] tones = RealVoice.getDefaultToneFilenames();
		String tone = getMetaDataString("floorDenyTone");
		if (tone != null) {
			tones[RealVoice.ToneEnum.FLOOR_DENY.ordinal()] = tone;
		}
		tone = getMetaDataString("rxNewMessageTone");
		if (tone != null) {
			tones[RealVoice.ToneEnum.CUSTOM_TONE.ordinal()] = tone;
		}
		return tones;
	}

	/**
	 * An out-of-range key or a missing config returns null instead of throwing.
	 */
	public String getFeatureKeyString(int key) {
		return (getConfig() != null && key >= 0 && key < FeatureKeyString.NUM_FEATURE_KEYS) ? getConfig().featureKeyStrings[key] : null;
	}

	public boolean getMetaDataBoolean(String key) {
		return getMetaDataBoolean(key, false);
	}

	/**
	 * Any failure, including a manifest without meta-data, returns the default.
	 */
	public boolean getMetaDataBoolean(String key, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			value = ai.metaData.getBoolean(key, defaultValue);
		} catch (Exception e) {}
		Debugger.i(TAG, "getMetaDataBoolean: " + key + ": " + value);
		return value;
	}

	/**
	 * Null when the key is missing or the meta-data cannot be read.
	 */
	String getMetaDataString(String key) {
		String value = null;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			value = ai.metaData.getString(key);
		} catch (Exception e) {}
		Debugger.i(TAG, "getMetaDataString: " + key + ": " + value);
		return value;
	}

	// deletes messages older than the configured number of hours and reschedules itself
	public void purgeOldMessages() {
		util.cancelTimer(purgeOldMessagesTimeout);
		// Without a config (deleteConfig) or with purging off (purge time 0) the timer stays off;
		// featureSupported starts it again.
		if (config == null || config.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME] <= 0) {
			return;
		}
		// The purge time is in hours, and the L makes the final multiplication long. Example: 48
		// hours gives a cutoff of now minus 172,800,000 ms. Each older message goes through
		// statusMessage with DELETED, so the core is told of every deletion.
		int[] mids = messageDb.getMessageMidsOlderThan(System.currentTimeMillis() - config.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME] * 60 * 60 * 1000L);
		Debugger.i(TAG, "purgeOldMessages: " + (mids != null ? mids.length : 0));
		if (mids != null) {
			for (int mid : mids) {
				statusMessage(mid, MessageMetaData.Status.DELETED);
			}
		}
		// Scheduled again after 60 * 60 * 1000 = 3,600,000 ms.
		util.scheduleTimer(purgeOldMessagesTimeout, PURGE_OLD_MESSAGES_TIMEOUT);
	}

	/**
	 * Listener for the optional device-specific phone state receiver. It also records
	 * genericPhoneCallState, which getGenericPhoneCallState returns.
	 */
	private final class RealGenericPhoneStateListener implements GenericPhoneStateReceiver.Listener {
		@Override
		public void incomingCall(String n) {
			// With the generic receiver, any ringing or answered voice call ends a PTT call in
			// states INVITE to IN_CALL through endCall(CIRCUIT_CALL), whatever the configured call
			// priority.
			genericPhoneCallState = TelephonyManager.CALL_STATE_RINGING;
			if (call != null) {
				int state = call.getState();
				if (state == CallState.INVITE || state == CallState.TRYING || state == CallState.RINGING || state == CallState.IN_CALL) {
					Debugger.i(TAG, "Voice has priority. Ending EPTT call");
					call.endCall(CallEndReason.CIRCUIT_CALL);
				}
			} else {
				Debugger.e(TAG, "call is null");
			}
			if (observer != null) {
				observer.voiceCallState(TelephonyManager.CALL_STATE_RINGING);
			}
		}

		@Override
		public void answeredCall(String n) {
			genericPhoneCallState = TelephonyManager.CALL_STATE_OFFHOOK;
			if (call != null) {
				int state = call.getState();
				if (state == CallState.INVITE || state == CallState.TRYING || state == CallState.RINGING || state == CallState.IN_CALL) {
					Debugger.i(TAG, "Voice has priority. Ending EPTT call");
					call.endCall(CallEndReason.CIRCUIT_CALL);
				} else {
					Debugger.e(TAG, "core or call is null");
				}
			}
			if (observer != null) {
				observer.voiceCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			}
		}

		@Override
		public void callIdle() {
			// When a phone call ends, connectivity is checked again, because an incoming voice
			// call on some networks marked the link down. Voice is told the call ended before the
			// observer sees IDLE.
			Debugger.i(TAG, "call idle");
			genericPhoneCallState = TelephonyManager.CALL_STATE_IDLE;
			if (connectivityReceiver != null) {
				connectivityReceiver.determineState();
			}
			if (voice != null) {
				voice.voiceCallEnded();
			}

			if (observer != null) {
				observer.voiceCallState(TelephonyManager.CALL_STATE_IDLE);
			}
		}
	}

	/**
	 * Has two roles: it receives signal-strength callbacks from TelephonyManager and call events
	 * from PhoneStateReceiver.
	 */
	private final class RealPhoneStateListener extends PhoneStateListener implements GenericPhoneStateReceiver.Listener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength ss) {
			// The meaning of the stored number depends on the phone type: CDMA stores dBm, GSM
			// stores the GSM signal strength value, and other types store 0.
			switch (telephonyManager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_CDMA:
				lastSignalStrength = ss.getCdmaDbm();
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				lastSignalStrength = ss.getGsmSignalStrength();
				break;
			default:
				lastSignalStrength = 0;
				break;
			}
		}

		@Override
		public void incomingCall(String n) {
			// On 1xRTT, CDMA, EVDO 0 and EVDO A mobile data, an incoming voice call takes the link
			// down. The radio-off bit is set, failure display is forced on, the cached link is
			// marked down and the core is told NETWORK_OFFLINE_VOICECALL. The method then returns
			// before the call priority rules and without telling the observer.
			if (networkType == ConnectivityManager.TYPE_MOBILE &&
					(networkSubtype == TelephonyManager.NETWORK_TYPE_1xRTT ||
					networkSubtype == TelephonyManager.NETWORK_TYPE_CDMA ||
					networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
					networkSubtype == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
				Debugger.i(TAG, "Voice call. Network (" + networkSubtype + ") does not support simultaneous voice/data");
				errorBits |= ERROR_BIT_OFFLINE_RADIO_OFF;
				displayFailureNotification = true;
				if (networkObserver != null) {
					networkObserver.setLowerLayerUp(false);
				}
				updateNotificationMessage();
				if (coreNetworkListener != null) {
					coreNetworkListener.lowerLayerDown(Network.Listener.Reason.NETWORK_OFFLINE_VOICECALL);
				}
				return;
			}
			// Priority rules apply only while the PTT call is in INVITE, TRYING, RINGING or
			// IN_CALL. The hidden ITelephony interface is reached by reflection to end the phone
			// call. Any failure in reflection or in the call is logged, and nothing else happens.
			if (core != null && call != null) {
				int state = call.getState();
				if (state == CallState.INVITE || state == CallState.TRYING || state == CallState.RINGING || state == CallState.IN_CALL) {
					int callPriority = getCallPriority();
					Debugger.i(TAG, "incomingCall CallPriority = " + callPriority);
					try{
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						Class<?> c = Class.forName(tm.getClass().getName());
						Method m = c.getDeclaredMethod("getITelephony");
						m.setAccessible(true);
						ITelephony telephonyService = (ITelephony) m.invoke(tm);
						// PTT wins when the last call was an override call or the priority is PTT
						// or CURRENT: the phone call is ended and logged as missed. With VOICE
						// priority, the PTT call ends only if the phone is already off-hook. In
						// every other case the floor is released and both calls stay.
						if (core.getCallManager().getLastCallWasOverrideCall() || callPriority == Configuration.CALL_PRIORITY_PTT || callPriority == Configuration.CALL_PRIORITY_CURRENT) {
							Debugger.i(TAG, "EPTT has priority. Rejecting voice call");
							telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
							if (n != null) {
								logMissedPhoneCall(n);
							}
						} else if (callPriority == Configuration.CALL_PRIORITY_VOICE && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
							Debugger.i(TAG, "Voice has priority. Ending EPTT call");
							call.endCall(CallEndReason.CIRCUIT_CALL);
						} else {
							Debugger.i("Serivce","No preference. Accept voice call. Leave EPTT alone");
							call.floorRelease();
						}
					} catch(Exception e){
						Debugger.e(TAG, "ERROR: could not connect to telephony subsystem");
						Debugger.e(TAG, "Exception object: "+e);
					}
				}
			} else {
				Debugger.e(TAG, "incomingCall core or call is null");
			}
			if (observer != null) {
				observer.voiceCallState(TelephonyManager.CALL_STATE_RINGING);
			}
		}

		@Override
		public void answeredCall(String n) {
			if (core != null && call != null) {
				int state = call.getState();
				if (state == CallState.INVITE || state == CallState.TRYING || state == CallState.RINGING || state == CallState.IN_CALL) {
					int callPriority = getCallPriority();
					Debugger.i(TAG, "answeredCall CallPriority = " + callPriority);

					try{
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						Class<?> c = Class.forName(tm.getClass().getName());
						Method m = c.getDeclaredMethod("getITelephony");
						m.setAccessible(true);
						ITelephony telephonyService = (ITelephony) m.invoke(tm);
						// Once a phone call is answered, VOICE priority ends the PTT call without
						// the off-hook check. The other rules are the same as for an incoming
						// call.
						if (core.getCallManager().getLastCallWasOverrideCall() || callPriority == Configuration.CALL_PRIORITY_PTT || callPriority == Configuration.CALL_PRIORITY_CURRENT) {
							Debugger.i(TAG, "EPTT has priority. End voice call");
							telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
							if (n != null) {
								logMissedPhoneCall(n);
							}
						} else if (callPriority == Configuration.CALL_PRIORITY_VOICE) {
							Debugger.i(TAG, "Voice has priority. Ending EPTT call");
							call.endCall(CallEndReason.CIRCUIT_CALL);
						} else {
							Debugger.i("Serivce","No preference. Keep voice call. Leave EPTT alone");
							call.floorRelease();
						}

					} catch(Exception e){
						Debugger.e(TAG, "ERROR: could not connect to telephony subsystem");
						Debugger.e(TAG, "Exception object: "+e);
					}
				}
			} else {
				Debugger.e(TAG, "answeredCall core or call is null");
			}
			if (observer != null) {
				observer.voiceCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			}
		}

		@Override
		public void callIdle() {
			Debugger.i(TAG, "call idle");
			if (connectivityReceiver != null) {
				connectivityReceiver.determineState();
			}
			if (voice != null) {
				voice.voiceCallEnded();
			}

			if (observer != null) {
				observer.voiceCallState(TelephonyManager.CALL_STATE_IDLE);
			}
		}
	}

	/**
	 * Limits an emergency recording to EMERGENCY_BURST_TIMEOUT (30,000 ms). The timer is not
	 * cancelled when a burst ends early; in that case emergencyVoice is null and the expiry does
	 * nothing.
	 */
	private final class EmergencyVoiceRecordTimer extends Util.Timer {

		public void start() {
			util.scheduleTimer(this, EMERGENCY_BURST_TIMEOUT);
		}

		@Override
		public void expired() {
			Debugger.i(TAG, "emergency record timer expired");
			if (emergencyVoice != null) {
				voice.stopVoiceRecordEmergency();
			}
		}
	}


	/**
	 * Tracks whether the recorded emergency voice was delivered. Record completion resets the flag
	 * and tells the observer. Delivery completion sets the flag, releases the floor and tears down
	 * the burst as setEmergencyCallActive(false) does, but without stopping recording.
	 */
	private final class EmergencyVoiceListener implements EmergencyVoice.Listener {
		private boolean deliveryCompleted;

		@Override
		public void voiceRecordError(int error) {
			Debugger.w(TAG, "voiceRecordError: " + error);
		}

		@Override
		public void voiceRecordComplete() {
			Debugger.i(TAG, "voiceRecordComplete");
			deliveryCompleted = false;
			observer.emergencyRecordComplete();
		}

		@Override
		public void voiceDeliveryComplete() {
			Debugger.i(TAG, "Emergency voice delivery complete. Release floor");
			deliveryCompleted = true;
			if (call != null) {
				call.floorRelease();
			}
			if (emergencyVoice != null) {
				emergencyVoice.quit();
				voice.setEmergencyVoice(null);
				emergencyVoice = null;
			}
			observer.emergencyBurstComplete();
		}

		public void reset() {
			pttBSM.resetKeyDownTime();
			deliveryCompleted = false;
		}

		public boolean isDeliveryComplete() {
			return deliveryCompleted;
		}
	}
	/**
	 * Connects RealNetwork to the service. lowerLayerUp starts true and changes only through
	 * setLowerLayerUp or a refreshing isLowerLayerUp; a call with refresh false returns the cached
	 * value. registerListener stores whatever listener it receives as coreNetworkListener.
	 */
	private final class NetworkObserver implements RealNetwork.Observer {
		private boolean lowerLayerUp = true;
		@Override
		public void error(RealNetwork.Error errorCode) {
			Debugger.e(TAG, "Network error: " + errorCode);
		}
		@Override
		public void registerListener(Network.Listener listener) {
			coreNetworkListener = listener;
		}
		@Override
		public int getNetworkType() {
			return lastNetworkType;
		}
		public void setLowerLayerUp(boolean lowerLayerUp) {
			this.lowerLayerUp = lowerLayerUp;
		}
		/**
		 * A refresh asks ConnectivityManager. When no manager is available the link is reported
		 * up, and when there is no active network it is reported down.
		 */
		@Override
		public boolean isLowerLayerUp(boolean refresh) {
			if (refresh) {
				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm == null) {
					Debugger.e(TAG, "Could not get ConnectivityManager");
					return true;
				}
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null) {
					Debugger.i(TAG, "active network: " + ni.toString());
					lowerLayerUp = ni.isConnected();
				} else {
					Debugger.w(TAG, "no active network");
					lowerLayerUp = false;
				}
			}
			return lowerLayerUp;
		}

		@Override
		public int getSignalStrength() {
			return lastSignalStrength;
		}

		@Override
		public int getInitialResendTimeoutBoost() {
			return 1000;
		}
	}

	private class MessageDbListener implements MessageDatabase.Listener {
		@Override
		public void newMessage(int newMessageCount, int unopenedCount, int totalCount) {
			observer.messageListUpdate(newMessageCount, unopenedCount, totalCount);
		}
	}

	/**
	 * A call state of -1 stands for no call, which passes the filter.
	 */
	private class RingerModeListener implements RingerModeReceiver.Listener {

		@Override
		public void ringerModeChange(int ringerMode) {
			// Ringer changes during a PTT call in states INVITE to IN_CALL are dropped, not queued.
			// Implicit DND is recomputed only by a later ringer change or by config processing.
			int callState = call != null ? call.getState() : -1;
			Debugger.i(TAG, "ringerModeChange: " + ringerMode + ", " + callState);
			if (callState != CallState.INVITE && callState != CallState.TRYING && callState != CallState.RINGING && callState != CallState.IN_CALL) {
				setImplicitDndFromRingerMode(ringerMode);
			}
		}
	}


	/**
	 * Receives connectivity events from ConnectivityReceiver. coreNetworkListener must already be
	 * set, because every method here calls it.
	 */
	private class ConnectivityListener implements ConnectivityReceiver.Listener {
		@Override
		public void networkChange(int type, int subType) {
			setNetworkType(type, subType);
			coreNetworkListener.networkChanged();
			// After a change, a link cached as down is treated as up. The exception is the
			// CDMA-family subtypes that cannot carry data during a voice call: there the link
			// stays down until networkUp is called by another path.
			if (!network.isLowerLayerUp(false) && (networkType != ConnectivityManager.TYPE_MOBILE || (networkSubtype != TelephonyManager.NETWORK_TYPE_1xRTT && networkSubtype != TelephonyManager.NETWORK_TYPE_CDMA && networkSubtype != TelephonyManager.NETWORK_TYPE_EVDO_0 && networkSubtype != TelephonyManager.NETWORK_TYPE_EVDO_A))) {
				networkUp();
			}
		}
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		public void networkDown() {
			// Airplane mode sets the radio-off bit, forces the failure notice and passes
			// NETWORK_OFFLINE_RADIO_OFF to the core. Other losses set the voice-call offline bit
			// and pass NETWORK_OFFLINE.
			boolean airplaneMode = Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
			if (airplaneMode) {
				errorBits |= ERROR_BIT_OFFLINE_RADIO_OFF;
				displayFailureNotification = true;
			}
			else {
				errorBits |= ERROR_BIT_OFFLINE_VOICECALL;
			}

			// The cached link is marked down before the icon refresh, so the icon shows ERROR when
			// failure display is on. Example: errorBits 0 without airplane mode becomes 1.
			networkObserver.setLowerLayerUp(false);
			updateNotificationMessage();
			if (airplaneMode) {
				coreNetworkListener.lowerLayerDown(Network.Listener.Reason.NETWORK_OFFLINE_RADIO_OFF);
			}
			else {
				coreNetworkListener.lowerLayerDown(Network.Listener.Reason.NETWORK_OFFLINE);
			}
		}

		@Override
		public void networkUp() {
			// Clears the voice-call offline, radio-off and no-config bits. Example: errorBits 7
			// becomes 0.
			errorBits &= ~ERROR_BIT_OFFLINE_VOICECALL;
			errorBits &= ~ERROR_BIT_OFFLINE_RADIO_OFF;
			errorBits &= ~ERROR_BIT_NO_CONFIG;
			networkObserver.setLowerLayerUp(true);
			updateNotificationMessage();
			coreNetworkListener.lowerLayerUp();
		}
	}

	/**
	 * Sits between pttBSM and the observer. A press counts only when the config allows PTT and the
	 * observer reports the phone call state as idle. Otherwise false is returned and
	 * pttButtonPressed stays as it was.
	 */
	private class PttButtonStateChangeListener implements PTTButtonStateMachine.Listener {

		@Override
		public boolean pttButtonPressed() {
			boolean ret = false;
			Configuration config = getConfig();
			if (config != null && config.featureKeys[FeatureKey.FK_ALLOW_PTT] && observer.getPhoneCallState() == TelephonyManager.CALL_STATE_IDLE) {
				Debugger.i(TAG, "PTT pressed");
				pttButtonPressed = true;
				ret = observer.pttButtonPress();

			}
			return ret;
		}

		/**
		 * Holding the button during an emergency cancels the emergency burst when PTT is allowed.
		 */
		@Override
		public void pttButtonHeldInEmergency() {
			Configuration config = getConfig();
			if (config != null && config.featureKeys[FeatureKey.FK_ALLOW_PTT]) {
				Debugger.i(TAG, "PTT held");
				pttButtonPressed = true;
				cancelEmergencyCall();
			}
		}

		@Override
		public void pttButtonReleased() {
			Configuration config = getConfig();
			// A release is passed on when PTT is allowed, or, with no config at all, while in the
			// background when the AndroidDevice check passes.
			if ((config != null && config.featureKeys[FeatureKey.FK_ALLOW_PTT]) ||
					(AndroidDevice.isSonim() && config == null && observer.inBackground())) {
				Debugger.i(TAG, "PTT released");
				pttButtonPressed = false;
				observer.pttButtonRelease();
			}
		}

	}


	/**
	 * Tracks Bluetooth audio and the last connected device that voice reports. A connect stores
	 * the address and name and re-evaluates the Bluetooth button. A disconnect clears them and
	 * stops the button only for the stored address, so a different device going away changes
	 * nothing.
	 */
	private class VoiceListener implements RealVoice.Listener {
		@Override
		public void bluetoothAudioConnected(boolean isBluetoothConnected) {
			CoreService.this.isBluetoothConnected = isBluetoothConnected;
			Debugger.i(TAG, "bluetoothAudioConnected: " + CoreService.this.isBluetoothConnected);
			if (null != observer) {
				observer.bluetoothConnected(CoreService.this.isBluetoothConnected);
			}
		}

		@Override
		public void bluetoothDeviceConnected(String address, String name) {
			Debugger.i(TAG, "bluetoothDeviceConnected: " + address);
			bluetoothAddress = address;
			bluetoothName = name;
			doGenericBluetoothButtonConnect();
		}

		@Override
		public void bluetoothDeviceDisconnected(String address) {
			Debugger.i(TAG, "bluetoothDeviceDisconnected: " + address);
			if (bluetoothAddress != null && bluetoothAddress.equals(address)) {
				bluetoothAddress = null;
				bluetoothName = null;
				if (genericBluetoothButton != null) {
					genericBluetoothButton.stop();
				}
			}
		}
	}

	private NetworkObserver networkObserver;

	/**
	 * Media button presses and releases are passed on without debounce.
	 */
	private class RemoteControlListener  implements RemoteControlReceiver.Listener {
		@Override
		public void buttonPress() {
			pttBSM.pressed(false);
		}
		@Override
		public void buttonRelease() {
			pttBSM.released(false);
		}
	}

	/**
	 * Carries the debounce flag of its source, fixed at construction.
	 */
	private class GenericButtonListener  implements GenericPttButton.Listener {

		private boolean debounce;

		public GenericButtonListener(boolean debounce) {
			this.debounce = debounce;
		}

		@Override
		public void buttonPress() {
			pttBSM.pressed(debounce);
		}
		@Override
		public void buttonRelease() {
			pttBSM.released(debounce);
		}

	}

	/**
	 * When a provider is turned on or off, location handling is rebuilt and the states are sent,
	 * because serviceStates.location may switch between the user state and OFF.
	 */
	private final class LocationListener implements RealLocation.ServiceListener {
		@Override
		public void providerStateChange(boolean enabled) {
			Debugger.i(TAG, "service listener state change: " + enabled);
			createLocation();
			updateCoreServiceStates(true);
		}
	}


	/**
	 * Headset and normal volumes use separate keys. getStoredVolume returns the given default when
	 * nothing is stored.
	 */
	private class AudioSettingsReal implements RealVoice.AudioSettings {
		@Override
		public void storeVolume(boolean headsetMode, int volume) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			String key = headsetMode ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
			SharedPreferences.Editor editor = settings.edit();

			editor.putInt(key, volume);
			editor.commit();
		}

		@Override
		public int getStoredVolume(boolean headsetMode, int defaultVolume) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			String key = headsetMode ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
			return settings.getInt(key, defaultVolume);
		}
	}

	public boolean getBluetoothConnected() {
		Debugger.i(TAG, "getBluetoothConnected: " + isBluetoothConnected + ", " + bluetoothAddress + ", " + bluetoothName);
		return isBluetoothConnected;
	}

	/**
	 * Copies the user settings from the default preferences into the config, then writes the JSON
	 * file and refreshes voice, headset type and the Bluetooth button. Does nothing without a
	 * config. The build number is not updated here.
	 */
	public void updateConfigFromSettings() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = getConfig();
		if (config != null && settings != null) {
			config.startOnPowerUp.use = settings.getBoolean("powerOnStart", true);
			// Older values may be stored as strings. getInt then throws ClassCastException, and
			// the string is converted instead. Example: "ptt" gives CALL_PRIORITY_PTT, and any
			// unknown string gives VOICE.
			try {
				config.callPriority.use = settings.getInt("callPriority", Configuration.CALL_PRIORITY_VOICE);
			} catch (Exception e) {
				// older versions stored the call priority as a string
				String old = settings.getString("callPriority", "voice");
				if (old.equalsIgnoreCase("none")) {
					config.callPriority.use = Configuration.CALL_PRIORITY_NONE;
				} else if (old.equalsIgnoreCase("ptt")) {
					config.callPriority.use = Configuration.CALL_PRIORITY_PTT;
				} else if (old.equalsIgnoreCase("current")) {
					config.callPriority.use = Configuration.CALL_PRIORITY_CURRENT;
				} else {
					config.callPriority.use = Configuration.CALL_PRIORITY_VOICE;
				}
				Debugger.w(TAG, "Convert old call priority string to int: " + old + " -> " + config.callPriority.use);
			}
			config.foregroundAppOnIncomingCall.use = settings.getBoolean("foregroundAppOnCall", true);
			config.activateDndInSilentMode.use = settings.getBoolean("activateDndOnSilentMode", false);
			config.activateDndInVibrateMode.use = settings.getBoolean("activateDndOnVibrateMode", false);
			config.startCallWithSpeaker.use = settings.getBoolean("startWithSpeakerphone", true);
			config.wholeScreenAsPtt.use = settings.getBoolean("inCallListAsPtt", false);
			config.hideTabsInCall.use = settings.getBoolean("hideTabsInCall", false);
			config.pttToggle.use = settings.getBoolean("lockPttButton", false);
			config.notifyForAllMissedCalls.use = settings.getBoolean("notifyForAllMissedCalls", true);
			config.missedCallEndlessAlert.use = settings.getBoolean("playEndlessAlert", false);
			config.disableSoftPtt.use = settings.getBoolean("disableSoftPtt", false);
			config.defaultCallee.use = settings.getString("defaultCallee", "");
			// Ring time falls back to parsing a string, then to 30: "45" gives 45 and "abc" gives
			// 30. The two alert settings below follow the same pattern, with defaults 0 and 1.
			try {
				config.alertCallRingTime.use = settings.getInt("alertCallRingTime", 30);
			} catch (Exception e) {
				Debugger.w(TAG, "Convert old alertCallRingTime string to int");
				try {
					config.alertCallRingTime.use = Integer.parseInt(settings.getString("alertCallRingTime", "30"));
				} catch (Exception e1) {
					config.alertCallRingTime.use = 30;
				}
			}
			config.notifyForAllNewMessages.use = settings.getBoolean("notifyForAllNewMessages", true);
			Debugger.i(TAG, "notifyForAllNewMessages.use = " + config.notifyForAllNewMessages.use);
			try {
				config.newMessageAlert.use = settings.getInt("rxNewMessageAlert", 0);
			} catch (Exception e) {
				Debugger.w(TAG, "Convert old newMessageAlert string to int");
				try {
					config.newMessageAlert.use = Integer.parseInt(settings.getString("rxNewMessageAlert", "0"));
				} catch (Exception e1) {
					config.newMessageAlert.use = 0;
				}
			}
			try {
				config.newMessageAlertTime.use = settings.getInt("rxNewMessageAlertTime", 1);
			} catch (Exception e) {
				Debugger.w(TAG, "Convert old newMessageAlertTime string to int");
				try {
					config.newMessageAlertTime.use = Integer.parseInt(settings.getString("rxNewMessageAlertTime", "1"));
				} catch (Exception e1) {
					config.newMessageAlertTime.use = 1;
				}
			}
			config.enableSurveillanceCall.use = settings.getBoolean("dimScreenInCall", false);
			config.surveillanceCallBrightness.use = settings.getInt("brightnessInCall", 50);
			// Below API 14, Bluetooth stays off whatever the preference says.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				config.allowBluetooth.use = false;
			} else {
				config.allowBluetooth.use = settings.getBoolean("allowBluetooth", false);
			}
			config.defaultSoundProfile.callVolume.use = settings.getInt("normalVolume", 25);
			config.defaultSoundProfile.ringOnIncomingCall.use = settings.getBoolean("normalRing", true);
			config.defaultSoundProfile.vibrateOnIncomingCall.use = settings.getBoolean("normalVibrate", false);
			config.defaultSoundProfile.toneGain.use = settings.getInt("normalToneGain", 100);
			config.defaultSoundProfile.playGrantTone.use = settings.getBoolean("normalGrant", true);
			config.defaultSoundProfile.vibrateOnGrant.use = settings.getBoolean("normalGrantVibrate", false);
			config.defaultSoundProfile.playTakenTone.use = settings.getBoolean("normalTaken", false);
			config.defaultSoundProfile.playIdleTone.use = settings.getBoolean("normalIdle", false);
			config.defaultSoundProfile.playDenyTone.use = settings.getBoolean("normalDeny", true);
			config.defaultSoundProfile.playRevokeTone.use = settings.getBoolean("normalRevoke", true);
			config.defaultSoundProfile.playCallLostTone.use = settings.getBoolean("normalCallLost", false);
			// A headset type stored as a string is not parsed; it becomes HEADSET_TYPE_DEFAULT.
			try {
				config.headsetSoundProfile.headsetType.use = settings.getInt("headsetType", Configuration.HEADSET_TYPE_DEFAULT);
			} catch (Exception e) {
				Debugger.w(TAG, "Convert old headsetType string to int");
				config.headsetSoundProfile.headsetType.use = Configuration.HEADSET_TYPE_DEFAULT;
			}
			config.headsetSoundProfile.wakeLock.use = settings.getBoolean("headsetWakeLock", true);
			config.headsetSoundProfile.callVolume.use = settings.getInt("headsetVolume", 25);
			config.headsetSoundProfile.ringOnIncomingCall.use = settings.getBoolean("headsetRing", true);
			config.headsetSoundProfile.vibrateOnIncomingCall.use = settings.getBoolean("headsetVibrate", false);
			config.headsetSoundProfile.toneGain.use = settings.getInt("headsetToneGain", 100);
			config.headsetSoundProfile.playGrantTone.use = settings.getBoolean("headsetGrant", true);
			config.headsetSoundProfile.vibrateOnGrant.use = settings.getBoolean("headsetGrantVibrate", false);
			config.headsetSoundProfile.playTakenTone.use = settings.getBoolean("headsetTaken", false);
			config.headsetSoundProfile.playIdleTone.use = settings.getBoolean("headsetIdle", false);
			config.headsetSoundProfile.playDenyTone.use = settings.getBoolean("headsetDeny", true);
			config.headsetSoundProfile.playRevokeTone.use = settings.getBoolean("headsetRevoke", true);
			config.headsetSoundProfile.playCallLostTone.use = settings.getBoolean("headsetCallLost", false);
			String json = jsonParser.getConfigurationParser().asJsonString(config);
			writeConfig(CONFIG_FILE_JSON, json);
			if (voice != null) {
				voice.configChange();
			}
			RemoteControlReceiver.setHeadsetType(config != null ? config.headsetSoundProfile.headsetType.use : Configuration.HEADSET_TYPE_DEFAULT);
			doGenericBluetoothButtonConnect();
		}
	}

	/**
	 * Reverse of updateConfigFromSettings: writes each config value to the default preferences
	 * under the same keys. config must be non-null.
	 */
	public void updateSettingsFromConfig() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("powerOnStart", config.startOnPowerUp.use);
		editor.putInt("callPriority", config.callPriority.use);
		editor.putBoolean("foregroundAppOnCall", config.foregroundAppOnIncomingCall.use);
		editor.putBoolean("activateDndOnSilentMode", config.activateDndInSilentMode.use);
		editor.putBoolean("activateDndOnVibrateMode", config.activateDndInVibrateMode.use);
		editor.putBoolean("startWithSpeakerphone", config.startCallWithSpeaker.use);
		editor.putBoolean("inCallListAsPtt", config.wholeScreenAsPtt.use);
		editor.putBoolean("hideTabsInCall", config.hideTabsInCall.use);
		editor.putBoolean("lockPttButton", config.pttToggle.use);
		editor.putBoolean("notifyForAllMissedCalls", config.notifyForAllMissedCalls.use);
		editor.putBoolean("playEndlessAlert", config.missedCallEndlessAlert.use);
		editor.putInt("alertCallRingTime", config.alertCallRingTime.use);
		editor.putBoolean("notifyForAllNewMessages", config.notifyForAllNewMessages.use);
		editor.putInt("rxNewMessageAlert", config.newMessageAlert.use);
		editor.putInt("rxNewMessageAlertTime", config.newMessageAlertTime.use);
		editor.putBoolean("dimScreenInCall", config.enableSurveillanceCall.use);
		editor.putInt("brightnessInCall", config.surveillanceCallBrightness.use);
		editor.putBoolean("allowBluetooth", config.allowBluetooth.use);
		editor.putBoolean("disableSoftPtt", config.disableSoftPtt.use);
		editor.putString("defaultCallee", config.defaultCallee.use);
		editor.putInt("normalVolume", config.defaultSoundProfile.callVolume.use);
		editor.putBoolean("normalRing", config.defaultSoundProfile.ringOnIncomingCall.use);
		editor.putBoolean("normalVibrate", config.defaultSoundProfile.vibrateOnIncomingCall.use);
		editor.putInt("normalToneGain", config.defaultSoundProfile.toneGain.use);
		editor.putBoolean("normalGrant", config.defaultSoundProfile.playGrantTone.use);
		editor.putBoolean("normalGrantVibrate", config.defaultSoundProfile.vibrateOnGrant.use);
		editor.putBoolean("normalTaken", config.defaultSoundProfile.playTakenTone.use);
		editor.putBoolean("normalIdle", config.defaultSoundProfile.playIdleTone.use);
		editor.putBoolean("normalDeny", config.defaultSoundProfile.playDenyTone.use);
		editor.putBoolean("normalRevoke", config.defaultSoundProfile.playRevokeTone.use);
		editor.putBoolean("normalCallLost", config.defaultSoundProfile.playCallLostTone.use);
		editor.putInt("headsetType", config.headsetSoundProfile.headsetType.use);
		editor.putBoolean("headsetWakeLock", config.headsetSoundProfile.wakeLock.use);
		editor.putInt("headsetVolume", config.headsetSoundProfile.callVolume.use);
		editor.putBoolean("headsetRing", config.headsetSoundProfile.ringOnIncomingCall.use);
		editor.putBoolean("headsetVibrate", config.headsetSoundProfile.vibrateOnIncomingCall.use);
		editor.putInt("headsetToneGain", config.headsetSoundProfile.toneGain.use);
		editor.putBoolean("headsetGrant", config.headsetSoundProfile.playGrantTone.use);
		editor.putBoolean("headsetGrantVibrate", config.headsetSoundProfile.vibrateOnGrant.use);
		editor.putBoolean("headsetTaken", config.headsetSoundProfile.playTakenTone.use);
		editor.putBoolean("headsetIdle", config.headsetSoundProfile.playIdleTone.use);
		editor.putBoolean("headsetDeny", config.headsetSoundProfile.playDenyTone.use);
		editor.putBoolean("headsetRevoke", config.headsetSoundProfile.playRevokeTone.use);
		editor.putBoolean("headsetCallLost", config.headsetSoundProfile.playCallLostTone.use);
		editor.commit();
	}

	/**
	 * Builds the plain-text support report. It contains the UI context, versions, a dump of
	 * package data and preferences, the config with its tokens and certificates, feature keys,
	 * service states, location providers, meta-data flags, the detected phone number and first
	 * email account, build and Android version, and the core's debug pairs. serviceStates must
	 * exist.
	 */
	public String getDebugInformation() {
		final Configuration config = getConfig();
		final ServiceStates serviceStates = getServiceStates();
		final String uiContext = serviceResources != null ? serviceResources.getUiContext() : "Unknown" ;
		final String app_name = serviceResources != null ? serviceResources.getApplicationName() : "EPTT";
		String coreInfo[][] = null;
		if (getCore() != null) {
			coreInfo = getCore().getDebugInfo();
		}

		String info = "LastUiContext: " + uiContext;
		info += "\n" + app_name + " Android v" + getVersionName();
		info += "\n" + getApkInfoAsString();

		info += "\n" + app_name + " Configuration:";
		info += (config != null ? "" +
				"\nUsername: " + config.username +
				"\nFirst Name: " + config.firstname +
				"\nLast Name: " + config.lastname +
				"\nEnterprise Server: " + getEnterpriseServerName() +
				"\nserverName: " + config.serverName +
				"\nserverPort: " + config.serverPort +
				"\nserverUrl: " + config.serverUrl +
				"\nuserToken: " + config.userToken +
				"\nglobalToken: " + config.globalToken +
				"\ncertificate: " + config.certificate +
				"\ncertbundle: " + config.certBundle : "null");
		info += "\ncallPriority: " + (config != null && config.callPriority != null ? config.callPriority : "null");
		if (config != null) {
			for(int i = 0; i < FeatureKey.NUM_FEATURE_KEYS; i++)
				info += "\n" + FeatureKey.getName(i) + ": " + config.featureKeys[i];

			for(int i = 0; i < FeatureKeyString.NUM_FEATURE_KEYS; i++)
				info += "\n" + FeatureKeyString.getName(i) + ": " + (config.featureKeyStrings[i] != null ? config.featureKeyStrings[i] : "");

			for(int i = 0; i < FeatureKeyInt.NUM_FEATURE_KEYS; i++)
				info += "\n" + FeatureKeyInt.getName(i) + ": " + config.featureKeyInts[i];

		}
		info +=
				"\n\n" + app_name + " Service States:" +
						"\nUser DnD Mode: " + serviceStates.dndMode +
						"\nSilent Mode: " + serviceStates.silentMode +
						"\nDuty Mode: " + serviceStates.dutyMode +
						"\nLocation State: " + serviceStates.location;
		if (location != null) {
			info += "\nLocation Service Providers: ";
			List<String> p = location.getLocationProviders();
			if (p != null) {
				Iterator<String> itr = p.iterator();
				while (itr.hasNext()) {
					info += itr.next() + ", ";
				}
			} else {
				info += "None";
			}
		}

		info += "\n\n" + app_name + " Client meta-data:"
				+ "\nuseVoicePrivacy: " + getMetaDataBoolean("useVoicePrivacy")
				+ "\nquitIsSignOut: " + getMetaDataBoolean("quitIsSignOut")
				+ "\nrxNewMessageTone: " + getMetaDataString("rxNewMessageTone")
				+ "\nfloorDenyTone: " + getMetaDataString("floorDenyTone")
				+ "\nprovisionActivity: " + getMetaDataString("provisionActivity");

		final String phoneNumber = getMobileNumber();
		if (phoneNumber != null) {
			info += "\n\nDetectedPhoneNumber: " + phoneNumber;
		}
		final Vector<String> emails = getEmailAddresses();
		final String email = (emails.size() > 0 ? emails.elementAt(0) : null);
		if (email != null) {
			info += "\n\nDetectedEmails: " + email;
		}
		info += "\n\nPlatform Build:" +
				"\nMANUFACTURER: " + Build.MANUFACTURER +
				"\nMODEL: " + Build.MODEL +
				"\nBRAND: " + Build.BRAND +
				"\nDEVICE: " + Build.DEVICE +
				"\nHARDWARE: " + Build.HARDWARE +
				"\nFINGERPRINT: " + Build.FINGERPRINT +
				"\nID: " + Build.ID +
				"\nTAGS: " + Build.TAGS +
				"\nProduct: " + Build.PRODUCT +
				"\nBoard: " + Build.BOARD +
				"\nBOOTLOADER: " + Build.BOOTLOADER +
				"\nCPU_ABI: " + Build.CPU_ABI +
				"\nCPU_ABI2: " + Build.CPU_ABI2 +
				"\nDISPLAY: " + Build.DISPLAY +
				"\nHOST: " + Build.HOST +
				"\nRADIO: " + Build.RADIO +
				"\nTIME: " + Build.TIME +
				"\nTYPE: " + Build.TYPE +
				"\nUSER: " + Build.USER;
		info += "\n\nPlatform Android Version:" +
				"\nRelease: " + Build.VERSION.RELEASE +
				"\nCodename: " + Build.VERSION.CODENAME +
				"\nIncremental: " + Build.VERSION.INCREMENTAL +
				"\nSDK: " + Build.VERSION.SDK +
				"\nAPI Level: " + Build.VERSION.SDK_INT;
		// Core rows are key/value pairs, and a null value marks a heading. Example: a row with key
		// Calls and a null value adds a blank line, then "Calls: " with nothing after it.
		if (coreInfo != null) {
			int coreLen = coreInfo.length;
			info += "\n\n" + app_name  + " status information:";
			for (int i = 0; i < coreLen; i++) {
				if (coreInfo[i] != null) {
					String key = "\n" + coreInfo[i][0];
					String value = coreInfo[i][1];
					String sep1 = value == null ? "\n" : "";
					String val = value != null ? value : "";
					info += sep1 + (key + ": " + val);
				}
			}
		}
		else {
			info += "\n\nNo " + app_name  + " status information available.";
		}

		return info;
	}


	/**
	 * Builds an in-memory zip containing mesg.txt, config.json, provision.json when found, and
	 * each existing debug log as debug-N.txt. Returns null if an IOException stops the build.
	 */
	public byte[] getDebugZip(final String info) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Flushing first writes buffered log lines into the files that are about to be zipped.
		final Debugger d = Debugger.getInstance();
		d.flush();
		boolean good = false;
		ZipOutputStream zos = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(bos));
			Debugger.i(TAG, "add mesg.txt to debug.zip");
			ZipEntry entry = new ZipEntry("mesg.txt");
			zos.putNextEntry(entry);
			zos.write(info.getBytes());

			Debugger.i(TAG, "add config.json to debug.zip");
			addFileToZipfile(zos, CONFIG_FILE_JSON);
			File file = new File(PROVISION_CONFIG_FILE_JSON);
			if (file.exists()) {			
				Debugger.i(TAG, "add provision.json to debug.zip");
				addFileToZipfile(zos, PROVISION_CONFIG_FILE_JSON);
			}

			int b;
			BufferedInputStream buf;
			// debug files ordered by modification time
			SortedMap<Long, String> fileMap = new TreeMap<Long, String>();
			// Logs are keyed by modification time in a TreeMap, so they are added oldest first and
			// numbered debug-0, debug-1 and onward in that order.
			for (int i = 0; i < Debugger.DEFAULT_maxDebugFiles; i++) {
				if (d.getDebugFile(i).exists()) {
					fileMap.put(d.getDebugFile(i).lastModified(), d.getDebugFileName(i));
				}
			}
			int debugDex = 0;
			for (Map.Entry<Long, String> f : fileMap.entrySet()) {
				File debugFile = new File(f.getValue());
				Debugger.i(TAG, "add debug-" + debugDex + ".txt to debug.zip: " + f.getValue() + " (" + f.getKey() + ")");
				if (debugFile.exists()) {
					buf = new BufferedInputStream(new FileInputStream(debugFile));
					entry = new ZipEntry("debug-" + debugDex + ".txt");
					zos.putNextEntry(entry);
					try {
						while ((b = buf.read()) > 0) {
							zos.write(b);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Debugger.e(TAG, "Error adding debug-" + debugDex + ".txt to zip file");
					} finally {
						buf.close();
					}
					zos.closeEntry();
					debugDex++;
				}
			}
			good = true;
		} catch (IOException e) {
			Debugger.e(TAG, "Error creating debug.zip");
			e.printStackTrace();
		} finally {
			// Closing the zip stream writes the archive's central directory and flushes the
			// buffered stream, so bos holds a complete archive only after this block.
			if (zos != null) {
				try { zos.close(); } catch (Exception e2) {}
			}
		}
		if (!good) {
			Debugger.e(TAG, "error creating debug.zip");
			return null;
		}
		return bos.toByteArray();
	}


	/**
	 * Version name with the build code, or "Unknown" if the package lookup fails.
	 */
	public String getVersionName() {
		String version = "Unknown";
		try {
			ComponentName comp = new ComponentName(this, CoreService.class);
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionName + " (Build " + pinfo.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			Debugger.w(TAG, "Fail getVersionName: " + e.toString());
			e.printStackTrace();
		}
		return version;
	}
	/**
	 * Returns -1 when the package lookup fails.
	 */
	public int getBuildNumber() {
		int version = -1;
		try {
			ComponentName comp = new ComponentName(this, CoreService.class);
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			version = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Debugger.w(TAG, "Fail getBuildNumber: " + e.toString());
		}
		return version;
	}

	public String getServiceVersion() {
		return core.getVersion();
	}

	/**
	 * Adds a missed, new, zero-length entry for the number to the system call log, with the
	 * current time. The caller needs permission to write the call log.
	 */
	public void logMissedPhoneCall(String n) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, n);
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");
		Debugger.i(TAG, "Inserting call log for " + n);
		getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Copies an app-private file into its own zip entry, line by line; line breaks are not
	 * written. A missing file or bad arguments are logged and skipped. The entry is left open, and
	 * the next putNextEntry or the final close ends it.
	 */
	private void addFileToZipfile(ZipOutputStream zos, String fileName) {
		BufferedReader buf = null;
		String buffer;
		if (zos != null && fileName != null && fileName.length() > 0) {
			InputStream fis = null;
			try {
				fis = openFileInput(fileName);
			} catch (FileNotFoundException e) {
				Debugger.w(TAG, "Skip addFileToZipfile: not found: " + fileName+ ": " + e);
			}
			if (fis == null) {
				Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + zos + ", " + fileName);
				return;
			}
			Debugger.i(TAG, "addFileToZipfile: " + fileName);
			try {
				buf = new BufferedReader(new InputStreamReader(fis));
				ZipEntry entry = new ZipEntry(fileName);
				zos.putNextEntry(entry);
				while ((buffer = buf.readLine()) != null) {
					zos.write(buffer.getBytes());
				}
				fis.close();
			} catch (Exception e) {
				Debugger.e(TAG, "Fail addFileToZipfile: add: " + fileName+ ": " + e);
			}
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					Debugger.w(TAG, "Fail addFileToZipfile: close: " + fileName+ ": " + e);
					e.printStackTrace();
				}
			}
		}
		else {
			Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + zos + ", " + fileName);
		}
	}

	/**
	 * Returns the configured default callee only if it names an existing group or contact, and
	 * null otherwise.
	 */
	public String getDefaultCallee() {
		String defaultCallee = null;
		if (config != null) {
			defaultCallee = config.defaultCallee.use;
		}

		if (defaultCalleeExists(defaultCallee)) {
			Debugger.i(TAG, "getDefaultCallee<" + defaultCallee + ">");
			return defaultCallee;
		}
		else {
			return null;
		}
	}

	/**
	 * Expects a prefix that ends in ':'. The prefix G: names a group, and any other prefix is
	 * looked up as a contact. Example: "G:Team" checks group Team and "X:user1" checks contact
	 * user1. A null value or a value without ':' gives false.
	 */
	public boolean defaultCalleeExists(String id) {
		boolean ret = false;
		if (id != null) {
			if (id.contains(":")) {
				ret = true;
			}
		}

		if (ret) {
			boolean isGroup = id.startsWith(GROUP_PREFIX);
			String callee = id.substring(id.indexOf(":") + 1);
			if (isGroup) {
				ret = groupExists(callee);
			} else {
				ret = contactExists(callee);
			}
		}
		Debugger.i(TAG, "defaultCalleeExists<" + id + ">, " + ret);
		return ret;
	}

	/**
	 * A group callee starts a group call; any other callee starts an ad-hoc call with that single
	 * callee.
	 */
	public void startDefaultCall() {
		final Main main = getCore();
		final String id = getDefaultCallee();
		Debugger.i(TAG, "startDefaultCall: " + id + ", " + main);
		if (main != null && id != null) {
			if (id.contains(":")) {
				boolean isGroup = id.startsWith(GROUP_PREFIX);
				final String callee = id.substring(id.indexOf(":") + 1);
				if (isGroup) {
					main.getCallManager().originateGroupCall(callee);
				} else {
					final String[] callees = new String[] { callee };
					main.getCallManager().originateAdhocCall(0, callees);
				}
			}
		}
	}

	/**
	 * Looks the name up in the observer's group list. A missing list or callee gives false and
	 * logs a warning. contactExists does the same for contacts.
	 */
	public boolean groupExists(String callee) {
		GroupList list = (GroupList)observer.getList(CoreObserver.GROUP_LIST);
		boolean ret = false;
		if (callee != null && list != null) {
			ret = list.getEntry(callee) != null;
		}
		if (!ret) {
			Debugger.w(TAG, "groupExists: Fail: " + callee + ": " + list);
		}
		return ret;
	}

	public boolean contactExists(String callee) {
		ContactList list = (ContactList)observer.getList(CoreObserver.CONTACT_LIST);
		boolean ret = false;
		if (callee != null && list != null) {
			ret = list.getEntry(callee) != null;
		}
		if (!ret) {
			Debugger.w(TAG, "contactExists: Fail: " + callee + ": " + list);
		}
		return ret;
	}

	private final static String START_EMERGENCY_CALL = "com.milalia.eptt.android.START_EMERGENCY_CALL";
	private final static String CANCEL_EMERGENCY_CALL = "com.milalia.eptt.android.CANCEL_EMERGENCY_CALL";

	/**
	 * Emergency recording limit in ms, and the purge interval of 3,600,000 ms.
	 */
	private static final int EMERGENCY_BURST_TIMEOUT = 30000; // 30 seconds
	private static final int PURGE_OLD_MESSAGES_TIMEOUT = 60 * 60 * 1000; // in ms

	public final static String EXTRA_IS_EMERGENCY_CALL = "com.milalia.eptt.android.IS_EMERGENCY_CALL";

	/**
	 * Emergency mode applies only when the FK_TOOLBAR_EMERGENCY_CALL string is exactly "0". The
	 * delivery flag and key-down time are reset even when the start is skipped. With the
	 * foregroundAppOnCall setting on (the default), the observer starts the emergency call;
	 * otherwise the burst starts here directly.
	 */
	private void startEmergencyCall() {
		Configuration config = getConfig();
		boolean amrEmergencyMode = false;
		if (config != null) {
			amrEmergencyMode = "0".equals(config.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL]);
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean topOfScreen =
				settings != null ? settings.getBoolean("foregroundAppOnCall", true) : true;
		emergencyVoiceListener.reset();

		if (!amrEmergencyMode) {
			Debugger.w(TAG, "startEmergencyCall: Skip");
			return;
		}

		Debugger.i(TAG, "startEmergencyCall: " + amrEmergencyMode + ", " + topOfScreen + ", " + getUserDndEnabled() + ", " + getImplicitDndEnabled());

		if (topOfScreen) {
			observer.emergencyCallStart();
		} else {
			setEmergencyCallActive(true);
		}
	}

	/**
	 * The mode and screen values are only logged; the burst is always torn down.
	 */
	private void cancelEmergencyCall() {
		Configuration config = getConfig();
		boolean amrEmergencyMode = false;
		if (config != null) {
			amrEmergencyMode = "0".equals(config.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL]);
		}
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		boolean topOfScreen =
				settings != null ? settings.getBoolean("foregroundAppOnCall", true) : true;
		Debugger.i(TAG, "cancelEmergencyCall: " + amrEmergencyMode + ", " + topOfScreen);

		setEmergencyCallActive(false);
	}

	/**
	 * Codes are stored in upper case using the default locale, and null removes the key.
	 */
	protected void setActivationCode(String activationCode) {
		Debugger.i(TAG, "setActivationCode");
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (activationCode == null) {
			editor.remove("activationCode");
		} else {
			editor.putString("activationCode", activationCode.toUpperCase(Locale.getDefault()));
		}
		editor.commit();
	}

	protected String getActivationCode() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return settings.getString("activationCode", null);
	}

	/**
	 * The OAuth URL and method are held only in memory, so they are lost when the service object
	 * is recreated.
	 */
	void setOauthParams(String url, String method) {
		oauthUrl = url;
		oauthMethod = method;
	}

	String getOauthUrl() {
		return oauthUrl;
	}

	String getOauthMethod() {
		return oauthMethod;
	}

	private void doGenericBluetoothButtonConnect() {
		Configuration c = getConfig();
		Debugger.i(TAG, "doBluetoothButtonConnect" +
				" headsetType=" + (c != null ? c.headsetSoundProfile.headsetType.use : -1) +
				", bluetoothAddress=" + (bluetoothAddress == null ? "null" : bluetoothAddress) +
				", bluetoothName=" + (bluetoothName == null ? "null" : bluetoothName) +
				", genericBluetoothButton=" + genericBluetoothButton);
		if (genericBluetoothButton == null) {
			return;
		}

		// The button runs only when Bluetooth is allowed, the headset type is BLUETOOTH and a
		// connected device has a supported name. Every other case stops it. This is re-run on
		// config changes and device connects.
		if (c != null && c.allowBluetooth.use &&
				c.headsetSoundProfile.headsetType.use == Configuration.HEADSET_TYPE_BLUETOOTH &&
				bluetoothAddress != null && bluetoothName != null &&
				genericBluetoothButton.isDeviceSupported(bluetoothName)) {
			genericBluetoothButton.start(bluetoothAddress);
		} else {
			genericBluetoothButton.stop();
		}
	}

	/**
	 * Acts only under the package name held in PACKAGE_AMR and when a config is loaded. The
	 * integer meta-data value setting-displayName (0 when absent) goes into the passed config.
	 * DisplayNameFactory is then configured from the held config, which is not the passed one when
	 * setConfig calls this before merging; processFeatureKeysAndSettings calls it again after the
	 * merge.
	 */
	public void setConfigAmr(Configuration config) {
		boolean amr = this.getPackageName().equals("com.amr.eptt.android");
		if (amr && config != null && this.config != null) {
			try {
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				int displayName = ai.metaData.getInt("setting-displayName");
				config.displayName.use = displayName;
			} catch (Exception e) {
				Debugger.e(TAG, "Fail AMR setting-displayName: " + this.config.displayName.use + ": " + e);
			}
			Debugger.w(TAG, "AMR setting-displayName: " + this.config.displayName.use);
		}
		if (this.config != null) {
			DisplayNameFactory.configureDisplayName(this.config.displayName.use);
		}
	}

	/**
	 * Called on every config load and in setConfig.
	 */
	private void normalizeHeadsetType(Configuration config) {
		// headsetType DELAY is rewritten to DEFAULT. Its version is bumped and the preference is
		// mirrored so settings and config agree.
		if (config != null && config.headsetSoundProfile.headsetType.use == Configuration.HEADSET_TYPE_DELAY) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			Debugger.i(TAG, "setConfig: Force headsetType = HEADSET_TYPE_DEFAULT");
			config.headsetSoundProfile.headsetType.use = Configuration.HEADSET_TYPE_DEFAULT;
			config.headsetSoundProfile.headsetType.version++;
			editor.putInt("headsetType", config.headsetSoundProfile.headsetType.use);
			editor.commit();
		}
	}

	public void clearComposeMessageContext() {
		Debugger.i(TAG, "clearComposeMessageContext");
		composeMsgIntent = null;
		composeMsgBundle = null;
	}
	
	/**
	 * Keeps the intent built by serviceIntent (if it was loaded) and a copy of the bundle;
	 * resumeComposeMessageContext uses them once.
	 */
	public void storeComposeMessageContext(final Bundle bundle) {
		Debugger.i(TAG, "storeComposeMessageContext: " + bundle + ", " + serviceIntent);
		if (serviceIntent != null) {
			composeMsgIntent = serviceIntent.getComposeMessageIntent(bundle);
		}
		composeMsgBundle = new Bundle(bundle);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void resumeComposeMessageContext() {
		Debugger.i(TAG, "resumeComposeMessageContext: " + composeMsgIntent);
		if (composeMsgIntent != null) {
			// On API 16 and later the bundle is passed as activity options; below that it is not
			// passed. Both fields are cleared after starting, so a second resume does nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				startActivity(composeMsgIntent, composeMsgBundle);
			} else {
				startActivity(composeMsgIntent);
			}
			composeMsgIntent = null;
			composeMsgBundle = null;
		}
	}

	/**
	 * Example result: the application name, version name, version code in parentheses and Android
	 * release, such as "App 2.1 (410), Android 9". softwareVersion receives the version code.
	 */
	private void setSoftwareversionString() {
		try {
			ComponentName comp = new ComponentName(this, CoreService.class);
			PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			String softwareVersionString =
					(serviceResources != null ? serviceResources.getApplicationName() : "Unknown") +
					" " + pinfo.versionName +
					" (" + pinfo.versionCode + ")" +
					", Android " + Build.VERSION.RELEASE;
			platformInfo.softwareVersionString = softwareVersionString;
			platformInfo.softwareVersion = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Debugger.w(TAG, "Fail setSoftwareversionString: " + e);
		}
	}

	/**
	 * Dumps the application name, package, debug and data directories, every meta-data entry and
	 * both preference files. Each section has its own try block, so a failure in one keeps the
	 * text already built.
	 */
	private String getApkInfoAsString() {
		String info = "\n" + (serviceResources != null ? serviceResources.getApplicationName() : "Unknown");
		info += "Package: " + getPackageName();
		info += "\nDebugDir: " + RealUtil.getDebugDirectoryName(this);

		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			info += "\nDataDir: " + ai.dataDir +
					"\nSourceDir: " + ai.sourceDir;
			info += "\n\nMetadata: ";
			if (ai.metaData != null) {
				for (String k : ai.metaData.keySet()) {
					info += "\n " + k + " = " + ai.metaData.get(k);
				}
			}
		} catch (Exception e) {
			Debugger.w(TAG, "Fail getPackageInfoAsString: ApplicationInfo: " + e);
		}
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			info += "\n\nUser SharedPreferences:";
			if (settings != null) {
				final Map<String,?> prefs = settings.getAll();
				for (Map.Entry<String,?> e : prefs.entrySet()) {
					if (e != null) {
						info += "\n " + e.getKey() + ": " + (e.getValue() != null ? e.getValue().toString() : null);
					}
				}
			}
		} catch (Exception e) {
			Debugger.w(TAG, "Fail getPackageInfoAsString: User: " + e);
		}
		try {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			info += "\n\nInternal SharedPreferences:";
			if (settings != null) {
				final Map<String,?> prefs = settings.getAll();
				for (Map.Entry<String,?> e : prefs.entrySet()) {
					if (e != null) {
						info += "\n " + e.getKey() + ": " + (e.getValue() != null ? e.getValue().toString() : null);
					}
				}
			}
		} catch (Exception e) {
			Debugger.w(TAG, "Fail getPackageInfoAsString: Internal: " + e);
		}
		info += "\n";
		return info;
	}

	/**
	 * Clears user and implicit DND and sends the states once if either was on. Then there are
	 * three cases. Forced mode clears every contact and group DND in the core. Emergency mode
	 * (FK_TOOLBAR_EMERGENCY_CALL is "0") turns off DND on each list entry that has it. Otherwise
	 * only the named emergency group is unblocked. The first line reads this.config, so a config
	 * must be loaded.
	 */
	private void disableDnd(boolean forceClearAllContactAndGroupDnd) {
		final String amrSingleGroupCallName = this.config.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL];
		Configuration config = this.config;
		boolean amrEmergencyMode = false;
		if (config != null) {
			amrEmergencyMode = "0".equals(config.featureKeyStrings[FeatureKeyString.FK_TOOLBAR_EMERGENCY_CALL]);
		}
		final boolean originalUserDnd = getUserDndEnabled();
		final boolean originalImplicitDnd = getImplicitDndEnabled();
		Debugger.i(TAG, "disableDnd: " + forceClearAllContactAndGroupDnd + ", " + amrEmergencyMode + ", " + amrSingleGroupCallName + ", " + originalUserDnd + ", " + originalImplicitDnd);

		// The preference is written without sending, so both changes reach the core in the single
		// update below.
		if (originalUserDnd) {
			setUserDndEnabledPref(false);
		}
		if (originalImplicitDnd) {
			implicitDnd = false;
		}
		if (originalUserDnd || originalImplicitDnd) {
			updateCoreServiceStates(true);
		}

		if (amrEmergencyMode || forceClearAllContactAndGroupDnd) {
			// clear DND on every group and contact
			if (this.core != null) {
				if (forceClearAllContactAndGroupDnd) {
					this.core.clearAllContactAndGroupDnd();
				} else {
					com.milalia.eptt.core.common.List.ListIterator itr;
					GroupList list = (GroupList)observer.getList(CoreObserver.GROUP_LIST);
					itr = (list != null ? list.iterator() : null);
					// Two passes: the first counts the entries with DND on to size the array, and
					// the second fills it. Example: groups A (DND on), B and C (DND on) give an
					// array of two, with A and C set to DND off.
					int idx = 0;
					int len = (list != null ? list.getEntryCount() : 0);
					if (len > 0 && itr != null) {
						while (itr.hasNext()) {
							com.milalia.eptt.core.common.List.Entry e = itr.next();
							if (e != null && e.isDndOn()) {
								Debugger.i(TAG, "disableDnd: group[" + idx + "]=" + e.getFullyQualifiedName());
								idx++;
							}
						}
						if (idx > 0) {
							DndState[] dndGroupList = new DndState[idx];
							idx = 0;
							itr = list.iterator();
							while (itr.hasNext()) {
								com.milalia.eptt.core.common.List.Entry e = itr.next();
								if (e != null && e.isDndOn()) {
									dndGroupList[idx++] = new DndState(e.getFullyQualifiedName(), false);
								}
							}
							this.core.setGroupDnd(dndGroupList);
						}
					}

					ContactList clist = (ContactList)observer.getList(CoreObserver.CONTACT_LIST);
					itr = clist != null ? clist.iterator() : null;
					idx = 0;
					len = (clist != null ? clist.getEntryCount() : 0);
					if (len > 0 && itr != null) {
						while (itr.hasNext()) {
							com.milalia.eptt.core.common.List.Entry n = itr.next();
							if (n != null && n.isDndOn()) {
								Debugger.i(TAG, "disableDnd: contact[" + idx + "]=" + n.getFullyQualifiedName());
								idx++;
							}
						}
						if (idx > 0) {
							DndState[] dndContactList = new DndState[idx];
							idx = 0;
							itr = clist.iterator();
							while (itr.hasNext()) {
								com.milalia.eptt.core.common.List.Entry n = itr.next();
								if (n != null && n.isDndOn()) {
									dndContactList[idx++] = new DndState(n.getFullyQualifiedName(), false);
								}
							}
							this.core.setContactDnd(dndContactList);
						}
					}
				}
			} else {
				Debugger.w(TAG, "Fail disableDnd: unblock all: " + amrEmergencyMode + ", " + forceClearAllContactAndGroupDnd);
			}
		} else if (amrSingleGroupCallName != null) {
			// only unblock the emergency target group
			com.milalia.eptt.core.common.List.Entry group = getObserver().getList(CoreObserver.GROUP_LIST).getEntry(amrSingleGroupCallName);
			// Only that group's DND is turned off; contacts keep theirs.
			Debugger.i(TAG, "disableDnd: unblock (" + amrSingleGroupCallName + ")");
			if (group != null && this.core != null) {
				DndState[] dndList = new DndState[1];
				dndList[0] = new DndState(group.getFullyQualifiedName(), false);
				this.core.setGroupDnd(dndList);
			} else {
				Debugger.w(TAG, "Fail disableDnd: unblock (" + amrSingleGroupCallName + "): " + group + ", " + this.core);
			}
		} else {
			Debugger.w(TAG, "Fail disableDnd: clear blocks: " + amrEmergencyMode + ", " + amrSingleGroupCallName);
		}
	}
}
