/*
 * Runs one session's TCP signaling connection. connect opens a socket whose listener callbacks are
 * wrapped in queued events, and the events are handled later through the event queue. Handling
 * them moves the state from CONNECTING to CONNECTED on socket status 0, and setRegistered moves it
 * to REGISTERED; a socket error moves it back to DISCONNECTED and notifies the SessionCallback.
 * Each event remembers its socket, so events from a socket that has since been replaced or closed
 * are dropped. transmit can HMAC-sign outgoing packets through VoicePrivacy, and verifySignatures
 * walks a received packet's IEs to check its HMAC or DSA signature.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Network.Packet;
import com.milalia.eptt.core.platform.Network.Socket;
import com.milalia.eptt.core.platform.Network.TcpSocket;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Date;

/**
 * Signaling channel for the server protocol.
 **/
public final class SignalingChannel {

    /**
     * The event handlers call these methods without a null check, so setListener must be called
     * before the socket can deliver any event.
     */
    public interface SessionCallback {
        void onConnected();
        void onDisconnected();
        void onPacket(Packet packet);
    }

    /**
     * Only connect, StatusEvent, setRegistered, ErrorEvent and disconnect change this state.
     * Incoming packets are accepted only in CONNECTED or REGISTERED.
     */
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        REGISTERED;
    }

    private EventQueue eventQueue;
    private Network network;
    private VoicePrivacy voicePrivacy;

    /**
     * Identifies this channel in logs and selects the session's keys when VoicePrivacy signs or
     * verifies.
     */
    private int sessionIndex;

    /**
     * Replaced on each connect and cleared by disconnect. Queued events compare against it to find
     * out whether they are stale.
     */
    private TcpSocket socket = null;
    private SocketListener socketListener = new SocketListener();
    private SessionCallback listener = null;

    /**
     * Cleared on a socket error and on disconnect, so after a reconnect setSigning must be called
     * again.
     */
    private boolean signing = false;
    /**
     * Updated both when a packet is received and when one is sent successfully. Stays null until
     * the first such activity.
     */
    private Date lastActivity = null;
    /**
     * Set in connect, before the socket is created, and used only to tag log lines with the server
     * address.
     */
    private String serverHex = null;

    private SignalingChannel.ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Handles a socket error on the event queue. If the error still belongs to the current socket,
     * it drops the channel to DISCONNECTED, turns off signing and tells the listener. The socket
     * itself is not closed or freed here.
     */
    final class ErrorEvent extends EventQueue.QueuedEvent {

        private SignalingChannel owner;
        private TcpSocket socket;
        private int errorCode;
        private String errorText;

        public ErrorEvent(TcpSocket socket, int errorCode, String errorText) {
            owner = SignalingChannel.this;
            this.socket = socket;
            this.errorCode = errorCode;
            this.errorText = errorText;
        }

        @Override
        public final void process() {
            // The error may come from a socket that connect or disconnect has already replaced.
            // Such an error must not tear down the newer connection.
            if (owner.socket != socket) {
                Debug.debug2(Debug.DEBUG, "SC[", owner.sessionIndex, "]: TCP Socket mismatch. Drop error event.");
                return;
            }
            Debug.debug5(Debug.ERROR, "SC[", owner.sessionIndex, "-" + serverHex + "]: TCP socket error: ", Integer.toString(errorCode), ": ", errorText);
            owner.state = ConnectionState.DISCONNECTED;
            owner.signing = false;

            // This is the only place the listener hears of a disconnect; calling disconnect() does
            // not notify it.
            owner.listener.onDisconnected();
        }
    }

    /**
     * Delivers a received packet to the listener once it passes the socket and state checks. Every
     * packet that is rejected is returned to the network pool.
     */
    final class PacketEvent extends EventQueue.QueuedEvent {

        private SignalingChannel owner;
        private TcpSocket socket;
        private Packet packet;

        public PacketEvent(TcpSocket socket, Packet packet) {
            owner = SignalingChannel.this;
            this.socket = socket;
            this.packet = packet;
        }

        @Override
        public final void process() {
            if (owner.socket != socket) {
                Debug.debug2(Debug.DEBUG, "SC[", owner.sessionIndex, "]: TCP Socket mismatch. Drop packet event.");
                // A dropped packet is freed here because no one else will ever receive it.
                network.freePacket(packet);
                return;
            }
            if (state != ConnectionState.CONNECTED &&
                    state != ConnectionState.REGISTERED) {
                Debug.debug3(Debug.WARN, "SC[", owner.sessionIndex, "-" + serverHex + "]: Drop packet in state=", state);
                network.freePacket(packet);
                return;
            }

            // The first two bytes are the message type and the version; they are read only for the
            // log line.
            byte msgType = packet.data[0];
            byte version = packet.data[1];
            String name = "UNKNOWN";
            // byte is signed, so a type of 128 or more reads as negative and, like 0 or 58 and
            // above, is logged as UNKNOWN.
            if (msgType > 0 && msgType < 58) {
                name = EpttProtocol.messageName(msgType);
            }
            Debug.debug9(Debug.STATE, "SC[", owner.sessionIndex, "-" + serverHex + "] RX SIG: ", name, "(", Integer.toString(msgType), "): ", Integer.toString(version), ": ", Integer.toString(packet.pktNum));

            lastActivity = new Date();
            // The accepted packet is not freed here; it goes to the listener as is.
            owner.listener.onPacket(packet);
        }
    }

    /**
     * Acts only on status 0, which marks the connection as complete. Any other status is ignored.
     */
    final class StatusEvent extends EventQueue.QueuedEvent {

        private SignalingChannel owner;
        private TcpSocket socket;
        private int status;

        public StatusEvent(TcpSocket socket, int status) {
            owner = SignalingChannel.this;
            this.socket = socket;
            this.status = status;
        }

        @Override
        public final void process() {
            if (owner.socket != socket) {
                Debug.debug2(Debug.DEBUG, "SC[", owner.sessionIndex, "]: TCP Socket mismatch. Drop status event.");
                return;
            }
            // status 0: socket connected
            if (status == 0) {
                Debug.debug2(Debug.DEBUG, "SC[", owner.sessionIndex, "-" + serverHex + "]: TCP Socket Connected");
                // This is what moves the channel from CONNECTING to CONNECTED, after which
                // incoming packets are accepted.
                state = ConnectionState.CONNECTED;
                owner.listener.onConnected();
            }
        }
    }

    /**
     * Turns each socket callback into an event on the event queue, so that every state change and
     * listener call happens when the queue processes it.
     */
    final class SocketListener implements Socket.Listener {

        private SignalingChannel owner;

        private SocketListener() {
            owner = SignalingChannel.this;
        }

        @Override
        public final void asyncStatusInd(int status) {
            // owner.socket is read when the event is created. That snapshot is what process()
            // later compares against to spot a stale socket.
            owner.eventQueue.enqueue(owner.new StatusEvent(owner.socket, status));
        }

        @Override
        public final void packetInd(Packet pkt) {
            owner.eventQueue.enqueue(owner.new PacketEvent(owner.socket, pkt));
        }

        @Override
        public final void error(int errorCode, String errorText) {
            owner.eventQueue.enqueue(owner.new ErrorEvent(owner.socket, errorCode, errorText));
        }
    }

    /**
     * Create a new signaling channel.
     *
     * @param sessionIndex Session index
     * @param eventQueue main EventQueue
     * @param network Network interface
     * @param voicePrivacy Voice privacy used to sign and verify packets
     */
    public SignalingChannel(int sessionIndex, EventQueue eventQueue, Network network, VoicePrivacy voicePrivacy) {
        this.eventQueue = eventQueue;
        this.network = network;
        this.voicePrivacy = voicePrivacy;
        this.sessionIndex = sessionIndex;
    }

    /** Get the current signaling channel connected state. */
    public SignalingChannel.ConnectionState getState() {
        return state;
    }

    /** Set the signaling channel listener */
    public void setListener(SignalingChannel.SessionCallback listener) {
        this.listener = listener;
    }

    /**
     * Set signaling channel signing.
     * If false, transmit does not sign packets on this channel.
     **/
    public void setSigning(boolean signing) {
        this.signing = signing;
    }

    /** Connect the signaling channel to the server */
    public boolean connect(int protoOption, byte[] serverAddr, int serverPort) {
        // Set first, so every failed path below leaves the channel DISCONNECTED.
        state = ConnectionState.DISCONNECTED;

        if (serverAddr == null) {
            Debug.debug2(Debug.ERROR, "SC[", sessionIndex, "]: server address null");
            return false;
        }
        serverHex = Helpers.toHexString(serverAddr);

        // The old socket is closed and freed, but the field is overwritten just below. Events
        // already queued from it will see a mismatch and be dropped.
        if (socket != null) {
            Debug.debug2(Debug.ERROR, "SC[", sessionIndex, "]: Old TCP socket still around. Cleaning up");
            socket.close();
            network.freeTcpSocket(socket);
        }
        socket = network.createTcpSocket();
        if (socket == null) {
            return false;
        }

        socket.registerListener(socketListener);
        // true only means the connect has started; the state stays CONNECTING until a status event
        // with value 0 arrives.
        if (socket.connect(protoOption, serverAddr, serverPort, 6)) {
            state = ConnectionState.CONNECTING;
            return true;
        }
        else {
            // The socket that failed to connect is released and the field cleared, so
            // getServerAddress and getPort report no connection.
            socket.close();
            network.freeTcpSocket(socket);
            socket = null;
            return false;
        }
    }

    /** Transmit signaling messages on the signaling channel */
    public boolean transmit(Packet packet) {
        // Masking with 0xFF reads the type and version as 0 to 255. PacketEvent, by contrast, uses
        // the signed byte.
        int msgType = (packet.data[0] & 0xFF);
        int version = (packet.data[1] & 0xFF);
        String name = EpttProtocol.messageName(msgType);

        Debug.debug9(Debug.STATE, "SC[", sessionIndex, "-" + serverHex + "]: TX SIG ", name, "(", msgType, ") len=",
                packet.len, ", seq=", version);

        if (signing) {
            Debug.debug3(Debug.DEBUG, "SC[", sessionIndex, "]: Sign packet ", packet.pktNum);
            if (packet.signed) {
                Debug.debug2(Debug.DEBUG, "SC[", sessionIndex, "]: Re-signing");
                // Removes 30 bytes from the length, the size of one HMAC signature IE as
                // verifySignatures reads it (length 1, type 1, key id 4, MAC 24). This happens
                // before signing again, so a packet sent a second time is not signed on top of its
                // earlier signature.
                packet.len -= 30;
            }
            voicePrivacy.signSignalingPacketHmac(sessionIndex, packet);
            packet.signed = true;
        }

        // Returns false without sending when there is no socket. lastActivity changes only when
        // the send succeeds.
        if (socket != null && socket.sendPacket(packet)) {
            lastActivity = new Date();
            return true;
        }
        return false;
    }

    /** Return the last activity date for the signaling channel */
    public Date getLastActivity() {
        return lastActivity;
    }

    /** Inform the signaling channel whether it is registered or not */
    public void setRegistered(boolean registered) {
        // true sets REGISTERED whatever the current state. false only steps REGISTERED back to
        // CONNECTED; any other state is left as it is.
        if (registered) {
            state = ConnectionState.REGISTERED;
        }
        else if (state == ConnectionState.REGISTERED) {
            state = ConnectionState.CONNECTED;
        }
    }

    /**
     * Walk the IEs of the packet and verify the signatures found in it.
     **/
    public boolean verifySignatures(Packet packet) {

        // Holds the result of the last signature IE checked, so a later signature IE overrides an
        // earlier one. A packet with no signature IE returns false.
        boolean success = false;

        // The walk moves packet.loc. Every exit puts it back, so the caller can read the packet
        // from the same position afterwards.
        int savedLoc = packet.loc;
        try {
            while (packet.room()) {

                int ieLen = packet.unpack8();

                // With length 0 the skip below would move loc back one byte and the walk would
                // never end. This return restores loc before leaving.
                if (ieLen == 0) {
                    Debug.debug2(Debug.WARN, "SC[", sessionIndex, "]: Invalid IE length 0");
                    packet.loc = savedLoc;
                    return false;
                }

                int ieType = packet.unpack8();
                // Two bytes, the length and the type, have just been read, so this is the offset
                // of the IE's own length byte. It is passed to the verifier to mark where the
                // signature IE starts.
                int ieStartPos = packet.loc - 2;

                switch (ieType) {
                    case Protocol.PROTOCOL_IE_HMAC_SIGNATURE: {
                        Debug.debug2(Debug.DEBUG, "SC[", sessionIndex, "]: Found HMAC Sig");
                        // The HMAC IE body is a 4-byte key id followed by a 24-byte MAC; no skip
                        // by ieLen is done in this case.
                        int sigKeyId = packet.unpack32();
                        byte[] mac = packet.unpackData(24);
                        success = voicePrivacy.verifySignalingHmacSignature(sessionIndex, packet, ieStartPos, sigKeyId, mac);
                        break;
                    }
                    // The DSA IE body is read as a 16-byte reserved field and two 48-byte values,
                    // r and s, which is 112 bytes in all.
                    case Protocol.PROTOCOL_IE_DSA_SIGNATURE: {
                        Debug.debug2(Debug.DEBUG, "SC[", sessionIndex, "]: Found DSA Sig");
                        byte[] reserved = packet.unpackData(16);
                        byte[] r = packet.unpackData(48);
                        byte[] s = packet.unpackData(48);
                        success = voicePrivacy.verifyDsaSignature(packet, ieStartPos, reserved, r, s);
                        break;
                    }
                    // A big IE replaces the one-byte length with a 16-bit length, followed by its
                    // own type byte. Both are read here before falling into the generic skip.
                    case Protocol.PROTOCOL_IE_NEXT_IE_BIG: {
                        ieLen = packet.unpack16();
                        int bigIeType = packet.unpack8();
                        // fall through to General IE handler
                        Debug.debug3(Debug.DEBUG, "SC[", sessionIndex, "]: Skip Big IE ", Integer.toString(bigIeType));
                    }
                    default:
                        // The length counts the type byte that has already been read, so one is
                        // subtracted before skipping. For example, ieLen 5 skips the 4 remaining
                        // body bytes.
                        ieLen--;
                        packet.loc += ieLen;
                        break;
                }
            }
        }
        catch (IndexOutOfBoundsException ioob) {
            // A truncated IE ends the walk. success keeps whatever the signature IEs read so far
            // produced.
            Debug.exception(ioob);
        }
        packet.loc = savedLoc;

        if (!success) {
            Debug.debug2(Debug.WARN, "SC[", sessionIndex, "-" + serverHex + "]: Signature failed");
        }

        return success;
    }

    /**
     * Disconnect the signaling channel from the server.
     **/
    public void disconnect() {
        // Clears the state and signing, and releases the socket, without any listener callback.
        // Events still queued from the old socket are dropped by their socket check.
        state = ConnectionState.DISCONNECTED;
        signing = false;
        if (socket != null) {
            socket.close();
            network.freeTcpSocket(socket);
            socket = null;
        }
    }

    /**
     * Return the IP address of the server.
     * Null if no server connection has been started.
     **/
    public byte[] getServerAddress() {
        if (socket != null) {
            return socket.getIpAddress();
        }
        else {
            return null;
        }
    }

    /**
     * Return the Port of the server.
     * 0 if no server connection has been started.
     **/
    public int getPort() {
        if (socket != null) {
            return socket.getPort();
        }
        else {
            return 0;
        }
    }
}
