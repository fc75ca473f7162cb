/*
 * Checked exception FareInfo raises for a capsule of wrong length or version, and for a null date
 * or a serial number not exactly two chars.
 */
package com.quatelin.mdcclient.lib.utils.portal.fare;

public class FareInfoInvalidFormatException extends Exception {
	private static final long serialVersionUID = 4535683683385736459L;

	public FareInfoInvalidFormatException() { }

    public FareInfoInvalidFormatException(String info) {
        super(info);
    }
    
    public FareInfoInvalidFormatException(Throwable e) {
    	super(e);
    }
    
    public FareInfoInvalidFormatException(String info, Throwable e) {
        super(info, e);
    }

	/**
	 * Keeps only the cause; the message and flags are dropped.
	 */
	public FareInfoInvalidFormatException(String info, Throwable e,
			boolean enableSuppression, boolean writableStackTrace){ 
		super( e );
	} // end Constructor
}
