package com.quatelin.mdcclient.framework.extensions.msginterceptor;

import com.quatelin.mdcclient.framework.extensions.ExtensionMangerInterface;
import com.quatelin.mdcclient.framework.extensions.ExtensionObjectException;
import com.quatelin.mdcclient.framework.extensions.ExtensionObjectInterface;

//
// SERVICES:	Base class for extensions that intercept inbound and outbound
//				data messages of the client comm stack.
//
//				Threadsafety of sending and receiving messages inside an
//				interceptor rests with the interceptor.

public abstract class AbstractMessageInterceptor implements SendToRMGateInterface, ReceiveFromRMGateInterface,
		ExtensionObjectInterface {

	/*
	 * The default constructor is not allowed and always throws.
	 */
	public AbstractMessageInterceptor() throws Error {
		// Any subclass constructor without an explicit super(...) call with arguments runs this
		// constructor and fails at construction time, so every interceptor must call the
		// four-argument constructor.
		throw new Error("Default constructor not allowed for MessageInterceptor.");
	}

	/********************************************************************************
	 * constructor - takes the next receiver and sender in the chain, the extension manager and the extension path
	 */
	public AbstractMessageInterceptor(ReceiveFromRMGateInterface ibMsgToNextInterceptor,
			SendToRMGateInterface obMsgToNextInterceptor, ExtensionMangerInterface extensionManager,
			String externalStorageHomeDir) {
	}

	/********************************************************************************
	 * Receive will be called to get the next inbound message.
	 * 
	 * @throws ExtensionObjectException 
	 */
	@Override
	public abstract byte[] receive() throws ExtensionObjectException;

	/********************************************************************************
	 * send will be called to send a message out to RMGate
	 * 
	 * @throws ExtensionObjectException 
	 */
	@Override
	public abstract int send(byte[] outbuf) throws ExtensionObjectException;
}
