/*
 * Checked exception FareInfo raises when the CRC32 stored in a decoded capsule differs from the
 * one computed over its preceding bytes.
 */
package com.quatelin.mdcclient.lib.utils.portal.fare;

public class FareInfoChecksumMismatchException extends Exception {
	private static final long serialVersionUID = 4535683683385736459L;

	public FareInfoChecksumMismatchException() { }

    public FareInfoChecksumMismatchException(String info) {
        super(info);
    }
    
    public FareInfoChecksumMismatchException(Throwable e) {
    	super(e);
    }
    
    public FareInfoChecksumMismatchException(String info, Throwable e) {
        super(info, e);
    }

	/**
	 * Passes only the cause upward; the message and both flags are not used.
	 */
	public FareInfoChecksumMismatchException(String info, Throwable e,
			boolean enableSuppression, boolean writableStackTrace){ 
		super( e );
	} // end Constructor
}
