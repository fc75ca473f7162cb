/*
 * Declares one setter through which a sender object is handed to an implementing outbound manager.
 */
package com.quatelin.mdcclient.framework.interfaces;

import com.quatelin.mdcclient.framework.extensions.msginterceptor.SendToRMGateInterface;

public interface OutboundMsgManagerInterface {

	public void setOutboundMessageInterceptor(SendToRMGateInterface obMsgInterceptor);
}
