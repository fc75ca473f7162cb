/*
 * A no-argument callback signalling that a response has been received.
 */
package com.quatelin.mdcclient.lib.interfaces;

public interface ResponseListener
{
	public void onResponseReceived();
}
