package com.quatelin.mdcclient.framework.extensions.msginterceptor;

/**
 * Adds unblockReceive so a caller can release a thread that is waiting in receive.
 */
public interface ReceiveFromRMGateInterface2 extends ReceiveFromRMGateInterface
{
	
	/**
	 * Unblocks any threads blocked inside receive and
	 * delivers an empty string.
	 */
	public int unblockReceive();
}
