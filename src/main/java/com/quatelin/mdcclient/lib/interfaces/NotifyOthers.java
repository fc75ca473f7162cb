/*
 * OK_RESULT -1 and CANCELED_RESULT 0 match Android's Activity.RESULT_OK and RESULT_CANCELED; the
 * request codes 1 to 512 are each a distinct power of two.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface NotifyOthers
{
	int CANCELED_RESULT             = 0;
	int OK_RESULT                   = -1;

	int RMPAY						= 1;
	
	int MANIFEST_RESEND_DATA		= 2;
	int FARE_DATA					= 32;
	int MANIFEST_UPDATE_DATA		= 16;
	int GROUP_FARE_DATA				= 256;
	int INIT_HHV					= 512;
	int LOGIN_DATA					= 64;
	int LOGOFF_DATA					= 128;
}
