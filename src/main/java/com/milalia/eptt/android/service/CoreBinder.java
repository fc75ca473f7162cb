/*
 * Gives a bound client one object through which it reaches the running core service. Nearly every
 * method forwards to the CoreService passed to the constructor, either by calling one of its
 * methods or by reading one of its fields (core, location, voice, observer, util, vp, pttBSM,
 * implicitDnd, pttButtonPressed) at call time. Nothing is cached, so each call reflects the
 * service's state at that moment. The binder holds only one piece of state of its own, the
 * contacts search filter. The feature-key getters bounds-check against the active configuration,
 * and getDebugInfo builds a label/value table from service fields and system settings.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.milalia.eptt.android.common.MessageDatabase;
import com.milalia.eptt.android.common.RealUtil;
import com.milalia.eptt.android.common.RealVoice;
import com.milalia.eptt.android.common.RecentsDatabase;
import com.milalia.eptt.android.location.RealLocation;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;

import java.util.Iterator;
import java.util.Vector;

public class CoreBinder extends Binder {
	private CoreService coreService;
	/**
	 * Held on the binder rather than the service, so it lives as long as this binder instance. It
	 * stays null until setContactsSearchFilter is called.
	 */
	private String contactsFilter;

	public CoreBinder(CoreService coreService) {
		this.coreService = coreService;
	}

	/**
	 * Reads coreService.core on every call, so after the service replaces its core the caller gets
	 * the new one, not one captured at bind time.
	 */
	public Main getCore() {
		return coreService.core;
	}

	public MessageManager getMessageManager() {
		// Dereferences coreService.core directly, so the core must exist when this is called;
		// otherwise a NullPointerException is thrown.
		return coreService.core.getMessageManager();
	}

	public RealLocation getLocation() {
		return coreService.location;
	}

	public String[][] getNetworkDebugInfo() {
		return coreService.network.getDebugInfo();
	}

	public RealVoice getVoice() {
		return coreService.voice;
	}

	public byte[] getPublicKeyHash() {
		// With no vp object on the service the result is null, so callers must treat a null hash
		// as "not available".
		if (coreService.vp != null) {
			return coreService.vp.getPublicKeyHash();
		} else {
			return null;
		}
	}

	public CoreObserver getObserver() {
		return coreService.observer;
	}

	public RealUtil getUtil() {
		return coreService.util;
	}

	public String getEnterpriseServerName() {
		return coreService.getEnterpriseServerName();
	}

	public void setConfig(Configuration c) {
		coreService.setConfig(c);
	}

	public Configuration getConfig() {
		return coreService.getConfig();
	}

	public Configuration.ProvisionInfo getProvisionConfig() {
		return coreService.getProvisionConfig();
	}

	public ServiceStates getServiceStates() {
		return coreService.getServiceStates();
	}

	public PlatformInfo getPlatformInfo() {
		return coreService.getPlatformInfo();
	}

	public void startCore() {
		coreService.startCore();
	}

	public void startCore(String prov) {
		coreService.startCore(prov);
	}

	public void startCoreWithProvisionConfig() {
		coreService.startCoreWithProvisionConfig();
	}

	public void stopCore() {
		coreService.stopCore();
	}

	public void createCore() {
		coreService.createCore();
	}

	public void destroyCore(boolean flag) {
		coreService.destroyCore(flag);
	}

	public void deleteConfig() {
		coreService.deleteConfig();
	}

	public void deleteProvisionConfig(boolean flag) {
		coreService.deleteProvisionConfig(flag);
	}

	public void resetDb() {
		coreService.resetDb();
	}

	public void setUserDndEnabled(boolean flag) {
		coreService.setUserDndEnabled(flag);
	}

	public boolean getUserDndEnabled() {
		return coreService.getUserDndEnabled();
	}

	public boolean getImplicitDnd() {
		return coreService.implicitDnd;
	}

	public void setDutyMode(int value) {
		coreService.setDutyMode(value);
	}

	public int getDutyMode() {
		return coreService.getDutyMode();
	}

	public void setLocationMode(int value) {
		coreService.setLocationMode(value);
	}

	public int getLocationMode() {
		return coreService.getLocationMode();
	}

	public List getList(int pos) {
		// Goes through the service's getObserver() method, while getObserver() on this binder
		// reads the observer field directly.
		return coreService.getObserver().getList(pos);
	}

	public void setSortOrder(int positionIndex) {
		// The sort order is stored in the message database object, not in the binder or the
		// service.
		MessageDatabase messageDb = coreService.getMessageDb();
		messageDb.setSortOrder(positionIndex);
	}

	public MessageMetaData[] getMessageList(int pos) {
		return coreService.getMessageList(pos);
	}

	public void statusMessage(int mid, int status) {
		coreService.statusMessage(mid, status);
	}

	public int getTotalMessageCount() {
		return coreService.getObserver().getTotalMessageCount();
	}

	public boolean getFeatureKeyBoolean(int number) {
		// An index outside 0..NUM_FEATURE_KEYS-1, or a missing configuration, yields false, so an
		// unknown key reads as disabled. For example, number = -1 or number = NUM_FEATURE_KEYS
		// both return false without touching the array.
		if ((getConfig() != null) && (number >= 0) && (number < FeatureKey.NUM_FEATURE_KEYS)) {
			return getConfig().featureKeys[number];
		} else {
			return false;
		}
	}

	public String getFeatureKeyString(int number) {
		return coreService.getFeatureKeyString(number);
	}

	public int getFeatureKeyInt(int number) {
		// A missing configuration or an out-of-range index yields -1, the same value a key could
		// also hold in featureKeyInts, so -1 alone does not show which case occurred.
		if ((getConfig() != null) && (number >= 0) && (number < FeatureKeyInt.NUM_FEATURE_KEYS)) {
			return getConfig().featureKeyInts[number];
		} else {
			return -1;
		}
	}

	public boolean getFeatureMessaging() {
		return coreService.getObserver().getFeatureMessaging();
	}

	public boolean getFeatureSubscription() {
		return coreService.getObserver().getFeatureSubscription();
	}

	/**
	 * Needs both the observer's location feature and featureKeys[FK_REPORT_LOCATION]. The null
	 * check runs before the index, so a missing configuration yields false.
	 */
	public boolean getFeatureLocation() {
		return coreService.getObserver().getFeatureLocation() && (getConfig() != null)
				&& getConfig().featureKeys[FeatureKey.FK_REPORT_LOCATION];
	}

	/**
	 * Uses the same observer location feature as getFeatureLocation, combined with
	 * featureKeys[FK_SHOW_MAP].
	 */
	public boolean getFeatureMap() {
		return coreService.getObserver().getFeatureLocation() && (getConfig() != null)
				&& getConfig().featureKeys[FeatureKey.FK_SHOW_MAP];
	}

	public void failureNotify(boolean bDisplay) {
		coreService.failureNotify(bDisplay);
	}

	public boolean getFailureNotifyState() {
		return coreService.getFailureNotifyState();
	}

	public void updateErrorBits(int bits, int clearMask) {
		coreService.updateErrorBits(bits, clearMask);
	}

	public void cancelNotifications() {
		coreService.cancelNotifications();
	}

	public void setUiState(Object object) {
		coreService.setUiState(object);
	}

	public Object getUiState() {
		return coreService.getUiState();
	}

	public String getSerialNumber() {
		return coreService.getSerialNumber();
	}

	public String getMobileNumber() {
		return coreService.getMobileNumber();
	}

	public Vector<String> getEmailAddresses() {
		return coreService.getEmailAddresses();
	}

	public int getNetworkSpeedType() {
		return coreService.getNetworkSpeedType();
	}

	public CoreService.CsState getState() {
		return coreService.getState();
	}

	public MessageDatabase getMessageDb() {
		return coreService.getMessageDb();
	}

	public RecentsDatabase getRecentsDb() {
		return coreService.getRecentsDb();
	}

	@TargetApi(19)
	public String[][] getDebugInfo() {
		// Eight rows of two columns: [i][0] is the label and [i][1] is the value, filled in the
		// fixed order below.
		String debug[][] = new String[8][2];

		// Stays "N/A" on platforms before KITKAT and when the setting cannot be read.
		String locationMode = "N/A";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int value;
			try {
				value = Settings.Secure.getInt(coreService.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
				locationMode = Integer.toString(value);
			} catch (Settings.SettingNotFoundException e) {
				// A missing setting is only logged, and locationMode keeps "N/A".
				e.printStackTrace();
			}
		}

		// Each provider name is followed by ", ", including the last one. For example, ["gps",
		// "network"] gives "gps, network, " and an empty list gives "". A null list gives "None",
		// and no location object gives "N/A".
		String allProvider = "";
		if (coreService.location != null) {
			java.util.List<String> allProviders = coreService.location.getLocationProviders();
			if (allProviders != null) {
				for (Iterator<String> itr = allProviders.iterator(); itr.hasNext();) {
					allProvider += itr.next() + ", ";
				}
			} else {
				allProvider += "None";
			}
		} else {
			allProvider += "N/A";
		}

		debug[0][0] = "CoreService";
		// Row 0 acts as a section header, so its value is null.
		debug[0][1] = null;
		debug[1][0] = "IsLowerLayerUp";
		debug[1][1] = Boolean.toString(coreService.network.isLowerLayerUp(false));
		debug[2][0] = "ServerError";
		debug[2][1] = Boolean.toString(coreService.serverError);
		debug[3][0] = "ErrorBits";
		// Printed as hex, for example errorBits 10 gives "0xa". A negative value prints all eight
		// hex digits of its two's complement, for example -1 gives "0xffffffff".
		debug[3][1] = "0x" + Integer.toHexString(coreService.errorBits);
		debug[4][0] = "DisplayFailureNotification";
		debug[4][1] = Boolean.toString(coreService.displayFailureNotification);
		debug[5][0] = "LocMode";
		debug[5][1] = locationMode;
		debug[6][0] = "LocProv";
		// The raw settings string is used as is, and Settings.Secure.getString returns null when
		// the value is not set.
		debug[6][1] = Settings.Secure.getString(coreService.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		debug[7][0] = "LocProvAll";
		debug[7][1] = allProvider;

		return debug;
	}

	public void setEmergencyCallActive(boolean value) {
		coreService.setEmergencyCallActive(value);
	}

	public boolean isEmergencyCallActive() {
		return coreService.isEmergencyCallActive();
	}

	public boolean getMetaDataBoolean(String key) {
		return coreService.getMetaDataBoolean(key);
	}

	public String getMetaDataString(String key) {
		return coreService.getMetaDataString(key);
	}

	public boolean groupExists(String alias) {
		return coreService.groupExists(alias);
	}

	public void setImplicitDndFromRingerMode(int ringerMode) {
		coreService.setImplicitDndFromRingerMode(ringerMode);
	}

	public String getContactsSearchFilter() {
		return contactsFilter;
	}

	public void setContactsSearchFilter(String filter) {
		this.contactsFilter = filter;
	}

	public boolean getBluetoothConnected() {
		return coreService.getBluetoothConnected();
	}

	public boolean isLowerLayerUp(boolean probe) {
		// Returns false when the service has no network object.
		if (coreService.network != null) {
			return coreService.network.isLowerLayerUp(false);
		} else {
			return false;
		}
	}

	public void updateConfigFromSettings() {
		coreService.updateConfigFromSettings();
	}

	public void updateSettingsFromConfig() {
		coreService.updateSettingsFromConfig();
	}

	public boolean getPttButtonPressed() {
		// Reads the service field directly, with no method in between.
		return coreService.pttButtonPressed;
	}

	public byte[] getDebugZip(String to) {
		return coreService.getDebugZip(to);
	}

	public String getDebugInformation() {
		return coreService.getDebugInformation();
	}

	public String getVersionName() {
		return coreService.getVersionName();
	}

	public int getVoiceCallState() {
		// Reads the observer field directly, whereas getList and getTotalMessageCount go through
		// getObserver().
		return coreService.observer.getVoiceCallState();
	}

	public boolean getInCall() {
		return coreService.observer.getInCall();
	}

	public PTTButtonStateMachine getPTTButtonStateMachine() {
		// Returns the service's own state machine instance, so button events sent through it act
		// on the same state the service sees.
		return coreService.pttBSM;
	}

	public int getBuildNumber() {
		return coreService.getBuildNumber();
	}

	public int getSoftwareUpdateNotifyVersion() {
		return coreService.getSoftwareUpdateNotifyVersion();
	}

	public String getActivationCode() {
		return coreService.getActivationCode();
	}

	public void startDefaultCall() {
		coreService.startDefaultCall();
	}

	public String getDefaultCallee() {
		return coreService.getDefaultCallee();
	}

	public void storeComposeMessageContext(Bundle contextData) {
		coreService.storeComposeMessageContext(contextData);
	}

	public void clearComposeMessageContext() {
		coreService.clearComposeMessageContext();
	}

	public void updateServiceNotification(Notification icon) {
		coreService.updateServiceNotification(icon);
	}

	public void setBgCallNotified(boolean value) {
		coreService.setBgCallNotified(value);
	}

	public boolean getBgCallNotified() {
		return coreService.getBgCallNotified();
	}

	public void setBgMessageNotified(boolean value) {
		coreService.setBgMessageNotified(value);
	}

	public boolean getBgMessageNotified() {
		return coreService.getBgMessageNotified();
	}

	public String getOauthUrl() {
		return coreService.getOauthUrl();
	}

	public String getOauthMethod() {
		return coreService.getOauthMethod();
	}

	public boolean wasConfigUpdated() {
		return coreService.wasConfigUpdated();
	}

	public String getServiceVersion() {
		return coreService.getServiceVersion();
	}
}
