/*
 * Callback contract for receiving raw inbound message bytes and handler notifications.
 */
package com.quatelin.mdcclient.framework;

public interface InboundListenerInterface {

    void receiveMessage(byte[] msg);

    void notifyHandler(String msg);
}
