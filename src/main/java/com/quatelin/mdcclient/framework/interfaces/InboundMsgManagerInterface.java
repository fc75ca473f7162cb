/*
 * Declares one setter through which a receiver object is handed to an implementing inbound
 * manager.
 */
package com.quatelin.mdcclient.framework.interfaces;

import com.quatelin.mdcclient.framework.extensions.msginterceptor.ReceiveFromRMGateInterface;

public interface InboundMsgManagerInterface {

	public void setInboundMessageInterceptor(ReceiveFromRMGateInterface ibMsgInterceptor);
}
