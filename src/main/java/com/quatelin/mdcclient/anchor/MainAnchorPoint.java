package com.quatelin.mdcclient.anchor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.quatelin.mdcclient.avm.WVAConnector;
import com.quatelin.mdcclient.avm.WVAListener;
import com.quatelin.mdcclient.debug.ConsoleDebugChannel;
import com.quatelin.mdcclient.debug.FileDebugChannel;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.extensions.MyExtensionManager;
import com.quatelin.mdcclient.framework.listener.InboundMessageManager;
import com.quatelin.mdcclient.framework.listener.OutboundMessageManager;
import com.quatelin.mdcclient.gps.analysis.AutoDepartItem;
import com.quatelin.mdcclient.gps.device.NmeaTcpClient;
import com.quatelin.mdcclient.gps.device.OnNmeaMessageTcpListener;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.objects.AddressDO;
import com.quatelin.mdcclient.lib.objects.AndroidFileRefresher;
import com.quatelin.mdcclient.lib.objects.MUW_RecordManager;
import com.quatelin.mdcclient.lib.objects.ManifestUnitOfWorkDO;
import com.quatelin.mdcclient.lib.objects.MessageContext;
import com.quatelin.mdcclient.lib.objects.OdometerModel;
import com.quatelin.mdcclient.lib.objects.SystemNodeProcessor;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.tasks.LogOffTask;
import com.quatelin.mdcclient.lib.tasks.TimeSync;
import com.quatelin.mdcclient.lib.tasks.FallbackConnectionCheckThread;
import com.quatelin.mdcclient.lib.tasks.requests.RequestTask;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.NetReceiver;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.lib.utils.WifiReceiver;
import com.quatelin.mdcclient.media.MediaManager;
import com.quatelin.mdcclient.notification.RMNotifications;
import com.quatelin.mdcclient.peripherals.PeripheralManager;
import com.quatelin.mdcclient.peripherals.bluetooth.SyviViaCardSwipeReader;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.ActiveRecordManagerHelper;
import com.quatelin.mdcclient.permanentstorage.device.OdometerStoreHelper;
import com.quatelin.mdcclient.permanentstorage.device.SaveStateHelper;
import com.quatelin.mdcclient.permanentstorage.device.SettingsHelper;
import com.quatelin.mdcclient.permanentstorage.device.TabsStoreHelper;
import com.quatelin.mdcclient.protocol.messages.AbstractMessage;
import com.quatelin.mdcclient.protocol.messages.DriverActionMessage;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.rmpay.NotifyRMPay;
import com.quatelin.mdcclient.rmpay.NotifyRMPayDemand;
import com.quatelin.mdcclient.rmpay.NotifyRMPayFixed;
import com.quatelin.mdcclient.targets.TargetsManager;
import com.quatelin.mdcclient.threadtasks.LogFilePurger;
import com.quatelin.mdcclient.threadtasks.SaveSettings;
import com.quatelin.mdcclient.threadtasks.logging.LoggingManager;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The process-wide hub. It holds the configuration, the message context, the inbound and outbound
 * message managers, the targets, peripheral and extension managers, the card reader, the session
 * state of the signed-in driver and the helper threads (GPS, NMEA, fallback check), and it knows
 * where everything is stored.
 */
public class MainAnchorPoint
{
	// ------------------------------------------------------------------ storage locations

	private static final String EXTERNAL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/RMMobile";

	/**
	 * App configuration directory on external storage.
	 */
	public static final String EXTERNAL_CONFIG = EXTERNAL_ROOT + "/config";

	private static final String EXTERNAL_LOG = EXTERNAL_ROOT + "/logs";

	/**
	 * Directory of the GPS record files (not in the log directory, whose names the log purge reads
	 * as dated logs).
	 */
	public static final String EXTERNAL_LOG_GPS = EXTERNAL_ROOT + "/gps";

	private static final String SERIALIZED_FILE_NAME = "rmmobile.ser";
	private static final String SERIALIZED_FILE_NAME_CONFIG = "rmconfig.ser";
	private static final String SERIALIZED_FILE_NAME_DEVICE_ID = "rmdevice.ser";
	private static final String SERIALIZED_FILE_NAME_SFQ = "rmsfq.ser";
	private static final String SERIALIZED_FILE_NAME_TABS = "rmtabs.ser";
	private static final String SERIALIZED_FILE_NAME_DLD = "rmlists.ser";
	private static final String SERIALIZED_FILE_NAME_LOGON_RESPONSE = "rmlogon.ser";
	private static final String PASSWORD_FILE_NAME = "rmadmin.psw";

	/**
	 * Every byte/String conversion on the wire and in storage uses this 1:1 single-byte charset, so
	 * binary payloads survive the round trip.
	 */
	private static final String CHARSET = "ISO-8859-1";

	static
	{
		new File(EXTERNAL_CONFIG).mkdirs();
		new File(EXTERNAL_LOG_GPS).mkdirs();
	}

	// ------------------------------------------------------------------ device property bits

	private static final long PROP_DRIVER_ASSIGNED = 0x100000L;
	private static final long PROP_24_HOUR_CLOCK = 0x200000L;
	private static final long PROP_ODOMETER_TENTHS = 0x400000L;
	private static final long PROP_MAP_TAB_OFF = 0x2000000L;
	private static final long PROP_KEEP_ODOMETER = 0x4000000L;
	private static final long PROP_ODOMETER_NEVER_SHOWN = 0x40000000L;
	private static final long PROP_PTT = 0x200000000L;
	private static final long PROP_GPS_RECORDING = 0x800000000L;

	private static final long LOG_MEMORY = RMLogger.DEBUG_CAT_MEMORY;

	public static final int CONNECTIVITY_NOT_TESTED = 0;

	private static final String WAZE_PACKAGE = "com.waze";

	/**
	 * PTT audio is played by the stream-in loop from its queue, not by a separate play thread.
	 */
	private static final boolean USE_PTT_PLAY_THREAD = false;

	// ------------------------------------------------------------------ singleton

	private static final Object s_Lock = new Object();
	private static volatile MainAnchorPoint s_Anchor = null;
	private static MainAnchorPoint s_Building = null;
	private static boolean s_ReloadConfig = false;

	/**
	 * The hub, created on the first call. A call made while the hub is being built, from the
	 * building thread, gets the hub under construction.
	 */
	public static MainAnchorPoint getAnchor()
	{
		MainAnchorPoint anchor = s_Anchor;
		if (anchor != null)
		{
			return anchor;
		}
		synchronized (s_Lock)
		{
			if (s_Anchor != null)
			{
				return s_Anchor;
			}
			if (s_Building != null)
			{
				return s_Building;
			}
			s_Building = new MainAnchorPoint();
			try
			{
				s_Building.init();
				s_Anchor = s_Building;
			}
			finally
			{
				s_Building = null;
			}
			return s_Anchor;
		}
	}

	/**
	 * The hub if it exists, without creating it.
	 */
	static MainAnchorPoint peekAnchor()
	{
		return s_Anchor;
	}

	/**
	 * Stops this hub's threads and drops it, so the next getAnchor() builds a fresh one that reads
	 * the stored configuration again.
	 */
	public static void resetAnchor()
	{
		synchronized (s_Lock)
		{
			MainAnchorPoint old = s_Anchor;
			if (old != null)
			{
				old.stopThreads();
				old.unregisterReceivers();
			}
			s_Anchor = null;
			s_ReloadConfig = true;
		}
		RMLogger.getInstance().i(MainAnchorPoint.class, "Hub reset.");
	}

	public static String getCharset()
	{
		return CHARSET;
	}

	public static String getExternalLogDir()
	{
		return EXTERNAL_LOG;
	}

	public static String getExternalSerial()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME;
	}

	public static String getSerializedFileName()
	{
		return SERIALIZED_FILE_NAME;
	}

	public static String getExternalSerialConfig()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME_CONFIG;
	}

	public static String getSerializedFileNameConfig()
	{
		return SERIALIZED_FILE_NAME_CONFIG;
	}

	public static String getExternalSerialDeviceId()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME_DEVICE_ID;
	}

	public static String getSerializedFileNameDeviceId()
	{
		return SERIALIZED_FILE_NAME_DEVICE_ID;
	}

	public static String getExternalSerialSFQ()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME_SFQ;
	}

	public static String getSerializedFileNameSFQ()
	{
		return SERIALIZED_FILE_NAME_SFQ;
	}

	public static String getExternalSerialTAB()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME_TABS;
	}

	public static String getSerializedFileNameTabs()
	{
		return SERIALIZED_FILE_NAME_TABS;
	}

	public static String getExternalSerialDLD()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME_DLD;
	}

	public static String getSerializedFileNameDLD()
	{
		return SERIALIZED_FILE_NAME_DLD;
	}

	public static String getExternalLogonResponse()
	{
		return EXTERNAL_CONFIG + "/" + SERIALIZED_FILE_NAME_LOGON_RESPONSE;
	}

	public static String getSerializedFileNameLogonResponse()
	{
		return SERIALIZED_FILE_NAME_LOGON_RESPONSE;
	}

	/**
	 * The (RSA-encrypted) admin password file.
	 */
	public static String getExternalSerialPSW()
	{
		return EXTERNAL_CONFIG + "/" + PASSWORD_FILE_NAME;
	}

	// ------------------------------------------------------------------ fields

	/**
	 * The shared request/response context.
	 */
	public MessageContext m_MsgCntxt;

	private final RMLogger m_Logger;
	private final ConfigData m_ConfigData;
	private OutboundMessageManager m_OutboundMsgMgr;
	private InboundMessageManager m_InboundMsgMgr;
	private TargetsManager m_TargetMgr;
	private PeripheralManager m_PeripheralMgr;
	private MyExtensionManager m_ExtensionMgr;
	private SyviViaCardSwipeReader m_SyviViaReader;
	private LoggingManager m_LoggingManager;

	private volatile boolean m_ListenersStarted = false;
	private volatile boolean m_MsgListenerOpened = false;
	private volatile boolean m_RMConnected = false;
	private volatile boolean m_ExitPressed = false;
	private boolean m_ShutDown = false;
	private volatile int m_ConnectivityTestResult = CONNECTIVITY_NOT_TESTED;
	private volatile boolean m_TimeSynchronized = false;
	private volatile boolean m_FirstLoadingIn = true;
	private volatile boolean m_BackgroundProcess = false;
	private volatile boolean m_FallbackMode = false;
	private volatile String m_LogDir = EXTERNAL_LOG;
	private Thread m_TimeSyncThread = null;

	private volatile String m_AuthUID = null;
	private volatile String m_AuthPIN = null;
	private volatile String m_AuthPINType = null;
	private volatile String m_AuthVehicle = null;
	private volatile boolean m_DriverLoggedIn = false;
	private boolean m_ActiveRecordsRead = false;
	private volatile boolean m_RemoteLogout = false;
	private volatile DriverActionInfo m_DriverActionInfo = null;
	private volatile int m_VehicleId = 0;

	private volatile double m_Odometer = 0d;

	private final CopyOnWriteArrayList<RequestTask> m_ActiveRequests = new CopyOnWriteArrayList<RequestTask>();
	private final CopyOnWriteArrayList<AutoDepartItem> m_AutoDepartList = new CopyOnWriteArrayList<AutoDepartItem>();

	private String[] m_StoredTabs = null;

	private FallbackConnectionCheckThread m_FallbackThread = null;
	private HandlerThread m_GPSListenerThread = null;
	private HandlerThread m_GPSInspectorThread = null;
	private Thread m_NmeaThread = null;
	private volatile boolean m_NmeaRunning = false;

	private final Object m_WVALock = new Object();
	private WVAConnector m_WVAConnector = null;
	private volatile boolean m_WVANew = false;

	private BroadcastReceiver m_NetReceiver = null;
	private BroadcastReceiver m_WifiReceiver = null;

	private MainAnchorPoint()
	{
		m_Logger = RMLogger.getInstance();
		m_ConfigData = new ConfigData(this);
		m_MsgCntxt = new MessageContext(this);
	}

	/**
	 * Builds the managers. No network thread is started here.
	 */
	private void init()
	{
		m_Logger.f(this, "Creating the hub.");
		m_OutboundMsgMgr = new OutboundMessageManager(this);
		m_InboundMsgMgr = new InboundMessageManager(this);
		m_TargetMgr = new TargetsManager(this);
		m_PeripheralMgr = new PeripheralManager(this);
		m_ExtensionMgr = new MyExtensionManager(this, m_Logger);
		m_SyviViaReader = new SyviViaCardSwipeReader(this);
		if (s_ReloadConfig)
		{
			// A hub built after a reset reads the stored configuration itself; at the first
			// start the splash load does that.
			try
			{
				m_ConfigData.loadProperties(m_ConfigData.retrieveAppConfigurationData());
				m_ConfigData.updateConfigListMessagesFromFile();
			}
			catch (Exception e)
			{
				m_Logger.e(this, "Could not reload the configuration:\n" + UsefulTools.getExceptionStackTrace(e));
			}
		}
		loadSavedState();
	}

	// ------------------------------------------------------------------ owned objects

	public ConfigData getConfigData()
	{
		return m_ConfigData;
	}

	public OutboundMessageManager getOutboundMsgMgr()
	{
		return m_OutboundMsgMgr;
	}

	public TargetsManager getTargetMgr()
	{
		return m_TargetMgr;
	}

	public PeripheralManager getPeripheralMgr()
	{
		return m_PeripheralMgr;
	}

	public MyExtensionManager getDownloadedSvcManager()
	{
		return m_ExtensionMgr;
	}

	public SyviViaCardSwipeReader getSyviViaReader()
	{
		return m_SyviViaReader;
	}

	public LoggingManager getLoggingManager()
	{
		return m_LoggingManager;
	}

	public RMMobileActivity getRMMobileActivity()
	{
		if (LWUITActivity.currentActivity instanceof RMMobileActivity)
		{
			return (RMMobileActivity) LWUITActivity.currentActivity;
		}
		RMMobile midlet = RMMobile.getInstance();
		if (midlet != null && midlet.getAndroidActivity() instanceof RMMobileActivity)
		{
			return (RMMobileActivity) midlet.getAndroidActivity();
		}
		return null;
	}

	public NfcAdapter getNfcAdapter()
	{
		Activity activity = getRMMobileActivity();
		return (activity == null) ? null : NfcAdapter.getDefaultAdapter(activity);
	}

	// ------------------------------------------------------------------ communication

	/**
	 * Starts the UDP listener and the inbound handler, and makes sure the outbound sender runs.
	 */
	public void startCommunicationListener()
	{
		try
		{
			m_InboundMsgMgr.startInboundMessageListenerThread();
			m_InboundMsgMgr.startInboundMessageHandlerThread();
			m_OutboundMsgMgr.startOutboundMessageSenderThread();
			m_ListenersStarted = true;
			m_Logger.f(this, "Communication threads started.");
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not start the communication threads:\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}

	public boolean areCommunicationListenersStarted()
	{
		return m_ListenersStarted;
	}

	public void clearInboundQueue()
	{
		m_InboundMsgMgr.clearInboundMessageQueue();
	}

	public void setMsgListenerOpened(boolean opened)
	{
		m_MsgListenerOpened = opened;
		m_Logger.f(this, "Inbound listener socket " + (opened ? "opened" : "closed"));
	}

	public void setRMConnected(boolean connected)
	{
		m_RMConnected = connected;
	}

	public boolean isRMConnected()
	{
		return m_RMConnected;
	}

	public boolean isExitPressed()
	{
		return m_ExitPressed;
	}

	/**
	 * Leaves the application (a logged-in driver is logged off first): the threads stop, state and unsent messages are saved, and the
	 * MIDlet finishes the activity.
	 */
	public void exitApplication()
	{
		m_Logger.i(this, "Exit requested.");
		m_ExitPressed = true;
		if (m_DriverLoggedIn)
		{
			// a logged-in driver is logged off first; the log-off exits or returns to login
			new Thread(new LogOffTask(), "LogOffTask").start();
			return;
		}
		RMMobile midlet = RMMobile.getInstance();
		if (midlet != null)
		{
			midlet.exitApp();
		}
		else
		{
			shutdown();
		}
	}

	/**
	 * Runs a time sync with the server on its own thread; when it finishes, the connectivity tests
	 * run and the login screen is shown. A sync still running is not started twice.
	 */
	public synchronized void startTimeSyncAndConnectivityChecks()
	{
		if (m_TimeSyncThread != null && m_TimeSyncThread.isAlive())
		{
			m_Logger.f(this, "Time sync already running.");
			return;
		}
		m_TimeSyncThread = new Thread(new TimeSync(true), "TimeSync");
		m_TimeSyncThread.start();
	}

	public void setConnectivityTestResult(int result)
	{
		m_ConnectivityTestResult = result;
	}

	public int getConnectivityTestResult()
	{
		return m_ConnectivityTestResult;
	}

	public boolean isTimeSynchronizedWithServer()
	{
		return m_TimeSynchronized;
	}

	public void setTimeSynchronizedWithServer(boolean synced)
	{
		m_TimeSynchronized = synced;
	}

	public String getFormattedTime(long millis)
	{
		return new SimpleDateFormat("HH:mm:ss:SSS", Locale.US).format(new Date(millis));
	}

	/**
	 * Event time (server time once synced) with the current odometer.
	 */
	public EventTimeInfo getEventTimeInfo()
	{
		long now = m_TimeSynchronized ? AppClock.getCurrentMiliseconds() : System.currentTimeMillis();
		return new EventTimeInfo(new Date(now), getLastOdometerString());
	}

	public boolean isFirstLoadingIn()
	{
		return m_FirstLoadingIn;
	}

	public void setFirstLoadingIn(boolean first)
	{
		m_FirstLoadingIn = first;
	}

	public boolean isBackgroundProcess()
	{
		return m_BackgroundProcess;
	}

	public void setBackgroundProcess(boolean background)
	{
		m_BackgroundProcess = background;
	}

	/**
	 * Registers the connectivity receivers on the activity.
	 */
	public void startNetConnectionReceiver()
	{
		Activity activity = getRMMobileActivity();
		if (activity == null)
		{
			m_Logger.w(this, "No activity to register the network receivers on.");
			return;
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		if (m_NetReceiver == null)
		{
			m_NetReceiver = new NetReceiver();
			registerSystemReceiver(activity, m_NetReceiver, filter);
		}
		if (m_WifiReceiver == null)
		{
			m_WifiReceiver = new WifiReceiver();
			registerSystemReceiver(activity, m_WifiReceiver, filter);
		}
	}

	/**
	 * Registers a receiver of system broadcasts; from API 33 on it is marked as not exported.
	 */
	private static void registerSystemReceiver(Activity activity, BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			activity.registerReceiver(receiver, filter);
		}
	}

	// ------------------------------------------------------------------ logging

	/**
	 * Sets up the log back ends: console, log file, the buffered log writer with its server echo,
	 * and the purge of old log files.
	 */
	public void initializeDebugChannels()
	{
		new File(getExternalLogDir()).mkdirs();
		try
		{
			m_Logger.registerChannel("console", new ConsoleDebugChannel(m_ConfigData.getDebugBits()));
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not create the console log channel: " + e.toString());
		}
		try
		{
			m_Logger.registerChannel("file", new FileDebugChannel(getExternalLogDir(), "rmmobile-debug.txt",
					m_ConfigData.getDbgWrite2FileBits(), true, new AndroidFileRefresher()));
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not create the file log channel: " + e.toString());
		}
		if (m_LoggingManager == null)
		{
			m_LoggingManager = new LoggingManager(this);
		}
		m_Logger.setLoggingManager(m_LoggingManager);
		new LogFilePurger(this).start();
	}

	public void setLogDir(String dir)
	{
		m_LogDir = dir;
	}

	public String getLogDir()
	{
		return m_LogDir;
	}

	public void logHeap(Object caller)
	{
		if ((m_Logger.getLogFlags() & LOG_MEMORY) == 0)
		{
			return;
		}
		Runtime rt = Runtime.getRuntime();
		String avail = "";
		RMMobile midlet = RMMobile.getInstance();
		if (midlet != null && midlet.getAndroidActivity() != null)
		{
			avail = " device available: " + midlet.getAndroidAvailMemory() + " low: " + midlet.getAndroidLowMemory();
		}
		String name = (caller instanceof Class) ? ((Class<?>) caller).getSimpleName() : String.valueOf(caller);
		m_Logger.log(this, "Heap at " + name + ": total " + rt.totalMemory() + " free " + rt.freeMemory()
				+ " max " + rt.maxMemory() + avail, LOG_MEMORY);
	}

	// ------------------------------------------------------------------ session

	public void setAuthUID(String uid)
	{
		m_AuthUID = uid;
	}

	public String getAuthUID()
	{
		return m_AuthUID;
	}

	public void setAuthPIN(String pin)
	{
		m_AuthPIN = pin;
	}

	public String getAuthPIN()
	{
		return m_AuthPIN;
	}

	public void setAuthPINType(String type)
	{
		m_AuthPINType = type;
	}

	public String getAuthPINType()
	{
		return m_AuthPINType;
	}

	public void setAuthVehicle(String vehicle)
	{
		m_AuthVehicle = vehicle;
	}

	public String getAuthVehicle()
	{
		return m_AuthVehicle;
	}

	/**
	 * Marks the driver as signed in or out and saves the session state. Signing out stops the
	 * signed-in GPS analysis.
	 */
	public void setDriverAsLoggedIn(boolean loggedIn)
	{
		m_DriverLoggedIn = loggedIn;
		m_Logger.i(this, "Driver " + (loggedIn ? "logged in: " + m_AuthUID : "logged out"));
		// the trips still active when the last run was left (not logged off) come back once
		if (loggedIn && !m_ActiveRecordsRead)
		{
			m_ActiveRecordsRead = true;
			Hashtable<Integer, ManifestUnitOfWorkDO> stored = new ActiveRecordManagerHelper(this).getHash(false);
			for (ManifestUnitOfWorkDO muw : (stored == null) ? new ArrayList<ManifestUnitOfWorkDO>() : stored.values())
			{
				// the manifest screens are built after the login and read the store then
				MUW_RecordManager.getInstance().addMUW(muw, false);
			}
		}
		else if (!loggedIn)
		{
			new ActiveRecordManagerHelper(this).delete();
		}
		if (!loggedIn && GPSManager.isRunning())
		{
			try
			{
				GPSManager.getInstance(this).stopAutoArriveDepartAnalyzer();
			}
			catch (Exception e)
			{
				m_Logger.w(this, "Could not stop the auto arrive/depart analyzer: " + e.toString());
			}
		}
		writeSessionState();
	}

	public boolean isDriverLoggedIn()
	{
		return m_DriverLoggedIn;
	}

	/**
	 * Remembered across restarts, so the next login screen can say the driver was signed out
	 * remotely.
	 */
	public void setRemoteLogout(boolean remote)
	{
		m_RemoteLogout = remote;
		writeSessionState();
	}

	public boolean isRemoteLogout()
	{
		return m_RemoteLogout;
	}

	public void setDriverActionInfo(DriverActionInfo info)
	{
		m_DriverActionInfo = info;
	}

	public DriverActionInfo getDriverActionInfo()
	{
		return m_DriverActionInfo;
	}

	public void setVehicleId(int vehicleId)
	{
		m_VehicleId = vehicleId;
		m_Logger.f(this, "Vehicle id from the manifest: " + vehicleId);
	}

	public String getMACAddress()
	{
		Activity activity = getRMMobileActivity();
		if (activity == null)
		{
			return null;
		}
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
		return (info == null) ? null : info.getMacAddress();
	}

	public boolean isInFallbackMode()
	{
		return m_FallbackMode;
	}

	public void setFallbackMode(boolean fallback)
	{
		m_FallbackMode = fallback;
	}

	/**
	 * Starts the thread that sends a time sync every 10 seconds while in fallback mode.
	 */
	public synchronized void startFallbackConnectionCheckTask()
	{
		if (m_FallbackThread != null && m_FallbackThread.isAlive())
		{
			return;
		}
		m_FallbackThread = new FallbackConnectionCheckThread(m_ConfigData.getDeviceID());
		m_FallbackThread.start();
	}

	public synchronized void stopFallbackConnectionTask()
	{
		if (m_FallbackThread != null)
		{
			m_FallbackThread.kill();
			m_FallbackThread = null;
		}
	}

	// ------------------------------------------------------------------ requests

	/**
	 * Sends a request on its own thread; it stays listed as active until it ends.
	 */
	public void sendRequest(AbstractMessage msg, com.quatelin.mdcclient.lib.interfaces.ResponseHandler handler,
			EventTimeInfo event, com.quatelin.mdcclient.lib.interfaces.ResponseListener listener, boolean blocking)
	{
		final RequestTask task = new RequestTask(msg, handler, event, blocking);
		task.addResponseListener(listener);
		m_ActiveRequests.add(task);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				finally
				{
					m_ActiveRequests.remove(task);
					// A request that timed out before its ACK leaves the context held.
					if (m_MsgCntxt.getMsgContextOwner().equals(RequestTask.class.getSimpleName()) && m_MsgCntxt.ttlExpired())
					{
						m_MsgCntxt.releaseOwnership();
					}
				}
			}
		}, "RequestTask-" + task.getRequestID());
		thread.start();
	}

	public boolean isRequestActive(int muwKey)
	{
		for (RequestTask task : m_ActiveRequests)
		{
			if (task.getMUWKey() == muwKey)
			{
				return true;
			}
		}
		return false;
	}

	public void cancelRequest(RequestTask task)
	{
		task.kill();
		m_ActiveRequests.remove(task);
	}

	public void cancelRequest(String requestId)
	{
		for (RequestTask task : m_ActiveRequests)
		{
			if (task.getRequestID().equals(requestId))
			{
				cancelRequest(task);
			}
		}
	}

	public void removeRequest(RequestTask task)
	{
		m_ActiveRequests.remove(task);
	}

	public boolean isBreakRequestActive()
	{
		for (RequestTask task : m_ActiveRequests)
		{
			if (task.getMessage() instanceof DriverActionMessage)
			{
				return true;
			}
		}
		return false;
	}

	public void cancelAllBreakRequests()
	{
		for (RequestTask task : m_ActiveRequests)
		{
			if (task.getMessage() instanceof DriverActionMessage)
			{
				cancelRequest(task);
			}
		}
	}

	// ------------------------------------------------------------------ payment app

	/**
	 * Tells the payment app: the fixed-route notifier when fixed-route notifying is on, else the
	 * demand notifier. Nothing goes out unless one of them is enabled and the RMPAY bit is set.
	 */
	public void notify(int flags, int muwKey)
	{
		if (!m_ConfigData.isNotifyRMDPFixedEnabled() && !m_ConfigData.isNotifyRMDPDemandEnabled())
		{
			return;
		}
		NotifyRMPay notifier = m_ConfigData.isNotifyRMDPFixedEnabled()
				? new NotifyRMPayFixed(MUW_RecordManager.getInstance())
				: new NotifyRMPayDemand(MUW_RecordManager.getInstance());
		dispatchNotify(notifier, flags, muwKey);
	}

	/**
	 * Tells the demand payment app.
	 */
	public void notifyDemandRmpay(int flags)
	{
		if (!m_ConfigData.isNotifyRMDPDemandEnabled() && !m_ConfigData.isHHVEnabled())
		{
			return;
		}
		dispatchNotify(new NotifyRMPayDemand(MUW_RecordManager.getInstance()), flags, 0);
	}

	private void dispatchNotify(NotifyRMPay notifier, int flags, int muwKey)
	{
		if ((flags & NotifyOthers.RMPAY) == 0)
		{
			return;
		}
		m_Logger.f(this, "Notifying the payment app: flags 0x" + Integer.toHexString(flags) + " muw " + muwKey);
		try
		{
			if ((flags & NotifyOthers.MANIFEST_RESEND_DATA) != 0)
			{
				notifier.resendTrips();
			}
			if ((flags & NotifyOthers.MANIFEST_UPDATE_DATA) != 0)
			{
				notifier.sendTrips();
			}
			if ((flags & NotifyOthers.LOGIN_DATA) != 0)
			{
				notifier.sendLoginStatus(NotifyOthers.LOGIN_DATA);
			}
			if ((flags & NotifyOthers.LOGOFF_DATA) != 0)
			{
				notifier.sendLoginStatus(NotifyOthers.LOGOFF_DATA);
			}
			if ((flags & NotifyOthers.FARE_DATA) != 0)
			{
				notifier.sendCustomerTransaction(MUW_RecordManager.getInstance().getMUW(muwKey));
			}
			if ((flags & NotifyOthers.GROUP_FARE_DATA) != 0)
			{
				notifier.groupArrive(MUW_RecordManager.getInstance().getNearbyEndpoints());
			}
			if ((flags & NotifyOthers.INIT_HHV) != 0)
			{
				notifier.initializeHHVConnection();
			}
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not notify the payment app:\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}

	// ------------------------------------------------------------------ odometer

	/**
	 * Sets the current odometer. A changed value is kept in the store when odometer saving is on,
	 * and the gateway listener is told.
	 */
	public void setOdometer(double odometer)
	{
		boolean changed = (odometer != m_Odometer);
		m_Odometer = odometer;
		if (GPSManager.isRunning())
		{
			GPSManager.getInstance(this).setCurrentOdometer(odometer);
		}
		if (!changed)
		{
			return;
		}
		if (isOdoSaveOn())
		{
			new OdometerStoreHelper(this).write(String.valueOf(odometer));
		}
		RMMobileActivity activity = getRMMobileActivity();
		WVAListener listener = (activity == null) ? null : activity.getWVAListener();
		if (listener != null)
		{
			listener.onOdometerChange();
		}
		OdometerModel.getInstance().setOdometer(getLastOdometerString());
	}

	/**
	 * The current odometer as text: whole units, or tenths when the device shows tenths.
	 */
	public String getLastOdometerString()
	{
		if (truncateOdometer())
		{
			return String.valueOf((long) m_Odometer);
		}
		return String.format(Locale.US, "%.1f", m_Odometer);
	}

	/**
	 * The last saved odometer, or null when none is stored.
	 */
	public String getOdometer()
	{
		String[] stored = new OdometerStoreHelper(this).read();
		return (stored == null || stored.length == 0) ? null : stored[0];
	}

	public boolean truncateOdometer()
	{
		return !isPropertySet(PROP_ODOMETER_TENTHS);
	}

	public boolean isOdoSaveOn()
	{
		return isPropertySet(PROP_KEEP_ODOMETER) && isDeviceAssignedToVehicle();
	}

	public boolean isSuggestOdometerEnabled()
	{
		return isOdoSaveOn();
	}

	public boolean isOdometerNeverDisplayed()
	{
		return isPropertySet(PROP_ODOMETER_NEVER_SHOWN);
	}

	// ------------------------------------------------------------------ device properties

	private boolean isPropertySet(long bit)
	{
		return (m_ConfigData.getDeviceProperties() & bit) != 0;
	}

	/**
	 * True while the device is assigned to a vehicle, not to a driver.
	 */
	public boolean isDeviceAssignedToVehicle()
	{
		return !isPropertySet(PROP_DRIVER_ASSIGNED);
	}

	public boolean is24HourDisplay()
	{
		return isPropertySet(PROP_24_HOUR_CLOCK);
	}

	public boolean isMapScreenDisabled()
	{
		return isPropertySet(PROP_MAP_TAB_OFF);
	}

	public boolean isPTTEnabled()
	{
		return isPropertySet(PROP_PTT);
	}

	public boolean isGPSRecordingEnabled()
	{
		return isPropertySet(PROP_GPS_RECORDING);
	}

	public boolean isWazeInstalled()
	{
		Activity activity = getRMMobileActivity();
		if (activity == null)
		{
			return false;
		}
		try
		{
			activity.getPackageManager().getPackageInfo(WAZE_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	public boolean isFleetAutoArriveDepartEnabled()
	{
		return isLogonFeature(LogonResponseInfo.FEATURE_FLEET_AUTO_ARRIVE_DEPART);
	}

	public boolean isDriverSwapEnabled()
	{
		return isLogonFeature(LogonResponseInfo.FEATURE_DRIVER_SWAP);
	}

	public boolean isCancelStopsEnabled()
	{
		return isLogonFeature(LogonResponseInfo.FEATURE_CANCEL_STOPS);
	}

	/** Whether the last logon response turns the fleet feature on. */
	private boolean isLogonFeature(int bit)
	{
		LogonResponseInfo logon = getConfigData().getLogonResponse();
		return logon != null && logon.isFeature(bit);
	}

	/**
	 * An in-vehicle unit is present once its agent has reported a logon state other than logged
	 * out.
	 */
	public boolean isVLUPresent()
	{
		return !SystemNodeProcessor.getInstance().getAgentProcessor().isLogonStateLoggedOut();
	}

	public List<AutoDepartItem> getAutoDepartList()
	{
		return m_AutoDepartList;
	}

	// ------------------------------------------------------------------ custom tabs

	private synchronized String storedTab(int index)
	{
		// read each time: a login writes the logon response's tabs after the first read
		{
			try
			{
				m_StoredTabs = new TabsStoreHelper(this).read();
			}
			catch (Exception e)
			{
				m_Logger.w(this, "Could not read the custom tabs: " + e.toString());
			}
		}
		if (m_StoredTabs == null || index >= m_StoredTabs.length || "null".equals(m_StoredTabs[index]))
		{
			return null;
		}
		return m_StoredTabs[index];
	}

	private String[] extraInfo(int index)
	{
		String title = storedTab(index);
		return (title == null) ? null : new String[] { title };
	}

	public String getTab1PromptsToAsk()
	{
		return storedTab(TabsStoreHelper.STORED_TAB1_PROMPTS_INDEX);
	}

	public String getTab2PromptsToAsk()
	{
		return storedTab(TabsStoreHelper.STORED_TAB2_PROMPTS_INDEX);
	}

	public String getTab3PromptsToAsk()
	{
		return storedTab(TabsStoreHelper.STORED_TAB3_PROMPTS_INDEX);
	}

	public String[] getTab1ExtraInfo()
	{
		return extraInfo(TabsStoreHelper.STORED_TAB1_EXTRA_TITLE_INDEX);
	}

	public String[] getTab2ExtraInfo()
	{
		return extraInfo(TabsStoreHelper.STORED_TAB2_EXTRA_TITLE_INDEX);
	}

	public String[] getTab3ExtraInfo()
	{
		return extraInfo(TabsStoreHelper.STORED_TAB3_EXTRA_TITLE_INDEX);
	}

	// ------------------------------------------------------------------ PTT audio

	/**
	 * Builds the playback for an incoming PTT stream in the stream's format.
	 */
	public void setAudioTrack(int channels, int sampleSizeInBits, int sampleRate, byte[] firstContent)
	{
		int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = (sampleSizeInBits == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		if (firstContent != null && firstContent.length > bufferSize)
		{
			bufferSize = firstContent.length;
		}
		m_Logger.ptt(this, "PTT playback: " + sampleRate + " Hz, " + sampleSizeInBits + " bit, " + channels + " channel(s), buffer " + bufferSize);
		if (usePTTPlayThread())
		{
			MediaManager.getInstance().initializePlayAudioThread(sampleRate, channelConfig, encoding, bufferSize);
		}
		else
		{
			AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, encoding,
					bufferSize, AudioTrack.MODE_STREAM);
			MediaManager.getInstance().setAudioTrack(track);
			// the stream's head: the stream-in loop plays what the messages queue
			if (!MediaManager.getInstance().isPTTActive())
			{
				MediaManager.getInstance().openPTTStreamIn();
			}
		}
	}

	public boolean usePTTPlayThread()
	{
		return USE_PTT_PLAY_THREAD;
	}

	// ------------------------------------------------------------------ GPS threads

	/**
	 * The looper of the thread that receives location updates; started once.
	 */
	public synchronized Looper startGPSListenerThread()
	{
		try
		{
			if (m_GPSListenerThread == null || !m_GPSListenerThread.isAlive())
			{
				m_GPSListenerThread = new HandlerThread("GPSListener");
				m_GPSListenerThread.start();
			}
			return m_GPSListenerThread.getLooper();
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not start the GPS listener thread: " + e.toString());
			return null;
		}
	}

	public synchronized void quitGPSListenerThread()
	{
		if (m_GPSListenerThread != null)
		{
			m_GPSListenerThread.quit();
			m_GPSListenerThread = null;
		}
	}

	public synchronized Looper startGPSInspectorThread()
	{
		try
		{
			if (m_GPSInspectorThread == null || !m_GPSInspectorThread.isAlive())
			{
				m_GPSInspectorThread = new HandlerThread("GPSInspector");
				m_GPSInspectorThread.start();
			}
			return m_GPSInspectorThread.getLooper();
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not start the GPS inspector thread: " + e.toString());
			return null;
		}
	}

	/**
	 * Starts reading NMEA sentences from the configured external TCP source.
	 */
	public synchronized void startNmeaListenerThread(OnNmeaMessageTcpListener listener)
	{
		m_NmeaRunning = true;
		if (m_NmeaThread != null && m_NmeaThread.isAlive())
		{
			return;
		}
		NmeaTcpClient client;
		String ip = m_ConfigData.getNmeaIP();
		try
		{
			int port = Integer.parseInt(m_ConfigData.getNmeaPort());
			client = (ip == null || ip.length() == 0) ? new NmeaTcpClient(listener) : new NmeaTcpClient(listener, ip, port);
		}
		catch (NumberFormatException e)
		{
			client = new NmeaTcpClient(listener);
		}
		m_NmeaThread = new Thread(client, "NmeaTcpClient");
		m_NmeaThread.start();
	}

	public boolean isNmeaThreadRunning()
	{
		return m_NmeaRunning;
	}

	public synchronized boolean isNmeaListenerThreadAlive()
	{
		return m_NmeaThread != null && m_NmeaThread.isAlive();
	}

	/**
	 * Starts the GPS and the periodic position reports sent before login.
	 */
	public void startPreLoginGPSReportThread()
	{
		try
		{
			GPSManager gps = makeGPSManager();
			gps.startGPSThread();
			gps.startGPSReportThread(m_ConfigData.getGPSInterval());
			gps.startGPSRecorder();
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not start the pre-login GPS reports:\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}

	/**
	 * The GPS manager, made on a thread of its own at first: its GPS prepares that thread's Looper,
	 * through which Android tells AndroidGPSSettingAdapter of the GPS provider switched off and on,
	 * so the thread then loops.
	 */
	private GPSManager makeGPSManager() throws InterruptedException
	{
		final GPSManager[] made = new GPSManager[1];
		final CountDownLatch ready = new CountDownLatch(1);
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					made[0] = GPSManager.getInstance(MainAnchorPoint.this);
				}
				finally
				{
					ready.countDown();
				}
				if (Looper.myLooper() != null)
				{
					Looper.loop();
				}
			}
		}, "GPSSettings").start();
		ready.await();
		return made[0];
	}

	/**
	 * Starts the signed-in position reports, and the automatic arrive/depart analysis when the
	 * logon response or the fleet enables it.
	 */
	public void startPositionListener()
	{
		try
		{
			GPSManager gps = GPSManager.getInstance(this);
			gps.startGPSThread();
			gps.startGPSReportThread(m_ConfigData.getGPSInterval());
			LogonResponseInfo logon = m_ConfigData.getLogonResponse();
			if (isFleetAutoArriveDepartEnabled() || (logon != null && logon.isAutoArriveEnabled()))
			{
				gps.startAutoArriveDepartAnalyzer();
			}
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Could not start the position reports:\n" + UsefulTools.getExceptionStackTrace(e));
		}
	}

	// ------------------------------------------------------------------ vehicle gateway

	/**
	 * Connects to the vehicle gateway when it is enabled and a new connection was asked for.
	 */
	public void setupWVA()
	{
		synchronized (m_WVALock)
		{
			if (!m_ConfigData.isWVAEnabled() || !m_WVANew)
			{
				return;
			}
			try
			{
				WVAConnector connector = new WVAConnector();
				connector.subscribeToOdometer();
				connector.subscribeToEngineSpeed();
				m_WVAConnector = connector;
				m_WVANew = false;
				m_Logger.f(this, "Vehicle gateway set up.");
			}
			catch (Exception e)
			{
				m_Logger.e(this, "Could not set up the vehicle gateway:\n" + UsefulTools.getExceptionStackTrace(e));
			}
		}
	}

	public void setWVANew(boolean isNew)
	{
		m_WVANew = isNew;
	}

	public WVAConnector getWVAConnector()
	{
		synchronized (m_WVALock)
		{
			return m_WVAConnector;
		}
	}

	// ------------------------------------------------------------------ state and shutdown

	/**
	 * The locale saved with the settings, or the device's.
	 */
	public Locale getSavedLocale()
	{
		try
		{
			String[] settings = new SettingsHelper(this).read();
			if (settings != null && settings.length > 1 && settings[1] != null && settings[1].length() > 0
					&& !"null".equals(settings[1]))
			{
				String[] parts = settings[1].split("_");
				return (parts.length > 1) ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
			}
		}
		catch (Exception e)
		{
			m_Logger.w(this, "Could not read the saved locale: " + e.toString());
		}
		return Locale.getDefault();
	}

	private void loadSavedState()
	{
		try
		{
			String[] state = new SaveStateHelper(this).read();
			if (state != null && state.length > 3)
			{
				m_RemoteLogout = Boolean.parseBoolean(state[3]);
			}
		}
		catch (Exception e)
		{
			m_Logger.w(this, "Could not read the saved state: " + e.toString());
		}
	}

	private void writeSessionState()
	{
		try
		{
			DriverActionInfo breakInfo = m_DriverActionInfo;
			new SaveStateHelper(this).write(String.valueOf(m_AuthUID), String.valueOf(m_AuthPIN), getLastOdometerString(),
					String.valueOf(m_RemoteLogout), String.valueOf(m_AuthVehicle), String.valueOf(breakInfo != null),
					m_DriverLoggedIn ? "loggedin" : "loggedout");
		}
		catch (Exception e)
		{
			m_Logger.w(this, "Could not save the session state: " + e.toString());
		}
	}

	/**
	 * Saves settings, session state and odometer, and flushes the logs.
	 */
	public void saveState()
	{
		writeSessionState();
		if (m_DriverLoggedIn)
		{
			Hashtable<Integer, ManifestUnitOfWorkDO> active = new Hashtable<Integer, ManifestUnitOfWorkDO>();
			for (Object end : MUW_RecordManager.getInstance().getOrderedActiveEndPoints())
			{
				ManifestUnitOfWorkDO muw = MUW_RecordManager.getInstance().getMUW(((AddressDO) end).getMUWkey());
				if (muw != null)
				{
					active.put(Integer.valueOf(muw.getMUWKey()), muw);
				}
			}
			new ActiveRecordManagerHelper(this).write(active, m_ConfigData.getLogonResponse().isMaintainHistoryEnabled());
		}
		try
		{
			if (isOdoSaveOn())
			{
				new OdometerStoreHelper(this).write(String.valueOf(m_Odometer));
			}
			// the store helpers share one serializer: the next save waits for this one
			SaveSettings saveSettings = new SaveSettings(this, Long.toHexString(m_ConfigData.getDeviceProperties()),
					Locale.getDefault().toString(), getLastOdometerString());
			saveSettings.start();
			saveSettings.join();
		}
		catch (Exception e)
		{
			m_Logger.w(this, "Could not save the settings: " + e.toString());
		}
		m_Logger.flush();
	}

	/**
	 * Stops the communication, fallback and GPS report threads.
	 */
	private void stopThreads()
	{
		stopFallbackConnectionTask();
		m_InboundMsgMgr.stopInboundMessageListenerThread();
		m_InboundMsgMgr.stopInboundMessageHandlerThread();
		m_OutboundMsgMgr.stopOutboundMessageSenderThread();
		m_ListenersStarted = false;
		if (GPSManager.isRunning())
		{
			GPSManager.getInstance(this).stopGPSThread();
		}
	}

	/**
	 * Orderly shutdown, done once: threads stop, the state and the unsent messages are saved, the
	 * receivers and the notification go away and the logs are flushed.
	 */
	public void shutdown()
	{
		synchronized (this)
		{
			if (m_ShutDown)
			{
				return;
			}
			m_ShutDown = true;
		}
		m_ExitPressed = true;
		m_Logger.i(this, "Shutting down.");
		try
		{
			for (RequestTask task : m_ActiveRequests)
			{
				cancelRequest(task);
			}
			stopThreads();
			m_NmeaRunning = false;
			quitGPSListenerThread();
			synchronized (this)
			{
				if (m_GPSInspectorThread != null)
				{
					m_GPSInspectorThread.quit();
					m_GPSInspectorThread = null;
				}
			}
			m_TargetMgr.stopTargetsGPSAnyzerThread();
			saveState();
			m_OutboundMsgMgr.storeUnsentMessages();
			unregisterReceivers();
			RMNotifications.dismissPersistentNotification();
		}
		catch (Exception e)
		{
			m_Logger.e(this, "Error during shutdown:\n" + UsefulTools.getExceptionStackTrace(e));
		}
		m_Logger.flush();
		if (m_LoggingManager != null)
		{
			m_LoggingManager.stopLoggingWriterThread();
		}
	}

	private void unregisterReceivers()
	{
		Activity activity = getRMMobileActivity();
		if (activity == null)
		{
			return;
		}
		try
		{
			if (m_NetReceiver != null)
			{
				activity.unregisterReceiver(m_NetReceiver);
				m_NetReceiver = null;
			}
			if (m_WifiReceiver != null)
			{
				activity.unregisterReceiver(m_WifiReceiver);
				m_WifiReceiver = null;
			}
		}
		catch (Exception e)
		{
			m_Logger.w(this, "Could not unregister the network receivers: " + e.toString());
		}
	}
}
