/*
 * Holds the user-facing texts shown for each login outcome, as public constants with no methods.
 * Because each field is a static final String with a literal initializer, Java inlines the text
 * into any class that reads it, so a changed text takes effect there only after that class is
 * recompiled too.
 */
package com.quatelin.mdcclient.lib.tasks;

/**
 * This class holds the hard-coded default strings for login results.
 */
public class LoginTaskResponseStrings {
	public static final String ALL_OK						= "Unknown error.";
	public static final String ALREADY_LOGGED_IN			= "Someone else is already logged in on this device.";
	/**
	 * The fields ending in _LOGIN and _TSR come in pairs: the _LOGIN text names the login message,
	 * and the _TSR text names the "first message", for the same kind of failure.
	 */
	public static final String COULD_NOT_GET_MESSAGE_CONTEXT_LOGIN = "Could not prepare to send login message.";
	public static final String COULD_NOT_GET_MESSAGE_CONTEXT_TSR   = "Could not prepare to send first message.";
	public static final String COULD_NOT_QUEUE_MESSAGE_LOGIN = "Could not begin to send login message.";
	public static final String COULD_NOT_QUEUE_MESSAGE_TSR	= "Could not begin to send first message.";
	public static final String COULD_NOT_SEND_LOGIN			= "Unable to send login request.";
	public static final String COULD_NOT_SEND_TSR			= "Unable to send first message.";
	public static final String DEVICE_ID_NULL				= "Device not configured with an ID.";
	public static final String INTERRUPTED_WAITING_TO_SEND_TSR = "Interrupted while sending first message, try again.";
	public static final String LOGGED_INTO_DIFFERENT_VEHICLE = "You are already logged into a different vehicle.";
	public static final String LOGIN_NOT_ATTEMPTED			= "Login not attempted.";
	public static final String LOGON_CANCELED				= "Login cancelled.";
	/**
	 * Each LOGON_STATUS_FAILURE_ constant holds the text for one kind of refused logon, as its
	 * name shows.
	 */
	public static final String LOGON_STATUS_FAILURE_ALREADYON ="You are already logged in.";
	public static final String LOGON_STATUS_FAILURE_BADDRIVERTYPE = "Wrong driver type.";
	public static final String LOGON_STATUS_FAILURE_BADPROTVER = "Mismatched protocols.";
	public static final String LOGON_STATUS_FAILURE_BADUSERNAME = "Wrong ID try again.";
	public static final String LOGON_STATUS_FAILURE_BAD_VEHICLE_NAME = "Wrong vehicle name, try again.";
	public static final String LOGON_STATUS_FAILURE_IMPROPER_MSG ="Malformed login request.";
	public static final String LOGON_STATUS_FAILURE_INVALID_DEVICE = "Device not assigned to this vehicle.";
	/**
	 * The two PIN texts differ by where the PIN was checked: LOCAL says it does not match the PIN
	 * used at login, and REMOTE says the server did not recognise it.
	 */
	public static final String LOGON_STATUS_FAILURE_LOCAL_BADPASSWORD = "Not the same PIN you logged in with, try again.";
	public static final String LOGON_STATUS_FAILURE_REMOTE_BADPASSWORD = "Pin not recognized by server, try again.";
	public static final String LOGON_STATUS_FAILURE_SYSERR		= "Unable to log in, try again. If the problem persists, contact dispatch.";
	public static final String LOGON_STATUS_FAILURE_VEHNAME_NOT_SUPPORTED = "Vehicle name is unsupported.";
	public static final String LOGON_STATUS_FAILURE_VLU_UNAVAILABLE = "VLU hasn't logged in.";
	public static final String NO_CONFIG_DATA_PRESENT		= "Shouldn't have failed, logged in successfully from our perspective.";
	/**
	 * The texts from here down report problems on the device's side: a non-numeric odometer entry,
	 * or a request sent with no reply.
	 */
	public static final String ODOMETER_NOT_NUMBER			= "Odometer value entered is not a number, try again.";
	public static final String RECEIVED_NO_LOGIN_RESPONSE	= "Sent login request, no response.";
	public static final String RECEIVED_NO_TSR_RESPONSE		= "Sent first message, never heard back.";
}
