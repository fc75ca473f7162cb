/*
 * Names the int result codes of list-management operations, numbered 0 to 17, with SUCCESS at 0,
 * CANCELED at 1 and the failure and no-result codes after them, and maps each code back to its
 * constant name.
 */
package com.milalia.eptt.core.common;

public final class ListManagementResult {
	/**
	 * Values are distinct and consecutive, so each one matches exactly one case in getName.
	 */
	public static final int SUCCESS = 0;
	public static final int CANCELED = 1;
	public static final int FAILURE_USER_AUTHENTICATION = 2;
	public static final int FAILURE_NOT_ALLOWED = 3;
	public static final int FAILURE_NAME_UNKNOWN = 4;
	public static final int FAILURE_SERVER_UNAVAILABLE = 5;
	public static final int FAILURE_OUT_OF_MEMORY = 6;
	public static final int FAILURE_CONTACT_LIST_FULL = 7;
	public static final int FAILURE_GROUP_LIST_FULL = 8;
	public static final int FAILURE_GROUP_MEMBER_LIST_FULL = 9;
	public static final int FAILURE_GLOBAL_LIST_FULL = 10;
	public static final int FAILURE_INVALID_GROUP_NAME = 11;
	public static final int FAILURE_GROUP_DELETE_VIOLATION = 12;
	public static final int FAILURE_NO_RESULTS = 13;
	public static final int FAILURE_UNKNOWN = 14;
	public static final int FAILURE_USERNAME_TAKEN = 15;
	/**
	 * Numbered among the failures although its name lacks the FAILURE_ prefix.
	 */
	public static final int BULK_CONTACT_NONE_FOUND = 16;
	public static final int FAILURE_DUPLICATE_NAME = 17;

	/**
	 * Returns the constant's own name as a string; any value outside 0 to 17 gives "UNKNOWN". For
	 * example, getName(17) returns "FAILURE_DUPLICATE_NAME" and getName(18) returns "UNKNOWN".
	 */
	public static String getName(int value) {

		String name;

		switch (value) {
			case SUCCESS:
				name = "SUCCESS";
				break;
			case CANCELED:
				name = "CANCELED";
				break;
			case FAILURE_USER_AUTHENTICATION:
				name = "FAILURE_USER_AUTHENTICATION";
				break;
			case FAILURE_NOT_ALLOWED:
				name = "FAILURE_NOT_ALLOWED";
				break;
			case FAILURE_NAME_UNKNOWN:
				name = "FAILURE_NAME_UNKNOWN";
				break;
			case FAILURE_SERVER_UNAVAILABLE:
				name = "FAILURE_SERVER_UNAVAILABLE";
				break;
			case FAILURE_OUT_OF_MEMORY:
				name = "FAILURE_OUT_OF_MEMORY";
				break;
			case FAILURE_CONTACT_LIST_FULL:
				name = "FAILURE_CONTACT_LIST_FULL";
				break;
			case FAILURE_GROUP_LIST_FULL:
				name = "FAILURE_GROUP_LIST_FULL";
				break;
			case FAILURE_GROUP_MEMBER_LIST_FULL:
				name = "FAILURE_GROUP_MEMBER_LIST_FULL";
				break;
			case FAILURE_GLOBAL_LIST_FULL:
				name = "FAILURE_GLOBAL_LIST_FULL";
				break;
			case FAILURE_INVALID_GROUP_NAME:
				name = "FAILURE_INVALID_GROUP_NAME";
				break;
			case FAILURE_GROUP_DELETE_VIOLATION:
				name = "FAILURE_GROUP_DELETE_VIOLATION";
				break;
			case FAILURE_NO_RESULTS:
				name = "FAILURE_NO_RESULTS";
				break;
			case FAILURE_UNKNOWN:
				name = "FAILURE_UNKNOWN";
				break;
			case FAILURE_USERNAME_TAKEN:
				name = "FAILURE_USERNAME_TAKEN";
				break;
			case BULK_CONTACT_NONE_FOUND:
				name = "BULK_CONTACT_NONE_FOUND";
				break;
			case FAILURE_DUPLICATE_NAME:
				name = "FAILURE_DUPLICATE_NAME";
				break;
			default:
				name = "UNKNOWN";
		}
		return name;
	}

}
