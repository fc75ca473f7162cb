/*
 * Bridges the voice-privacy interface to the native JniVoicePrivacy library, which does the key
 * handling, encryption, signing and verification. Most methods pass buffers to a native call; when
 * it returns a non-null array, they copy the result back into the caller's buffer in place, and a
 * null result becomes false or a KeyInvalidException. The Java side keeps MAC sequence counters
 * for each channel: transmit counters supply the number sent with each signed message, and receive
 * counters hold the last accepted number so that replays are rejected. keyAgreement, setIdleNonce
 * and setKey each reset a different subset of these counters.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Protocol;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.Voice;
import com.milalia.eptt.core.platform.VoicePrivacy;
import com.milalia.eptt.core.voiceprivacy.KeyInvalidException;
import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The implementation of a voice privacy interface for calling into jni_voice_privacy.
 */
public class RealVoicePrivacy implements VoicePrivacy {

    private static final String TAG = "RVP";

    // version selects which sod mac sequence number space is used
    private int version = 2;

    //Sequence numbers for MAC signer
    private static final int SIG_SOCKETS_MAX = 2;
    /**
     * Indexed by signaling tag, so a tag must be 0 or 1. Tx is the next number to send and Rx is
     * the last number accepted.
     */
    private int[] sigMacSequenceNumberTx = new int[SIG_SOCKETS_MAX];
    private int[] sigMacSequenceNumberRx = new int[SIG_SOCKETS_MAX];

    /**
     * Counters for transaction encryption: Tx is advanced before each use, and Rx holds the last
     * accepted value.
     */
    private int webMacSequenceNumberTx;
    private int webMacSequenceNumberRx;

    /**
     * Shared stream-of-data counters, used when the version is below 3 or the tag is outside 0..7.
     */
    private int sodMacSequenceNumberTxV2;
    private int sodMacSequenceNumberRxV2;
    /**
     * Per-call counters with index 0..7, used for version 3 and above; setKey resets one slot.
     */
    private int[] sodMacSequenceNumberTxV3 = new int[8];
    private int[] sodMacSequenceNumberRxV3 = new int[8];

    private JniVoicePrivacy jniVp;

    public RealVoicePrivacy() {
        Debugger.i(TAG, "NEW!");
        // The native object is initialised here, before any other method can call into it.
        jniVp = new JniVoicePrivacy();
        jniVp.init();
    }

    @Override
    public void reset() {
    }

    public byte[] getPublicKeyHash() {
        return null;
    }

    private byte[] generateEcDsaKey() {
        Debugger.i(TAG, "generateEcDsaKey");
        return jniVp.generateEcDsaKey();
    }

    private boolean setEcDsaKey(byte[] privateKey, byte[] publicKey) {
        Debugger.i(TAG, "setEcDsaKey, publicKey=" + Helpers.toHexString(publicKey));
        return jniVp.setEcDsaKey(privateKey, publicKey);
    }

    @Override
    public void setVoicePrivacyVersion(int version) {
        this.version = version;
        // Kept on both sides: the Java copy chooses between the V2 and V3 counters, and the native
        // side receives the same value.
        jniVp.setVoicePrivacyVersion(version);
    }

    @Override
    public int getVoicePrivacyVersion() {
        return version;
    }

    @Override
    public void setIntermediatePublicKeyCertificate(String ipk) {
        jniVp.setIntermediatePublicKeyCertificate(ipk);
    }

    @Override
    public void setServerPublicKeyCertificate(String spk) {
        jniVp.setServerPublicKeyCertificate(spk);
    }

    @Override
    public boolean isServerPublicKeyValid(String webserviceHost) {
        return jniVp.isServerPublicKeyValid(webserviceHost);
    }

    @Override
    public boolean encryptIdleMessage(Network.Packet packet, int startByte, int len, int prng) {
        boolean result = false;

        // The native call returns a new array, and only its first len bytes are copied back from
        // startByte on. A null result leaves the packet unchanged and returns false.
        byte[] msg = jniVp.encryptIdleMessage(packet.data, startByte, len, prng);
        if (msg != null) {
            for (int i=0; i<len; i++) {
                packet.data[startByte+i] = msg[i];
            }
            result = true;
        }

        return result;
    }

    @Override
    public boolean decryptIdleMessage(Network.Packet packet, int startByte, int len, int prng) {
        boolean result = false;

        // Same in-place pattern as encryption: bytes startByte..startByte+len-1 are overwritten
        // only when the native call succeeds.
        byte[] msg = jniVp.decryptIdleMessage(packet.data, startByte, len, prng);
        if (msg != null) {
            for (int i=0; i<len; i++) {
                packet.data[startByte+i] = msg[i];
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean encryptCallData(int callId, int prng, int type, byte[] data, int offset, int len) {
        boolean result = false;

        // The native call takes the buffer, offset and length before prng and type, unlike this
        // method's own parameter order.
        byte[] msg = jniVp.encryptCallData(callId, data, offset, len, prng, type);
        if (msg != null) {
            for (int i=0; i<len; i++) {
                data[offset+i] = msg[i];
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean decryptCallData(int callId, int prng, int type, byte[] data, int offset, int len) {
        boolean result = false;

        byte[] msg = jniVp.decryptCallData(callId, data, offset, len, prng, type);
        if (msg != null) {
            for (int i=0; i<len; i++) {
                data[offset+i] = msg[i];
            }
            result = true;
        }

        return result;
    }

    @Override
    public void decryptVoiceBlob(int callSocket, int sequenceNumber, Voice.VoiceBlob voiceBlob)
            throws KeyInvalidException {
        // Works on length plus padLength bytes from the start of data; for example, 30 + 2 = 32
        // bytes are decrypted in place. A failure throws instead of returning false.
        byte[] msg = jniVp.decryptVoiceBlob(callSocket, sequenceNumber, voiceBlob.data, voiceBlob.length + voiceBlob.padLength);
        if (msg == null) {
            throw new KeyInvalidException("JNI Failure");
        } else {
            for (int i=0; i<voiceBlob.length+voiceBlob.padLength; i++) {
                voiceBlob.data[i] = msg[i];
            }
        }
    }

    @Override
    public boolean ecdsaSignData(byte[] data, byte[] R, byte[] S) throws KeyInvalidException {
        final int SIG_HALF_LENGTH = 48;

        // The native signature is split in halves, bytes 0..47 into R and bytes 48..95 into S, so
        // R and S each need room for at least 48 bytes.
        byte[] signature = jniVp.ecdsaSignData(data, data.length);
        if (signature != null) {
            for (int i=0; i<SIG_HALF_LENGTH; i++)
                R[i] = signature[i];
            for (int i=0; i<SIG_HALF_LENGTH; i++)
                S[i] = signature[i+SIG_HALF_LENGTH];
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void encryptVoiceBlob(int callSocket, int sequenceNumber, Voice.VoiceBlob voiceBlob)
            throws KeyInvalidException {
        // Mirror of decryptVoiceBlob: the same length + padLength span is overwritten with
        // ciphertext, or a KeyInvalidException is thrown.
        byte[] msg = jniVp.encryptVoiceBlob(callSocket, sequenceNumber, voiceBlob.data, voiceBlob.length + voiceBlob.padLength);
        if (msg == null) {
            throw new KeyInvalidException("JNI Failure");
        } else {
            for (int i=0; i<voiceBlob.length+voiceBlob.padLength; i++) {
                voiceBlob.data[i] = msg[i];
            }
        }
    }

    @Override
    public byte[] generateChallenge() {
        return jniVp.generateChallenge();
    }

    @Override
    public byte[] getEcDhPublicKey() throws KeyInvalidException {
        return jniVp.getEcDhPublicKey();
    }

    @Override
    public byte[] getEcDsaPublicKey() throws KeyInvalidException {
        Debugger.i(TAG, "getEcDsaPublicKey");
        return jniVp.getEcDsaPublicKey();
    }

    @Override
    public boolean keyAgreement(byte[] publicKeySpubB64, byte[] commitR, byte[] keyAgreementS, int seed,
            boolean dtlsPass)
            throws KeyInvalidException {
        Debugger.i(TAG, "keyAgreement");
        boolean status = jniVp.keyAgreement(publicKeySpubB64, commitR, keyAgreementS, seed, 0, dtlsPass);

        // Counters are reset only after a successful agreement: Tx goes back to 0 and Rx to -1, so
        // sequence number 0 is accepted next on every channel.
        if(status) {
            // reset sequence numbers
            for(int i=0; i<SIG_SOCKETS_MAX; i++) {
                sigMacSequenceNumberTx[i] = 0;
                sigMacSequenceNumberRx[i] = -1;
            }
            for(int i=0; i<8; i++) {
                sodMacSequenceNumberTxV3[i] = 0;
                sodMacSequenceNumberRxV3[i] = -1;
            }
            sodMacSequenceNumberTxV2 = 0;
            sodMacSequenceNumberRxV2 = -1;
            webMacSequenceNumberTx = 0;
            webMacSequenceNumberRx = -1;
        }

        return status;
    }

    public boolean loadKey(FileInputStream fis) {
        // The buffers are sized by the protocol constants, and the file is read as the private key
        // followed directly by the public key.
        byte[] privateKey = new byte[Protocol.ECDSA_PRIVATE_KEY_SIZE_BYTES];
        byte[] publicKey = new byte[Protocol.ECDSA_PUBLIC_KEY_SIZE_BYTES];
        boolean result = false;
        int l = 0;

        try {
            l += fis.read(privateKey, 0, privateKey.length);
            l += fis.read(publicKey, 0, publicKey.length);
            fis.close();

            // The key is installed only when the two reads together return exactly 145 bytes;
            // otherwise setEcDsaKey is not called and false is returned.
            if (l == 145) {
                result = setEcDsaKey(privateKey, publicKey);
                if ( !result ) {
                    Debugger.e(TAG, "Failed to set ec dsa key");
                }
            }
        } catch (FileNotFoundException e) {
            Debugger.e(TAG, "failure reading keyfile", e);
        } catch (IOException e) {
            Debugger.e(TAG, "failure reading keyfile", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e1) {
            }
        }

        return result;
    }

    public boolean generateKey(FileOutputStream fos) {
        byte[] key = generateEcDsaKey();
        int i;

        // The generated blob is split with the same layout loadKey reads: the first
        // ECDSA_PRIVATE_KEY_SIZE_BYTES bytes are the private key and the next bytes are the public
        // key.
        if (key != null && key.length == 145) {
            byte[] privateKey = new byte[Protocol.ECDSA_PRIVATE_KEY_SIZE_BYTES];
            byte[] publicKey = new byte[Protocol.ECDSA_PUBLIC_KEY_SIZE_BYTES];
            for (i=0; i<privateKey.length; i++) {
                privateKey[i] = key[i];
            }
            for (i=0; i<publicKey.length; i++) {
                publicKey[i] = key[privateKey.length+i];
            }

            // The key is installed natively before it is written out; if installing fails, nothing
            // is written and the stream is closed.
            boolean result = setEcDsaKey(privateKey, publicKey);
            if (!result) {
                Debugger.e(TAG, "failed to generate ec dsa key");
                try {
                    fos.close();
                } catch (IOException e1) {
                }
                return false;
            }

            // true only once a byte of the key has been written
            result = false;
            i = 0;
            try {
                // Writes the whole blob one byte at a time; the finally block closes the stream on
                // every path.
                for (i=0; i<key.length; i++)
                {
                    fos.write(key[i]);
                    result = true;
                }
                fos.close();
            } catch (FileNotFoundException e) {
                Debugger.e(TAG, "failure writing keyfile", e);
            } catch (IOException e) {
                Debugger.e(TAG, "failure writing keyfile", e);
            } finally {
                try {
                    fos.close();
                } catch (IOException e1) {
                }
            }
            return result;
        } else {
            Debugger.e(TAG, "Unable to generate EcDsaKey");
            return false;
        }
    }

    @Override
    public void setGlobalSequenceStart(int sequenceStartTx, int sequenceStartRx) {
        jniVp.setGlobalSequenceStart(sequenceStartTx, sequenceStartRx);
    }

    @Override
    public void setIdleNonce(byte[] nonce) {
        // After the nonce is passed down, the signaling, V2 stream and transaction counters are
        // reset, but not the per-call V3 counters, which setKey resets.
        jniVp.setIdleNonce(nonce);

        // reset sequence numbers
        for(int i=0; i<SIG_SOCKETS_MAX; i++) {
            sigMacSequenceNumberTx[i] = 0;
            sigMacSequenceNumberRx[i] = -1;
        }
        sodMacSequenceNumberTxV2 = 0;
        sodMacSequenceNumberRxV2 = -1;
        webMacSequenceNumberTx = 0;
        webMacSequenceNumberRx = -1;
    }

    @Override
    public void setKey(int callId, byte callKey[], byte callNonce[]) throws KeyInvalidException {
        // Call ids outside 0..7 are ignored without error: no counters change and the native
        // setKey is not called.
        if(callId >= 0 && callId < 8) {
            sodMacSequenceNumberTxV3[callId] = 0;
            sodMacSequenceNumberRxV3[callId] = -1;
            boolean success = jniVp.setKey(callId, callKey, callNonce);
            if (!success) {
                throw new KeyInvalidException("JNI Failure");
            }
        }
    }

    @Override
    public void signListManagementTransaction(String data, byte[] nonce, byte[] hmac) throws KeyInvalidException {
        // The bytes come from String.getBytes(), that is, the platform default charset; the nonce
        // and hmac lengths are passed explicitly.
        boolean success = jniVp.signListManagementTransaction(
                data.getBytes(),
                data.getBytes().length,
                nonce,
                nonce.length,
                hmac,
                hmac.length);
        if(!success) {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    @Override
    public void signTransaction(String data, byte[] hmac) throws KeyInvalidException {
        boolean success = jniVp.signTransaction(data.getBytes(),  data.getBytes().length, hmac);
        if(!success) {
            throw new KeyInvalidException("JNI Failure");
        }
    }

    @Override
    public boolean verifyTransaction(String data, byte[] hmac) throws KeyInvalidException {
        return jniVp.verifyTransaction(data.getBytes(), data.getBytes().length, hmac);
    }

    @Override
    public void signSignalingPacketHmac(int tag, Network.Packet packet) throws KeyInvalidException {
        // Signs with the current Tx number for this tag, which must be 0 or 1 because it indexes
        // the two-element counter array.
        byte hmac[] = jniVp.signSignalingPacketHmac(tag, packet.data, packet.len, sigMacSequenceNumberTx[tag]);
        if(hmac == null) {
            throw new KeyInvalidException("MAC key invalid");
        }
        // extension header followed by the HMAC-on-signaling type
        packet.pack8(29);
        packet.pack8(Protocol.PROTOCOL_IE_HMAC_SIGNATURE);
        // The post-increment writes the number just signed and advances the counter for the next
        // packet; if the HMAC call failed above, the counter stays unchanged.
        packet.pack32(sigMacSequenceNumberTx[tag]++);
        packet.packData(hmac, 0, Protocol.HMAC_SIGNATURE_SIZE_BYTES);
    }

    @Override
    public void signSodPacketHmac(int tag, Network.Packet packet) throws KeyInvalidException {
        int seqNo = sodMacSequenceNumberTxV2;

        // Version 3 and above with tag 0..7 uses that call's own counter; anything else uses the
        // shared V2 counter. For example, version 3 with tag 9 falls back to V2.
        if (version >= 3 && tag >= 0 && tag < 8)
            seqNo = sodMacSequenceNumberTxV3[tag];

        byte hmac[] = jniVp.signSodPacketHmac(tag, packet.data, packet.len, seqNo);
        if(hmac == null) {
            throw new KeyInvalidException("MAC key invalid");
        }

        // extension header followed by the HMAC-on-sod type
        packet.pack8(29);
        packet.pack8(Protocol.DATA_PROTOCOL_MSG_HMAC_SIGNATURE);
        packet.pack32(seqNo);
        packet.packData(hmac, 0, Protocol.HMAC_SIGNATURE_SIZE_BYTES);

        // Advanced only after the HMAC and header are packed, repeating the choice above so that
        // the counter that was used is the one that moves.
        if (version >= 3 && tag >= 0 && tag < 8)
            sodMacSequenceNumberTxV3[tag]++;
        else
            sodMacSequenceNumberTxV2++;
    }

    @Override
    public int encryptTransaction(byte[] data) throws KeyInvalidException {
        // Pre-increment, so the first transaction after a reset uses 1. The counter advances even
        // when encryption then fails.
        webMacSequenceNumberTx++;
        byte[] msg = jniVp.encryptIdleMessage(data, 0, data.length, webMacSequenceNumberTx);
        if(msg != null) {
            for(int i= 0, l = msg.length; i < l; i++) {
                data[i] = msg[i];
            }
            // The caller receives the number that was used, to send along with the data; -1
            // signals failure.
            return webMacSequenceNumberTx;
        } else {
            return -1;
        }
    }

    @Override
    public boolean decryptTransaction(int prng, byte[] data) throws KeyInvalidException {
        // Replay check: if the last accepted number is 5, a prng of 5 or lower is rejected and 7
        // is accepted, after which 6 is rejected.
        if (prng <= webMacSequenceNumberRx) {
            Debugger.i("EIC", "Sequence number replication " + Integer.toString(prng) + " <= " + Integer.toString(webMacSequenceNumberRx));
            return false;
        }
        byte[] msg = jniVp.decryptIdleMessage(data, 0, data.length, prng);
        if(msg != null) {
            // Rx advances only after a successful decryption, so a failed attempt does not block a
            // later valid message carrying the same number.
            webMacSequenceNumberRx = prng;
            for(int i = 0, l = msg.length; i < l; i++) {
                data[i] = msg[i];
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean verifyChallengeResponse(byte challenge[], byte R[], byte S[]) throws KeyInvalidException {
        // Verifies over the whole challenge array, with R and S as the two signature halves.
        return jniVp.verifyDsaSignatureInternal(challenge, challenge.length, R, S);
    }

    @Override
    public boolean verifyDsaSignature(Network.Packet packet, int len, byte[] sig, byte R[], byte S[]) throws KeyInvalidException {
        // Verification covers the first len packet bytes followed by sig. For example, len 10 and
        // a 4-byte sig give a 14-byte message with sig at indexes 10..13.
        byte[] msg = new byte[len + sig.length];
        int i;
        for (i=0; i<len; i++) {
            msg[i] = packet.data[i];
        }
        for (; i<len + sig.length; i++) {
            msg[i] = sig[i-len];
        }
        return jniVp.verifyDsaSignatureInternal(msg, len + sig.length, R, S);
    }

    @Override
    public boolean verifySignalingHmacSignature(int tag, Network.Packet packet, int len, int prng, byte[] sig) throws KeyInvalidException {
        // Same replay rule, applied per signaling tag; the stored number is updated only when the
        // HMAC verifies.
        if (prng <= sigMacSequenceNumberRx[tag]) {
            Debugger.i("EIC", "Sequence number replication " + Integer.toString(prng) + " <= " + Integer.toString(sigMacSequenceNumberRx[tag]));
            return false;
        }
        boolean valid = jniVp.verifySignalingHmacSignature(tag, packet.data, len, prng, sig);
        if (valid) {
            sigMacSequenceNumberRx[tag] = prng;
        }
        return valid;
    }

    @Override
    public boolean verifySodHmacSignature(int tag, Network.Packet packet, int len, int prng, byte[] sig) throws KeyInvalidException {
        // Chooses the same counter as signSodPacketHmac for this version and tag, checks for
        // replay against it, and stores prng there only after the native check passes.
        int seqNo = sodMacSequenceNumberRxV2;

        if (version >= 3 && tag >= 0 && tag < 8)
            seqNo = sodMacSequenceNumberRxV3[tag];

        if (prng <= seqNo) {
            Debugger.i("EIC", "Sequence number replication on call " + tag + ", " + Integer.toString(prng) + " <= " + Integer.toString(seqNo));
            return false;
        }

        boolean valid = jniVp.verifySodHmacSignature(tag, packet.data, len, prng, sig);
        if (!valid)
            return false;

        if (version >= 3 && tag >= 0 && tag < 8)
            sodMacSequenceNumberRxV3[tag] = prng;
        else
            sodMacSequenceNumberRxV2 = prng;

        return true;
    }


    @Override
    public byte[] getTransactionNonce() {
        return jniVp.getTransactionNonce();
    }
}
