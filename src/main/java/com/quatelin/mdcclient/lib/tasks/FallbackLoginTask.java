/*
 * Logs the driver in through a fallback login request and, after a successful response, switches
 * the UI into fallback mode when an earlier stored logon response allows it. init stores the
 * driver's ID, PIN, odometer and vehicle, and it must run first because it also creates the
 * listener list. execute builds and queues the request, takes ownership of the shared message
 * context, polls until a response arrives or the TTL runs out, and keeps the response in
 * m_fbLoginResponse. getFailureMessage and onFinished read that field; onFinished notifies
 * listeners on error and, on success, rebuilds the tabs and starts the connection check task.
 */
package com.quatelin.mdcclient.lib.tasks;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.lib.interfaces.LoginListener;
import com.quatelin.mdcclient.lib.objects.WirelessClientException;
import com.quatelin.mdcclient.lib.resources.StringsText;
import com.quatelin.mdcclient.lib.utils.AppClock;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.permanentstorage.ConfigData;
import com.quatelin.mdcclient.permanentstorage.device.LogonResponseStoreHelper;
import com.quatelin.mdcclient.protocol.messages.FallBackLoginResponse;
import com.quatelin.mdcclient.protocol.messages.LoginRequestMessage;
import com.quatelin.mdcclient.protocol.messages.LogonResponseMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.DeviceInfo;
import com.quatelin.mdcclient.protocol.sections.EventTimeInfo;
import com.quatelin.mdcclient.protocol.sections.FallBackLoginResponseInfo;
import com.quatelin.mdcclient.protocol.sections.GPSInfo;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.protocol.sections.LoginRequestInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.dialogs.BasicLWUITDialog;

import java.util.ArrayList;
import java.util.List;

public class FallbackLoginTask extends AndroidTaskImpl {

	private String m_sUID;
	private String m_sPIN;
	private String m_sPINType;
	private String m_sOdometer;
	private String m_sVehicle;
	/**
	 * Text for the user saying why the login failed. execute resets it to null at its start, the
	 * failing step sets it, and the catch blocks fill in a general default if it is still null.
	 */
	private String m_displayTextForFailedLogin;
	/**
	 * Response read from the message context. It stays null when no response arrives, and both
	 * getFailureMessage and onFinished check for that.
	 */
	private FallBackLoginResponse m_fbLoginResponse;	
	private RMLogger m_logger = RMLogger.getInstance();
	private List<LoginListener> m_Listeners;
	/**
	 * Only the first init call stores values; later calls log a warning and keep the first values.
	 */
	private boolean initCalled = false;
	
	/**
	 * Requires init to have run, because the list is created there.
	 */
	public void addLoginListener(LoginListener listener) {
		m_Listeners.add(listener);
	}

	public FallbackLoginTask() {
		super("Logging Into Fallback Mode.  Please wait.", true);
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public FallbackLoginTask init(String uid, String pin, String odometer, String vehicle, GPSInfo gpsInfo, boolean isSilent) {
		if (!initCalled) {
			m_sUID = uid;
			m_sPIN = pin;
			m_sOdometer = odometer;
			m_sVehicle = vehicle;
			initCalled = true;
			m_Listeners = new ArrayList<LoginListener>();
		} else {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0)  
				RMLogger.getInstance().log(this, "'initialize()' method was attempted after it has already been called.  this is not an error, but is inefficient.  please report to dev.", RMLogger.DEBUG_CAT_WARN);
		}
		return this;
	}


	@Override
	public String getFailureMessage() {
		// With no response, the text says no response was received. With any response, the switch
		// has only a default branch, so every status maps to the unknown-error text.
		String reasonForFailure = "Fallback failed.  No response received.";
		if (m_fbLoginResponse != null) {

			switch(m_fbLoginResponse.getFallBackResponseInfo().getFallBackLoginStatus()) {
			default:
				reasonForFailure = "An unknown error occurred";
			}
		}
		return reasonForFailure;
	}
	
	/**
	 * Throws on every failure path and leaves the reason in m_displayTextForFailedLogin; on
	 * success it marks the driver as logged in. The PIN type is read from the anchor, not from
	 * init, so it must be set there before the task runs.
	 */
	@Override
	public void execute() throws Exception {
		//Login begins here
		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_INFO) != 0) {    
			RMLogger.getInstance().log(this, "Processing login request.", RMLogger.DEBUG_CAT_INFO);
		}

		// Set the PIN Type
		m_sPINType = MainAnchorPoint.getAnchor().getAuthPINType();

		// Obtain current config data
		ConfigData configData = MainAnchorPoint.getAnchor().getConfigData();

		// Without config there is no device ID for the message header, so the login stops before
		// anything is queued.
		if (configData == null) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				RMLogger.getInstance().log(this, "failed to load config data", RMLogger.DEBUG_CAT_ERROR);
			}
			throw new Exception(StringsText.configDataNull());
		}

		String deviceId = configData.getDeviceID();

		if (deviceId == null) {
			String errMsg = String.format(StringsText.deviceIDNull(), this.getClass().getSimpleName());
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {       
				RMLogger.getInstance().log(this, errMsg, RMLogger.DEBUG_CAT_WARN);
			}
			throw new Exception(errMsg);
		}

		// Get global odometer info
		try {	
			// A value that does not parse as a number is logged and skipped, and the login still
			// goes on. For example, "12345.6" is stored on the anchor, while "abc" leaves the
			// odometer unchanged.
			MainAnchorPoint.getAnchor().setOdometer(Double.parseDouble(m_sOdometer));
		} catch(NumberFormatException nfe) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {      
				RMLogger.getInstance().log(this, "NumberFormatException in parsing odometer: " + nfe.toString(), RMLogger.DEBUG_CAT_WARN);
			}
			nfe.toString();
		}
		
		// Cleared here so the catch blocks can tell whether a step of this run already set a
		// specific reason.
		m_displayTextForFailedLogin = null;
		// If the server has been time synched yet, send with synchronized clock;
		// otherwise, send with device clock
		if ((m_logger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_logger.log(this, " It's a fallback login request, shouldn't be synching time with server.", RMLogger.DEBUG_CAT_FLOW);
		}
		EventTimeInfo oEventInfo;
		// The event time uses the server-synchronized clock when the anchor reports a sync, and
		// the device clock otherwise.
		if (MainAnchorPoint.getAnchor().isTimeSynchronizedWithServer())
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "Creating LoginRequest message with the synched-time.", RMLogger.DEBUG_CAT_FLOW);
			}
			oEventInfo = new EventTimeInfo(new java.util.Date(AppClock.getCurrentMiliseconds()));
		}
		else
		{
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				RMLogger.getInstance().log(this, "Creating LoginRequest message with device time.", RMLogger.DEBUG_CAT_FLOW);
			}
			oEventInfo = new EventTimeInfo(new java.util.Date());
		}

		// Send a new LoginRequestMessage
		LoginRequestMessage loginRequestMessage = new LoginRequestMessage(
				new HeaderInfo( deviceId, 
						MessageFormatter.CMD_FALLBACKREQ_MSGCODE,
						MessageFormatter.getNextMessageTag(),
						true
						),
						oEventInfo,
						new LoginRequestInfo(m_sUID, m_sPIN, m_sPINType, m_sVehicle),
						configData,
						new DeviceInfo(), null);

		if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {    	
			RMLogger.getInstance().log(this, "Login Msg: " + loginRequestMessage.getOriginalFormattedMessage(), RMLogger.DEBUG_CAT_FLOW);
		}

		// Polls every 100 ms, with no limit, until the outbound queue is empty, and only then goes
		// on to take the message context.
		while (!MainAnchorPoint.getAnchor().getOutboundMsgMgr().isOutboundMsgQueueEmpty()) {
			Thread.sleep(100);
		}	
		// While we do have permission, set up the message context, taking ownership of it.
		try {
			// Ownership is tried up to three times with 100 ms pauses. If this class is already
			// the owner, the sender is told to release it before the second try. The login fails
			// only if the third try also fails.
			if (!MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(this.getClass().getSimpleName())) {
				if (MainAnchorPoint.getAnchor().m_MsgCntxt.getMsgContextOwner().equals(this.getClass().getSimpleName()))
					MainAnchorPoint.getAnchor().getOutboundMsgMgr().makeOBSenderReleaseOwnership();
				Thread.sleep(100);
				
				if (!MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(this.getClass().getSimpleName())) {
					Thread.sleep(100);
					if (!MainAnchorPoint.getAnchor().m_MsgCntxt.takeOwnership(this.getClass().getSimpleName())) {
						m_displayTextForFailedLogin = "Please try again to login! Error trying to send login message; could not get control of MessageContext. ";
						throw new WirelessClientException(m_displayTextForFailedLogin);
					}
				}					
			}

			// Have the network layer send the message
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "enqueing outbound login message", RMLogger.DEBUG_CAT_FLOW);
			}
			// A false return means the message was not queued, and it is reported as a
			// WirelessClientException.
			if (!MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(loginRequestMessage, false)) {
				throw new WirelessClientException("Unable to queue outbound message.");		  
			}

			// Inform Message Context that we are expecting a login response
			MainAnchorPoint.getAnchor().m_MsgCntxt.setMessageAsLogInMsg(true);

			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "set message as login message in msg context", RMLogger.DEBUG_CAT_FLOW);
			}

			// Wait for a response to come in, or the TTL to expire
			while (!MainAnchorPoint.getAnchor().m_MsgCntxt.responseReceived() && !MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired()) {
				// Polls every 250 ms. The loop ends when a response is recorded or the TTL runs
				// out, and the TTL check below tells which one happened.
				Thread.sleep(250);
			}

			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "receiving login response or ttl expired.", RMLogger.DEBUG_CAT_FLOW);
			}
			// Check if TTL has expired for this ACK
			if (MainAnchorPoint.getAnchor().m_MsgCntxt.ttlExpired()) {
				// TTL has expired; set error message
				if (MainAnchorPoint.getAnchor().m_MsgCntxt.awaitingACK()) {
					// Which text is chosen depends on whether the context still reports
					// awaitingACK when the TTL expires.
					m_displayTextForFailedLogin = "ACK received, but TTL expired waiting for login response.  Please attempt login again.";
				} else {
					m_displayTextForFailedLogin = "TTL expired for login attempt before ACK was recieved.  Please try again.";				
				}
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {  
					RMLogger.getInstance().log(this, "Login timed-out: " + m_displayTextForFailedLogin, RMLogger.DEBUG_CAT_WARN);
				}
				// This plain Exception is caught by the general catch below, which wraps the TTL
				// text set above into a new message.
				throw new Exception("TTL Exception - Please revisit configuration settings.");
			}

			//Response recceived
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "picking up logon response from message's info", RMLogger.DEBUG_CAT_FLOW);
			}

			// Obtain login response
			m_fbLoginResponse = (FallBackLoginResponse)MainAnchorPoint.getAnchor().m_MsgCntxt.getResponseMessage();

			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "Fallback response received: " + m_fbLoginResponse.toString(), RMLogger.DEBUG_CAT_FLOW);
			}
			
			// The response is stored in the field before its status is checked, so onFinished can
			// read it even for a failure status. Ownership is released next, before that check.
			FallBackLoginResponseInfo fbResponseInfo = m_fbLoginResponse.getFallBackResponseInfo();
			// Have Message Context release ownership of itself
			MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();

			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "released owner ship of login response message", RMLogger.DEBUG_CAT_FLOW);
			}

			// Any status other than success fails the login with the text from getFailureMessage.
			// Because a response exists here, that is the unknown-error text.
			if (fbResponseInfo.getFallBackLoginStatus() != FallBackLoginResponseInfo.FALLBACK_STATUS_SUCCESS) {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
					RMLogger.getInstance().log(this, "login failed", RMLogger.DEBUG_CAT_FLOW);
				}
				m_displayTextForFailedLogin = getFailureMessage();
				fbResponseInfo.getFallBackLoginStatus();
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {  
					RMLogger.getInstance().log(this, "Login-failure Exception: " + m_displayTextForFailedLogin, RMLogger.DEBUG_CAT_WARN);
				}
				throw new WirelessClientException(m_displayTextForFailedLogin);
			} else {
				// The driver is marked as logged in only on success. onFinished reads the same
				// stored response to decide whether to enter fallback mode.
				MainAnchorPoint.getAnchor().setDriverAsLoggedIn(true);
			}

		}  
		catch(WirelessClientException rmmce) {
			// Ownership is released again here because a failure can happen while it is still
			// held. A WirelessClientException is rethrown unchanged, whereas any other exception
			// below is replaced by a new Exception that carries the display text.
			MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
			if (m_displayTextForFailedLogin == null)
				m_displayTextForFailedLogin = "Internal communication error; please try again.";
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {  
				RMLogger.getInstance().log(this, "Caught WirelessClientException trying to send logon message: " + UsefulTools.getExceptionStackTrace(rmmce), RMLogger.DEBUG_CAT_WARN);
			}
			throw rmmce;
		} catch(Exception e) {
			MainAnchorPoint.getAnchor().m_MsgCntxt.releaseOwnership();
			if (m_displayTextForFailedLogin == null)
				m_displayTextForFailedLogin = "General communication error; please try again.";
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_WARN) != 0) {  
				RMLogger.getInstance().log(this, "Caught Exception trying to send logon message: " + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_WARN);
			}
			// Example: a TTL expiry before an ACK gives "Communication Failure\n[TTL expired for
			// login attempt before ACK was recieved.  Please try again.]".
			throw new Exception("Communication Failure\n[" + m_displayTextForFailedLogin + "].");
		}

	}
	
	@Override
	public void onFinished() {
		super.onFinished();

		// Listeners learn of an error, but the stored-response checks below still run afterwards.
		if (this.getException() != null) {
			for(LoginListener l : m_Listeners) {
				l.onError();
			};
		}

		// Fallback mode needs an earlier logon response saved on the device whose info allows
		// fallback. Without one, onFinished does nothing further.
		LogonResponseMessage lrm = LogonResponseStoreHelper.getPreviousResponse();
		//if an existing response was saved
		//and it has the fallback mode value to TRUE
		if (lrm!=null && lrm.getLogonResponseInfo().isFallBackModeAllowed()) {
			if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {  
				RMLogger.getInstance().log(this, "fallback mode allowed...", RMLogger.DEBUG_CAT_FLOW);
			}
			
			//if the fallback response is not null
			if (m_fbLoginResponse!=null) {
				//if the response was SUCCESS
				if (m_fbLoginResponse.getFallBackResponseInfo().getFallBackLoginStatus() == FallBackLoginResponseInfo.FALLBACK_STATUS_SUCCESS) {
					//set configdata based on logon response 
					try {
						// Config is rebuilt from the stored logon response, not from the fallback
						// response. A failure here is only logged, and the tab check below still
						// runs.
						MainAnchorPoint.getAnchor().getConfigData().setupConfigFromLogonResponse(MainAnchorPoint.getAnchor().getConfigData(), lrm.getLogonResponseInfo(), true); 
					} catch (Exception ex) {
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {  
							RMLogger.getInstance().log(this, "caught exception while loading response info from file."+UsefulTools.getExceptionStackTrace(ex), RMLogger.DEBUG_CAT_ERROR);
						}
					}
					
					//if tabs selections exist
					if (MainAnchorPoint.getAnchor().getTab1PromptsToAsk()!=null && 
							!MainAnchorPoint.getAnchor().getTab1PromptsToAsk().equals("")) {
						// update tab settings
					    MainAnchorPoint.getAnchor().setFallbackMode(true);
						// setEnabledTabs is called with the fixed value 14 and the current
						// default-order flag, which is kept as it was.
						boolean bDefaultOrder = MainAnchorPoint.getAnchor().getConfigData().getEnabledTabs().isTabDefaultOrder();
						int tab1PlaceIndex = 14;
						MainAnchorPoint.getAnchor().getConfigData().setEnabledTabs(tab1PlaceIndex, bDefaultOrder);
						//show tab screen
						TabScreen.getInstance().resetAllTabs();
						// The tabs are reset and rebuilt from the new config before the controller
						// shows the screen and the custom tab is selected.
						TabScreen.getInstance().build();
						UIController.getInstance().show(); 
						try {
							TabScreen.getInstance().switchTab(TabScreen.getInstance().getCustomTab1Index());
						} catch (Exception ex) {
							BasicLWUITDialog errorDialog = new BasicLWUITDialog("Failure", false, 
									"Error switching to CUBIC tab!  fallback mode is not possible.");
							errorDialog.showPacked("Center", false);
						}
						try {
							// Starts the background connectivity check; a failure to start is only
							// logged, and fallback mode stays set.
							MainAnchorPoint.getAnchor().startFallbackConnectionCheckTask();
						} catch (Exception ex) {
							if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {  
								RMLogger.getInstance().log(this, "caught exception during fallback connection checking!", RMLogger.DEBUG_CAT_ERROR);
							}
						}
					} else {
						// When the tab-1 prompts are null or empty, fallback mode is not set and
						// the driver sees an error dialog instead.
						BasicLWUITDialog errorDialog = new BasicLWUITDialog("Failure", false, 
								"CUBIC tab does not exist!  fallback mode is not possible.");
						errorDialog.showPacked("Center", false);
						if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {  
							RMLogger.getInstance().log(this, "received fallback response but there is no CUBIC tab to display!", RMLogger.DEBUG_CAT_ERROR);
						}
					}
				} else {
					// A non-success fallback status only produces a log entry here; listeners were
					// already told of the error, because execute threw.
					if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {  
						RMLogger.getInstance().log(this, "fallback logon returned response with failure code:"+m_fbLoginResponse.getFallBackResponseInfo().getFallBackLoginStatus(), RMLogger.DEBUG_CAT_ERROR);
					}
				}
			} else {
				if ((RMLogger.getInstance().getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {  
					RMLogger.getInstance().log(this, "fallback logon response was null!", RMLogger.DEBUG_CAT_ERROR);
				}
			}
		}
		
	}

}
