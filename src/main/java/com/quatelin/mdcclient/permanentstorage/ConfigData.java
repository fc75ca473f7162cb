package com.quatelin.mdcclient.permanentstorage;

import android.app.Activity;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.framework.listitem.BreakTypeListItem;
import com.quatelin.mdcclient.framework.listitem.CannedMessageListItem;
import com.quatelin.mdcclient.framework.listitem.NoShowReasonListItem;
import com.quatelin.mdcclient.framework.listitem.OutOfOrderReasonListItem;
import com.quatelin.mdcclient.framework.listitem.PaymentTypeListItem;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.utils.CRC32;
import com.quatelin.mdcclient.lib.utils.MyBase64;
import com.quatelin.mdcclient.lib.utils.RSAEncryptionUtil;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.lib.enumerations.RMSerializeEnum;
import com.quatelin.mdcclient.permanentstorage.device.ConfigStoreHelper;
import com.quatelin.mdcclient.permanentstorage.device.FareAndClientHelper;
import com.quatelin.mdcclient.permanentstorage.device.ListMessageHelper;
import com.quatelin.mdcclient.permanentstorage.device.TabsStoreHelper;
import com.quatelin.mdcclient.protocol.messages.ListItemsMessage;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The device's configuration: (a) the device settings entered in the config screens and kept by
 * ConfigStoreHelper, (b) the settings that come with the logon response, (c) the lists the server
 * sends (payment types, no-show / break / out-of-order reasons, canned messages, prompts) with the
 * route's fare totals, and the RSA key pair that protects everything stored on the device.
 */
public class ConfigData
{
	// Version of the application and of the protocol it speaks.
	private static final String APP_VERSION_NUM = "0.9.20";
	private static final String CODE_VERSION = "RMMobile-Android-0.9.20";
	private static final String REVISION_NUM = "20";
	private static final String PROTOCOL_VERSION = "0.5";
	private static final int DEVICE_STYLE = 2;

	// Positions of the fields in the stored configuration record.
	public static final int CFG_DEVICE_ID = 0;
	public static final int CFG_SERVER_IP = 1;
	public static final int CFG_SERVER_PORT = 2;
	public static final int CFG_TTL = 3;
	public static final int CFG_RETRY = 4;
	public static final int CFG_PROPERTIES = 5;
	public static final int CFG_DEBUG_BITS = 6;
	public static final int CFG_LOCAL_STOP_RADIUS = 7;
	public static final int CFG_ESCHAT_ACTIVATION = 8;
	public static final int CFG_WVA_IP = 9;
	public static final int CFG_NMEA_IP = 10;
	public static final int CFG_NMEA_PORT = 11;

	// Device property bits.
	public static final long PROP_METRIC = 0x1000L;
	public static final long PROP_TESTING_MODE = 0x10000L;
	public static final long PROP_WAZE = 0x800000L;
	public static final long PROP_AUTOMATIC_PAYMENT_DEMO = 0x20000000L;
	public static final long PROP_EXTERNAL_ACS_READER = 0x80000000L;
	public static final long PROP_NOTIFY_RMPAY_DEMAND = 0x10000000000L;
	public static final long PROP_NOTIFY_RMPAY_FIXED = 0x20000000000L;
	public static final long PROP_WVA = 0x40000000000L;
	public static final long PROP_EDIT_EXPECTED_FARE = 0x80000000000L;
	public static final long PROP_HHV = 0x100000000000L;

	// List types of ListItemsMessage, and the storage types ListMessageHelper keeps them under.
	public static final int LIST_CANNED_MESSAGES = 0;
	public static final int LIST_NO_SHOW_REASONS = 1;
	public static final int LIST_PAYMENT_TYPES = 2;
	public static final int LIST_BREAK_TYPES = 3;
	public static final int LIST_PROMPTS = 4;
	public static final int LIST_OUT_OF_ORDER_REASONS = 5;
	private static final int[] LIST_STORAGE_TYPES = { RMSerializeEnum.TYPE_CANNED, RMSerializeEnum.TYPE_NO_SHOW, RMSerializeEnum.TYPE_PAYMENT, RMSerializeEnum.TYPE_BREAK, RMSerializeEnum.TYPE_PROMPT, RMSerializeEnum.TYPE_OUT_OF_ORDER };

	private static final char FIELD_SEPARATOR = '\u0006';
	private static final String PUBLIC_KEY_FILE = "rm_public.key";
	private static final String PRIVATE_KEY_FILE = "rm_private.key";
	private static final long DEFAULT_DEBUG_BITS = 0xEL;

	private MainAnchorPoint m_AnchorPt;

	// (a) device settings
	private String m_DeviceID;
	private String m_ServerIP;
	private String m_ServerPort;
	private int m_TTLSeconds;
	private int m_RetryLimit;
	private long m_DeviceProperties;
	private long m_DebugBits = DEFAULT_DEBUG_BITS;
	private long m_DbgWrite2FileBits;
	private long m_DbgEchoBits;
	private String m_ESChatActivation = "";
	private String m_WVAIP = "";
	private String m_NmeaIP = "";
	private String m_NmeaPort = "";

	// (b) logon response settings
	private volatile LogonResponseInfo m_LogonResponse;
	private volatile EnabledTabs m_EnabledTabs = new EnabledTabs(0, true);
	private int m_GPSInterval = 60;
	private int m_MinTime;
	private int m_DistanceInterval;
	private Vector<String> m_SpeedThresholds = new Vector<String>();
	private boolean m_MDCMode;
	private int m_MinimumNoShowWaitTime;
	private int m_OdometerValidationThreshold;
	private boolean m_GroupingEnabled;
	private boolean m_LogoffOnly;
	private boolean m_PurgeOutboundMessageEnabled;
	private boolean m_WhatsNextTabOn;
	private String m_PreInspectionList;

	// (c) server lists and route totals
	private PaymentTypeListItem[] m_PaymentTypeList;
	private NoShowReasonListItem[] m_NoShowReasonList;
	private CannedMessageListItem[] m_CannedMessageList;
	private BreakTypeListItem[] m_BreakTypeList;
	private OutOfOrderReasonListItem[] m_OutOfOrderReasonList;
	private PromptsListItem[] m_PromptsList;
	private final Map<Integer, PromptsListItem> m_PromptsMap = new HashMap<Integer, PromptsListItem>();
	private final Map<Integer, Integer> m_ActualFares = new HashMap<Integer, Integer>();
	private final Map<Integer, Integer> m_ExpectedFares = new HashMap<Integer, Integer>();
	private int m_TotalClientCount;
	private int m_TotalGuestCount;
	private int m_TotalAttendantCount;

	// storage keys
	private PublicKey m_PublicKey;
	private PrivateKey m_PrivateKey;

	public ConfigData(MainAnchorPoint anchor)
	{
		m_AnchorPt = anchor;
	}

	private MainAnchorPoint getAnchor()
	{
		if (m_AnchorPt == null)
		{
			m_AnchorPt = MainAnchorPoint.getAnchor();
		}
		return m_AnchorPt;
	}

	// ------------------------------------------------------------------ versions

	public static String getAppVersionNum()
	{
		return APP_VERSION_NUM;
	}

	public static String getCodeVersion()
	{
		return CODE_VERSION;
	}

	public static String getRevisionNum()
	{
		return REVISION_NUM;
	}

	// ------------------------------------------------------------------ stored device configuration

	/**
	 * The stored configuration record, or null when none was stored yet.
	 */
	public String[] retrieveAppConfigurationData()
	{
		return new ConfigStoreHelper(getAnchor()).read();
	}

	/**
	 * Fills the device settings from a stored configuration record (see the CFG_ positions). The
	 * properties and debug bits are hex. A null record leaves the device unconfigured.
	 */
	public void loadProperties(String[] data)
	{
		if (data == null)
		{
			RMLogger.getInstance().w(this, "No stored configuration; the device is not configured.");
			return;
		}
		setDeviceID(field(data, CFG_DEVICE_ID));
		setServerIP(field(data, CFG_SERVER_IP));
		setServerPort(field(data, CFG_SERVER_PORT));
		setTTL(field(data, CFG_TTL));
		setRetryLimit(field(data, CFG_RETRY));
		try
		{
			String props = field(data, CFG_PROPERTIES);
			setDeviceProperties(props.length() == 0 ? 0L : Long.parseLong(props, 16));
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().w(this, "Stored device properties are not hex: " + data[CFG_PROPERTIES]);
		}
		try
		{
			String bits = field(data, CFG_DEBUG_BITS);
			if (bits.length() > 0)
			{
				setDebugBits(Long.parseLong(bits, 16));
			}
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().w(this, "Stored debug bits are not hex: " + data[CFG_DEBUG_BITS]);
		}
		if ((m_DeviceProperties & 0x80000L) != 0)
		{
			// debug to file before login: write the debug categories to the log file
			setDdbgWrite2FileBits(m_DebugBits);
		}
		setESChatActivation(field(data, CFG_ESCHAT_ACTIVATION));
		setWVAIP(field(data, CFG_WVA_IP));
		setNmeaIP(field(data, CFG_NMEA_IP));
		setNmeaPort(field(data, CFG_NMEA_PORT));
		RMLogger.getInstance().f(this, "Loaded configuration: " + getDatagramConnectString() + " device " + m_DeviceID);
	}

	/**
	 * A field of the stored record; missing fields and the text "null" (what a null value is
	 * stored as) give "".
	 */
	private static String field(String[] data, int index)
	{
		if (index >= data.length || data[index] == null || "null".equals(data[index]))
		{
			return "";
		}
		return data[index].trim();
	}

	public boolean isConfigurationComplete()
	{
		return m_DeviceID != null && m_DeviceID.length() > 0
			&& m_ServerIP != null && m_ServerIP.length() > 0
			&& m_ServerPort != null && m_ServerPort.length() > 0
			&& m_TTLSeconds > 0 && m_RetryLimit > 0;
	}

	public String getDeviceID()
	{
		return m_DeviceID;
	}

	public void setDeviceID(String deviceID)
	{
		m_DeviceID = deviceID;
	}

	public String getServerIP()
	{
		return m_ServerIP;
	}

	public void setServerIP(String serverIP)
	{
		m_ServerIP = serverIP;
	}

	public String getServerPort()
	{
		return m_ServerPort;
	}

	public void setServerPort(String serverPort)
	{
		m_ServerPort = serverPort;
	}

	public int getTTL()
	{
		return m_TTLSeconds;
	}

	public void setTTL(int ttlSeconds)
	{
		m_TTLSeconds = ttlSeconds;
	}

	/**
	 * "" (or text that is not a number) means unset: 0.
	 */
	public void setTTL(String ttlSeconds)
	{
		m_TTLSeconds = parseIntOrZero(ttlSeconds);
	}

	public String getTTLString()
	{
		return Integer.toString(m_TTLSeconds);
	}

	public int getRetryLimit()
	{
		return m_RetryLimit;
	}

	public void setRetryLimit(int retryLimit)
	{
		m_RetryLimit = retryLimit;
	}

	public void setRetryLimit(String retryLimit)
	{
		m_RetryLimit = parseIntOrZero(retryLimit);
	}

	public String getRetryLimitString()
	{
		return Integer.toString(m_RetryLimit);
	}

	private int parseIntOrZero(String value)
	{
		if (value == null || value.trim().length() == 0)
		{
			return 0;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().w(this, "Not a number: " + value);
			return 0;
		}
	}

	public long getDeviceProperties()
	{
		return m_DeviceProperties;
	}

	public void setDeviceProperties(long properties)
	{
		m_DeviceProperties = properties;
	}

	private boolean isPropertySet(long bit)
	{
		return (m_DeviceProperties & bit) != 0;
	}

	public boolean isMetric()
	{
		return isPropertySet(PROP_METRIC);
	}

	public boolean isTestingMode()
	{
		return isPropertySet(PROP_TESTING_MODE);
	}

	public boolean isWVAEnabled()
	{
		return isPropertySet(PROP_WVA);
	}

	public boolean isWazeEnabled()
	{
		return isPropertySet(PROP_WAZE);
	}

	public boolean isAutomaticPaymentDemoModeOn()
	{
		return isPropertySet(PROP_AUTOMATIC_PAYMENT_DEMO);
	}

	public boolean isExternalACSReaderConnected()
	{
		return isPropertySet(PROP_EXTERNAL_ACS_READER);
	}

	public boolean isNotifyRMDPDemandEnabled()
	{
		return isPropertySet(PROP_NOTIFY_RMPAY_DEMAND);
	}

	public boolean isNotifyRMDPFixedEnabled()
	{
		return isPropertySet(PROP_NOTIFY_RMPAY_FIXED);
	}

	public boolean isEditExpectedFareEnabled()
	{
		return isPropertySet(PROP_EDIT_EXPECTED_FARE);
	}

	public boolean isHHVEnabled()
	{
		return isPropertySet(PROP_HHV);
	}

	public long getDebugBits()
	{
		return m_DebugBits;
	}

	/**
	 * The categories to log; the logger follows them.
	 */
	public void setDebugBits(long debugBits)
	{
		m_DebugBits = debugBits;
		RMLogger.getInstance().setLogFlags(debugBits);
	}

	public long getDbgWrite2FileBits()
	{
		return m_DbgWrite2FileBits;
	}

	public void setDdbgWrite2FileBits(long bits)
	{
		m_DbgWrite2FileBits = bits;
	}

	public long getDbgEchoBits()
	{
		return m_DbgEchoBits;
	}

	/**
	 * Mask of categories echoed to the server.
	 */
	public void setDbgEchoBits(long bits)
	{
		m_DbgEchoBits = bits;
	}

	public String getESChatActivation()
	{
		return m_ESChatActivation;
	}

	public void setESChatActivation(String activation)
	{
		m_ESChatActivation = (activation == null) ? "" : activation;
	}

	public String getWVAIP()
	{
		return m_WVAIP;
	}

	public void setWVAIP(String wvaIP)
	{
		m_WVAIP = (wvaIP == null) ? "" : wvaIP;
	}

	public String getNmeaIP()
	{
		return m_NmeaIP;
	}

	public void setNmeaIP(String nmeaIP)
	{
		m_NmeaIP = (nmeaIP == null) ? "" : nmeaIP;
	}

	public String getNmeaPort()
	{
		return m_NmeaPort;
	}

	public void setNmeaPort(String nmeaPort)
	{
		m_NmeaPort = (nmeaPort == null) ? "" : nmeaPort;
	}

	public String getDatagramConnectString()
	{
		return "datagram://" + m_ServerIP + ":" + m_ServerPort;
	}

	/**
	 * The configuration section of the login request: application and protocol version, device
	 * style and the CRCs of the lists the device holds (empty when a list is missing), so the
	 * server only resends lists that changed.
	 */
	public String formatProtocolSection()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(APP_VERSION_NUM);
		buf.append(FIELD_SEPARATOR);
		buf.append(PROTOCOL_VERSION);
		buf.append(FIELD_SEPARATOR);
		buf.append(Integer.toString(DEVICE_STYLE));
		buf.append(FIELD_SEPARATOR);
		if (m_PaymentTypeList != null)
		{
			buf.append(listCRC(getProtocolString(m_PaymentTypeList)));
		}
		buf.append(FIELD_SEPARATOR);
		if (m_NoShowReasonList != null)
		{
			buf.append(listCRC(getProtocolString(m_NoShowReasonList)));
		}
		buf.append(FIELD_SEPARATOR);
		if (m_CannedMessageList != null)
		{
			buf.append(listCRC(getProtocolString(m_CannedMessageList)));
		}
		return buf.toString();
	}

	private String listCRC(String listString)
	{
		try
		{
			return Long.toString(CRC32.calculateCRC32(listString.getBytes("UTF8")));
		}
		catch (UnsupportedEncodingException e)
		{
			RMLogger.getInstance().e(this, "Unknown Encoding specified");
			return "";
		}
	}

	private static String getProtocolString(com.quatelin.mdcclient.framework.listitem.AbstractListItem[] items)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < items.length; i++)
		{
			if (i > 0)
			{
				buf.append(FIELD_SEPARATOR);
			}
			buf.append(items[i].toProtocolString());
		}
		return buf.toString();
	}

	// ------------------------------------------------------------------ logon response

	public LogonResponseInfo getLogonResponse()
	{
		return m_LogonResponse;
	}

	/**
	 * Keeps the logon response and takes the settings it carries: enabled tabs and their order,
	 * GPS reporting, no-show wait, odometer threshold, grouping, logoff, outbound purge, what's
	 * next tab, pre-inspection list and MDC mode.
	 */
	public void setLogonResponse(LogonResponseInfo logonResponse)
	{
		m_LogonResponse = logonResponse;
		if (logonResponse == null)
		{
			return;
		}
		m_EnabledTabs = new EnabledTabs(logonResponse.getEnabledTabsBits(), logonResponse.isTabDefaultOrder());
		if (logonResponse.getGPSInterval() > 0)
		{
			m_GPSInterval = logonResponse.getGPSInterval();
		}
		m_MinTime = logonResponse.getMinTime();
		m_DistanceInterval = logonResponse.getDistanceInterval();
		m_SpeedThresholds = (logonResponse.getSpeedThresholds() == null) ? new Vector<String>() : logonResponse.getSpeedThresholds();
		m_MinimumNoShowWaitTime = logonResponse.getMinimumNoShowWaitTime();
		m_OdometerValidationThreshold = logonResponse.getOdometerValidationThreshold();
		m_GroupingEnabled = logonResponse.isGroupingEnabled();
		m_LogoffOnly = logonResponse.isLogoffOnly();
		m_PurgeOutboundMessageEnabled = logonResponse.isPurgeOutboundMessageEnabled();
		m_WhatsNextTabOn = logonResponse.isWhatsNextTabOn();
		m_PreInspectionList = logonResponse.getPreInspectionList();
		m_MDCMode = logonResponse.isFullMDCMode();
	}

	/**
	 * Puts the logon response in force in the given config (see setLogonResponse). When store is
	 * set, the custom tab prompts and titles that came with it are written to storage, where the
	 * custom tabs (and a later fallback start) read them.
	 */
	public void setupConfigFromLogonResponse(ConfigData config, LogonResponseInfo response, boolean store)
	{
		if (response == null)
		{
			RMLogger.getInstance().w(this, "setupConfigFromLogonResponse called without a logon response");
			return;
		}
		config.setLogonResponse(response);
		RMLogger.getInstance().f(this, "Config set up from logon response: tabs " + Integer.toHexString(config.getEnabledTabs().getBits())
			+ " order " + config.getEnabledTabs().getTabOrder() + ", GPS interval " + config.getGPSInterval());

		if (store)
		{
			boolean written = new TabsStoreHelper(getAnchor()).write(response.getTabPromptsToAsk(1), response.getTabPromptsToAsk(2), response.getTabPromptsToAsk(3),
				firstOf(response.getTabExtraInfo(1)), firstOf(response.getTabExtraInfo(2)), firstOf(response.getTabExtraInfo(3)));
			if (!written)
			{
				RMLogger.getInstance().w(this, "Could not store the custom tab prompts");
			}
		}
	}

	private static String firstOf(String[] values)
	{
		return (values != null && values.length > 0) ? values[0] : "";
	}

	public EnabledTabs getEnabledTabs()
	{
		return m_EnabledTabs;
	}

	public void setEnabledTabs(int bits, boolean defaultOrder)
	{
		m_EnabledTabs = new EnabledTabs(bits, defaultOrder);
	}

	public int getGPSInterval()
	{
		return m_GPSInterval;
	}

	public void setGPSInterval(int seconds)
	{
		m_GPSInterval = seconds;
	}

	public int getMinTime()
	{
		return m_MinTime;
	}


	public int getDistanceInterval()
	{
		return m_DistanceInterval;
	}


	public Vector<String> getSpeedThresholds()
	{
		return m_SpeedThresholds;
	}


	public boolean isMDCMode()
	{
		return m_MDCMode;
	}


	public int getMinimumNoShowWaitTime()
	{
		return m_MinimumNoShowWaitTime;
	}


	public int getOdometerValidationThreshold()
	{
		return m_OdometerValidationThreshold;
	}


	public boolean isGroupingEnabled()
	{
		return m_GroupingEnabled;
	}


	public boolean isLogoffOnly()
	{
		return m_LogoffOnly;
	}


	public boolean isPurgeOutboundMessageEnabled()
	{
		return m_PurgeOutboundMessageEnabled;
	}


	public boolean isWhatsNextTabOn()
	{
		return m_WhatsNextTabOn;
	}


	/**
	 * The prompt book of the pre-inspection form; null, "" or "(none)" means none.
	 */
	public String getPreInspectionList()
	{
		return m_PreInspectionList;
	}


	// ------------------------------------------------------------------ server lists

	/**
	 * Replaces the list the message carries with its items.
	 */
	public void updateConfigListMessages(ListItemsMessage msg) throws WirelessClientException
	{
		if (msg == null || msg.sRawMsgArray == null)
		{
			throw new WirelessClientException("List message without list data");
		}
		String[] items = msg.getListAsStringArray();
		MainAnchorPoint anchor = getAnchor();
		switch (msg.iListType)
		{
			case LIST_CANNED_MESSAGES:
			{
				CannedMessageListItem[] list = new CannedMessageListItem[items.length];
				for (int i = 0; i < items.length; i++)
				{
					list[i] = new CannedMessageListItem(anchor, items[i]);
				}
				m_CannedMessageList = list;
				break;
			}
			case LIST_NO_SHOW_REASONS:
			{
				NoShowReasonListItem[] list = new NoShowReasonListItem[items.length];
				for (int i = 0; i < items.length; i++)
				{
					list[i] = new NoShowReasonListItem(anchor, items[i]);
				}
				m_NoShowReasonList = list;
				break;
			}
			case LIST_PAYMENT_TYPES:
			{
				PaymentTypeListItem[] list = new PaymentTypeListItem[items.length];
				for (int i = 0; i < items.length; i++)
				{
					list[i] = new PaymentTypeListItem(anchor, items[i]);
				}
				setPaymentTypeList(list);
				break;
			}
			case LIST_BREAK_TYPES:
			{
				BreakTypeListItem[] list = new BreakTypeListItem[items.length];
				for (int i = 0; i < items.length; i++)
				{
					list[i] = new BreakTypeListItem(anchor, items[i]);
				}
				m_BreakTypeList = list;
				break;
			}
			case LIST_PROMPTS:
			{
				PromptsListItem[] list = new PromptsListItem[items.length];
				for (int i = 0; i < items.length; i++)
				{
					list[i] = new PromptsListItem(anchor, items[i]);
				}
				setPromptsList(list);
				break;
			}
			case LIST_OUT_OF_ORDER_REASONS:
			{
				OutOfOrderReasonListItem[] list = new OutOfOrderReasonListItem[items.length];
				for (int i = 0; i < items.length; i++)
				{
					list[i] = new OutOfOrderReasonListItem(items[i]);
				}
				m_OutOfOrderReasonList = list;
				break;
			}
			default:
				throw new WirelessClientException("Unknown list type " + msg.iListType);
		}
		RMLogger.getInstance().f(this, "List type " + msg.iListType + " updated with " + items.length + " items");
	}

	/**
	 * Reloads every list stored by an earlier list message.
	 */
	public void updateConfigListMessagesFromFile()
	{
		MainAnchorPoint anchor = getAnchor();
		for (int storageType : LIST_STORAGE_TYPES)
		{
			String stored = new ListMessageHelper(anchor, storageType).getListMessage();
			if (stored == null || stored.length() == 0)
			{
				continue;
			}
			try
			{
				updateConfigListMessages(new ListItemsMessage(stored, anchor, false));
			}
			catch (Exception e)
			{
				RMLogger.getInstance().w(this, "Could not load the stored list of type " + storageType + ": " + UsefulTools.getExceptionStackTrace(e));
			}
		}
	}

	public PaymentTypeListItem[] getPaymentTypeList()
	{
		return m_PaymentTypeList;
	}

	/**
	 * A new payment type list; the route totals stored for a list of the same size are taken back.
	 */
	private void setPaymentTypeList(PaymentTypeListItem[] list)
	{
		m_PaymentTypeList = list;
		String[] stored = new FareAndClientHelper(getAnchor(), list.length).read();
		if (stored == null || stored.length != list.length * 2 + 3)
		{
			return;
		}
		try
		{
			synchronized (this)
			{
				m_ActualFares.clear();
				m_ExpectedFares.clear();
				for (int i = 0; i < list.length; i++)
				{
					m_ActualFares.put(list[i].getKey(), Integer.parseInt(stored[i * 2].trim()));
					m_ExpectedFares.put(list[i].getKey(), Integer.parseInt(stored[i * 2 + 1].trim()));
				}
				// stored order: client, guest, attendant
				m_TotalClientCount = Integer.parseInt(stored[list.length * 2].trim());
				m_TotalGuestCount = Integer.parseInt(stored[list.length * 2 + 1].trim());
				m_TotalAttendantCount = Integer.parseInt(stored[list.length * 2 + 2].trim());
			}
		}
		catch (NumberFormatException e)
		{
			RMLogger.getInstance().w(this, "Stored fare totals are unreadable: " + e.getMessage());
		}
	}

	/**
	 * The payment type whose name (or key) is the given text, or null.
	 */
	public PaymentTypeListItem getPaymentTypeListItems(String type)
	{
		PaymentTypeListItem[] list = m_PaymentTypeList;
		if (list == null || type == null)
		{
			return null;
		}
		for (PaymentTypeListItem item : list)
		{
			if (type.equalsIgnoreCase(item.getTypeString()) || type.equals(Integer.toString(item.getKey())))
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * The key of the payment type with the given name (case ignored), 0 when there is none.
	 */
	public int getPaymentTypeIndexFromString(String type)
	{
		PaymentTypeListItem[] list = m_PaymentTypeList;
		if (list == null || type == null)
		{
			return 0;
		}
		for (PaymentTypeListItem item : list)
		{
			if (type.equalsIgnoreCase(item.getTypeString()))
			{
				return item.getKey();
			}
		}
		return 0;
	}

	public NoShowReasonListItem[] getNoShowReasonList()
	{
		return m_NoShowReasonList;
	}

	public BreakTypeListItem[] getBreakTypeList()
	{
		return m_BreakTypeList;
	}

	public CannedMessageListItem[] getCannedMessageList()
	{
		return m_CannedMessageList;
	}

	/**
	 * The canned message at the position in the list (the position shown in the message list);
	 * null for a free text, whose id is -1.
	 */
	public CannedMessageListItem getCannedMessageListItems(int index)
	{
		CannedMessageListItem[] list = m_CannedMessageList;
		if (list == null || index < 0)
		{
			return null;
		}
		return list[index];
	}

	public OutOfOrderReasonListItem[] getOutOfOrderReasonList()
	{
		return m_OutOfOrderReasonList;
	}

	public PromptsListItem[] getPromptsList()
	{
		return m_PromptsList;
	}

	private void setPromptsList(PromptsListItem[] list)
	{
		synchronized (m_PromptsMap)
		{
			m_PromptsList = list;
			m_PromptsMap.clear();
			for (PromptsListItem item : list)
			{
				m_PromptsMap.put(item.getKey(), item);
			}
		}
	}

	/**
	 * The configured prompt with the given id, or null.
	 */
	public PromptsListItem getConfigPrompt(int id)
	{
		PromptsListItem[] list = m_PromptsList;
		if (list == null)
		{
			return null;
		}
		for (PromptsListItem item : list)
		{
			if (item.getKey() == id)
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * The prompt with the given id from the map of prompts whose entered values are collected
	 * (fixed-route fare counts), or null.
	 */
	public PromptsListItem getConfigPromptFromMap(int id)
	{
		synchronized (m_PromptsMap)
		{
			return m_PromptsMap.get(id);
		}
	}

	/**
	 * Clears the values entered into the collected prompts.
	 */
	public void clearPromptsMapValues()
	{
		synchronized (m_PromptsMap)
		{
			for (PromptsListItem item : m_PromptsMap.values())
			{
				item.clearPromptEnteredValue();
			}
		}
	}

	// ------------------------------------------------------------------ route fare totals (cents)

	public synchronized int getActualFareForPItem(PaymentTypeListItem item)
	{
		Integer value = m_ActualFares.get(item.getKey());
		return (value == null) ? 0 : value.intValue();
	}

	public synchronized Integer getExpectedFareForPItem(PaymentTypeListItem item)
	{
		Integer value = m_ExpectedFares.get(item.getKey());
		return (value == null) ? Integer.valueOf(0) : value;
	}

	public void incrementActualFareForPaymentTypeListItem(PaymentTypeListItem item, int cents)
	{
		synchronized (this)
		{
			m_ActualFares.put(item.getKey(), getActualFareForPItem(item) + cents);
		}
		storeFareTotals();
	}

	public void incrementExpectedFareForPaymentTypeListItem(PaymentTypeListItem item, int cents)
	{
		synchronized (this)
		{
			m_ExpectedFares.put(item.getKey(), getExpectedFareForPItem(item).intValue() + cents);
		}
		storeFareTotals();
	}

	public synchronized int getTotalActualFare()
	{
		int total = 0;
		for (Integer value : m_ActualFares.values())
		{
			total += value.intValue();
		}
		return total;
	}

	public synchronized int getTotalExpectedFare()
	{
		int total = 0;
		for (Integer value : m_ExpectedFares.values())
		{
			total += value.intValue();
		}
		return total;
	}

	public synchronized int getTotalClientCount()
	{
		return m_TotalClientCount;
	}

	public void incrementTotalClientCount(int count)
	{
		synchronized (this)
		{
			m_TotalClientCount += count;
		}
		storeFareTotals();
	}

	public synchronized int getTotalGuestCount()
	{
		return m_TotalGuestCount;
	}

	public void addToTotalGuestCount(int count)
	{
		synchronized (this)
		{
			m_TotalGuestCount += count;
		}
		storeFareTotals();
	}

	public synchronized int getTotalAttendantCount()
	{
		return m_TotalAttendantCount;
	}

	public void addToTotalAttendantCount(int count)
	{
		synchronized (this)
		{
			m_TotalAttendantCount += count;
		}
		storeFareTotals();
	}

	private void storeFareTotals()
	{
		PaymentTypeListItem[] list = m_PaymentTypeList;
		if (list == null)
		{
			return;
		}
		if (!new FareAndClientHelper(getAnchor(), list.length).write(this))
		{
			RMLogger.getInstance().w(this, "Could not store the fare totals");
		}
	}

	// ------------------------------------------------------------------ storage keys

	/**
	 * The public key of the device's storage key pair.
	 */
	public PublicKey getPublicKey()
	{
		ensureKeyPair();
		return m_PublicKey;
	}

	/**
	 * The private key of the device's storage key pair.
	 */
	public PrivateKey getPrivateKey()
	{
		ensureKeyPair();
		return m_PrivateKey;
	}

	/**
	 * Loads the key pair from the app's private files, or on the first run generates one and
	 * saves it there, so that what was stored encrypted reads back after a restart.
	 */
	private synchronized void ensureKeyPair()
	{
		if (m_PublicKey != null && m_PrivateKey != null)
		{
			return;
		}
		File dir = getKeyDirectory();
		File publicFile = (dir == null) ? null : new File(dir, PUBLIC_KEY_FILE);
		File privateFile = (dir == null) ? null : new File(dir, PRIVATE_KEY_FILE);
		if (publicFile != null && publicFile.exists() && privateFile.exists())
		{
			try
			{
				m_PublicKey = RSAEncryptionUtil.getPublicKeyFromString(readText(publicFile));
				m_PrivateKey = RSAEncryptionUtil.getPrivateKeyFromString(readText(privateFile));
				return;
			}
			catch (Exception e)
			{
				RMLogger.getInstance().e(this, "Stored storage keys are unreadable; making new ones: " + UsefulTools.getExceptionStackTrace(e));
			}
		}
		try
		{
			KeyPair pair = RSAEncryptionUtil.generateKey();
			m_PublicKey = pair.getPublic();
			m_PrivateKey = pair.getPrivate();
		}
		catch (Exception e)
		{
			RMLogger.getInstance().e(this, "Could not generate the storage keys: " + UsefulTools.getExceptionStackTrace(e));
			return;
		}
		if (publicFile == null)
		{
			RMLogger.getInstance().w(this, "No private storage yet; the storage keys are kept in memory only");
			return;
		}
		try
		{
			writeText(publicFile, MyBase64.encode(m_PublicKey.getEncoded()));
			writeText(privateFile, MyBase64.encode(m_PrivateKey.getEncoded()));
		}
		catch (IOException e)
		{
			RMLogger.getInstance().e(this, "Could not save the storage keys: " + UsefulTools.getExceptionStackTrace(e));
		}
	}

	private File getKeyDirectory()
	{
		RMMobile midlet = RMMobile.getInstance();
		if (midlet == null)
		{
			return null;
		}
		Activity activity = midlet.getAndroidActivity();
		return (activity == null) ? null : activity.getFilesDir();
	}

	private static String readText(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		try
		{
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length)
			{
				int n = in.read(data, read, data.length - read);
				if (n < 0)
				{
					break;
				}
				read += n;
			}
			return new String(data, 0, read, "US-ASCII").trim();
		}
		finally
		{
			in.close();
		}
	}

	private static void writeText(File file, String text) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(text.getBytes("US-ASCII"));
		}
		finally
		{
			out.close();
		}
	}

	// ------------------------------------------------------------------ enabled tabs

	/**
	 * The tabs the logon response enables, as bits, and the order they are shown in. Tab ids in
	 * the order string: 1 manifest, 2 what's next, 3 map, 4 info, 5 send message, 6 mailbox,
	 * 7 history, 8 PTT, 9-11 custom tabs 1-3.
	 */
	public static class EnabledTabs
	{
		public static final int TAB_MANIFEST = 0x1;
		public static final int TAB_CUSTOM_1 = 0x2;
		public static final int TAB_CUSTOM_2 = 0x4;
		public static final int TAB_CUSTOM_3 = 0x8;
		public static final int TAB_WHATS_NEXT = 0x10;
		public static final int TAB_MAP = 0x20;
		public static final int TAB_INFO = 0x40;
		public static final int TAB_SEND_MESSAGE = 0x80;
		public static final int TAB_MAILBOX = 0x100;
		public static final int TAB_HISTORY = 0x200;
		public static final int TAB_PTT = 0x400;

		private static final String DEFAULT_ORDER = "1,2,3,4,5,6,7,8,9,10,11";
		private static final String CUSTOM_FIRST_ORDER = "9,10,11,1,2,3,4,5,6,7,8";

		private final int m_Bits;
		private final boolean m_DefaultOrder;

		public EnabledTabs(int bits, boolean defaultOrder)
		{
			m_Bits = bits;
			m_DefaultOrder = defaultOrder;
		}

		public int getBits()
		{
			return m_Bits;
		}

		public boolean isTabDefaultOrder()
		{
			return m_DefaultOrder;
		}

		/**
		 * Comma list of tab ids: the default order, or the custom tabs first.
		 */
		public String getTabOrder()
		{
			return m_DefaultOrder ? DEFAULT_ORDER : CUSTOM_FIRST_ORDER;
		}

		private boolean isOn(int bit)
		{
			return (m_Bits & bit) != 0;
		}

		public boolean isManifestTabEnabled()
		{
			return isOn(TAB_MANIFEST);
		}

		public boolean isWhatsNextTabEnabled()
		{
			return isOn(TAB_WHATS_NEXT);
		}

		public boolean isMapTabEnabled()
		{
			return isOn(TAB_MAP);
		}

		public boolean isInfoTabEnabled()
		{
			return isOn(TAB_INFO);
		}

		public boolean isCustomTab1Enabled()
		{
			return isOn(TAB_CUSTOM_1);
		}

		public boolean isCustomTab2Enabled()
		{
			return isOn(TAB_CUSTOM_2);
		}

		public boolean isCustomTab3Enabled()
		{
			return isOn(TAB_CUSTOM_3);
		}

		public boolean isPTTTabEnabled()
		{
			return isOn(TAB_PTT);
		}

		public boolean isSendMessageTabEnabled()
		{
			return isOn(TAB_SEND_MESSAGE);
		}

		public boolean isMailboxTabEnabled()
		{
			return isOn(TAB_MAILBOX);
		}

		public boolean isHistoryTabEnabled()
		{
			return isOn(TAB_HISTORY);
		}
	}
}
