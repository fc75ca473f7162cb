package com.quatelin.mdcclient.lib.interfaces;

public interface ListenOthers
{
	/**	Used to listen for a return value from added parameters for RMMobileFareCollectorActivity,
		all using the same key.
		RMMobile.statusCode = payment check success or error.
		values defined below.
	*/
	String STATUS_CODE				=  "RMMobile.statusCode";
	String COUPON_SUBFARE_INFO		=  "RMMobile.coupons";
	String MULTIFARE_INFO			=  "RMMobile.fares";
	
	/**
	 * Key names with and without the "RMMobile." prefix both occur, so keys must be matched
	 * exactly.
	 */
	String FARES					=  "RMMobile.paidValue";
	String FARE_COLLECTED			=  "FareAmountCollected";
	
	int NO_MATCH             = 0;
	/**
	 * Success is 80200 and failures fall in the 805xx range. NO_MATCH (0) sits outside both.
	 */
	int RETURN_SUCCESS		 = 80200;
	int RETURN_FAILURE		 = 80500;
	int RETURN_NETWORK_FAILURE		 = 80501;
	int RETURN_SERVICE_UNAVAILABLE   = 80502;          
	int RETURN_MEDIA_FAILURE         = 80503;		
	int RETURN_INSUFFICIENT_BALANCE  = 80504;		
	int RETURN_PAYMENT_REFUSAL       = 80505;        
	int RETURN_PROFILE_MISSING       = 80506;	
}
