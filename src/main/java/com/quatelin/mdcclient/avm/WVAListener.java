package com.quatelin.mdcclient.avm;

/**
 * Interface for WVA transition callbacks
 */

public interface WVAListener {

	/**
	 * Tells listener that the odometer has changed
	 */
	public void onOdometerChange();
	
	
}
