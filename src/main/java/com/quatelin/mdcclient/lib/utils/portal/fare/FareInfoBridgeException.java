/*
 * Checked exception that FareInfo throws when encrypting a capsule throws or yields null, carrying
 * the cause when there is one.
 */
package com.quatelin.mdcclient.lib.utils.portal.fare;

public class FareInfoBridgeException extends Exception {
	private static final long serialVersionUID = 4535683683385736459L;

	public FareInfoBridgeException() { }

    public FareInfoBridgeException(String info) {
        super(info);
    }
    
    public FareInfoBridgeException(Throwable e) {
    	super(e);
    }
    
    public FareInfoBridgeException(String info, Throwable e) {
        super(info, e);
    }

	/**
	 * Only the cause reaches the superclass; the message and both flags go unused.
	 */
	public FareInfoBridgeException(String info, Throwable e,
			boolean enableSuppression, boolean writableStackTrace){ 
		super( e );
	} // end Constructor
}
