package com.quatelin.mdcclient.framework;

import com.quatelin.mdcclient.protocol.sections.HeaderInfo;

/**
 * The header is passed alongside the payload rather than inside data.
 */
public interface OutboundSenderInterface {
    /**
     * @param  data byte[] of the message to be sent.
     * @param header Header of the message to be sent.
     */
    void sendMessage(byte[] data, HeaderInfo header);
}
