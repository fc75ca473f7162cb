package com.milalia.eptt.core.media;

import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.protocol.SignatureData;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;

import java.util.Vector;

/**
 * The media path of one call: a UDP socket to the endpoint named in the call's Data-Desc IE, over
 * which both the per-call data protocol (floor messages, see FloorControl) and the voice blobs run.
 *
 * Datagram layout (all numbers big-endian):
 * <ul>
 * <li>data protocol message: {@code DATA_PROTOCOL_VERSION (0x80), msg id, join id (16), seq (8), body};
 *     with voice privacy a signature extension {@code 29, 11, seq (32), HMAC (24)} follows.</li>
 * <li>voice: {@code 0x00, join id (16), blob seq (16), blob length (8), blob [+ cipher padding]};
 *     with voice privacy the blob is encrypted with the call key.</li>
 * </ul>
 * Data-Desc IE: {@code data[0..length)} is the endpoint address (4 bytes IPv4, 16 bytes IPv6),
 * {@code offset} its UDP port; the 62-byte form adds the call nonce ({@code iv}) and the call key
 * ({@code mac}), which turn voice privacy on for the call.
 *
 * Socket callbacks and recorder callbacks come on their own threads; they only queue work on the
 * event queue, so all state changes happen on the queue thread.
 */
public class MediaSession implements Voice.Observer {

    /** Nothing is recorded. */
    public static final int MODE_IDLE = 0;
    /** Floor granted: waiting for the recorder's first blob. */
    public static final int MODE_RECORD_PENDING = 1;
    /** Blobs are being sent. */
    public static final int MODE_RECORDING = 2;
    /** Recording stopped: blobs still in flight are sent until the recorder reports completion. */
    public static final int MODE_RECORD_FLUSH = 3;
    /** Received blobs are played. */
    public static final int MODE_PLAYBACK = 5;

    public static final int VOICE_PACKET = 0x00;

    /** Results of configure. */
    public static final int CONFIGURE_OK = 0;
    public static final int CONFIGURE_NO_ENDPOINT = 1;
    public static final int CONFIGURE_KEY_REJECTED = 2;

    /** Size of the signature extension signSodPacketHmac appends: len, type, seq32, HMAC. */
    private static final int SOD_SIGNATURE_LEN = 2 + 4 + Protocol.HMAC_SIGNATURE_SIZE_BYTES;

    /** Holes larger than this are not concealed blob by blob. */
    private static final int MAX_HOLE_FILL = 5;

    /** Gets the data protocol messages of this call on the queue thread. */
    public interface DataListener {
        void onDataMessage(Network.Packet packet);

        /** The media path failed; crypto tells whether voice privacy was the cause. */
        void onMediaError(boolean crypto, String message);
    }

    private final int index;
    private final EventQueue eventQueue;
    private final Network network;
    private final Voice voice;
    private final VoicePrivacy voicePrivacy;

    private DataListener dataListener;
    private Network.UdpSocket socket;
    private int joinId = -1;
    private boolean voicePrivacyEnabled;
    private int mode = MODE_IDLE;
    private boolean playing;
    private int txSeq;
    private int expectedRxSeq = -1;
    private final Vector pendingBlobs = new Vector();
    private int sentBlobs;
    private int receivedBlobs;
    private int filledHoles;

    public MediaSession(final int index, final EventQueue eventQueue, final Network network,
                        final Voice voice, final VoicePrivacy voicePrivacy) {
        this.index = index;
        this.eventQueue = eventQueue;
        this.network = network;
        this.voice = voice;
        this.voicePrivacy = voicePrivacy;
    }

    public void setDataListener(final DataListener listener) {
        dataListener = listener;
    }

    /**
     * Opens the media path for a call from its Data-Desc IE. An earlier path is closed first.
     * Returns CONFIGURE_OK, CONFIGURE_NO_ENDPOINT (no usable endpoint, no socket) or
     * CONFIGURE_KEY_REJECTED (voice privacy refused the call key).
     */
    public int configure(final SignatureData dataDesc, final int joinIdIn) {
        close();
        joinId = joinIdIn;
        if (dataDesc == null || dataDesc.data == null
                || (dataDesc.length != 4 && dataDesc.length != 16)) {
            Debug.debug2(Debug.WARN, "MS[", index, "]: no media endpoint in data desc");
            return CONFIGURE_NO_ENDPOINT;
        }
        byte[] address = new byte[dataDesc.length];
        System.arraycopy(dataDesc.data, 0, address, 0, dataDesc.length);
        int ipType = dataDesc.length == 4 ? Network.IpAddressType.IPv4 : Network.IpAddressType.IPv6;

        voicePrivacyEnabled = false;
        if (voicePrivacy != null && dataDesc.iv != null && dataDesc.mac != null) {
            try {
                voicePrivacy.setKey(index, dataDesc.mac, dataDesc.iv);
                voicePrivacyEnabled = true;
            } catch (KeyInvalidException e) {
                Debug.debug2(Debug.WARN, "MS[", index, "]: call key rejected");
                Debug.exception(e);
                return CONFIGURE_KEY_REJECTED;
            }
        }

        socket = network.createUdpSocket();
        if (socket == null) {
            Debug.debug2(Debug.WARN, "MS[", index, "]: no udp socket");
            return CONFIGURE_NO_ENDPOINT;
        }
        socket.registerListener(new SocketListener(socket));
        // The platform socket takes its worker threads' priority in the last argument.
        if (!socket.connect(ipType, address, dataDesc.offset, Thread.MAX_PRIORITY)) {
            network.freeUdpSocket(socket);
            socket = null;
            return CONFIGURE_NO_ENDPOINT;
        }
        Debug.debug4(Debug.DEBUG, "MS[", index, "]: media path to port ", dataDesc.offset,
                voicePrivacyEnabled ? " (private)" : "");
        return CONFIGURE_OK;
    }

    /** Closes the media path; the session can be configured again for the next call. */
    public void close() {
        stopDataProtocol();
        playing = false;
        if (socket != null) {
            Debug.debug7(Debug.DEBUG, "MS[", index, "]: close, blobs sent=", sentBlobs, ", received=", receivedBlobs,
                    ", holes filled=", filledHoles);
            sentBlobs = 0;
            receivedBlobs = 0;
            filledHoles = 0;
            socket.close();
            network.freeUdpSocket(socket);
            socket = null;
        }
        voicePrivacyEnabled = false;
        joinId = -1;
        clear();
    }

    public boolean isVoicePrivacyEnabled() {
        return voicePrivacyEnabled;
    }

    /**
     * Sends a data protocol message built by the floor control. With voice privacy it is signed
     * first. The packet is consumed.
     */
    public boolean sendData(final Network.Packet packet) {
        if (socket == null) {
            network.freePacket(packet);
            return false;
        }
        if (voicePrivacyEnabled) {
            try {
                voicePrivacy.signSodPacketHmac(index, packet);
            } catch (KeyInvalidException e) {
                Debug.exception(e);
                network.freePacket(packet);
                return false;
            }
        }
        return socket.sendPacket(packet);
    }

    public int getMode() {
        return mode;
    }

    public void startRecord() {
        voice.registerObserver(index, this);
        pendingBlobs.removeAllElements();
        mode = MODE_RECORD_PENDING;
    }

    public void stopRecord() {
        if (mode == MODE_RECORD_PENDING || mode == MODE_RECORDING) {
            mode = MODE_RECORD_FLUSH;
        }
    }

    /** Stops sending voice at once; blobs not yet sent are dropped. */
    public void stopDataProtocol() {
        if (mode != MODE_PLAYBACK) {
            mode = MODE_IDLE;
        }
        pendingBlobs.removeAllElements();
    }

    public void startPlayback() {
        playing = true;
        expectedRxSeq = -1;
        mode = MODE_PLAYBACK;
    }

    public void stopPlayback() {
        playing = false;
        if (mode == MODE_PLAYBACK) {
            mode = MODE_IDLE;
        }
    }

    /** Forgets the burst in progress: sequence tracking and queued blobs. */
    public void clear() {
        expectedRxSeq = -1;
        pendingBlobs.removeAllElements();
        if (!playing && mode != MODE_RECORD_PENDING) {
            mode = MODE_IDLE;
        }
    }

    /*
     * Voice.Observer: called on the recorder thread.
     */

    @Override
    public void recordedVoiceBlob(final Voice.VoiceBlob blob) {
        synchronized (pendingBlobs) {
            pendingBlobs.addElement(blob);
        }
    }

    @Override
    public void voiceBlobBurstComplete() {
        eventQueue.enqueue(new SendBlobsEvent());
    }

    @Override
    public void recordComplete() {
        eventQueue.enqueue(new RecordCompleteEvent());
    }

    @Override
    public void error(final int errorId, final String context) {
        Debug.debug4(Debug.WARN, "MS[", index, "]: voice error ", errorId, context);
        if (errorId == Voice.Observer.Error.ERROR_RECORDER_STOPPED
                || errorId == Voice.Observer.Error.ERROR_RECORDER_UNAVAILABLE) {
            eventQueue.enqueue(new RecordCompleteEvent());
        }
    }

    private void sendPendingBlobs() {
        while (true) {
            Voice.VoiceBlob blob;
            synchronized (pendingBlobs) {
                if (pendingBlobs.isEmpty()) {
                    return;
                }
                blob = (Voice.VoiceBlob) pendingBlobs.firstElement();
                pendingBlobs.removeElementAt(0);
            }
            if (mode == MODE_RECORD_PENDING) {
                mode = MODE_RECORDING;
            }
            if ((mode == MODE_RECORDING || mode == MODE_RECORD_FLUSH) && socket != null) {
                sendBlob(blob);
            }
            voice.freeVoiceBlob(blob);
        }
    }

    private void sendBlob(final Voice.VoiceBlob blob) {
        int seq = txSeq;
        txSeq = (txSeq + 1) & 0xFFFF;
        if (voicePrivacyEnabled) {
            int rest = blob.length % Protocol.CIPHER_BLOCK_SIZE_BYTES;
            blob.padLength = rest == 0 ? 0 : Protocol.CIPHER_BLOCK_SIZE_BYTES - rest;
            for (int i = blob.length; i < blob.length + blob.padLength; i++) {
                blob.data[i] = 0;
            }
            try {
                voicePrivacy.encryptVoiceBlob(index, seq, blob);
            } catch (KeyInvalidException e) {
                Debug.exception(e);
                if (dataListener != null) {
                    dataListener.onMediaError(true, "voice encryption failed");
                }
                return;
            }
        } else {
            blob.padLength = 0;
        }
        Network.Packet p = network.allocatePacket();
        if (p == null) {
            return;
        }
        p.pack8(VOICE_PACKET);
        p.pack16(joinId);
        p.pack16(seq);
        p.pack8(blob.length);
        p.packData(blob.data, 0, blob.length + blob.padLength);
        if (socket.sendPacket(p)) {
            sentBlobs++;
        }
    }

    private void receive(final Network.Packet p) {
        if (p.len < 1) {
            network.freePacket(p);
            return;
        }
        int kind = p.data[0] & 0xFF;
        if (kind == Protocol.DATA_PROTOCOL_VERSION) {
            if (voicePrivacyEnabled && !verifySignature(p)) {
                Debug.debug2(Debug.WARN, "MS[", index, "]: data message signature check failed");
                network.freePacket(p);
                return;
            }
            if (dataListener != null) {
                dataListener.onDataMessage(p);
            }
            network.freePacket(p);
            return;
        }
        if (kind == VOICE_PACKET && p.len >= 6) {
            receiveVoice(p);
        }
        network.freePacket(p);
    }

    /** Checks and strips the signature extension at the end of a data protocol message. */
    private boolean verifySignature(final Network.Packet p) {
        int start = p.len - SOD_SIGNATURE_LEN;
        if (start < 5 || (p.data[start] & 0xFF) != SOD_SIGNATURE_LEN - 1
                || (p.data[start + 1] & 0xFF) != Protocol.DATA_PROTOCOL_MSG_HMAC_SIGNATURE) {
            return false;
        }
        p.loc = start + 2;
        int seq = p.unpack32();
        byte[] sig = p.unpackData(Protocol.HMAC_SIGNATURE_SIZE_BYTES);
        boolean ok;
        try {
            ok = voicePrivacy.verifySodHmacSignature(index, p, start, seq, sig);
        } catch (KeyInvalidException e) {
            Debug.exception(e);
            ok = false;
        }
        p.len = start;
        p.loc = 0;
        return ok;
    }

    private void receiveVoice(final Network.Packet p) {
        p.loc = 1;
        int rxJoinId = p.unpack16();
        int seq = p.unpack16();
        int length = p.unpack8();
        int dataLen = p.len - p.loc;
        if (!playing || rxJoinId != joinId || length > dataLen) {
            return;
        }
        if (expectedRxSeq >= 0) {
            int gap = (seq - expectedRxSeq) & 0xFFFF;
            if (gap >= 0x8000) {
                // late or repeated blob
                return;
            }
            for (int i = 0; i < gap && i < MAX_HOLE_FILL; i++) {
                voice.fillHole(index);
                filledHoles++;
            }
        }
        expectedRxSeq = (seq + 1) & 0xFFFF;

        Voice.VoiceBlob blob = voice.allocateVoiceBlob();
        if (blob == null) {
            return;
        }
        try {
            blob.unpack(p, dataLen);
        } catch (IndexOutOfBoundsException e) {
            Debug.debug3(Debug.WARN, "MS[", index, "]: voice blob too large: ", dataLen);
            voice.freeVoiceBlob(blob);
            return;
        }
        blob.length = length;
        blob.padLength = dataLen - length;
        if (voicePrivacyEnabled) {
            try {
                voicePrivacy.decryptVoiceBlob(index, seq, blob);
            } catch (KeyInvalidException e) {
                Debug.exception(e);
                voice.freeVoiceBlob(blob);
                return;
            }
        }
        receivedBlobs++;
        voice.playVoiceBlob(index, blob);
    }

    private final class SendBlobsEvent extends EventQueue.QueuedEvent {
        @Override
        public void process() {
            sendPendingBlobs();
        }
    }

    private final class RecordCompleteEvent extends EventQueue.QueuedEvent {
        @Override
        public void process() {
            sendPendingBlobs();
            if (mode != MODE_PLAYBACK) {
                mode = MODE_IDLE;
            }
        }
    }

    private final class PacketEvent extends EventQueue.QueuedEvent {
        private final Network.UdpSocket from;
        private final Network.Packet packet;

        PacketEvent(final Network.UdpSocket from, final Network.Packet packet) {
            this.from = from;
            this.packet = packet;
        }

        @Override
        public void process() {
            if (from != socket) {
                network.freePacket(packet);
                return;
            }
            receive(packet);
        }
    }

    private final class ErrorEvent extends EventQueue.QueuedEvent {
        private final Network.UdpSocket from;
        private final String message;

        ErrorEvent(final Network.UdpSocket from, final String message) {
            this.from = from;
            this.message = message;
        }

        @Override
        public void process() {
            if (from == socket && dataListener != null) {
                dataListener.onMediaError(false, message);
            }
        }
    }

    private final class SocketListener implements Network.Socket.Listener {
        private final Network.UdpSocket owner;

        SocketListener(final Network.UdpSocket owner) {
            this.owner = owner;
        }

        @Override
        public void asyncStatusInd(final int status) {
            Debug.debug3(Debug.DEBUG, "MS[", index, "]: socket status ", status);
        }

        @Override
        public void error(final int errCode, final String errMesg) {
            eventQueue.enqueue(new ErrorEvent(owner, "udp error " + errCode + ": " + errMesg));
        }

        @Override
        public void packetInd(final Network.Packet packet) {
            eventQueue.enqueue(new PacketEvent(owner, packet));
        }
    }
}
