/*
 * Codes 0 to 7 for the kinds of messaging transaction, with getName and parseString converting
 * between a code and its name.
 */
package com.milalia.eptt.core.common;

public final class MessagingTransactionType {
	
	public static final  int GET_MESSAGE_LIST = 0;
	public static final  int GET_MESSAGE = 1;
	public static final  int SEND_MESSAGE = 2;
	public static final  int STATUS_MESSAGE = 3;
	public static final  int MARK_ALL_AS_READ = 4;
	public static final  int DELETE_ALL = 5;
	public static final  int GET_STATUS_LIST = 6;
	public static final  int GET_MESSAGE_STATE = 7;
	
	
	public static final String getName(int transactionType)
	{
		switch(transactionType)
		{
		case GET_MESSAGE_LIST:
			return "GET_MESSAGE_LIST";
		case GET_MESSAGE:
			return "GET_MESSAGE";
		case SEND_MESSAGE:
			return "SEND_MESSAGE";
		case STATUS_MESSAGE:
			return "STATUS_MESSAGE";
		case MARK_ALL_AS_READ:
			return "MARK_ALL_AS_READ";
		case DELETE_ALL:
			return "DELETE_ALL";
		case GET_STATUS_LIST:
			return "GET_STATUS_LIST";
		case GET_MESSAGE_STATE:
			return "GET_MESSAGE_STATE";
		// Any code outside 0 to 7 prints as "UNKNOWN", which parseString turns into -1.
		default:
			return "UNKNOWN";
		}
		
	}
	
	public static final int parseString(final String transactionType)
	{
		// Names must match exactly, case included; anything else gives -1, and null throws
		// NullPointerException because a String switch dereferences its argument.
		switch(transactionType)
		{
		case "GET_MESSAGE_LIST":
			return GET_MESSAGE_LIST;
		case "GET_MESSAGE":
			return GET_MESSAGE;
		case "SEND_MESSAGE":
			return SEND_MESSAGE;
		case "STATUS_MESSAGE":
			return STATUS_MESSAGE;
		case "MARK_ALL_AS_READ":
			return MARK_ALL_AS_READ;
		case "DELETE_ALL":
			return DELETE_ALL;
		case "GET_STATUS_LIST":
			return GET_STATUS_LIST;
		case "GET_MESSAGE_STATE":
			return GET_MESSAGE_STATE;
		default:
			break;
		}
		return -1;
	}

}
