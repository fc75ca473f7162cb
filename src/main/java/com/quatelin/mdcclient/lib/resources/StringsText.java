/*
 * Gives the program localized message text from the resources.strings.strings bundle through one
 * static accessor per key. updateBundle must run before any accessor: it loads the bundle for a
 * locale into shared static state, and every accessor then reads a fixed key from whichever bundle
 * was loaded last. Calling updateBundle again with another locale changes the text returned by all
 * later calls, and callers need no change. A key missing from the loaded bundle chain makes the
 * accessor throw MissingResourceException rather than return a fallback.
 */
package com.quatelin.mdcclient.lib.resources;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds only static members, so there is one loaded bundle for the whole program; text fetched
 * before a locale switch is not updated by the switch.
 */
public class StringsText {
	/**
	 * Null until updateBundle first runs, so an accessor called earlier fails with
	 * NullPointerException at its getString call.
	 */
	private static ResourceBundle m_bundleStrings;
	/**
	 * Records the base name last passed to setBundle; each load sets it just before the bundle is
	 * fetched.
	 */
	private static String m_path;

	/**
	 * Saves the base name, then asks ResourceBundle for the best match for the locale; if no
	 * bundle at all is found, MissingResourceException is thrown, which leaves m_bundleStrings
	 * holding the previous bundle while m_path already holds the new name.
	 */
	private static void setBundle(String a_path_name, Locale a_locale){
		m_path = a_path_name;
		m_bundleStrings = ResourceBundle.getBundle(m_path, a_locale);
	}

	/**
	 * Fixes the base name so callers choose only the locale. For example, with a Spanish locale
	 * the lookup prefers resources.strings.strings_es and falls back toward the base
	 * resources.strings.strings, and keys missing from the _es file are still found in the base
	 * file through the parent chain.
	 */
	public static void updateBundle(Locale a_locale){
		setBundle("resources.strings.strings", a_locale);
	}

	/**
	 * Each accessor below follows the same pattern: it returns the value stored under a key
	 * spelled exactly like the method name, read from the bundle loaded last; keys are
	 * case-sensitive, so renaming a method without its key, or the reverse, breaks only at runtime
	 * with MissingResourceException.
	 */
	public static String completeConfig(){ return m_bundleStrings.getString("completeConfig"); }

	public static String completeSettings(){ return m_bundleStrings.getString("completeSettings"); }

	public static String configDataNull(){ return m_bundleStrings.getString("configDataNull"); }

	/**
	 * The configUninitialized accessors differ only in key suffix; adding another means adding the
	 * same key to every locale file or relying on the base file to supply it.
	 */
	public static String configUninitializedArrive(){ return m_bundleStrings.getString("configUninitializedArrive"); }

	public static String configUninitializedDepart(){ return m_bundleStrings.getString("configUninitializedDepart"); }

	public static String configUninitializedDriverMessage(){ return m_bundleStrings.getString("configUninitializedDriverMessage"); }

	public static String configUninitializedNoShow(){ return m_bundleStrings.getString("configUninitializedNoShow"); }

	public static String configUninitializedNoShowReasons(){ return m_bundleStrings.getString("configUninitializedNoShowReasons"); }

	public static String configUninitializedOutOfOrder(){ return m_bundleStrings.getString("configUninitializedOutOfOrder"); }
	
	public static String configUninitializedOutOfOrderReasons(){ return m_bundleStrings.getString("configUninitializedOutOfOrderReasons"); }

	public static String contactDispatch(){ return m_bundleStrings.getString("contactDispatch"); }

	public static String contactDispatchGPS(){ return m_bundleStrings.getString("contactDispatchGPS"); }

	public static String deviceIDNull(){ return m_bundleStrings.getString("deviceIDNull"); }

	public static String dispatchMessage(){ return m_bundleStrings.getString("dispatchMessage"); }

	/**
	 * No argument or formatting is applied here or in any other accessor, so any placeholder
	 * inside the stored text is returned as written.
	 */
	public static String emptyRetryLimit(){ return m_bundleStrings.getString("emptyRetryLimit"); }

	public static String emptyServerPort(){ return m_bundleStrings.getString("emptyServerPort"); }

	public static String emptyTTL(){ return m_bundleStrings.getString("emptyTTL"); }

	public static String failedToUpdateManifest(){ return m_bundleStrings.getString("failedToUpdateManifest"); }

	public static String gpsUnavailable(){ return m_bundleStrings.getString("gpsUnavailable"); }

	public static String gpsUnsupported(){ return m_bundleStrings.getString("gpsUnsupported"); }

	public static String history(){ return m_bundleStrings.getString("history"); }

	public static String info(){ return m_bundleStrings.getString("info"); }

	public static String invalidAlreadyLoggedIn(){ return m_bundleStrings.getString("invalidAlreadyLoggedIn"); }
	
	public static String invalidTriedToSwapWithSelf(){ return m_bundleStrings.getString("invalidTriedToSwapWithSelf"); }

	public static String invalidAnswer(){ return m_bundleStrings.getString("invalidAnswer"); }

	public static String invalidAttendants(){ return m_bundleStrings.getString("invalidAttendants"); }

	public static String invalidDebugProperties(){ return m_bundleStrings.getString("invalidDebugProperties"); }

	public static String invalidDeviceID(){ return m_bundleStrings.getString("invalidDeviceID"); }

	public static String invalidDeviceProperties(){ return m_bundleStrings.getString("invalidDeviceProperties"); }

	public static String invalidFareEntry(){ return m_bundleStrings.getString("invalidFareEntry"); }

	public static String invalidGuests(){ return m_bundleStrings.getString("invalidGuests"); }

	public static String invalidID(){ return m_bundleStrings.getString("invalidID"); }

	public static String invalidIP(){ return m_bundleStrings.getString("invalidIP"); }

	public static String invalidLastOdometer(){ return m_bundleStrings.getString("invalidLastOdometer"); }

	public static String invalidOdometer(){ return m_bundleStrings.getString("invalidOdometer"); }

	public static String invalidPassword(){ return m_bundleStrings.getString("invalidPassword"); }

	public static String invalidPIN(){ return m_bundleStrings.getString("invalidPIN"); }

	public static String invalidPrompts(){ return m_bundleStrings.getString("invalidPrompts"); }

	public static String invalidRetryLimit(){ return m_bundleStrings.getString("invalidRetryLimit"); }

	public static String invalidServerPort(){ return m_bundleStrings.getString("invalidServerPort"); }

	public static String invalidServiceAnimal(){ return m_bundleStrings.getString("invalidServiceAnimal"); }

	public static String invalidTTL(){ return m_bundleStrings.getString("invalidTTL"); }

	public static String invalidWrongVehicle(){ return m_bundleStrings.getString("invalidWrongVehicle"); }

	public static String mailbox(){ return m_bundleStrings.getString("mailbox"); }

	public static String manifest(){ return m_bundleStrings.getString("manifest"); }

	public static String manifestError(){ return m_bundleStrings.getString("manifestError"); }

	public static String manifestOrder(){ return m_bundleStrings.getString("manifestOrder"); }

	public static String map(){ return m_bundleStrings.getString("map"); }

	public static String messageFail(){ return m_bundleStrings.getString("messageFail"); }

	public static String missingManifest(){ return m_bundleStrings.getString("missingManifest"); }

	public static String missingMUWID(){ return m_bundleStrings.getString("missingMUWID"); }

	public static String muwMissingArrive(){ return m_bundleStrings.getString("muwMissingArrive"); }

	public static String muwMissingPerform(){ return m_bundleStrings.getString("muwMissingPerform"); }

	public static String passwordRequestContextFailure(){ return m_bundleStrings.getString("passwordRequestContextFailure"); }

	public static String passwordRequestQueueFailure(){ return m_bundleStrings.getString("passwordRequestQueueFailure"); }

	public static String passwordResponseNotReceived(){ return m_bundleStrings.getString("passwordResponseNotReceived"); }

	public static String pickupIncomplete(){ return m_bundleStrings.getString("pickupIncomplete"); }

	/**
	 * TitlesText also asks for a key ptt, but from the resources.strings.titles bundle, so the two
	 * texts come from separate files and may differ.
	 */
	public static String ptt(){ return m_bundleStrings.getString("ptt"); }

	public static String restartRMMobile(){ return m_bundleStrings.getString("restartRMMobile"); }

	public static String sdcardFailedWrite(){ return m_bundleStrings.getString("sdcardFailedWrite"); }

	public static String sdcardUnallowed(){ return m_bundleStrings.getString("sdcardUnallowed"); }

	public static String selectedIndexDriverMessageError(){ return m_bundleStrings.getString("selectedIndexDriverMessageError"); }

	public static String selectedIndexNoShowError(){ return m_bundleStrings.getString("selectedIndexNoShowError"); }

	public static String selectedIndexOutOfOrderError(){ return m_bundleStrings.getString("selectedIndexOutOfOrderError"); }

	public static String sendMsg(){ return m_bundleStrings.getString("sendMsg"); }

	public static String settingsUnset(){ return m_bundleStrings.getString("settingsUnset"); }

	public static String unconfigured(){ return m_bundleStrings.getString("unconfigured"); }

	public static String vehicleUnset(){ return m_bundleStrings.getString("vehicleUnset"); }
	
	public static String manifestDetails(){ return m_bundleStrings.getString("manifestDetails"); }
	
	/**
	 * Returns whatever text the bundle holds under the key unknown; if that key is itself absent,
	 * the call throws instead of falling back, like the others.
	 */
	public static String unknown() { return m_bundleStrings.getString("unknown"); }

	public static String threadInterrupted(){ return m_bundleStrings.getString("threadInterrupted"); }
	
	public static String timeSyncException(){ return m_bundleStrings.getString("timeSyncException"); }
	
	public static String timeSyncFailed() { return m_bundleStrings.getString("timeSyncFailed"); }
	
	public static String timeSyncNull(){ return m_bundleStrings.getString("timeSyncNull"); }

	/**
	 * The login, password and tsr failure accessors read separate keys, so each failure case can
	 * be worded and translated on its own.
	 */
	public static String loginRequestFailed(){ return m_bundleStrings.getString("loginRequestFailed"); }
	
	public static String loginResponseNotReceived(){ return m_bundleStrings.getString("loginResponseNotReceived"); }
	
	public static String tsrContextFailure(){ return m_bundleStrings.getString("tsrContextFailure"); }
	
	public static String loginRequestContextFailure(){ return m_bundleStrings.getString("loginRequestContextFailure"); }
	
	public static String loginRequestQueueFailure(){ return m_bundleStrings.getString("loginRequestQueueFailure"); }

	public static String tsrQueueFailure(){ return m_bundleStrings.getString("tsrQueueFailure"); }
	
	public static String invalidSameUser(){ return m_bundleStrings.getString("invalidSameUser"); }
	
	public static String invalidProtocolVersion(){ return m_bundleStrings.getString("invalidProtocolVersion"); }
	
	public static String remoteSysError(){ return m_bundleStrings.getString("remoteSysError"); }
	
	public static String invalidDriverType(){ return m_bundleStrings.getString("invalidDriverType"); }
	
	public static String invalidDeviceAssignment(){ return m_bundleStrings.getString("invalidDeviceAssignment"); }
	
	public static String badLoginRequest(){ return m_bundleStrings.getString("badLoginRequest"); }
	
	public static String invalidVehicle(){ return m_bundleStrings.getString("invalidVehicle"); }
	
	public static String invalidVehicleName(){ return m_bundleStrings.getString("invalidVehicleName"); }
	
	public static String vluNotLoggedIn(){ return m_bundleStrings.getString("vluNotLoggedIn"); }
	
	public static String wifiNotOn(){ return m_bundleStrings.getString("wifiNotOn"); }
	
	/**
	 * A new accessor can be added after this one by following the same one-line pattern and adding
	 * its key to the bundle files.
	 */
	public static String cancelTripStops(){ return m_bundleStrings.getString("cancelTripStops"); }
}
