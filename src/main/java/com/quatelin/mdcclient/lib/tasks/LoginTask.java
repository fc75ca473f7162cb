/*
 * Runs a driver login on a worker thread and reports the outcome when it finishes. run() checks
 * local state first and may hand off to a VLU wait task, which later reruns a copy of this task.
 * Otherwise it either syncs time and does a send-and-wait login through the anchor's shared
 * message context, or, when a driver action is pending, checks the stored ID, PIN and vehicle
 * locally and ends the break. Each failure point records a LoginTaskResponse in the response
 * field, and getFailureMessage() turns that code into user text, sometimes offering fallback mode.
 * onPostExecute() shows errors, notifies listeners and builds the post-login screen. initialize()
 * must run before run(), addLoginListener() or onPostExecute(), because it creates the listener
 * list.
 */
package com.quatelin.mdcclient.lib.tasks;

import android.os.Looper;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.EchoDebugChannel;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.external.ptt.eschat.ESChatBridge;
import com.quatelin.mdcclient.framework.listener.OutboundMessageSender;
import com.quatelin.mdcclient.framework.listitem.PromptsListItem;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.interfaces.LoginListener;
import com.quatelin.mdcclient.lib.interfaces.NotifyOthers;
import com.quatelin.mdcclient.lib.objects.SystemNodeProcessor;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.objects.prompts.PromptBook;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.LogonResponseStoreHelper;
import com.quatelin.mdcclient.protocol.messages.DriverSwapRequestMessage;
import com.quatelin.mdcclient.protocol.messages.LoginRequestMessage;
import com.quatelin.mdcclient.protocol.messages.LogonResponseMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.DeviceInfo;
import com.quatelin.mdcclient.protocol.sections.DriverActionInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LoginRequestInfo;
import com.quatelin.mdcclient.protocol.sections.LogonResponseInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.containers.panes.PromptPane;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.sun.lwuit.events.ActionEvent;
import com.sun.lwuit.events.ActionListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class encapsulating driver-login process - runs the login request-response
 * exchange as a separate thread so main UI thread can display progress and
 * receive event notifications.
 */
public class LoginTask extends AsyncTaskImpl {

	/**
	 * Login inputs stored once by initialize(); run() puts them in the request, and they are
	 * copied into the relaunch task and the fallback task.
	 */
	private String			m_sUID;
	private String			m_sPIN;
	/**
	 * initialize() does not set this field. On the network path it is filled in only after a
	 * successful login. On the local path it is taken from the anchor's stored PIN type.
	 */
	private String 			m_sPINType;
	private String			m_sOdometer;
	private String			m_sVehicle;
	/**
	 * The GPS fix given to initialize(); in this class it is only forwarded to a relaunched task.
	 */
	private GPSInfo			m_gpsInfo;

	// PIN type value for unencrypted/clear text
	private static String PIN_TYPE_CLEAR_TEXT = "0";

	/**
	 * Holds the last text built by getFailureMessage(); it is rewritten on every call.
	 */
	private String m_reasonForFailure;
	/**
	 * Reset to null at the start of each network login, so the catch blocks can tell whether a
	 * specific message was already set. getFailureMessage()'s default case also reads it.
	 */
	private String m_displayTextForFailedLogin;

	/**
	 * Outcome codes for one run. run() and syncTimeWithServer() pick one at each failure point,
	 * and getFailureMessage() maps each code to display text.
	 */
	public enum LoginTaskResponse {
		NO_CONFIG_DATA_PRESENT,
		LOGIN_NOT_ATTEMPTED,
		INTERRUPTED_WAITING_TO_SEND_TSR,
		COULD_NOT_SEND_TSR,
		COULD_NOT_QUEUE_MESSAGE_TSR,
		COULD_NOT_GET_MESSAGE_CONTEXT_TSR,
		RECEIVED_NO_TSR_RESPONSE,
		RECEIVED_NULL_TSR,
		COULD_NOT_SEND_LOGIN,
		COULD_NOT_QUEUE_MESSAGE_LOGIN,
		COULD_NOT_GET_MESSAGE_CONTEXT_LOGIN,
		RECEIVED_NO_LOGIN_RESPONSE,
		LOGGED_INTO_DIFFERENT_VEHICLE,
		PIN_INVALID,
		INVALID_VEHICLE_ID,
		ALREADY_LOGGED_IN,
		TRIED_TO_SWAP_WITH_SELF,
		DEVICE_ID_NULL,
		ODOMETER_NOT_NUMBER,
		LOGON_STATUS_FAILURE_BADUSERNAME,
		LOGON_STATUS_FAILURE_LOCAL_BADPASSWORD,
		LOGON_STATUS_FAILURE_REMOTE_BADPASSWORD,
		LOGON_STATUS_FAILURE_ALREADYON,
		LOGON_STATUS_FAILURE_BADPROTVER,
		LOGON_STATUS_FAILURE_SYSERR,
		LOGON_STATUS_FAILURE_BADDRIVERTYPE,
		LOGON_STATUS_FAILURE_INVALID_DEVICE,
		LOGON_STATUS_FAILURE_IMPROPER_MSG,
		LOGON_STATUS_FAILURE_BAD_VEHICLE_NAME,
		LOGON_STATUS_FAILURE_VEHNAME_NOT_SUPPORTED,
		LOGON_STATUS_FAILURE_VLU_UNAVAILABLE,
		LOGON_CANCELED,
		ALL_OK,
		LOGON_STATUS_FAILURE_NOTABS
	}
	/**
	 * Starts as LOGIN_NOT_ATTEMPTED. run() resets it to ALL_OK and then overwrites it at each
	 * failure point it reaches.
	 */
	private LoginTaskResponse response = LoginTaskResponse.LOGIN_NOT_ATTEMPTED;
	/**
	 * Guards initialize() so that only its first call stores parameters and builds the listener
	 * list; later calls only log a warning.
	 */
	private boolean initCalled = false;

	/**
	 * When true, onPostExecute() skips the logged-in UI and the onLoggedIn callbacks after a
	 * successful login.
	 */
	private boolean m_isSilent = false;
	/**
	 * Selects the driver-swap header instead of the login header and turns on the swap-with-self
	 * check in run(). After success it also makes onPostExecute() skip the pre-inspection and tab
	 * setup.
	 */
	private boolean m_isSwap = false;
	/**
	 * Null until initialize() creates it. Its contents are copied to a relaunched VLU task and to
	 * the fallback task.
	 */
	private List<LoginListener> m_Listeners;

	/**
	 * Set only by the String constructor. A mock run returns quietly on a failed login status, and
	 * onPostExecute() never shows its error dialog.
	 */
	private boolean m_isMock = false;

	/**
	 * Creates a mock login task; a failed mock login is not reported to the user.
	 * @param mockLogin - any string will work
	 */
	public LoginTask(String mockLogin) {
		// Uses the base no-argument constructor instead of the one given progress text; the
		// mockLogin argument itself is not read.
		super();
		m_isMock = true;
		RMLogger.getInstance();
	}

	public LoginTask() {
		// Passes the progress message and a flag to the base class, unlike the mock constructor.
		super("Logging In.  Please wait.", true);
		RMLogger.getInstance();
	}

	/**
	 * Adds the login listener to this async task
	 * @param loginListener
	 */
	public void addLoginListener(LoginListener loginListener) {
		// initialize() must have run first, because m_Listeners is created there. Adding the same
		// listener twice makes it notified twice.
		m_Listeners.add(loginListener);
	}

	/**
	 * Method to allow params to be set before this is executed on a new thread.
	 * @param sUID
	 * @param sPIN
	 * @param sOdometer
	 * @param sVehicle
	 */
	public synchronized LoginTask initialize(String sUID, String sPIN, String sOdometer, String sVehicle, GPSInfo gpsInfo, boolean isSilent) {
		// Synchronized so two concurrent calls cannot both pass the initCalled check. It returns
		// this so the call can be chained after the constructor, as run() does for the relaunch
		// task.
		RMLogger logger = RMLogger.getInstance();

		if(!this.initCalled) {
			this.m_sUID = sUID;
			this.m_sPIN = sPIN;
			this.m_sOdometer = sOdometer;
			this.m_sVehicle = sVehicle;
			this.m_gpsInfo = gpsInfo;
			this.m_isSilent = isSilent;
			this.initCalled = true;
			// The list is created only here, so any listener added before initialize() has nowhere
			// to go.
			this.m_Listeners = new ArrayList<LoginListener>();

			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Login parms: ID: " + m_sUID + " Odo: " + m_sOdometer + " Veh: " + m_sVehicle, RMLogger.DEBUG_CAT_FLOW);
			}
		} else {
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
				logger.log(this, "'initialize()' method was attempted after it has already been called.  this is not an error, but is inefficient.  please report to dev.", RMLogger.DEBUG_CAT_WARN);
			}
		}

		return this;
	}

	/**
	 * Must be set before run() starts. run() reads m_isSwap for the self-swap check and the header
	 * type, and onPostExecute() reads it again afterwards.
	 */
	public void isSwap(boolean swap) {
		this.m_isSwap = swap;
	}

	/**
	 * Builds and queues a driver-swap request without waiting for a reply. The timestamp comes
	 * from AppClock when the anchor reports server-synchronized time, and from the device clock
	 * otherwise. Message context ownership is taken without checking the result. It is released
	 * here only when queuing fails, which also throws a WirelessClientException.
	 */
	public void swapDriver() throws Exception {
		RMLogger logger = RMLogger.getInstance();
		EventTimeInfo oEventInfo = null;
		Date deviceTimeDate;
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		if(anchor.isTimeSynchronizedWithServer() == true) {
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Creating LoginRequest message with the synched-time.", RMLogger.DEBUG_CAT_FLOW);
			}
			deviceTimeDate = new Date(AppClock.getCurrentMiliseconds());
			oEventInfo = new EventTimeInfo(deviceTimeDate);
		} else {
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Creating LoginRequest message with device time.", RMLogger.DEBUG_CAT_FLOW);
			}
			deviceTimeDate = new Date();
			oEventInfo = new EventTimeInfo(deviceTimeDate);
		}

		ConfigData oConfigData = anchor.getConfigData();
		anchor.m_MsgCntxt.takeOwnership(this.getClass().getSimpleName());
		// create and queue message

		DriverSwapRequestMessage driverSwapMessage = new DriverSwapRequestMessage(new HeaderInfo(oConfigData.getDeviceID(), MessageFormatter.DRIVERSWAPMSG, MessageFormatter.getNextMessageTag(), true),
				oEventInfo,
				new LoginRequestInfo(m_sUID, m_sPIN, m_sPINType, m_sVehicle),
				oConfigData, new DeviceInfo(),
				null);

		if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			logger.log(this, "driverSwapMessage Msg: " + driverSwapMessage.getOriginalFormattedMessage(), RMLogger.DEBUG_CAT_FLOW);
		}

        if(anchor.getOutboundMsgMgr().enqueueOutboundMsg(driverSwapMessage, false) == false) {
			anchor.m_MsgCntxt.releaseOwnership();
			throw new WirelessClientException("Unable to queue outbound message.");
        }
	}

	@Override
	public String toString(){

		// Builds "ID: <uid> PIN: <pin> Odo: <odo> Veh: <veh>"; StringBuffer prints any null field
		// as "null".
		StringBuffer sb = new StringBuffer();
		sb.append("ID: ");
		sb.append(m_sUID);
		sb.append(" PIN: ");
		sb.append(m_sPIN);
		sb.append(" Odo: ");
		sb.append(m_sOdometer);
		sb.append(" Veh: ");
		sb.append(m_sVehicle);


		return sb.toString();

	}
	/**
	 * This method is running on another thread.
	 */
	@Override
	public void run() throws Exception {
		// Optimistic default that each failure below overwrites. A run that ends through the VLU
		// hand-off or the local break path leaves it at ALL_OK.
		this.response = LoginTaskResponse.ALL_OK;
		RMLogger logger = RMLogger.getInstance();
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		ConfigData configData = anchor.getConfigData();

		// Diagnostic only: logs whether run() is executing on the Android main thread, by
		// comparing the current thread with the main Looper's thread.
		Boolean isMainThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
		logger.f(this, "This thread (in LoginTask) is the mainThread: "+isMainThread);

		if((logger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
			logger.log(this, "Processing login request.", RMLogger.DEBUG_CAT_INFO);
		}

		// Make sure we're not trying to switch drivers to the same driver name.
		// This is only a problem when m_isSwap is true.
		if(m_isSwap && anchor.getAuthUID().equals(m_sUID)){
			// This check runs before the config and VLU checks, so it fires even when no config
			// data is loaded.
			response = LoginTaskResponse.TRIED_TO_SWAP_WITH_SELF;
			throw new Exception("Already logged in under this username.");
		}
		// if VLU present & not logged in to VLU: kick off background task that'll relaunch this task
		else if(configData != null && anchor.isVLUPresent() && !SystemNodeProcessor.getInstance().getAgentProcessor().isLogonStateLoggedIn()) {
			// Get the config data to determine the (TTL * retry limit) for the total wait time.
			int totalTime = configData.getTTL() * configData.getRetryLimit();

			// The wait budget is TTL times retry limit. For example, a TTL of 30 and a retry limit
			// of 3 give 90, which is handed to the wait task.
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
				logger.log(this, "VLU is not logged in.  waiting for VLU response before logging in.  total wait time: " + totalTime, RMLogger.DEBUG_CAT_INFO);
			}

			// Create a new VLU wait.
			LoginTask relaunchTask = new LoginTask().initialize(m_sUID, m_sPIN, m_sOdometer, m_sVehicle, m_gpsInfo, m_isSilent);
			relaunchTask.isSwap(m_isSwap);
			for(LoginListener ll : m_Listeners) {
				relaunchTask.addLoginListener(ll);
			}
			VLULoginWaitTask loginWaitTask = new VLULoginWaitTask(relaunchTask, totalTime);

			//start a background thread for the VLU Login Wait Task
			Thread loginWaitThread = new Thread(loginWaitTask);
			// This run returns normally after starting the wait thread, so response stays ALL_OK
			// and this attempt reports no error.
			loginWaitThread.start();

			//end the current thread
			return;
		}

		else if(configData == null) {
			// Reached only with a null config, because the VLU branch above requires configData to
			// be non-null.
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				logger.log(this, "failed to load config data", RMLogger.DEBUG_CAT_ERROR);
			}

			response = LoginTaskResponse.NO_CONFIG_DATA_PRESENT;
			throw new Exception(StringsText.configDataNull());
		}

		// The device ID goes into the login header; a null ID stops the login before any message
		// is built.
		String deviceId = configData.getDeviceID();
		if(deviceId == null) {
			String err = String.format(StringsText.deviceIDNull(), this.getClass().getSimpleName());

			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
				logger.log(this, err, RMLogger.DEBUG_CAT_WARN);
			}

			response = LoginTaskResponse.DEVICE_ID_NULL;
			throw new Exception(err);
		}

		try {
			// A non-numeric odometer does not stop the login. The response is marked
			// ODOMETER_NOT_NUMBER and the run continues; that code stays unless a later failure
			// replaces it.
			anchor.setOdometer(Double.parseDouble(m_sOdometer));
		} catch(NumberFormatException oEx) {
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
				logger.log(this, "NumberFormatException in parsing odometer: " + UsefulTools.getExceptionStackTrace(oEx), RMLogger.DEBUG_CAT_WARN);
			}
			this.response = LoginTaskResponse.ODOMETER_NOT_NUMBER;
		}

		// Cleared so that the catch blocks and getFailureMessage() see only text set during this
		// run.
		this.m_displayTextForFailedLogin = null;

		// No pending driver action means a full network login. Otherwise the else branch
		// re-authenticates locally and sends no login message.
		if(anchor.getDriverActionInfo() == null) { // not a fallback login request
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "isPurgeOutboundMessageEnabled() - " + configData.isPurgeOutboundMessageEnabled(), RMLogger.DEBUG_CAT_FLOW);
			}
			// When the config enables it, the outbound queue is purged before the login is queued.
			if(configData.isPurgeOutboundMessageEnabled()) {
				anchor.getOutboundMsgMgr().purgeNonPertinentOutboundMessageQueue();
			}

			// Time sync runs before the request is built, so isTimeSynchronizedWithServer() below
			// reflects its result. Its failures leave run() with response already set by
			// syncTimeWithServer(). They happen before the try block that releases message context
			// ownership.
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Regular login request, NOT a fallback login, so synching time with server.", RMLogger.DEBUG_CAT_FLOW);
			}
			// synchronize device's clock with server:
			syncTimeWithServer();

			// Same timestamp rule as swapDriver(): AppClock time when synchronized with the
			// server, the device clock otherwise.
			EventTimeInfo oEventInfo = null;
			if(anchor.isTimeSynchronizedWithServer() == true) {
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "Creating LoginRequest message with the synched-time.", RMLogger.DEBUG_CAT_FLOW);
				}
				Date deviceTimeDate = new Date(AppClock.getCurrentMiliseconds());
				oEventInfo = new EventTimeInfo(deviceTimeDate);
			} else {
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "Creating LoginRequest message with device time.", RMLogger.DEBUG_CAT_FLOW);
				}
				Date deviceTimeDate = new Date();
				oEventInfo = new EventTimeInfo(deviceTimeDate);
			}

			LoginRequestMessage loginRequestMessage;
			// The two messages differ only in the header's message type, DRIVERSWAPMSG for a swap
			// and LOGINMSG otherwise. Each one takes a new message tag.
			if(m_isSwap) {
				loginRequestMessage = new LoginRequestMessage(new HeaderInfo(deviceId, MessageFormatter.DRIVERSWAPMSG, MessageFormatter.getNextMessageTag(), true),
					oEventInfo, // time message sent on the device
					new LoginRequestInfo(m_sUID, m_sPIN, m_sPINType, m_sVehicle),
					configData, new DeviceInfo(),
					null);
			} else {
				loginRequestMessage = new LoginRequestMessage(new HeaderInfo(deviceId, MessageFormatter.LOGINMSG, MessageFormatter.getNextMessageTag(), true),
					oEventInfo, // time message sent on the device
					new LoginRequestInfo(m_sUID, m_sPIN, m_sPINType, m_sVehicle),
					configData, new DeviceInfo(),
					null);
			}

			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Login Msg: " + loginRequestMessage.getOriginalFormattedMessage(), RMLogger.DEBUG_CAT_FLOW);
			}
			// pause here for the messages to be sent out
			while(anchor.getOutboundMsgMgr().isOutboundMsgQueueEmpty() == false) {
				// Polls every 100 ms until the outbound queue reports empty, so the login is not
				// queued behind pending traffic. The loop has no timeout of its own.
				Thread.sleep(100);
			}

			// Everything from taking the message context through the success steps sits inside
			// this try, so both catch blocks release ownership on any failure.
			try {
				// Makes up to three attempts to own the message context, 100 ms apart. After a
				// failed first attempt, if the current owner is this class or the outbound sender,
				// the sender is asked to release it before the retry.
				if(!anchor.m_MsgCntxt.takeOwnership(this.getClass().getSimpleName())) {
					if(anchor.m_MsgCntxt.getMsgContextOwner().equals(this.getClass().getSimpleName()) ||
					anchor.m_MsgCntxt.getMsgContextOwner().equals(OutboundMessageSender.class.getSimpleName())) {
						anchor.getOutboundMsgMgr().makeOBSenderReleaseOwnership();
					}
					Thread.sleep(100);
					// If the initial attempt to take ownership of the message context to send a login message fails, retry up to twice.
					if(anchor.m_MsgCntxt.takeOwnership(this.getClass().getSimpleName()) == false) {
						Thread.sleep(100);
						// if can't get control of the message context to login fail login, notify the driver
						if(anchor.m_MsgCntxt.takeOwnership(this.getClass().getSimpleName()) == false) {
							// After the third refusal the login fails with
							// COULD_NOT_GET_MESSAGE_CONTEXT_LOGIN. The text set here survives the
							// catch block because it is no longer null.
							this.m_displayTextForFailedLogin = "Please try again to login! Error trying to send login message; could not get control of MessageContext. ";
							response = LoginTaskResponse.COULD_NOT_GET_MESSAGE_CONTEXT_LOGIN;
							throw new WirelessClientException(m_displayTextForFailedLogin);
						}
					}
				}

				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "enqueing outbound login message", RMLogger.DEBUG_CAT_FLOW);
				}
				// A false return means the message was not queued, and the run fails with
				// COULD_NOT_QUEUE_MESSAGE_LOGIN.
				boolean success = anchor.getOutboundMsgMgr().enqueueOutboundMsg(loginRequestMessage, false);
				if(success == false) {
					response = LoginTaskResponse.COULD_NOT_QUEUE_MESSAGE_LOGIN;
					throw new WirelessClientException("Unable to queue outbound message.");
				}

				anchor.m_MsgCntxt.setMessageAsLogInMsg(true);
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "set message as login message in msg context", RMLogger.DEBUG_CAT_FLOW);
				}

				// wait until a response arrives or the TTL expires
				while(!anchor.m_MsgCntxt.responseReceived() && !anchor.m_MsgCntxt.ttlExpired()) {
					// Polls every 250 ms. The loop ends when the context reports either a response
					// or TTL expiry, and the check below decides which one happened.
					Thread.sleep(250);
				}

				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "receiving login response or ttl expired.", RMLogger.DEBUG_CAT_FLOW);
				}

				// TTL expiry is tested first, so a response that arrives in the same window as the
				// expiry is still treated as a timeout.
				if(anchor.m_MsgCntxt.ttlExpired()) {
					// awaitingACK() true gives the "ACK received" text and false gives the "before
					// ACK" text. The plain Exception thrown below is replaced by the generic catch
					// with a "Communication Failure" message that carries this text.
					this.m_displayTextForFailedLogin = anchor.m_MsgCntxt.awaitingACK() ? "ACK received, but TTL expired waiting for login response.  Please attempt login again." : "TTL expired for login attempt before ACK was recieved.  Please try again.";
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
						logger.log(this, "Login timed-out: " + this.m_displayTextForFailedLogin, RMLogger.DEBUG_CAT_WARN);
					}

					response = LoginTaskResponse.RECEIVED_NO_LOGIN_RESPONSE;
					throw new Exception("TTL Exception - Please revisit configuration settings.");
				}

				// else, we got a response: pick up response info & log it
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "picking up logon response from message's info", RMLogger.DEBUG_CAT_FLOW);
				}
				// The cast expects the context's stored response to be a LogonResponseMessage.
				LogonResponseMessage finalResponse = (LogonResponseMessage) anchor.m_MsgCntxt.getResponseMessage();
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "after pickingup logon response from message's info", RMLogger.DEBUG_CAT_FLOW);
				}
				LogonResponseInfo loginResponse = finalResponse.getLogonResponseInfo();
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "Login Response for RMMobile version: " + ConfigData.getAppVersionNum() + " received: "+ finalResponse.toString(), RMLogger.DEBUG_CAT_FLOW);
				}

				// Ownership is released as soon as the response is read, before the status is
				// judged, so both success and status failures leave the context free.
				anchor.m_MsgCntxt.releaseOwnership();

				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "released owner ship of login response message", RMLogger.DEBUG_CAT_FLOW);
				}

				// calculate values of enabled tabs
				boolean tab1Enabled = ((anchor.getTab1PromptsToAsk() != null) && (! anchor.getTab1PromptsToAsk().equals("")) && ((configData.getEnabledTabs().getBits() & 2) != 0));
				// Tabs 1, 2 and 3 count as enabled only when their prompt string is non-null and
				// non-empty and the enabled-tabs bits have 2, 4 or 8 set, respectively.
				boolean tab2Enabled = ((anchor.getTab2PromptsToAsk() != null) && (! anchor.getTab2PromptsToAsk().equals("")) && ((configData.getEnabledTabs().getBits() & 4) != 0));
				boolean tab3Enabled = ((anchor.getTab3PromptsToAsk() != null) && (! anchor.getTab3PromptsToAsk().equals("")) && ((configData.getEnabledTabs().getBits() & 8) != 0));
				// The manifest test needs no prompt string; it checks bit 0 and bits 4 through 11
				// (mask 0xff1). Example: bits 0x0A with tab 1 and tab 3 prompts set give
				// tab1Enabled and tab3Enabled true and manifestEnabled false. Bits 0x10 alone give
				// manifestEnabled true.
				boolean manifestEnabled = ((configData.getEnabledTabs().getBits() & 0xff1) != 0);

				boolean anyTabsEnabled = (tab1Enabled || tab2Enabled || tab3Enabled || manifestEnabled);

				// With no tab enabled, the response status is overwritten with the no-tabs
				// failure. Even a server success is then treated as failed and reported as
				// LOGON_STATUS_FAILURE_NOTABS.
				if(anyTabsEnabled == false) {
					loginResponse.SetStatusNoTabs();
				}
				if(	(loginResponse.GetStatus() != LogonResponseInfo.LOGON_STATUS_SUCCESS) || (anyTabsEnabled == false) ) {
					// mock logins stop here
					if(this.m_isMock) {
						// A mock run ends here without throwing, so the failure is not reported
						// and the anchor's login state is left unchanged.
						return;
					}

					// login failed
					logger.f(this, "login failed");

					// The server's status text becomes the dialog text. getFailureMessage() shows
					// it only for codes that reach its default case, since the other cases have
					// fixed text.
					m_displayTextForFailedLogin = loginResponse.GetStatusString();
					// loginResponse.GetStatus() returns an int that represents the fail status.
					// We are mapping the int to enums here and then throwing
					switch(loginResponse.GetStatus())
					{
						// Numeric statuses map one to one onto the enum. Status 9, or any other
						// unlisted value, falls to default and becomes LOGIN_NOT_ATTEMPTED.
						// getFailureMessage() has no case for that code, so status 9 ends up
						// showing the server's status string.
						case 1:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_BADUSERNAME;
							break;

						case 2:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_REMOTE_BADPASSWORD;
							break;

						case 3:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_ALREADYON;
							break;

						case 4:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_BADPROTVER;
							break;

						case 5:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_SYSERR;
							break;

						case 6:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_BADDRIVERTYPE;
							break;

						case 7:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_INVALID_DEVICE;
							break;

						case 8:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_IMPROPER_MSG;
							break;

						case 10:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_BAD_VEHICLE_NAME;
							break;

						case 11:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_VEHNAME_NOT_SUPPORTED;
							break;

						case 12:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_VLU_UNAVAILABLE;
							break;

						case LogonResponseInfo.LOGON_STATUS_FAILURE_NOTABS:
							response = LoginTaskResponse.LOGON_STATUS_FAILURE_NOTABS;
							break;

						default:
							response = LoginTaskResponse.LOGIN_NOT_ATTEMPTED;
							break;
					}

					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
						logger.log(this, "Login-failure Exception: " + this.m_displayTextForFailedLogin, RMLogger.DEBUG_CAT_WARN);
					}
					// Thrown as WirelessClientException so the specific catch keeps
					// m_displayTextForFailedLogin and rethrows this same exception.
					throw new WirelessClientException(m_displayTextForFailedLogin);
				}

				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "login success", RMLogger.DEBUG_CAT_FLOW);
				}
				// since log-in was successful, register the echo channel (or in theory,
				// change the config values for existing echo channel.
				EchoDebugChannel edc = new EchoDebugChannel(configData.getDbgEchoBits(), configData.getDeviceID(), false, anchor.getOutboundMsgMgr());
				// Registered under the name "echo" only after a successful status. It is built
				// from the config's debug echo bits and device ID.
				logger.registerChannel("echo", edc);

				// no exception - log-in was successful! set user as logged in and store data:
				anchor.setDriverAsLoggedIn(true);
				// Success state is written to the anchor in this order: logged-in flag, UID and
				// vehicle, then PIN and PIN type once the type is resolved.
				anchor.setAuthUID(this.m_sUID);
				anchor.setAuthVehicle(this.m_sVehicle);

				// Verify that a driver PIN type is set, default to
				// clear text if for some reason it is not
				if(this.m_sPINType != null)
				{
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						logger.log(this, "Received Driver PIN Type - " + this.m_sPINType, RMLogger.DEBUG_CAT_FLOW);
					}
				}
				else
				{
					// A null PIN type is stored as clear text ("0"). The local re-authentication
					// path later uses this value to decide whether to compare PINs.
					this.m_sPINType = LoginTask.PIN_TYPE_CLEAR_TEXT;
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						logger.log(this, "Did not receive PIN Type (setting to 'clear text') - " + this.m_sPINType, RMLogger.DEBUG_CAT_FLOW);
					}
				}

				anchor.setAuthPIN(this.m_sPIN);
				anchor.setAuthPINType(this.m_sPINType);
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					logger.log(this, "set authenticated ID and pin and setting logon response info", RMLogger.DEBUG_CAT_FLOW);
				}

				// UPDATE CONFIG:
				anchor.getConfigData().setupConfigFromLogonResponse(configData, loginResponse, true);
				// The anchor's config is updated from the logon response first. Then position
				// tracking starts and a PasswordTask runs on its own thread.
				anchor.startPositionListener();

				PasswordTask passwordTask = new PasswordTask(false);
				Thread passwordTaskThread = new Thread(passwordTask);
				passwordTaskThread.start();

				// retry PTT activation if it is configured but not yet active
				try {
					// The PTT retry runs only when an activation value is configured (non-empty)
					// and the bridge is not active. It marks the bridge active only when the call
					// manager state is "Idle" or "Busy". Any exception here is logged and does not
					// fail the login.
					if(!"".equals(configData.getESChatActivation()) && !ESChatBridge.getInstance().isActivated()) {
						if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
							logger.log(this, "Retrying to activate PTT given the call manager state is " + ESChatBridge.getInstance().getCallManagerState(), RMLogger.DEBUG_CAT_FLOW);
						}
						if("Idle".equals(ESChatBridge.getInstance().getCallManagerState()) || "Busy".equals(ESChatBridge.getInstance().getCallManagerState())) {
							if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
								logger.log(this, "PTT succesfully reactivated", RMLogger.DEBUG_CAT_FLOW);
							}
							ESChatBridge.getInstance().setActivated(true);
						}
					}
				} catch(Exception e) {
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						logger.log(this, "PTT activation Failed: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
					}
				}
			}
			catch(WirelessClientException oEx) {
				// This catch comes before the generic one so a WirelessClientException is rethrown
				// unchanged. Ownership is released first, and the generic text is used only when
				// no specific text was set.
				anchor.m_MsgCntxt.releaseOwnership();
				if(this.m_displayTextForFailedLogin == null) {
					this.m_displayTextForFailedLogin = "Internal communication error; please try again.";
				}
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
					logger.log(this, "Caught WirelessClientException trying to send logon message: " + UsefulTools.getExceptionStackTrace(oEx), RMLogger.DEBUG_CAT_WARN);
				}
				throw oEx;
			}
			catch(Exception oEx) {
				// Any other exception, including the TTL timeout and an InterruptedException from
				// the sleeps, is replaced by a new Exception whose message wraps the display text.
				// The original stack trace is only logged.
				anchor.m_MsgCntxt.releaseOwnership();
				if(this.m_displayTextForFailedLogin == null) {
					this.m_displayTextForFailedLogin = "General communication error; please try again.";
				}
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
					logger.log(this, "Caught Exception trying to send logon message: " + UsefulTools.getExceptionStackTrace(oEx), RMLogger.DEBUG_CAT_WARN);
				}
				throw new Exception("Communication Failure\n[" + this.m_displayTextForFailedLogin + "].");
			}
		}
		else { // fallback login request
			// Local re-authentication while a driver action is held; nothing is sent to the
			// server.
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Using the locally stored user name and pin to reauthenticate.", RMLogger.DEBUG_CAT_FLOW);
			}
			// Uses the PIN type stored at the last successful login.
			this.m_sPINType = anchor.getAuthPINType();

			// No need to re-login - we just need to check the username and PIN.
			if(!m_sUID.equalsIgnoreCase(anchor.getAuthUID())) {
				// The UID match ignores case. A different ID is reported as
				// LOGON_STATUS_FAILURE_LOCAL_BADPASSWORD.
				response = LoginTaskResponse.LOGON_STATUS_FAILURE_LOCAL_BADPASSWORD;
				throw new IllegalStateException("ID " + anchor.getAuthUID() + " is currently logged in. Restart the application to log in with a different ID.");
			}

			// Check what PIN type was used for encryption
			String pinType = this.m_sPINType;

			// The PIN is compared, ignoring case, only when the stored type is clear text "0". A
			// null type or any other type skips the PIN check and only logs.
			if(pinType != null)
			{
				if(pinType.equals(LoginTask.PIN_TYPE_CLEAR_TEXT))
				{
					if(!m_sPIN.equalsIgnoreCase(anchor.getAuthPIN())) {
						response = LoginTaskResponse.PIN_INVALID;
						throw new IllegalArgumentException("User PIN invalid, please try again.");
					}
				}
				else
				{
					if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						logger.log(this, "Encryption type (" + this.m_sPINType + ") is not handled by RMMobile so continue with local sign in after break", RMLogger.DEBUG_CAT_FLOW);
					}
				}
			}
			// vehicle check applies whatever the PIN type
			{
				// The vehicle must match, ignoring case, only when the device is assigned to a
				// vehicle.
				if(anchor.isDeviceAssignedToVehicle() && !m_sVehicle.equalsIgnoreCase(anchor.getAuthVehicle())) {
					response = LoginTaskResponse.LOGGED_INTO_DIFFERENT_VEHICLE;
					throw new IllegalStateException("Currently signed in to vehicle " + anchor.getAuthVehicle() + ". Restart the application to log in with a different vehicle.");
				}
			}

			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "Authentication is local-only. Skipping login message.", RMLogger.DEBUG_CAT_FLOW);
			}

			// Once all checks pass, endBreak() sends the off-break action. When the driver is
			// logged in, onPostExecute() then sees the non-null driver action and rebuilds the tab
			// screen instead of running the login flow.
			endBreak();
			return; // do not proceed to login screen or anything else
		}
	}

	/**
	 * Does nothing unless the anchor holds a driver action. It marks that action OFF_BREAK and
	 * starts a DriverActionTask for it on a new thread, using the current device time and this
	 * login's odometer string. A failure to start the thread is logged, not thrown, so the local
	 * login still succeeds.
	 */
	private void endBreak() {
		MainAnchorPoint anchor = MainAnchorPoint.getAnchor();
		RMLogger logger = RMLogger.getInstance();

		if(anchor.getDriverActionInfo() != null) { // the user was on break, but now they're logging back in
			if((logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				logger.log(this, "sending DriverActionMessage to end break.", RMLogger.DEBUG_CAT_FLOW);
			}
			EventTimeInfo eventTime = new EventTimeInfo(new Date(), this.m_sOdometer);
			anchor.getDriverActionInfo().setActionType(DriverActionInfo.ACTION_TYPE_OFF_BREAK);
			DriverActionTask actionTask = new DriverActionTask(eventTime, anchor.getDriverActionInfo());
			try
			{
				Thread activationThread = new Thread(actionTask);
				activationThread.start();
			}
			catch(Exception e)
			{
				if((logger.getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {
					logger.log(this, "Caught Exception attempting to send DriverActionMessage - " + e.getMessage(), RMLogger.DEBUG_CAT_WARN);
				}
			}
		}
	}

	/**
	 * Runs a TimeSync, turns its failures into response codes and rethrows each exception
	 * unchanged. WirelessClientException messages are matched by substring in the order shown; an
	 * unmatched message leaves response as it was, e.g. ALL_OK or ODOMETER_NOT_NUMBER.
	 * InterruptedException gets its own code, and anything else becomes COULD_NOT_SEND_TSR.
	 */
	private void syncTimeWithServer() throws Exception{
		try {
			TimeSync msg = new TimeSync();
			msg.perform();

		} catch(WirelessClientException e){
			// These exact texts must stay in step with what TimeSync throws. Changing either side
			// drops the mapping without any error.
			if (e.getMessage().contains("Unable to execute TimeSyncTask - deviceId is null; configData has not been initialized.")){
				this.response = LoginTaskResponse.DEVICE_ID_NULL;
			} else if (e.getMessage().contains("Please try again to login! Error trying to sync Time with server; could not get control of MessageContext. ")){
				this.response = LoginTaskResponse.COULD_NOT_GET_MESSAGE_CONTEXT_TSR;
			} else if (e.getMessage().contains("Unable to queue outbound message.")){
				this.response = LoginTaskResponse.COULD_NOT_QUEUE_MESSAGE_TSR;
			} else if (e.getMessage().contains("Unable to sync time with server; can not proceed to logon!")){
				this.response = LoginTaskResponse.RECEIVED_NO_TSR_RESPONSE;
			} else if (e.getMessage().contains("Timesync response was null!")){
				this.response = LoginTaskResponse.RECEIVED_NULL_TSR;
			}

			throw e;
		} catch (InterruptedException e){

			this.response = LoginTaskResponse.INTERRUPTED_WAITING_TO_SEND_TSR;
			throw e;
		}
		catch(Exception e){
			this.response = LoginTaskResponse.COULD_NOT_SEND_TSR;
			RMLogger logger = RMLogger.getInstance();
			logger.e(this, "Time sync response (TSR) error; could not send");
			throw e;
		}
	}

	/**
	 * Maps the current response to display text, stores it in m_reasonForFailure and returns it,
	 * recomputing on every call. Network and server-side errors go through addFallbackSuffix(),
	 * which may add the fallback question; local input errors do not.
	 */
	@Override
	public String getFailureMessage(){
		switch(response){
		case NO_CONFIG_DATA_PRESENT:
			this.m_reasonForFailure = StringsText.completeConfig();
			break;
		case ALL_OK:
			this.m_reasonForFailure = "";
			// For ALL_OK the base text is empty, so the result is either "" or just the fallback
			// question.
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case INTERRUPTED_WAITING_TO_SEND_TSR:
			this.m_reasonForFailure = StringsText.threadInterrupted();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case COULD_NOT_SEND_TSR:
			this.m_reasonForFailure = StringsText.timeSyncException();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case RECEIVED_NO_TSR_RESPONSE:
			this.m_reasonForFailure = StringsText.timeSyncFailed();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case RECEIVED_NULL_TSR:
			this.m_reasonForFailure = StringsText.timeSyncNull();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case COULD_NOT_SEND_LOGIN:
			this.m_reasonForFailure = StringsText.loginRequestFailed();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case RECEIVED_NO_LOGIN_RESPONSE:
			this.m_reasonForFailure = StringsText.loginResponseNotReceived();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case ODOMETER_NOT_NUMBER:
			this.m_reasonForFailure = StringsText.invalidOdometer();
			break;
		case DEVICE_ID_NULL:
			this.m_reasonForFailure = StringsText.invalidID();
			break;
		case ALREADY_LOGGED_IN:
			this.m_reasonForFailure = StringsText.invalidAlreadyLoggedIn();
			break;
		case TRIED_TO_SWAP_WITH_SELF:
			this.m_reasonForFailure = StringsText.invalidTriedToSwapWithSelf();
			break;
		case LOGGED_INTO_DIFFERENT_VEHICLE:
			this.m_reasonForFailure = StringsText.invalidWrongVehicle();
			break;
		case PIN_INVALID:
			this.m_reasonForFailure = StringsText.invalidPIN();
			break;
		case COULD_NOT_GET_MESSAGE_CONTEXT_TSR:
			this.m_reasonForFailure = StringsText.tsrContextFailure();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case COULD_NOT_GET_MESSAGE_CONTEXT_LOGIN:
			this.m_reasonForFailure = StringsText.loginRequestContextFailure();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case COULD_NOT_QUEUE_MESSAGE_LOGIN:
			this.m_reasonForFailure = StringsText.loginRequestQueueFailure();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case COULD_NOT_QUEUE_MESSAGE_TSR:
			this.m_reasonForFailure = StringsText.tsrQueueFailure();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case LOGON_STATUS_FAILURE_BADUSERNAME:
			this.m_reasonForFailure = StringsText.invalidID();
			break;
		case LOGON_STATUS_FAILURE_LOCAL_BADPASSWORD:
			this.m_reasonForFailure = StringsText.invalidAlreadyLoggedIn();
			break;
		case LOGON_STATUS_FAILURE_REMOTE_BADPASSWORD:
			this.m_reasonForFailure = StringsText.invalidPassword();
			break;
		case LOGON_STATUS_FAILURE_ALREADYON:
			this.m_reasonForFailure = StringsText.invalidSameUser();
			break;
		case LOGON_STATUS_FAILURE_BADPROTVER:
			this.m_reasonForFailure = StringsText.invalidProtocolVersion();
			break;
		case LOGON_STATUS_FAILURE_SYSERR:
			this.m_reasonForFailure = StringsText.remoteSysError();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case LOGON_STATUS_FAILURE_BADDRIVERTYPE:
			this.m_reasonForFailure = StringsText.invalidDriverType();
			break;
		case LOGON_STATUS_FAILURE_INVALID_DEVICE:
			this.m_reasonForFailure = StringsText.invalidDeviceAssignment();
			break;
		case LOGON_STATUS_FAILURE_IMPROPER_MSG:
			this.m_reasonForFailure = StringsText.badLoginRequest();
			addFallbackSuffix(this.m_reasonForFailure);
			break;
		case LOGON_STATUS_FAILURE_BAD_VEHICLE_NAME:
			this.m_reasonForFailure = StringsText.invalidVehicle();
			break;
		case LOGON_STATUS_FAILURE_VEHNAME_NOT_SUPPORTED:
			this.m_reasonForFailure = StringsText.invalidVehicleName();
			break;
		case LOGON_STATUS_FAILURE_VLU_UNAVAILABLE:
			this.m_reasonForFailure = StringsText.vluNotLoggedIn();
			break;
		case LOGON_CANCELED:
			this.m_reasonForFailure = "No Connection.";
			break;
		case LOGON_STATUS_FAILURE_NOTABS:
			this.m_reasonForFailure = "No tabs configured to show.";
			break;
		default:
			// a server status with no case above shows the server's status text
			this.m_reasonForFailure = (this.m_displayTextForFailedLogin != null) ? this.m_displayTextForFailedLogin : StringsText.unknown();
			break;
		}
		return (this.m_reasonForFailure);
	}

	/**
	 * Writes m_reasonForFailure directly instead of returning a value. The suffix is added only
	 * when a previous logon response is stored, that response allows fallback mode and the text is
	 * non-null. For example, "X" becomes "X  Would you like to enable fallback mode?", the exact
	 * text onPostExecute() searches for.
	 */
	private void addFallbackSuffix(String preceeding){
		if(LogonResponseStoreHelper.getPreviousResponse() != null){
			if(LogonResponseStoreHelper.getPreviousResponse().getLogonResponseInfo().isFallBackModeAllowed()
					&& preceeding != null){

				this.m_reasonForFailure = preceeding + "  Would you like to enable fallback mode?";
			}
		}
	}

	/**
	 * Runs after run() ends. It dismisses the progress dialog, reports any error, notifies
	 * listeners, then builds the post-login screen. Each getFailureMessage() call here recomputes
	 * the text from response.
	 */
	@Override
	public void onPostExecute(Void result) {
		dismissProgressDialog();
		// Errors are reported only when there is both a failure text and an exception. A success
		// that left, for example, ODOMETER_NOT_NUMBER in response shows nothing.
		if((getFailureMessage() == null) || (getException() == null)){
			// do nothing
		} else {
			getException().printStackTrace();
			// if fallbackmode is available
			if(LogonResponseStoreHelper.getPreviousResponse() != null){
				// The fallback dialog appears only when fallback is allowed and the text contains
				// the suffix question, meaning the code was one of those passed through
				// addFallbackSuffix().
				if((LogonResponseStoreHelper.getPreviousResponse().getLogonResponseInfo().isFallBackModeAllowed())
						&& (getFailureMessage().contains("Would you like to enable fallback mode?"))){
					BasicLWUITDialog dlg = new BasicLWUITDialog("Task Error", true, getFailureMessage());
					// OK starts a FallbackLoginTask with the same UID, PIN and odometer, the
					// latest GPS fix and every registered listener. The vehicle is passed only
					// when the device is assigned to one, otherwise "".
					dlg.setOKActionListener(
							new ActionListener(){
								@Override
								public void actionPerformed(ActionEvent evt) {
									// this listener replaces the dialog's own dispose
									dlg.dispose();
									if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0) {
										RMLogger.getInstance().log(this, "Fallback button pressed.", RMLogger.DEBUG_CAT_UI);
									}
									String vehicle =  "";
									// if device is assigned, then pass it in.
									// if no device is assigned, then pass in "" for the vehicle.
									if(MainAnchorPoint.getAnchor().isDeviceAssignedToVehicle()){
										vehicle = m_sVehicle;
									}

									FallbackLoginTask loginTask = new FallbackLoginTask().init(m_sUID, m_sPIN, m_sOdometer, vehicle, GPSManager.getInstance().getLatestGPS(), false);
									Thread loginTaskThread = new Thread(loginTask);
									loginTaskThread.setName("FallbackLoginTask thread: "+loginTaskThread.getId());
									for(LoginListener ll : m_Listeners) {
										loginTask.addLoginListener(ll);
									}
									// Listeners are attached before start(), so they are in place
									// when the fallback task runs.
									loginTaskThread.start();

								}
							});
					dlg.showPacked("Center", false);
				}
				// fallback mode not offered
				else {
					// Reached when a previous response exists but fallback is not allowed or the
					// text lacks the question; a mock task shows nothing.
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {
						RMLogger.getInstance().log(this, "there was no previous response.  could not determine if fallback mode is available.", RMLogger.DEBUG_CAT_INFO);
					}
					if(!m_isMock) {
						UIController.getInstance().showException("Task Error", getFailureMessage());
					}
				}
			}
			// no previous response
			else {
				if(!m_isMock) {
					UIController.getInstance().showException("Task Error", getFailureMessage());
				}
			}
		}

		// Let everyone know about the error.
		if(getException() != null) {
			// Listeners get onError() whenever an exception was recorded, even for mock or silent
			// tasks.
			for(LoginListener ll : m_Listeners) {
				ll.onError();
			}
		}

		// Checks only the anchor's logged-in flag, not getException(), so it can run after a
		// failed attempt too.
		if(MainAnchorPoint.getAnchor().isDriverLoggedIn()) {
			ConfigData cd = MainAnchorPoint.getAnchor().getConfigData();
			if(cd.isNotifyRMDPDemandEnabled() ||
			   cd.isNotifyRMDPFixedEnabled()) {
				// With either RMDP notification enabled, the RMPAY and LOGIN_DATA flags are sent
				// together in one notify call.
				int notificationFlags = 0;
					notificationFlags |= NotifyOthers.RMPAY | NotifyOthers.LOGIN_DATA;
				MainAnchorPoint.getAnchor().notify(notificationFlags, 0);
			}
		}

		// The success UI needs a logged-in driver, a non-silent task and no exception. A silent
		// login stops at the state changes made in run().
		if((MainAnchorPoint.getAnchor().isDriverLoggedIn()) && (m_isSilent == false) && (getException() == null)) {
			// A null driver action means a full network login; a non-null one means the local
			// break-return path ran.
			if(MainAnchorPoint.getAnchor().getDriverActionInfo() == null) { // successful log in, not break return
				UIController.getInstance().notifyLoggedIn(true);

				for(LoginListener ll : m_Listeners) {
					ll.onLoggedIn();
				}

				// Swaps stop after notifying listeners, with no pre-inspection or tab setup.
				if(!m_isSwap) {
					// display driver's pre-inspection list, if on
					String preInspectionString = MainAnchorPoint.getAnchor().getConfigData().getPreInspectionList();
					PromptsListItem[] configListItems = MainAnchorPoint.getAnchor().getConfigData().getPromptsList();
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_UI) != 0) {
						RMLogger.getInstance().log(this, "pre-inspection logged in: " + preInspectionString, RMLogger.DEBUG_CAT_UI);
					}
					// Null, empty and "(none)" all mean no pre-inspection. The tab screen is built
					// and reset, then the manifest tab is selected when enabled, else tab 0. If
					// switching fails, the tabs are reset and shown again.
					if(preInspectionString == null || preInspectionString.equals("") || preInspectionString.equals("(none)")) {
						// no prompt book -- show manifest tab, and that's it
						TabScreen.getInstance().build();
						TabScreen.getInstance().resetAllTabs();
						UIController.getInstance().show();
						try {
							if(MainAnchorPoint.getAnchor().getConfigData().getEnabledTabs().isManifestTabEnabled()) {
								TabScreen.getInstance().switchTab(TabScreen.getInstance().getManifestTabIndex());
							}
							else {
								TabScreen.getInstance().switchTab(0);
							}
						}
						catch(TabNotFoundException tnfe) {
							if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
								RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not display manifest tab after login.  it is disabled.\n" + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
							}
							TabScreen.getInstance().resetAllTabs();
							UIController.getInstance().show();
						}
					}
					else {
						// show the prompt book, or wait for the prompts if they haven't arrived yet
						if(configListItems != null){
							// With the prompts list present, the pre-inspection prompt book is
							// shown now. Without it, a PreInspectionWaitTask thread takes over.
							UIController.getInstance().show(new PromptPane(new PromptBook(preInspectionString), 1));
						} else {
							PreInspectionWaitTask preInspectionWaitTask = new PreInspectionWaitTask();
							Thread preInspectionWaitThread = new Thread(preInspectionWaitTask);
							preInspectionWaitThread.start();
						}
					}
				}
			}
			else { // end of break successful
				// if there was a break action in progress before login, clear out the action and display manifest tab/build the screen
				MainAnchorPoint.getAnchor().setDriverActionInfo(null);
				// Clearing the driver action means the next login takes the network path again.
				// The screen setup here mirrors the no-pre-inspection case but does not reset the
				// tabs first.
				TabScreen.getInstance().build();
				UIController.getInstance().show();
				try {
					if(MainAnchorPoint.getAnchor().getConfigData().getEnabledTabs().isManifestTabEnabled()) {
						TabScreen.getInstance().switchTab(TabScreen.getInstance().getManifestTabIndex());
					}
					else {
						TabScreen.getInstance().switchTab(0);
					}
				}
				catch(TabNotFoundException tnfe) {
					if((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
						RMLogger.getInstance().log(this, tnfe.getClass().getSimpleName() + " could not display manifest tab after break from LoginTask.  it is disabled.\n" + UsefulTools.getExceptionStackTrace(tnfe), RMLogger.DEBUG_CAT_ERROR);
					}
					TabScreen.getInstance().resetAllTabs();
					UIController.getInstance().show();
				}
			}
		}
	}
}
