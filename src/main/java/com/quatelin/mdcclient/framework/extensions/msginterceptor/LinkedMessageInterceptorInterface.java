/*
 * Declares paired setters and getters for one receiver and one sender, so an implementer's links
 * can be read and replaced.
 */
package com.quatelin.mdcclient.framework.extensions.msginterceptor;

public interface LinkedMessageInterceptorInterface {
	public void setReceiver(ReceiveFromRMGateInterface receiver);
	public void setSender(SendToRMGateInterface sender);
	
	public ReceiveFromRMGateInterface getReceiver();
	public SendToRMGateInterface getSender();
	
}
