/*
 * Receives events from the push-to-talk core (session state, lists, features, errors, calls,
 * floor, messaging, location and call history) and turns them into service actions and callbacks
 * on one swappable ControlListener. The listener starts as a ControlAdapter built on the service.
 * While that adapter is active, it stores call, floor and emergency events in static fields, and
 * setControlListener replays them to the next listener attached. The nested observers are exposed
 * through package getters, and CallManagerObserver.call registers CallObserver on each new call.
 * Message list pages are processed on the main thread through a Handler, and each full page leads
 * to a request for the next one.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.milalia.eptt.android.common.MessageDatabase;
import com.milalia.eptt.android.common.RecentsDatabase;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessagingResult;
import com.milalia.eptt.core.common.MessagingTransactionType;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.milalia.eptt.core.platform.CallHist;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implements both the core's Main.Observer and the CallHist store. Most call and floor state is
 * static, so every instance and the static ControlAdapter share it.
 */
public class CoreObserver implements Main.Observer, CallHist {

	private static final String TAG = "CO";
	public static final int CONTACT_LIST = 0;
	public static final int GROUP_LIST = 1;
	public static final int GROUP_PRESENCE_LIST = 2;
	/**
	 * Overwritten by each constructor call; the static ControlAdapter and every nested observer
	 * reach the service through it.
	 */
	private static CoreService coreService;
	/**
	 * ERROR_CODE_MAX marks that no error has been recorded. ControlAdapter.error stores the latest
	 * code, and the constructor and reset restore the marker.
	 */
	private static int lastError = ErrorCode.ERROR_CODE_MAX;
	/**
	 * The current call, set in CallManagerObserver.call and read by CallObserver.update to fetch
	 * participants.
	 */
	private static Call call = null;
	private static boolean inCall = false;
	private static boolean configWasUpdated;
	/* keep track on whether call was mobile originated */
	private static boolean callMobileOriginated;

	/* Call start context */
	private static boolean callStarted = false;
	/**
	 * callType, callTitle and callParticipants are recorded by ControlAdapter.callStart and
	 * replayed by setControlListener; callType is also returned by getCallType and set back to 0
	 * on call end and reset.
	 */
	private static int callType = 0;
	private static String callTitle = null;
	private static Participant callParticipants[] = null;

	/* Call end context */
	private static boolean callEnded = false;
	/**
	 * -1 means that no end reason is pending.
	 */
	private static int callEndReason = -1;

	private static boolean emergencyCallStarted = false;

	/* Floor state context */
	private static final int FI_INACTIVE = 0;
	private static final int FI_GRANTED = 2;
	private static final int FI_OTHERS = 3;
	/**
	 * Last floor event seen while the default adapter was the listener. floorStatePending says it
	 * still needs replaying; the index, participant and override flag hold the arguments for
	 * floorGrant or floorTaken.
	 */
	private static int floorState = FI_INACTIVE;
	private static boolean floorStatePending = false;
	private static int floorGrantIndex = 0;
	private static Participant floorTakenParticipant = null;
	private static boolean floorTakenOp = false;

	private static int phoneCallState = 0;
	private static boolean emergencyBurstCompletePending = false;
	/**
	 * Activity class launched for the call UI, loaded from the uiCallClass metadata; while it is
	 * null, no UI is launched.
	 */
	private static Class<?> uiCallClass = null;
	/**
	 * Feature flags set by featureSupported and subscriptionTimeout and cleared by reset.
	 */
	boolean messagingSupported = false;
	boolean messagingAllowed = false;
	boolean subscriptionSupported = false;
	boolean locationSupported = false;
	int subscriptionTimeout = -1;

	/**
	 * Cached clones of the latest lists, indexed by CONTACT_LIST, GROUP_LIST and
	 * GROUP_PRESENCE_LIST.
	 */
	private List list[] = new List[3];
	/**
	 * Must be set through setPttBsm before call events arrive, because the call and floor
	 * callbacks use it without a null check.
	 */
	private PTTButtonStateMachine pttBSM = null;

	/**
	 * Bound to the main looper, so message database updates posted by the messaging observer run
	 * on the main thread.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	// call stats
	private int moCallCount = 0;
	private int mtCallCount = 0;
	/**
	 * One counter for each call end reason from 0 to 17; getCallStats prints them in rows 4 to 21.
	 */
	private int callEndCounters[] = new int[18];

	private CallManagerObserver cmObserver = new CallManagerObserver();
	private CallObserver callObserver = new CallObserver();
	private ListManagerObserver lmObserver = new ListManagerObserver();
	private LocationManagerObserver locmObserver = new LocationManagerObserver();
	private MessageManagerObserver mmObserver = new MessageManagerObserver();

	/**
	 * Ends a new-message alert: it stops the tone, hides the dialog and clears the new message
	 * count. startRxNewMessageNotification schedules it for the configured number of seconds.
	 */
	private final Util.Timer rxNewMessageNotificationTimeout = new Util.Timer() {
		@Override
		public void expired() {
			Debugger.i(TAG, "rxNewMessageRemoveDialogTimeout");
			coreService.getVoice().playRxNewMessageAlert(false, 0);
			controlListener.showRxNewMessageDialog(false, 0, 0);
			coreService.getMessageDb().resetNewMessageCount();
		}
	};

	/**
	 * Installs the default ControlAdapter so that controlListener is never null, then clears the
	 * feature flags and lastError.
	 */
	public CoreObserver(CoreService aCoreService) {
		Debugger.i(TAG, "Construct");

		coreService = aCoreService;
		defaultControlListener = new ControlAdapter(coreService);
		controlListener = defaultControlListener; // guarantee listener not null

		messagingSupported = false;
		messagingAllowed = false;
		subscriptionSupported = false;
		locationSupported = false;
		subscriptionTimeout = -1;
		lastError = ErrorCode.ERROR_CODE_MAX;

		// uiCallClass is an optional meta data parameter, so don't treat as an exception
		// if can't find or class not specified
		String s = coreService.getMetaDataString("uiCallClass");
		if (s != null) {
			try {
				// uiCallClass is static and is only assigned when loading succeeds, so a class
				// loaded by an earlier construction is kept when this lookup fails.
				uiCallClass = Class.forName(s);
			} catch (ClassNotFoundException e) { }
		}
		if (uiCallClass == null)
		    Debugger.e(TAG, "uiCallClass not specified or class not found");

	}

	public void setPttBsm(PTTButtonStateMachine pttBSM) {
		this.pttBSM = pttBSM;
	}

	/**
	 * Builds a two-column table of 22 rows. Rows 0 and 3 are headings with a null value, rows 1
	 * and 2 hold the outgoing and incoming counts, and reason r sits in row r + 4, so reason 5 is
	 * row 9.
	 */
	public String[][] getCallStats() {
		String info[][] = new String[22][2];
		info[0][0] = "Call Stats";
		info[0][1] = null;
		info[1][0] = "MO Calls";
		info[1][1] = Integer.toString(moCallCount);
		info[2][0] = "MT Calls";
		info[2][1] = Integer.toString(mtCallCount);
		info[3][0] = "Call End Reasons";
		info[3][1] = null;
		for (int i = 0; i <= 17; i++) {
			info[i + 4][0] = CallEndReason.getName(i);
			info[i + 4][1] = Integer.toString(callEndCounters[i]);
		}

		return info;
	}

	public boolean getInCall() {
		return inCall;
	}

	/**
	 * Each nested observer is a single instance created together with this object.
	 */
	CallManagerObserver getCallManagerObserver() {
		return cmObserver;
	}

	CallObserver getCallObserver() {
		return callObserver;
	}

	ListManagerObserver getListManagerObserver() {
		return lmObserver;
	}

	LocationManagerObserver getLocationManagerObserver() {
		return locmObserver;
	}

	MessageManagerObserver getMessageManagerObserver() {
		return mmObserver;
	}

	int getPhoneCallState() {
		return phoneCallState;
	}

	// Primary control listener
	// An activity implements this interface to be the primary service & event handler
	private ControlListener controlListener;

	// Default control listener, prevents need for null checks
	private ControlListener defaultControlListener = null;

	// ControlListener interface is implemented by the activity. Events will flow from the
	// core to the activity.
	private interface ControlListener {
		void serviceStateUpdate();
		void lowerLayerUp();
		void error(int error, String details);
		void listData(List list);
		void presenceUpdate(List list);
		void sessionStateChange(int state);    
		void setConfig(Configuration config);
		void callStart(int type, String title, boolean mobileOriginated, Participant[] participants);
		void callStateChange(int state);
		void callUpdate(Participant[] participants);
		void callVoicePrivacyEnabled();
		void callEnded(int reason);
		void floorIdle();
		void floorGrant(int index);
		void floorDeny();
		void floorTaken(Participant participant, boolean overridePossible);
		void floorRevoke();
		void bluetoothConnected(boolean connected);
		boolean pttButtonPress();
		void pttButtonRelease();
		void searchResults(int type, int totalMatches, String names[], String groups[]);
		void callLocation(int n, LocationInfo location);
		void locationManagerStateChange(int state);
		void locationResults(NamedLocationInfo locations[]);
		void listManagementResult(int operation);
		void listManagementStateChange(int state);
		void featureSupported(int feature);
		void dndStateChange();
		void callHistoryEntry(CallHist.Entry entry);
		void messagingResult(int transactionType, int messageId, int result);
		void messageListUpdate(int newMessages, int unopenedMessages, int totalMessages);
		void showRxNewMessageDialog(boolean show, int newMessages, int unopenedMessages);
		void message(Message message);
		void messageDeliveryStatus(MessageDeliveryStatus status);
		void verifyConfigGroups();
		boolean groupExists(String groupName);
		void emergencyCallStart();
		void emergencyRecordComplete();
		void emergencyBurstComplete();
		void voiceCallState(int state);
		boolean inBackground();
		void userAuthenticationRequired(String url, String method);
	}

	// this can be replace to safely ignore state updates if the app doesn't care
	public static class ControlAdapter implements ControlListener {
		/**
		 * Context used to launch the call UI. CoreObserver passes the service here, and setCtx can
		 * replace it.
		 */
		private Context ctx;

		public ControlAdapter(Context ctx) {
			this.ctx = ctx;
		}

		public void setCtx(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void serviceStateUpdate() { }
		@Override
		public void lowerLayerUp() { }
		@Override
		public void error(int error, String details) {
			// Only records the code; CoreObserver.getLastError returns it.
			lastError = error;
		}
		@Override
		public void listData(List list) { }
		@Override
		public void presenceUpdate(List list) { }
		@Override
		public void sessionStateChange(int state) { }
		@Override
		public void setConfig(Configuration config) {
			Debugger.i("CO","setConfig: configWasUpdated: userToken: " + ((config != null) ? config.userToken : "null" ));
			// Read and cleared by wasConfigUpdated.
			configWasUpdated = true;
		}
		/**
		 * Records the call for replay by setControlListener. It opens uiCallClass when there is no
		 * configuration, when foregroundAppOnIncomingCall is set, or when the type is 1. Android
		 * requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity context
		 * such as the service.
		 */
		@Override
		public void callStart(int type, String title, boolean mobileOriginated, Participant[] participants) {

			Debugger.i("CA","default callStart: " + type);
			callType = type;
			callTitle = title;
			callMobileOriginated = mobileOriginated;
			callParticipants = participants;

			callStarted = true;
			callEnded = false;
			callEndReason = -1;

			Configuration config = coreService.getConfig();
			if ((config == null) || (config.foregroundAppOnIncomingCall.use) || (type == 1)) {
				// Call UI
				if (uiCallClass != null) {
					Intent i = new Intent(ctx, uiCallClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(i);
				}
			}
		}
		/**
		 * Keeps the latest participants, so setControlListener can pass them to a new listener
		 * when no call start or end is pending.
		 */
		@Override
		public void callUpdate(Participant[] participants) {
			callParticipants = participants;
		}

		@Override
		public void callVoicePrivacyEnabled() {}
		@Override
		public void callLocation(int n, LocationInfo location) { }
		@Override
		public void callStateChange(int state) { }
		/**
		 * Clears the start context and records the end for replay. Any pending floor state is
		 * dropped, so it is not replayed after the call.
		 */
		@Override
		public void callEnded(int reason) {
			callStarted = false;
			callTitle = null;
			callParticipants = null;

			callEnded = true;
			callEndReason = reason;

			floorStatePending = false;
			callType = 0;
		}

		/**
		 * Outside an emergency call, records idle for replay. During an emergency call it records
		 * nothing and instead requests the floor again on the call at index 0, if that call
		 * exists.
		 */
		@Override
		public void floorIdle() {
			boolean isEmergencyCallActive = coreService.isEmergencyCallActive();
			Debugger.w("CO", "FloorIdle: " + isEmergencyCallActive);
			if (!isEmergencyCallActive) {
				floorStatePending = true;
				floorState = FI_INACTIVE;
			} else {
				Call call = coreService.getCore().getCallManager().getCall(0);
				if (call != null) {
					call.floorRequest();
				}
			}
		}
		/**
		 * Grant, deny, taken and revoke each overwrite the single pending floor state, so only the
		 * most recent one is replayed; deny and revoke are recorded as idle.
		 */
		@Override
		public void floorGrant(int n) {
			Debugger.w("CO", "FloorGrant pending: " + n);
			floorStatePending = true;
			floorState = FI_GRANTED;
			floorGrantIndex = n;
		}
		@Override
		public void floorDeny() {
			floorStatePending = true;
			floorState = FI_INACTIVE;
		}
		@Override
		public void floorTaken(Participant participant, boolean overridePossible) {
			floorStatePending = true;
			floorState = FI_OTHERS;
			floorTakenParticipant = participant;
			floorTakenOp = overridePossible;
		}
		@Override
		public void floorRevoke() {
			floorStatePending = true;
			floorState = FI_INACTIVE;
		}

		/**
		 * Returning false tells CoreObserver.pttButtonPress that nothing handled the press, so the
		 * service starts the default call.
		 */
		@Override
		public boolean pttButtonPress() {

			Debugger.i("CA","pttButtonPress");
			return false;
		}
		/**
		 * Opens the call UI only when no call is active and there is no configuration, no default
		 * callee, or a callee without a colon.
		 */
		@Override
		public void pttButtonRelease() {

			String from = coreService.getDefaultCallee();

			Debugger.i("CA","pttButtonRelease: " + from + ", " + coreService.getConfig() + ", " + inCall + ", " + uiCallClass );
			if ((inCall == false) && ((coreService.getConfig() == null) || (from == null) || (!from.contains(":")))) {

				if (uiCallClass != null) {
					Intent i = new Intent(ctx, uiCallClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(i);
				}
			}
		}
		@Override
		public void bluetoothConnected(boolean connected) { }
		@Override
		public void searchResults(int type, int totalMatches, String[] names, String[] groups) {
			Debugger.i("CO", "searchResults not handled");
		}
		@Override
		public void locationManagerStateChange(int state) { }
		@Override
		public void locationResults(NamedLocationInfo[] locations) { }
		@Override
		public void listManagementResult(int operation) {}
		@Override
		public void listManagementStateChange(int state) {}
		@Override
		public void featureSupported(int feature) {}
		@Override
		public void verifyConfigGroups() {}
		@Override
		public boolean groupExists(String groupName) {
			return false;
		}
		@Override
		public void dndStateChange() {}
		@Override
		public void callHistoryEntry(CallHist.Entry entry) { }
		@Override
		public void messagingResult(int transactionType, int messageId, int result) {
			Debugger.i(TAG, "messagingResult: " + transactionType + ": " + messageId + ": " + 
					MessagingResult.getName(result));
		}
		@Override
		public void messageListUpdate(int newMessages, int unopenedMessages, int totalMessages) {}
		@Override
		public void showRxNewMessageDialog(boolean show, int newMessages, int unopenedMessages) {}
		@Override
		public void message(Message message) { }
		@Override
		public void messageDeliveryStatus(MessageDeliveryStatus status) {}
		/**
		 * Marks an emergency start for replay. Unless the configuration turns off foregrounding,
		 * it opens the call UI with the IS_EMERGENCY_CALL extra set to true; unlike callStart, the
		 * call type plays no part here.
		 */
		@Override
		public void emergencyCallStart() {
			Debugger.i("CA","emergencyCallStart");
			emergencyCallStarted = true;

			Configuration config = coreService.getConfig();
			if ((config == null) || (config.foregroundAppOnIncomingCall.use)) {
				// Call UI
				if (uiCallClass != null) {
					Intent i = new Intent(ctx, uiCallClass);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("com.milalia.eptt.android.IS_EMERGENCY_CALL", true);
					ctx.startActivity(i);
				}
			}
		}
		@Override
		public void emergencyRecordComplete() {}
		/**
		 * Only sets a flag; setControlListener delivers it to the next listener attached.
		 */
		@Override
		public void emergencyBurstComplete() {
			emergencyBurstCompletePending = true;
		}
		@Override
		public void voiceCallState(int state) {}
		/**
		 * With no UI listener attached, the app counts as in the background, which changes the
		 * missed-call and new-message alert rules.
		 */
		@Override
		public boolean inBackground() {
			return true;
		}
		@Override
		public void userAuthenticationRequired(String url, String method) { }
	}

	/* Settors and Gettors for the control listeners */
	public void setControlListener(ControlAdapter cl) {
		// Replays pending events to the new listener. First comes at most one of emergency start,
		// call start, call end or participants update, in that priority. Then come the pending
		// floor state and a pending emergency burst complete. Each flag is cleared before its
		// callback, so a ControlAdapter that keeps the default behaviour sets the flag again and
		// the event stays pending.
		Debugger.i(TAG, "setting controlListener: " + cl);
		controlListener = cl;

		// Deliver session state pending events
		if (emergencyCallStarted) {
			emergencyCallStarted = false;
			controlListener.emergencyCallStart();
		}
		else if (callStarted) {
			callStarted = false;
			controlListener.callStart(callType, callTitle, callMobileOriginated, callParticipants);
			callTitle = null;
		}
		else if (callEnded) {
			callEnded = false;
			controlListener.callEnded(callEndReason);
			callEndReason = -1;
		} else {
			// When no start or end is pending, this still gives the new listener the current
			// call's participants.
			if (callParticipants != null)
				controlListener.callUpdate(callParticipants);
		}

		// Deliver floor state pending events
		if (floorStatePending) {
			Debugger.i(TAG,"deliver pending floor state " + floorState);
			floorStatePending = false;
			if (floorState == FI_GRANTED)
				controlListener.floorGrant(floorGrantIndex);
			else if (floorState == FI_OTHERS)
				controlListener.floorTaken(floorTakenParticipant, floorTakenOp);
			else
				controlListener.floorIdle();
		}

		// Report emergency burst complete to component
		if (emergencyBurstCompletePending) {
			emergencyBurstCompletePending = false;
			controlListener.emergencyBurstComplete();
		}
	}

	/**
	 * Restores the default adapter only when cl is the active listener, so a late clear from an
	 * older listener does not detach a newer one.
	 */
	public void clearControlListener(ControlAdapter cl) {
		if (controlListener == cl) {
			Debugger.i(TAG, "clearing controlListener");
			controlListener = defaultControlListener;
		}
	}

	public void clearControlListener(ControlAdapter cl, boolean override) {
		/*
		 * If override flag is set, clear listener unconditionally
		 */
		if (override) {
			Debugger.i(TAG, "clearing controlListener");
			controlListener = defaultControlListener;
		} else {
			clearControlListener(cl);
		}
	}

	// security methods
	@Override
	public byte[] getChallengeResponse(int id, int uid, byte buf[]) {
		// Feeds the "SHA" MessageDigest, in order, with the low byte of id, the low and then high
		// byte of uid, the password bytes and the challenge buf. For uid 300, 300/256 is 1 and 300
		// - 256 is 44, so the bytes are 44 and then 1.
		Debugger.i(TAG, "getChallengeResponse: seq=" + id + ", uid=" + uid);

		byte retVal[] = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			md.update((byte)id);
			md.update((byte)(uid - ((uid/256) * 256)));    /* uid LSB */
			md.update((byte)(uid/256));           /* uid MSB */
      
			final String pwd = getPassword();
			// getPassword tries several sources; if it still returns null, an empty string is
			// hashed in its place.
			if (pwd != null) {
		        md.update(pwd.getBytes());
			} else {
			    Debugger.w(TAG, "password null");
				md.update(new String("").getBytes());
			}
			md.update(buf);
			retVal = md.digest();
			Debugger.i(TAG, "Digest: (" + retVal.length + ")");
		} catch ( NoSuchAlgorithmException e) {
			Debugger.i(TAG, "GetChallengeResponse failed");
			// If the algorithm is unavailable, the challenge itself is returned unchanged instead
			// of a digest.
			retVal = buf;
		}
		return retVal;
	}

	/**
	 * Returns the first non-null value of the stored activation code and the configuration's
	 * password; otherwise it returns the device serial number.
	 */
	@Override
	public String getPassword() {
		Debugger.i(TAG, "getPassword");
		final String rv = coreService.getActivationCode();
		if (rv != null) {
			return rv;
		}
		Debugger.e(TAG, "activation code was null in shared preferences. try using config.password");

		final Configuration config = coreService.getConfig();
		if (config != null && config.password != null) {
			return config.password;
		}
		else {
			Debugger.w(TAG, "could not get password from config. Use serial number");
			return coreService.getSerialNumber();
		}
	}

	@Override
	public String getProvisioningUsername() {
		Debugger.i(TAG, "getProvisioningUsername");
		return coreService.getMobileNumber();
	}

	@Override
	public void serviceStateUpdate() {
		Debugger.i(TAG, "serviceStateUpdate");
		controlListener.serviceStateUpdate();

	}

	@Override
	public void lowerLayerUp() {
		Debugger.i(TAG, "lowerLayerUp");    
		controlListener.lowerLayerUp();

	}

	/**
	 * Handles a core error in three steps: a service notice for software, busy, subscription and
	 * auth or config failures, then the server error flag, then the listener. A config update
	 * timeout counts as an auth failure only while no configuration is stored.
	 */
	@Override
	public void error(int error, String details) {
		Debugger.i(TAG, "error: " + error + ", details: " + details);
		if (error == ErrorCode.SOFTWARE_INVALID) {
			coreService.softwareUpdateNotify(0, true);
		} else if (error == ErrorCode.SERVER_BUSY) {
			coreService.serverBusyNotify();
		} else if (error == ErrorCode.SUBSCRIPTION_TIMEOUT) {
			coreService.subscriptionTimeoutNotify(true);
		} else if (error == ErrorCode.AUTH_FAILURE ||
				error == ErrorCode.UNTRUSTED ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_NO_DATA ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND ||
				error == ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING ||
				( 
						(error == ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT) &&
						(coreService.getConfig() == null) )  ){

			coreService.authFailureNotify();
			Configuration config = coreService.getConfig();
			// With OAuth configured, an auth, untrusted or user-not-found error discards the user
			// configuration and restarts the core from the provision configuration.
			if (config != null && config.oauthConfig != null && 
					(error == ErrorCode.AUTH_FAILURE ||
					error == ErrorCode.UNTRUSTED ||  error == ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND ) ){
				
				Debugger.w(TAG, "delete user config on auth or unstrusted" );
				coreService.deleteConfig();

				coreService.stopCore();
				coreService.startCoreWithProvisionConfig();
			} else if (  error == ErrorCode.CONFIG_UPDATE_FAILURE_NO_DATA ||
					 (error >= ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL && error <= ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING)){
				// This branch removes the provision configuration for NO_DATA and for any code
				// numerically between INTERNAL and UNIQUE_NAME_MISSING.
				Debugger.w(TAG, "delete provision config");
				coreService.deleteProvisionConfig(false);
			}
		}
		// The listed codes clear the server error flag; every other code, including those handled
		// above, sets it.
		if (error != ErrorCode.CONTACT_LIST_EMPTY &&
			error != ErrorCode.FILESYSTEM_FULL &&
			error != ErrorCode.GET_GROUP_MEMBER_PRESENCE_FAILURE &&
			error != ErrorCode.GROUP_LIST_EMPTY &&
			error != ErrorCode.MESSAGING_FAILURE &&
			error != ErrorCode.LIST_MANAGEMENT_FAILURE &&
			error != ErrorCode.LOCATION_MANAGEMENT_FAILURE &&
			error != ErrorCode.SET_CONTACT_DND_FAILURE &&
			error != ErrorCode.SET_GROUP_DND_FAILURE &&
			error != ErrorCode.OPERATION_NOT_ALLOWED) {
			coreService.setServerError(true);
		} else {
			coreService.setServerError(false);
		}
		// The default adapter stores the code for getLastError.
		controlListener.error(error, details);
	}

	/**
	 * Caches a clone of the list by its type: 0 is contacts, 1 is groups, and any other type is a
	 * group presence list read as a GroupMemberList. The listener gets the clone, not the core's
	 * object. A group list also asks the listener to check the configured groups.
	 */
	@Override
	public void listData(List list) {
		Debugger.i(TAG, "listData");
		List ret;
		if (list.type == 0) {
			Debugger.i(TAG, "Got Contact List");
			ret = this.list[CONTACT_LIST] = list.clone();
		} else if (list.type == 1) {
			Debugger.i(TAG, "Got Group List");
			ret = this.list[GROUP_LIST] = list.clone();
			controlListener.verifyConfigGroups();
		} else {
			ret = this.list[GROUP_PRESENCE_LIST] = list.clone();
			GroupMemberList gml = (GroupMemberList)ret;
			Debugger.i(TAG,"Got Group Presence List: " + gml.name + "(" + gml.id + ")");

			for (int i = 0; i < gml.entries.length; i++) {
				GroupMemberList.Entry e = gml.getEntry(i);
				if (e != null)
					Debugger.i(TAG, "ListData: " + gml.id + ":" + i + ": " + e.getFullyQualifiedName());
			}
		}
		controlListener.listData(ret);
	}
	/**
	 * Uses the same caching as listData and replaces the cached list with the update, but without
	 * the group check or member logging.
	 */
	@Override
	public void presenceUpdate(List list) {
		Debugger.i(TAG, "presenceUpdate");
		Debugger.i(TAG, "listData");
		List ret;
		if (list.type == 0) {
			ret = this.list[CONTACT_LIST] = list.clone();
		} else if (list.type == 1) {
			ret = this.list[GROUP_LIST] = list.clone();
		} else {
			ret = this.list[GROUP_PRESENCE_LIST] = list.clone();
		}
		controlListener.presenceUpdate(ret);
	}

	@Override
	public void softwareUpgradeAvailable(int version) {
		Debugger.i(TAG,"softwareUpgradeAvailable: " + version);
		coreService.softwareUpdateNotify(version, false);  
	}

	@Override
	public void sessionStateChange(int state) {
		Debugger.i(TAG, "sessionStateChange: " + state);    
		// IDLE clears the server error; STOPPED and UNREGISTERED report unregistered.
		if (state == SessionState.IDLE)
		    coreService.setServerError(false);
		else if (state == SessionState.UNREGISTERED ||
				 state == SessionState.STOPPED)
			coreService.unregistered();
		controlListener.sessionStateChange(state);
	}
	@Override
	public void storeProvisionConfiguration(Configuration.ProvisionInfo provisionConfig) {
		coreService.setProvisionConfig(provisionConfig);
	}

	/**
	 * Stores the configuration first, then asks for group verification, then passes the stored
	 * copy, read back through getConfig, to setConfig.
	 */
	@Override
	public void storeUserConfiguration(Configuration configuration) {
		Debugger.i(TAG, "storeConfiguration");
		coreService.setConfig(configuration);
		controlListener.verifyConfigGroups();
		controlListener.setConfig(coreService.getConfig());

	}



	/**
	 * Valid indexes are 0 to 2. An entry is null until the first list of that type arrives, and
	 * again after reset.
	 */
	public List getList(int listNum) {
		return list[listNum];
	}

	public int getTotalMessageCount() {
		return coreService.getMessageDb().getMessageCount();
	}

	public int getUnopenedMessageCount() {
		return coreService.getMessageDb().getUnopenedMessageCount();
	}

	public int getLastError() {
		return lastError;
	}

	@Override
	public void featureSupported(int feature) {
		Debugger.i(TAG, "featureSupported: " + feature);
		// Messaging is allowed by featureKeys[FK_MESSAGING]. The listener hears only when that
		// changes. Old messages are purged when featureKeyInts[FK_MESSAGE_PURGE_TIME] is positive,
		// and the store is reset when messaging is not allowed.
		if (feature == Protocol.FEATURE_MESSAGING) {
			Configuration config = coreService.getConfig();
			final boolean allowed = (config != null) ? config.featureKeys[FeatureKey.FK_MESSAGING] : false;
			// messagingSupported stays true once seen; getFeatureMessaging also requires
			// messagingAllowed.
			messagingSupported = true;
			if (messagingAllowed != allowed) {
				messagingAllowed = allowed;
				controlListener.featureSupported(Protocol.FEATURE_MESSAGING);
			}
			if (messagingAllowed && allowed && config != null && config.featureKeyInts[FeatureKeyInt.FK_MESSAGE_PURGE_TIME] > 0)
				coreService.purgeOldMessages();
			else if (!allowed) {
				Debugger.i(TAG, "featureSupported: messaging disabled: reset");
				coreService.getMessageDb().reset();
			}
		}

		// Location creation is requested on every report, but the listener hears of it only once
		// until reset clears locationSupported.
		if (feature == Protocol.FEATURE_LOCATION) {
			coreService.createLocation();
			if (!locationSupported) {
				locationSupported = true;
				controlListener.featureSupported(Protocol.FEATURE_LOCATION);
			}
		}
	}

	public boolean getFeatureMessaging() {
		return messagingSupported && messagingAllowed;
	}

	public boolean getFeatureSubscription() {
		return subscriptionSupported;
	}

	public boolean getFeatureLocation() {
		return locationSupported;
	}

	/**
	 * Any timeout report marks subscriptions as supported and keeps the value.
	 */
	@Override
	public void subscriptionTimeout(int timeout) {
		Debugger.i("CoreObserver", "subscriptionTimeout: " + timeout);
		subscriptionSupported = true;
		subscriptionTimeout = timeout;
  
	}

	public void dndStateChange() {
		controlListener.dndStateChange();
	}

	/**
	 * Clears cached lists, feature flags, lastError and callType; pending call, floor and message
	 * state are left as they are.
	 */
	public void reset() {
		Debugger.i("CoreObserver", "reset: " + callType);
		list = new List[3];
		messagingSupported = false;
		messagingAllowed = false;
		subscriptionSupported = false;
		locationSupported = false;
		subscriptionTimeout = -1;
		lastError = ErrorCode.ERROR_CODE_MAX;
		callType = 0;
 	
	}

	/* call history interface */
	@Override
	public boolean addEntry(CallHist.Entry entry) {
		// Copies the core's entry into a RecentCall. The caller is the first participant when
		// present and non-empty, with names taken from index 0 of the name arrays when those
		// exist; otherwise the caller is "Unknown Caller".
		final RecentsDatabase.RecentCall call = new RecentsDatabase.RecentCall();

		if (entry.participants != null && entry.participants.length > 0 && 
				entry.participants[0] != null && entry.participants[0].length() > 0) {

			call.from = entry.participants[0];
			call.firstName = (entry.firstNames != null) ? entry.firstNames[0] : null;
			call.lastName = (entry.lastNames != null) ? entry.lastNames[0] : null;
		} else {
			call.from = "Unknown Caller";

		}
		call.type = entry.callType;
		call.duration = entry.duration;
		call.endReason = entry.endReason;
		call.missed = entry.missed;
		call.mobileOriginated = entry.mobileOriginated;
		call.timestamp = entry.timestamp;
		
		final RecentsDatabase db = coreService.getRecentsDb();
		// Without a recents database, the entry is still forwarded and can still raise alerts.
		if (db != null)
			db.addRecentCall(call);

		// pass along entry for service update
		controlListener.callHistoryEntry(entry);

		//
		// Missed call endless alert
		//
		boolean playEndlessAlert = false;
		boolean nfamc = true;
		final Configuration config = coreService.getConfig();
		if (config != null) {
			playEndlessAlert = config.missedCallEndlessAlert.use;
		}
		if(config != null) {
			nfamc = config.notifyForAllMissedCalls.use;
		}
		final boolean inBackground = inBackground();
		final boolean bgCallNot = coreService.getBgCallNotified();

		Debugger.i(TAG, "addEntry: playEndlessAlert setting=" + playEndlessAlert + 
				", inBg=" + inBackground + ", nfamc=" + nfamc + ", bgCallNot=" + bgCallNot);
		// The endless alert plays for an incoming missed call when missedCallEndlessAlert is on.
		// It is skipped only when the app is in the background, notifyForAllMissedCalls is off and
		// a background call notification was already given. Without a configuration, the alert is
		// off.
		if (!entry.mobileOriginated && entry.missed && playEndlessAlert) {
				if (!inBackground || nfamc || !bgCallNot) {
				Debugger.i(TAG, "playEndlessAlert");
				coreService.getVoice().playEndlessAlert(true);
				}
		}

		// also notify UI for non-service activities
		coreService.missedCallNotify(entry);

		return true;
	}

	/**
	 * Plays the alert when its configured index is above 0 and the app is in the foreground,
	 * notifies for all messages, or has not yet notified in the background. newMessageAlertTime
	 * decides the rest: 1 plays with no dialog and a 1000 ms timeout, 5 shows the dialog with a
	 * 5000 ms timeout, and 0 shows the dialog with no timeout.
	 */
	public void startRxNewMessageNotification(int newMessages, int unopenedMessages) {
		final Configuration config = coreService.getConfig();
		final boolean bgMesgNotified = coreService.getBgMessageNotified();
		final boolean inBackground = inBackground();
		boolean nfanm = true;
		if (config != null)
			nfanm = config.notifyForAllNewMessages.use;

		int newMessageAlertIndex = 0;
		if (config != null) { 
			newMessageAlertIndex = config.newMessageAlert.use;
		}

		Debugger.i(TAG, "messageNotify: " + newMessages + ", " + unopenedMessages + ", nfanm=" + nfanm + 
				", inBg=" + inBackground + ", bgMesgNot=" + bgMesgNotified + ", nmaIdx=" + newMessageAlertIndex);
		if ((nfanm || !inBackground || !bgMesgNotified) && newMessageAlertIndex > 0) {
			coreService.getVoice().playRxNewMessageAlert(true, newMessageAlertIndex);
			int newMessageAlertTime = 1;
			if (config != null)
				newMessageAlertTime = config.newMessageAlertTime.use;

			if (newMessageAlertTime != 1) {
				Debugger.i(TAG, "show new message dialog");
				controlListener.showRxNewMessageDialog(true, newMessages, unopenedMessages);
			}
			if (newMessageAlertTime > 0) {
				Debugger.i(TAG, "Schedule newMessageAlertTimeout for " + newMessageAlertTime * 1000);
				coreService.getUtil().scheduleTimer(rxNewMessageNotificationTimeout, newMessageAlertTime * 1000);  
			}
			// Example: in the background with notifyForAllNewMessages off, this stores true, so
			// the next call finds every term of the condition false and plays nothing.
			coreService.setBgMessageNotified(inBackground && !nfanm);
		}
	}

	public void emergencyCallStart() {
		controlListener.emergencyCallStart();
	}

	/**
	 * Clears a pending emergency start so that a later listener does not have it replayed.
	 */
	public void emergencyRecordComplete() {
		emergencyCallStarted = false;
		controlListener.emergencyRecordComplete();
	}

	public void emergencyBurstComplete() {
		controlListener.emergencyBurstComplete();
	}

	public void bluetoothConnected(boolean connected) {
		controlListener.bluetoothConnected(connected);
	}

	/**
	 * Returns false during an active emergency call without asking the listener. Otherwise it
	 * returns true once the listener has handled the press, or once the default call has started
	 * because the listener declined it.
	 */
	public boolean pttButtonPress() {
		if (!coreService.isEmergencyCallActive()) {
			// if no listener, send default call
			if (!controlListener.pttButtonPress()) {
				coreService.startDefaultCall();
			}
			return true;
		}

		return false;
	}

	public void pttButtonRelease() {
		controlListener.pttButtonRelease();
	}

	// Provide notification of new incoming message
	public void messageListUpdate(int newMessages, int unopenedMessages, int totalMessages) {
		// The service hears of every update, but the alert starts only when newMessages is above
		// 0.
		coreService.messageNotify(newMessages, unopenedMessages);
		if (newMessages > 0)
			startRxNewMessageNotification(newMessages, unopenedMessages);
		controlListener.messageListUpdate(newMessages, unopenedMessages, totalMessages);
	}

	/**
	 * The listener decides; the default adapter always answers true.
	 */
	public boolean inBackground() {
		return controlListener.inBackground();
	}

	public int getCallType() {
		Debugger.i(TAG, "getCallType: " + callType);
		return callType;
	}

	public void voiceCallState(int state) {

		// acceptIncomingCall also overwrites this with the TelephonyManager state.
		phoneCallState = state;
		controlListener.voiceCallState(phoneCallState);
	}

	public int getVoiceCallState() {
		return phoneCallState;
	}

	@Override
	public void userAuthenticationRequired(String url, String method) {
		Debugger.i(TAG, "userAuthenticationRequired: url=" + url);
		coreService.setOauthParams(url, method);
		controlListener.userAuthenticationRequired(url, method);
	}

	/**
	 * Read-and-clear: returns whether ControlAdapter.setConfig ran since the previous call.
	 */
	public boolean wasConfigUpdated() {		
		Debugger.i(TAG, "wasConfigUpdated: " + configWasUpdated);
		final boolean r = configWasUpdated;
		configWasUpdated = false;
		return r;
	}

	/**
	 * Forwards list management events. LIST_MANAGEMENT_FAILURE and OPERATION_NOT_ALLOWED clear the
	 * server error flag; any other error sets it.
	 */
	final class ListManagerObserver implements ListManager.Observer {
		@Override
		public void error(int error, String details) {
			if (error == ErrorCode.LIST_MANAGEMENT_FAILURE ||
				error == ErrorCode.OPERATION_NOT_ALLOWED)
				coreService.setServerError(false);
			else
				coreService.setServerError(true);
			controlListener.error(error, details);
		}
		@Override
		public void stateChange(int state) {
			Debugger.i(TAG, "listManagementStateChange");
			controlListener.listManagementStateChange(state);
		}
		@Override
		public void result(int operation) {
			Debugger.i(TAG, "listManagementResult");
			controlListener.listManagementResult(operation);
		}
		@Override
		public void searchResults(int type, int totalMatches, String names[], String c[]) {
			Debugger.i(TAG, "searchResults");
			controlListener.searchResults(type, totalMatches, names, c);      
		}
	}

	/**
	 * Forwards location events. LOCATION_MANAGEMENT_FAILURE and OPERATION_NOT_ALLOWED clear the
	 * server error flag; any other error sets it.
	 */
	final class LocationManagerObserver implements LocationManager.Observer {
		@Override
		public void error(int error, String details) {
			if (error == ErrorCode.LOCATION_MANAGEMENT_FAILURE ||
				error == ErrorCode.OPERATION_NOT_ALLOWED)
			    coreService.setServerError(false);
		    else
		    	coreService.setServerError(true);

		    controlListener.error(error, details);
		}
		@Override
		public void stateChange(int state) {
			Debugger.i(TAG, "locationManagerStateChange");
			controlListener.locationManagerStateChange(state);
		}
		@Override
		public void results(NamedLocationInfo locations[]) {
			Debugger.i(TAG, "locationResults");
			controlListener.locationResults(locations);
		}
	}

	/**
	 * Stores incoming messages and keeps the message database in step with the server's list,
	 * posting list and status work to the main thread.
	 */
	final class MessageManagerObserver implements MessageManager.Observer {
		@Override
		public void error(int error, String details) {
		}
		@Override
		public void stateChange(int state) {
			Debugger.i("CoreObserver", "messagingStateChange: " + TransactionProcessorState.getName(state));
		}


		@Override
		public void message(Message message) {
			Debugger.i(TAG, "message, got a message");
			coreService.getMessageDb().addMessageToDatabase(message);

			controlListener.message(message);
		}

		@Override
		public void list(int totalMessages, int unopenedMessages, int page, MessageMetaData metadata[]) {
			Debugger.i(TAG, "messageList: " + totalMessages + "; page: " + page);

			// A page with fewer non-null entries than messagesPerPage is taken as the last one.
			// With messagesPerPage at 20, a page of 20 entries leads to a request for the next
			// page, while a page of 7 stops paging.
			boolean fetchNextPage = true;

			// An empty message store is reported without counts and without metadata
			if (!((totalMessages <= 0) && (unopenedMessages <= 0) && (page <= 1) && (metadata == null))) {

				int actualMetaData = 0;
				if (metadata != null) {
					for (int i=0; i<metadata.length; ++i) {

						if (metadata[i]!=null) {
							actualMetaData++;
						}
					}
				} else {
					Debugger.w(TAG, "messageList: " + totalMessages + "; page: " + page + ": metadata null");
				}
				if (actualMetaData < coreService.getPlatformInfo().messagesPerPage) {
					fetchNextPage = false;
				}

				// The database update, the listener callback and any next-page request all run on
				// the main thread.
				handler.post(new MessageListUpdaterRunnable(fetchNextPage, page, metadata));

			} else {
				// A report of an empty store clears the local database.
				coreService.getMessageDb().reset();
			}
		}

		/**
		 * The counts are only logged. A full re-list from page 1 is requested, and its pages come
		 * back through list.
		 */
		@Override
		public void notify(int totalMessages, int unopenedMessages) {
			Debugger.i(TAG, "messageNotify total: " + totalMessages + ", unopened: " + unopenedMessages);
			coreService.getMessageManager().getMessageList(1);	  
		}

		@Override
		public void statusList(MessageStatusMetaData metadata[]) {
			Debugger.i(TAG, "messageStatusList: count=" + metadata.length);
			handler.post(new MessageStatusListRunnable(metadata));

		}

		@Override
		public void deliveryStatus(MessageDeliveryStatus status) {
			Debugger.i(TAG, "messageDeliveryStatus: " + status);
			controlListener.messageDeliveryStatus(status);
		}


		@Override
		public void result(int transactionType, int messageId, int result) {
			Debugger.i("CoreObserver", "messagingResult: " + transactionType + "; " + 
					messageId + "; " + result); 
			// transactionType SEND_MESSAGE triggers a re-list from page 1 so the sent message is
			// fetched.
			if (transactionType == MessagingTransactionType.SEND_MESSAGE) {
				// fetch the sent message
				coreService.getMessageManager().getMessageList(1);
			}
			controlListener.messagingResult(transactionType, messageId, result);
		}
	}

	/**
	 * Merges one page into the database, reports the new counts, and asks for page + 1 when both
	 * the page size check and addMetaDataToDatabase allow it.
	 */
	final class MessageListUpdaterRunnable implements Runnable {
		private boolean fetchNextPage;
		private int page;
		private MessageMetaData metadata[];

		public MessageListUpdaterRunnable(boolean fetchNextPage, int page, MessageMetaData metadata[]) {
			this.fetchNextPage = fetchNextPage;
			this.page = page;
			this.metadata = metadata;
		}

		@Override
		public void run () {
			final MessageDatabase mdb = coreService.getMessageDb();
			// If addMetaDataToDatabase returns false, paging stops even after a full page.
			fetchNextPage &= mdb.addMetaDataToDatabase(metadata);

			controlListener.messageListUpdate(mdb.getNewMessageCount(),
					mdb.getUnopenedMessageCount(),
					mdb.getMessageCount());
			if (fetchNextPage) {
				Debugger.i(TAG, "fetching page " + (page + 1));
				coreService.getMessageManager().getMessageList(page + 1);	  
			}
		}
	}

	/**
	 * Applies a batch of status changes on the main thread and reports the resulting counts.
	 */
	private final class MessageStatusListRunnable implements Runnable {
		MessageStatusMetaData metadata[];

		public MessageStatusListRunnable(MessageStatusMetaData metadata[]) {
			this.metadata = metadata;
		}

		@Override
		public void run () {
			final MessageDatabase mdb = coreService.getMessageDb();
			mdb.updateMessageStatusMetaDataInDatabase(metadata);

			controlListener.messageListUpdate(mdb.getNewMessageCount(),
					mdb.getUnopenedMessageCount(), mdb.getMessageCount());
		}
	}

	/**
	 * Receives events for the current call. Each floor event updates pttBSM before the listener is
	 * told.
	 */
	private final class CallObserver implements Call.Observer {
		@Override
		public void stateChange(int state) {
			Debugger.i(TAG, "callStateChange: " + state);    
			controlListener.callStateChange(state);
		}
		@Override
		public void update() {
			Debugger.i(TAG, "callUpdate");
			// Reads the static call stored by CallManagerObserver.call and keeps a clone, so later
			// changes to the core's array do not alter the stored one.
			final Participant[] p = call.getParticipants();
			callParticipants = p.clone();
			controlListener.callUpdate(callParticipants);
		}
		/**
		 * Resets the call state and stops the endless alert. It plays the call-lost tone for
		 * dropped, unknown, override, crypto error, not responding and no answer reasons before
		 * the listener hears of the end, and then resumes the compose message context.
		 */
		@Override
		public void ended(int reason) {
			Debugger.i(TAG, "callEnded, reason=" + reason);
			// Only reasons 0 to 17 are counted, matching the rows in getCallStats.
			if (reason >= 0 && reason <= 17)
				++callEndCounters[reason];
			inCall = false;
			callParticipants = null;
			floorStatePending = false;
			pttBSM.callEnded();
			coreService.getVoice().playEndlessAlert(false);
			if (reason == CallEndReason.CALL_DROPPED ||
					reason == CallEndReason.UNKNOWN ||
					reason == CallEndReason.OVERRIDE ||
					reason == CallEndReason.CRYPTO_ERROR ||
					reason == CallEndReason.NOT_RESPONDING ||
					reason == CallEndReason.NO_ANSWER) {
				coreService.getVoice().playCallLost();
			}

			controlListener.callEnded(reason);

			coreService.resumeComposeMessageContext();
		}
		@Override
		public void floorRevoke() {
			Debugger.i(TAG, "floorRevoke");
			pttBSM.floorRevoke();
			controlListener.floorRevoke();
			// Emergency call timeout safety net
			if (coreService.isEmergencyCallActive()) {
				Debugger.e(TAG,"emergency burst still going. cancelling");
				coreService.setEmergencyCallActive(false);
			}
		}
		@Override
		public void floorIdle() {
			Debugger.i(TAG, "floorIdle");
			pttBSM.floorIdle();
			controlListener.floorIdle();
		}
		/**
		 * pttBSM and the listener hear of the grant before the duty mode check.
		 */
		@Override
		public void floorGrant(int seq) {
			Debugger.i(TAG, "floorGrant");
			pttBSM.floorGrant();
			controlListener.floorGrant(seq);
			// Duty mode OFF is moved to ON on the first floor grant.
			if (coreService.getDutyMode() == Protocol.DUTY_MODE_SERVICE_STATE_OFF)
				coreService.setDutyMode(Protocol.DUTY_MODE_SERVICE_STATE_ON);
		}
		@Override
		public void floorDeny() {
			Debugger.i(TAG, "floorDeny");
			pttBSM.floorDeny();
			controlListener.floorDeny();
		}
		@Override
		public void floorTaken(Participant participant, boolean overridePossible) {
			Debugger.i(TAG, "floorTaken");
			pttBSM.floorTaken();
			controlListener.floorTaken(participant, overridePossible);
		}
		@Override
		public void location(int seq, LocationInfo location) {
			controlListener.callLocation(seq, location);
		}
	}

	final class CallManagerObserver implements CallManager.Observer {
		/**
		 * Errors about starting calls, the call limit or disallowed operations clear the server
		 * error flag; any other error sets it.
		 */
		@Override
		public void error(int index, int error, String details) {
			if (error == ErrorCode.OPERATION_NOT_ALLOWED ||
				error == ErrorCode.MAX_CALL_LIMIT ||
				error == ErrorCode.ORIGINATE_ADHOC_CALL_FAILURE ||
				error == ErrorCode.ORIGINATE_ADHOC_BROADCAST_CALL_FAILURE ||
				error == ErrorCode.ORIGINATE_GROUP_CALL_FAILURE)
				coreService.setServerError(false);
			else
				coreService.setServerError(true);
			controlListener.error(error, details);
		}
		/**
		 * Registers callObserver on the new call before storing it, then marks inCall and takes a
		 * clone of the participants. An incoming call of type 1 rings with the endless alert;
		 * other incoming calls play a start tone unless an emergency call is active. An outgoing
		 * call requests the floor at once when the PTT button is already held.
		 */
		@Override
		public void call(Call newCall) {
			Debugger.i(TAG, "callStart");
			final int type = newCall.getCallType();
			final String title = newCall.getTitle();
			final boolean mobileOriginated = newCall.isMobileOriginated();
			final Participant participants [] = newCall.getParticipants();
			/* Register for call events */
			newCall.registerObserver(callObserver);
			call = newCall;
			coreService.setCall(call);

			inCall = true;

			/* let others know there is a call going on and who is on it */
			pttBSM.callStart();

			// Participants list for on-screen call context display
			callParticipants = participants.clone();

			boolean emergencyCallActive = coreService.isEmergencyCallActive();


			// Any new-message tone and endless alert are stopped before the call audio starts.
			coreService.getVoice().playRxNewMessageAlert(false, 0);
			coreService.getVoice().playEndlessAlert(false);
			coreService.getVoice().callStart(emergencyCallActive);

			if (!mobileOriginated) {
				++mtCallCount;

				if (type == 1) {
					coreService.getVoice().playEndlessAlert(true);
				} else if (!emergencyCallActive) {
					coreService.getVoice().playCallStart();
				}
			} else {
				++moCallCount;

				/* If the PTT button is already pressed, request the floor */
				if (pttBSM.getState() == PTTButtonStateMachine.PTTButtonState.PRESSED) {
					Debugger.i(TAG, "callStart MO floorRequest");
					pttBSM.floorRequest();
					newCall.floorRequest();
				}
			}

			/* Tell interface user about incoming call */
			controlListener.callStart(type, title, mobileOriginated, callParticipants);
		}
		/**
		 * Returns 0 to accept, -10 when client-side do-not-disturb blocks the call, and -11 when a
		 * voice call has priority. While an emergency call is active, it accepts at once.
		 */
		@Override
		public int acceptIncomingCall(boolean emergency) {
			int rv = 0;
			boolean clientSideDnd = false;
			final Configuration c = coreService.getConfig();

			int ringerMode = coreService.getVoice().getRingerMode();

			boolean emergencyCallActive = coreService.isEmergencyCallActive();
			Debugger.i("CO", "acceptIncomingCall: " + emergency + ", " + emergencyCallActive);

			if (emergencyCallActive)
				return rv;


			// Client-side do-not-disturb applies only with featureKeys[FK_ALLOW_DND] set and the
			// matching vibrate or silent setting enabled. An emergency call ignores it.
			if (coreService != null && coreService.getConfig() != null && coreService.getConfig().featureKeys[FeatureKey.FK_ALLOW_DND]){
				if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
					if (c != null && c.activateDndInVibrateMode.use) {
						Debugger.i(TAG, "Ringer mode is vibrate and DndOnVibrate is enabled");
						clientSideDnd = true;
					}
				} else if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
					if (c!=null && c.activateDndInSilentMode.use){
						Debugger.i(TAG, "Ringer mode is silent and DndOnSilent is enabled");
						clientSideDnd = true;
					}
				}
			}
			/*
			 * check if client side dnd is enabled, unless the call overrides it
			 */
			if( !emergency && clientSideDnd) {
				Debugger.i(TAG, "Client Side DnD is on");
				return -10; 
			}
			/*
			 * check The PTT call priority 
			 */
			try {

				final TelephonyManager tm =
						(TelephonyManager) coreService.getSystemService(Context.TELEPHONY_SERVICE);
				// Without a configuration, CALL_PRIORITY_CURRENT is used, which rejects the PTT call
				// while a voice call is up.
				int callPriority = Configuration.CALL_PRIORITY_CURRENT;
				if(c !=null) {
					callPriority = c.callPriority.use;
				}
				Debugger.i(TAG,"CallPriority = " + callPriority);
				phoneCallState = tm.getCallState();
				// With a voice call up, an emergency or PTT priority ends the voice call through
				// the hidden getITelephony method, reached by reflection, and accepts. VOICE or
				// CURRENT priority rejects with -11, and any other value accepts and leaves the
				// voice call alone.
				if(phoneCallState != TelephonyManager.CALL_STATE_IDLE) {
					/* check if we  have priority  */
					if (emergency || callPriority== Configuration.CALL_PRIORITY_PTT) {
						Debugger.i(TAG, "We has priority. Ending voice call");
						Class<?> telephonyClass = Class.forName(tm.getClass().getName());
						Method m = telephonyClass.getDeclaredMethod("getITelephony");
						m.setAccessible(true);
						ITelephony telephonyService = (ITelephony)m.invoke(tm);
						telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
						return rv;
					} else if (callPriority== Configuration.CALL_PRIORITY_VOICE ||
							callPriority== Configuration.CALL_PRIORITY_CURRENT){
						
						Debugger.i(TAG, "Voice has priority. Rejecting PTT call");
						return -11;
					}
					else {
						Debugger.i(TAG, "No preference. Accept PTT call. Leave voice call alone");
						return rv;
					}
				}
			} catch(Exception e) {
				// Any failure above, including an endCall that throws after the priority decision,
				// falls through to the generic check below, which can still reject.
				Debugger.e(TAG,"ERROR: could not connect to telephony subsystem");
				Debugger.e(TAG,"Exception object: " +e);
				/*
				 * attempt to check for generic cell calls
				 */

			}

			/* 
			 * check if a cellular call is active.
			 * If cell call is active, then reject ptt
			 */
			try {
				// Reached when the telephony state is idle or the check above failed. Any non-zero
				// state rejects with -11, and an exception here is ignored, which leaves the call
				// accepted.
				final int callState = coreService.getGenericPhoneCallState();
				if(callState != 0) {

					Debugger.i(TAG,"Voice has priority. Rejecting PTT call");
					return -11;

				}
			} catch (Exception e) {
				// ignore exception
			}

			return rv;

		}
	}

	/**
	 * Reflects only floor events recorded by ControlAdapter: FI_INACTIVE, FI_GRANTED or FI_OTHERS.
	 */
	public int getFloorState() {
		return floorState;
	}
}
