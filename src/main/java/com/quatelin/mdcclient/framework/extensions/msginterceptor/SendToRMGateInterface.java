/*
 * One outbound call: send a byte buffer and get an int back, or an ExtensionObjectException.
 */
package com.quatelin.mdcclient.framework.extensions.msginterceptor;

import com.quatelin.mdcclient.framework.extensions.ExtensionObjectException;

public interface SendToRMGateInterface {
	public int send(byte[] outbuf) throws ExtensionObjectException;
}
