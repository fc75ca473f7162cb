/*
 * Result codes for messaging requests, 0 to 5 plus 100 and 101, with getName and parseString
 * converting between a code and its name.
 */
package com.milalia.eptt.core.common;

public final class MessagingResult {

	public static final int SUCCESS = 0;
	public static final int AUTHENTICATION_FAILURE = 1;
	public static final int COMMAND_FAILURE = 2;
	public static final int INVALID_PARAMS = 3;
	public static final int INVALID_MID = 4;
	public static final int INVALID_FEATURE = 5;
	
	public static final int BAD_RESPONSE = 100;
	public static final int UNKNOWN_FAILURE = 101;
	
	public static final String getName(int result)
	{
		switch(result)
		{
		case SUCCESS:
			return "SUCCESS";
		case AUTHENTICATION_FAILURE:
			return "AUTHENTICATION_FAILURE";
		case COMMAND_FAILURE:
			return "COMMAND_FAILURE";
		case INVALID_PARAMS:
			return "INVALID_PARAMS";
		case INVALID_MID:
			return "INVALID_MID";
		case INVALID_FEATURE:
			return "INVALID_FEATURE";
		case BAD_RESPONSE:
			return "BAD_RESPONSE";
		case UNKNOWN_FAILURE:
			return "UNKNOWN_FAILURE";
		// Any other code, e.g. 6 or -1, prints as "UNKNOWN", which parseString maps to -1.
		default:
			return "UNKNOWN";
		}
		
	}
	
	public static final int parseString(final String result)
	{
		// Exact, case-sensitive match; an unknown name gives -1, and a null name throws
		// NullPointerException from the String switch.
		switch(result)
		{
		case "SUCCESS":
			return SUCCESS;
		case "AUTHENTICATION_FAILURE":
			return AUTHENTICATION_FAILURE;
		case "COMMAND_FAILURE":
			return COMMAND_FAILURE;
		case "INVALID_PARAMS":
			return INVALID_PARAMS;
		case "INVALID_MID":
			return INVALID_MID;
		case "INVALID_FEATURE":
			return INVALID_FEATURE;
		case "BAD_RESPONSE":
			return BAD_RESPONSE;
		case "UNKNOWN_FAILURE":
			return UNKNOWN_FAILURE;
		default:
			break;
		}
		return -1;
	}

}
