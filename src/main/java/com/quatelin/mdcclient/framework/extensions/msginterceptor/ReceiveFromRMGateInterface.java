package com.quatelin.mdcclient.framework.extensions.msginterceptor;

import com.quatelin.mdcclient.framework.extensions.ExtensionObjectException;

/**
 * Implemented by interceptors and by the inbound message manager, so any of them can supply
 * inbound messages.
 */
public interface ReceiveFromRMGateInterface {

	/**
	 * Blocking call that gets the next incoming message
	 * @return Byte array of incoming message. 
	 * @throws ExtensionObjectException
	 */
	public byte[] receive() throws ExtensionObjectException;
	
}
