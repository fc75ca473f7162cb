package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.platform.Network;

/**
 * Sends signaling packets on behalf of the call layer. A null channel selects the current primary
 * signaling channel. The caller keeps ownership of the packet and frees it afterwards.
 */
public interface PacketSink {
    boolean deliver(SignalingChannel channel, Network.Packet packet, int index);
}
