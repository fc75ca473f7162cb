/*
 * Bridges the client's push-to-talk features to a bound core voice service. A lazily created
 * singleton holds the service binder, the host activity and a set of flags describing the current
 * call, which other code sets and reads through plain setters and getters. Once the service is
 * bound, init checks for a fatal error, wakes the voice engine, handles any activation intent and
 * attaches a core observer; cleanup reverses that and unbinds. Call entry points start ad hoc or
 * covert calls through the call manager. endCall reads the flags to decide what status to show,
 * what canned message to queue for dispatch, and whether to show a missed-call dialog or start the
 * covert alarm delay task.
 */
package com.quatelin.mdcclient.external.ptt.eschat;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

import com.quatelin.mdcclient.anchor.MainAnchorPoint;
import com.quatelin.mdcclient.anchor.RMMobile;
import com.quatelin.mdcclient.anchor.RMMobileActivity;
import com.quatelin.mdcclient.debug.RMLogger;
import com.quatelin.mdcclient.gps.process.GPSManager;
import com.quatelin.mdcclient.lib.tasks.PTTCovertAlarmAndDelayTask;
import com.quatelin.mdcclient.lib.tasks.PTTCovertAlarmTask;
import com.quatelin.mdcclient.lib.tasks.PTTDialogTimeoutTask;
import com.quatelin.mdcclient.lib.utils.UsefulTools;
import com.quatelin.mdcclient.protocol.messages.DriverCannedMessage;
import com.quatelin.mdcclient.protocol.messages.MessageFormatter;
import com.quatelin.mdcclient.protocol.sections.HeaderInfo;
import com.quatelin.mdcclient.ui.TabScreen;
import com.quatelin.mdcclient.ui.UIController;
import com.quatelin.mdcclient.ui.components.dialogs.MissedCallDialog;
import com.quatelin.mdcclient.ui.components.dialogs.PTTDialog;
import com.quatelin.mdcclient.ui.screens.TabNotFoundException;
import com.milalia.eptt.android.common.RealVoice;
import com.milalia.eptt.android.service.CoreBinder;
import com.milalia.eptt.android.service.CoreObserver;
import com.milalia.eptt.android.service.PTTButtonStateMachine;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.SessionState;
import com.sun.lwuit.events.DataChangedListener;
import com.sun.lwuit.impl.android.LWUITActivity;

import java.util.Arrays;
import java.util.Vector;

/**
 * Acts as an intermediary between the ESChat framework
 * and MDC.
 */
public class ESChatBridge {
	
	/**
	 * Milliseconds a PTT dialog may stay visible from its initialization time; showPTTDialog
	 * subtracts the elapsed time from this to get the remaining display time.
	 */
	public static final int CALL_TIMEOUT = 30000;
	
	/**
	 * Milliseconds before the status dialogs shown by endCall and sendCallFailedMessage time out.
	 */
	public static final int DIALOG_TIMEOUT = 3000;
	
	/**
	 * Single shared instance, created by getInstance only once the main application object exists.
	 */
	private static ESChatBridge m_Instance;
	
	/**
	 * Control listener registered on the service observer in init and cleared in cleanup; init
	 * creates a new one only when this is null.
	 */
	private ContactListCoreObserver m_CoreObserver;
	
	/**
	 * Set by callers and read into the text of the call-failed message.
	 */
	private String m_MostRecentContact;
	
	private PTTDialog m_PTTDialog;
	
	private String m_PTTStatusIcon;
	
	/**
	 * True only while the core service is bound; every core accessor checks it first and returns
	 * null or false otherwise, so it must be set before init runs.
	 */
	private boolean m_Bound = false;
	
	/**
	 * Set true by startCall and back to false by endCall after endCall queues its own end-call
	 * message.
	 */
	private boolean m_DidDispatchEndCall = false;
	
	/**
	 * Cached in-call state, loaded from the service in init and overwritten by setInCall.
	 */
	private boolean m_InCall = false;
	
	private boolean m_IsActivated = false;
	
	private boolean m_IsInBroadcastCall = false;
	
	private boolean m_IsInCovertCall = false;
	
	private boolean m_IsCallIncoming = false;
	
	private boolean m_IsCovertAlarmActivated = false;
	
	private boolean m_IsDispatchRequest = false;
	
	private boolean m_IsFloorGranted = false;
	
	private boolean m_IsPTTAllowed = true;
	
	/**
	 * Set true when the driver declines a call and after every startAdhocCall, whatever its
	 * outcome.
	 */
	private boolean m_Replied = false;
	
	private boolean m_ShouldActivateCovertAlarm = false;
	
	private boolean m_ShouldShowMissedCallDialog = false;
	
	private boolean m_ShouldShowPTTDialog = false;
	
	private LWUITActivity m_Activity;
	
	/**
	 * Each listener receives dataChanged whenever the status icon is changed.
	 */
	private Vector<DataChangedListener> m_Listeners;
	
	private CoreBinder m_Service;
	
	private ServiceConnection m_ServiceConnection;
	
	private RMLogger m_RMLogger;
	
	/**
	 * Takes the service connection and bound state from the activity; init runs only if the
	 * service is already bound, so an instance made earlier stays uninitialised until getInstance
	 * finds the binder.
	 */
	public ESChatBridge (LWUITActivity activity, CoreBinder service) {
		m_Activity = activity;
		m_Listeners = new Vector<DataChangedListener>();
		m_Service = service;		
		m_ServiceConnection = m_Activity.getESChatServiceConnection();
		m_RMLogger = RMLogger.getInstance();
		m_Bound = m_Activity.isESChatServiceBound();
		if (m_Bound) {
			init(m_Bound);
		}
	}
	
	public static ESChatBridge getInstance() {
		// The first call builds the instance from the application's Android activity; returns null
		// while the main application object does not exist.
		if (m_Instance == null && RMMobile.getInstance() != null) {
			LWUITActivity activity = (LWUITActivity)RMMobile.getInstance().getAndroidActivity();
			CoreBinder coreBinder = activity.getCoreBinderService();
			m_Instance = new ESChatBridge((RMMobileActivity)RMMobile.getInstance().getAndroidActivity(), coreBinder);
		}
		else if (m_Instance != null && m_Instance.m_Service == null && m_Instance.m_Activity.getCoreBinderService() != null) {
			// Made before the service was bound (the status bar asks first): bind it now.
			m_Instance.m_Service = m_Instance.m_Activity.getCoreBinderService();
			m_Instance.m_Bound = true;
			// init(true) also processes the activity's launch intent, so a pending activation link
			// is handled on this late bind.
			m_Instance.init(true);
		}
		
		return m_Instance;
	}
	
	public void activate(String activationCode) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "activate", RMLogger.DEBUG_CAT_FLOW);
		}
		
		// Unlike startCore, this calls the service without checking m_Bound, so the instance must
		// already hold a binder.
		m_Service.startCore(activationCode);
	}
	
	/**
	 * Adds DataChangedListener to the internal list.
	 */
	public void addDataChangedListener(DataChangedListener listener)
	{
		m_Listeners.add(listener);
	}
	
	public void cleanup() {
		if (m_Bound) {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "Unbind from core service", RMLogger.DEBUG_CAT_FLOW);
			}
			
			// Moves the voice engine to the background before detaching, the reverse of
			// leaveBackground in init.
			if (getVoice() != null) {
				getVoice().enterBackground();
			}
			// The observer is cleared while m_Service is still set; once m_Bound is false, every
			// accessor returns null.
			m_Service.getObserver().clearControlListener(getCoreObserver());
			m_CoreObserver = null;
			m_Activity.unbindService(m_ServiceConnection);
			m_Service = null;
			m_Bound = false;
		}
	}
	
	public void declineCall() {
		setReplied(true);
	}
	
	public boolean didDispatchEndCall() {
		return m_DidDispatchEndCall;
	}
	
	public void endCall(String reason) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "endCall - " + reason, RMLogger.DEBUG_CAT_FLOW);
		}
		
		// Null when unbound; otherwise the call in slot 0, the only slot this class uses.
		Call call = getCall();

		if (call != null) {
			// Always ends with a user-initiated reason; the reason argument only selects the
			// status text and the message.
			call.endCall(CallEndReason.USER_INITIATED);
		}
		
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "isInBroadcastCall - " + isInBroadcastCall() + ", isInCovertCall - " + isInCovertCall() + ", isCallIncoming - " + isCallIncoming() + ", isPTTAllowed - " + isPTTAllowed(), RMLogger.DEBUG_CAT_FLOW);
		}

		// Status reporting happens only for ordinary calls: broadcast, covert and incoming calls,
		// or a state where PTT is not allowed, end without dialog, message or pane update.
		if (!isInBroadcastCall() && !isInCovertCall() && !isCallIncoming() && isPTTAllowed()) {
			String status = "Call terminated";
			
			// A null reason ends the call with no dialog, message or pane update.
			if (reason == null) {
				return;
			}
			else if (reason.equals("DISPATCH")) {
				status = "Call terminated by dispatch";
			}
			else {
				// "USER", "VIMA" and "ALARM" pick their own text; any other reason, e.g. "FOO",
				// keeps "Call terminated" but still queues the message.
				if (reason.equals("USER")) {
					status = "Call terminated by the driver";
				}
				else if (reason.equals("VIMA")) {
					status = "Call terminated because the vehicle is in motion";
				}
				else if (reason.equals("ALARM")) {
					status = "Call terminated because the covert alarm has been activated";
				}

				// Dispatch is only notified when it did not end the call itself
				DriverCannedMessage endCallMessage = new DriverCannedMessage(MainAnchorPoint.getAnchor(), 
						new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(), 
								MessageFormatter.CANNEDMSG, MessageFormatter.getNextMessageTag(),
								true), 
								MainAnchorPoint.getAnchor().getEventTimeInfo(), status, GPSManager.getLatestGPS());
				
				// Queued for normal delivery rather than sent immediately.
				endCallMessage.setRequiresImmediateSend(false);
				MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(endCallMessage);
				// Cleared here so later readers see that dispatch did not end this call.
				setDidDispatchEndCall(false);
			}
			
			// The status dialog is skipped while the lock screen is active; the pane update below
			// still runs.
			if (!UIController.getInstance().getLockController().isLocked()) {
				UIController.getInstance().showDialog("PTT", status).setTimeout(DIALOG_TIMEOUT);
			}
			
			TabScreen.getInstance().getPTTPane().endCall();
			
			if (shouldShowMissedCallDialog()) {
				// Passes a null reason to the missed-call dialog.
				showMissedCallDialog(null);
			}
			
			if (shouldActivateCovertAlarm()) {
				// The covert alarm delay task starts only after the pane has ended the call.
				PTTCovertAlarmAndDelayTask task = new PTTCovertAlarmAndDelayTask();
				task.execute();
			}
		}
	}
	
	/**
	 * Cleans up and finishes the activity.
	 */
	public void finish() {
		cleanup();
		m_Activity.finish();
	}
	
	public void floorRefresh() {
		// Requests the floor on the active call and releases it again straight away.
		getCall().floorRequest();
		getCall().floorRelease();
	}
	
	public Call getCall() {
		if (m_Bound) {
			// Always asks for slot 0.
			return m_Service.getCore().getCallManager().getCall(0);
		}
		return null;
	}
	
	protected CallManager getCallManager() {
		if (m_Bound) {
			return m_Service.getCore().getCallManager();
		}
		return null;
	}
	
	public String getCallManagerState() {
		if (m_Bound) {
			// Returns the state's display name rather than its numeric value.
			return CallManagerState.getName(m_Service.getCore().getCallManager().getState());
		}
		return null;
	}
	
	public Configuration getConfig() {
		if(m_Bound) {
			return m_Service.getConfig();
		}
		return null;
	}
	
	protected Main getCore() {
		if (m_Bound) {
			return m_Service.getCore();
		}
		return null;
	}
	
	public ContactListCoreObserver getCoreObserver() {
		return m_CoreObserver;
	}
	
	public boolean getInCall() {
		if (m_Bound) {
			// Queries the service live each time; m_InCall holds only a cached copy.
			return m_Service.getInCall();
		}
		return false;
	}
	
	public String getMostRecentContact() {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "getMostRecentContact - " + m_MostRecentContact, RMLogger.DEBUG_CAT_FLOW);
		}
		
		return m_MostRecentContact;
	}
	
	protected CoreObserver getObserver() {
		if (m_Bound) {
			return m_Service.getObserver();
		}
		return null;
	}
	
	public PTTButtonStateMachine getPTTButtonStateMachine() {
		if (m_Bound) {
			return m_Service.getPTTButtonStateMachine();
		}
		return null;
	}
	
	public String getPTTStatusIcon() {
		return m_PTTStatusIcon;
	}
	
	public boolean getReplied() {
		return m_Replied;
	}
	
	public RealVoice getVoice() {
		if (m_Bound) {
			return m_Service.getVoice();
		}
		return null;
	}
	
	/**
	 * Requires m_Service to be set. Order matters: a fatal error finishes the activity before
	 * anything else; the voice engine must finish initialising before it leaves the background and
	 * its stream is given to the volume keys; the intent is processed before the control listener
	 * is attached; and finally an unregistered but running core is forced to register.
	 */
	private void init(boolean onBind) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "init " + Integer.toHexString(System.identityHashCode(this)), RMLogger.DEBUG_CAT_FLOW);
		}

		if (m_Service.getObserver().getLastError() == ErrorCode.FATAL_ERROR) {
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				m_RMLogger.log(this, "App fatal exceptioned", RMLogger.DEBUG_CAT_ERROR);
			}
			
			// finish runs cleanup and closes the activity, so no further setup may follow.
			finish();
			return;
		}
		
		m_InCall = getInCall();
		getVoice().waitInit();
		getVoice().leaveBackground();
		
		// The hardware volume keys then control the voice engine's audio stream.
		m_Activity.setVolumeControlStream(getVoice().getStream());

		final CoreObserver obs = getObserver();
		// Stays -1 in the log when no observer exists.
		int callType = -1;
		if (null != obs) {
			callType = obs.getCallType();
		}
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "init: " + m_InCall + ", " + callType, RMLogger.DEBUG_CAT_FLOW);
		}
		
		// Reset on every init.
		m_Service.setBgCallNotified(false);
		
		// Only the bind path handles the launch intent.
		if (onBind) {
			processIntent(m_Activity.getIntent());
		}
		
		if (getCoreObserver() == null) {
			// Reused across re-initialisation; cleanup nulls it, so a new one is made after a
			// rebind.
			m_CoreObserver = new ContactListCoreObserver(m_Activity);
		}
		
		if (null != obs) {
			obs.setControlListener(getCoreObserver());
		}
		
		final Main core = getCore();
		if (null != core && core.getSessionState() == SessionState.UNREGISTERED && core.isRunning()) {
			core.forceRegister();
		}
	}
	
	public boolean isActivated() {
		return m_IsActivated;
	}
	
	public boolean isCallIncoming() {
		return m_IsCallIncoming;
	}
	
	public boolean isCovertAlarmActivated() {
		return m_IsCovertAlarmActivated;
	}
	
	public boolean isDispatchRequest() {
		return m_IsDispatchRequest;
	}
	
	public boolean isFloorGranted() {
		return m_IsFloorGranted;
	}
	
	public boolean isInBroadcastCall() {
		return m_IsInBroadcastCall;
	}
	
	public boolean isInCovertCall() {
		return m_IsInCovertCall;
	}
	
	public boolean isPTTAllowed() {
		return m_IsPTTAllowed;
	}
	
	private void notifyObservers() {
		for (DataChangedListener listener : m_Listeners) {
			// Every listener gets the same fixed arguments, whatever changed.
			listener.dataChanged(2, 0);
		}
	}
	
	private void processIntent(Intent intent) {
		// Only ACTION_VIEW intents are handled; the URI host selects the command.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			final Uri uri = intent.getData();
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
				m_RMLogger.log(this, "processIntent: " + uri.getHost(), RMLogger.DEBUG_CAT_FLOW);
			}
			
			if (uri.getHost().equals("activate")) {
				// The activation code is the URI path without its leading slash, trimmed; e.g.
				// path "/ abc " gives "abc".
				final String activationCode = uri.getPath().substring(1).trim();
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					m_RMLogger.log(this, "activate intent received", RMLogger.DEBUG_CAT_FLOW);
				}
			
				// Stays empty when no configuration exists, so any non-empty code then differs.
				String currentActivationCode = "";
				if (getConfig() != null) {
					currentActivationCode = getConfig().password;
				}
				
				if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
					m_RMLogger.log(this, "currentActivationCode present: " + (currentActivationCode != null && currentActivationCode.length() > 0), RMLogger.DEBUG_CAT_FLOW);
				}

				// Four outcomes: with no core one is started; an unregistered core without
				// configuration is stopped and restarted with the code; a code that differs from
				// the stored one is only logged as failed; an identical code is ignored.
				if (getCore() == null) {
					startCore(activationCode);
				} 
				else if (getCore() != null && getCore().getSessionState() <= SessionState.UNREGISTERED && getConfig() == null) {
					stopCore();
					startCore(activationCode);
				} 
				else if (!activationCode.equals(currentActivationCode)) {
					if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						m_RMLogger.log(this, "Activation failed.", RMLogger.DEBUG_CAT_FLOW);
					}
				} 
				else {
					if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
						m_RMLogger.log(this, "ignoring identical activation", RMLogger.DEBUG_CAT_FLOW);
					}
				}
			}
		}
	}
	
	/**
	 * Removes DataChangedListener from the internal list.
	 */
	public void removeDataChangedListener(DataChangedListener listener)
	{
		m_Listeners.remove(listener);
	}
	
	public void sendCallFailedMessage() {
		// Shows the dialog first, then queues a canned message naming the most recent contact.
		UIController.getInstance().showDialog("PTT", "Call Failed").setTimeout(DIALOG_TIMEOUT);

		DriverCannedMessage endCallMessage = new DriverCannedMessage(MainAnchorPoint.getAnchor(), 
				new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(), 
						MessageFormatter.CANNEDMSG, MessageFormatter.getNextMessageTag(),
						true), 
						MainAnchorPoint.getAnchor().getEventTimeInfo(), "Call failed because unable to connect to " + getMostRecentContact(),
						GPSManager.getLatestGPS());
	
		endCallMessage.setRequiresImmediateSend(false);
		MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(endCallMessage);
	}
	
	public void setActivated(boolean isActivated) {
		m_IsActivated = isActivated;
	}
	
	public void setCallIncoming(boolean isCallIncoming) {
		m_IsCallIncoming = isCallIncoming;
	}
	
	public void setCovertAlarmActivated(boolean isCovertAlarmActivated) {
		RMLogger.getInstance().f(getClass(), "Covert alarm state is: " + isCovertAlarmActivated);
		m_IsCovertAlarmActivated = isCovertAlarmActivated;
	}
	
	public void setDidDispatchEndCall(boolean didDispatchEndCall) {
		m_DidDispatchEndCall = didDispatchEndCall;
	}
	
	public void setDispatchRequest(boolean isDispatchRequest) {
		m_IsDispatchRequest = isDispatchRequest;
	}
	
	public void setFloorGranted(boolean isFloorGranted) {
		m_IsFloorGranted = isFloorGranted;
	}	
	
	public void setInBroadcastCall(boolean isInBroadcastCall) {
		m_IsInBroadcastCall = isInBroadcastCall;
	}
	
	public void setInCall(boolean isInCall) {
		m_InCall = isInCall;
	}
	
	public void setInCovertCall(boolean isInCovertCall) {
		m_IsInCovertCall = isInCovertCall;
	}

	public void setMostRecentContact(String mostRecentContact) {
		m_MostRecentContact = mostRecentContact;
	}
	
	public void setPTTAllowed(boolean isPTTAllowed) {
		m_IsPTTAllowed = isPTTAllowed;
	}
	
	public void setPTTDialog(PTTDialog pttDialog) {
		m_PTTDialog = pttDialog;
	}
	
	public void setPTTStatusIcon(String pttStatusIcon) {
		m_PTTStatusIcon = pttStatusIcon;
		// Only this setter notifies listeners; every other setter changes state silently.
		notifyObservers();
	}
	
	public void setReplied(boolean didReply) {
		m_Replied = didReply;
	}
	
	public void setShouldActivateCovertAlarm(boolean shouldActivateCovertAlarm) {
		m_ShouldActivateCovertAlarm = shouldActivateCovertAlarm;
	}
	
	public void setShouldShowMissedCallDialog(boolean shouldShowMissedCallDialog) {
		m_ShouldShowMissedCallDialog = shouldShowMissedCallDialog;
	}
	
	public void setShouldShowPTTDialog(boolean shouldShowPTTDialog) {
		m_ShouldShowPTTDialog = shouldShowPTTDialog;
	}
	
	public void setTimeout(long time, boolean isInitialTask) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "setTimeout: time - " + time + ", isInitialTask - " + isInitialTask, RMLogger.DEBUG_CAT_FLOW);
		}
		
		// Each call starts a new timeout task bound to the dialog stored at that moment.
		PTTDialogTimeoutTask virtualTimer = new PTTDialogTimeoutTask(m_PTTDialog, time, isInitialTask);
		virtualTimer.execute();
	}
	
	public boolean shouldActivateCovertAlarm() {
		return m_ShouldActivateCovertAlarm;
	}
	
	public boolean shouldShowMissedCallDialog() {
		return m_ShouldShowMissedCallDialog;
	}
	
	public boolean shouldShowPTTDialog() {
		return m_ShouldShowPTTDialog;
	}
	
	public void showMissedCallDialog(String reason) {
		MissedCallDialog missedCallDialog = new MissedCallDialog(reason);
		missedCallDialog.show();
	}
	
	public void showPTTDialog() {
		if (m_PTTDialog != null) {
			// Remaining time is CALL_TIMEOUT minus the time since the dialog was created; e.g.
			// created 12000 ms ago gives 18000 ms, and the dialog is re-shown with that timeout;
			// at 30000 ms or more it is not shown.
			long remainingDisplayTime = CALL_TIMEOUT - (System.currentTimeMillis() - m_PTTDialog.getInitializationTime());
						
			if (remainingDisplayTime > 0) {
				m_PTTDialog.showPacked("Center", false);
				setTimeout(remainingDisplayTime, false);
			}
		}
	}
	
	public void startAdhocCall(String [] contacts) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "startAdhocCall - " + Arrays.toString(contacts), RMLogger.DEBUG_CAT_FLOW);
		}
		
		CallManager cm = getCallManager();
		// Requires contacts, a call manager and activation; otherwise the failure dialog and
		// message are sent instead.
		if (contacts != null && cm != null && isActivated()) {
			cm.originateAdhocCall(0, contacts);
			// The pane is labelled with the first contact only.
			TabScreen.getInstance().getPTTPane().startCall(contacts[0]);
		}
		else {
			sendCallFailedMessage();
		}

		// Marks a reply whether or not the call started.
		setReplied(true);
	}
	
	public void startCall(int callType, String title, boolean mobileOriginated, Participant[] participants) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "startCall: callType - " + callType + ", title - " + title + ", mobileOriginated - " + mobileOriginated + ", participants - " + Arrays.toString(participants), RMLogger.DEBUG_CAT_FLOW);
		}
		
		// Presets the dispatch-ended flag to true; endCall clears it only on the path where it
		// notifies dispatch itself.
		setInCall(true);
		setDidDispatchEndCall(true);
		
		try {
			// While a covert alarm is active the tab switch is skipped.
			if (!isCovertAlarmActivated()) {
				TabScreen.getInstance().switchTab(TabScreen.getInstance().getPTTTabIndex());
			}
		}
		catch (TabNotFoundException e) {
			// A missing tab is only logged; the call flags set above stay in place.
			if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_ERROR) != 0) {
				m_RMLogger.log(this, "Could not display PTT tab after startCall.\n" + UsefulTools.getExceptionStackTrace(e), RMLogger.DEBUG_CAT_ERROR);
			}
		}
	}
	
	public void startCovertCall(String [] contacts) {
		if ((m_RMLogger.getLogFlags() & RMLogger.DEBUG_CAT_FLOW) != 0) {
			m_RMLogger.log(this, "startCovertCall - " + Arrays.toString(contacts), RMLogger.DEBUG_CAT_FLOW);
		}
		
		// Set before the attempt, so it stays true even when the call cannot start, and endCall
		// then reports nothing.
		setInCovertCall(true);
		
		CallManager cm = getCallManager();
		if (contacts != null && cm != null && isActivated()) {
			cm.originateAdhocCall(0, contacts);
		}
		else {
			// Failure is reported to dispatch only as a queued canned message; no dialog is shown.
			DriverCannedMessage endCallMessage = new DriverCannedMessage(MainAnchorPoint.getAnchor(), 
					new HeaderInfo(MainAnchorPoint.getAnchor().getConfigData().getDeviceID(), 
							MessageFormatter.CANNEDMSG, MessageFormatter.getNextMessageTag(),
							true), 
							MainAnchorPoint.getAnchor().getEventTimeInfo(), "CovertAlarm Failed",
							GPSManager.getLatestGPS());
		
			endCallMessage.setRequiresImmediateSend(false);
			MainAnchorPoint.getAnchor().getOutboundMsgMgr().enqueueOutboundMsg(endCallMessage);
		}
	}
	
	protected void startCore(String activationCode) {
		if (m_Bound) {
			// Does nothing while unbound.
			m_Service.startCore(activationCode);
		}
	}
	
	public void startCovertAlarmThread(String contact) {
		// Allows PTT and flags the alarm before the task starts, so a startCall made during the
		// alarm skips the tab switch.
		setPTTAllowed(true);
		setCovertAlarmActivated(true);
		PTTCovertAlarmTask task = new PTTCovertAlarmTask(contact);
		task.execute();
	}
	
	protected void stopCore() {
		if (m_Bound) {
			// Does nothing while unbound.
			m_Service.stopCore();
		}
	}
}
