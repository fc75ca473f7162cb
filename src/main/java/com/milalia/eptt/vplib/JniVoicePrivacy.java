/*
 * Declares Java entry points into a native voice privacy library: ECDSA and ECDH keys, transaction
 * nonces and signatures, certificate and revocation list setup, HMAC signing and checking of
 * signaling and SOD packets, and encryption and decryption of call data, voice blobs and idle
 * messages. Every method is native, so all the work runs outside Java, and checks report their
 * outcome as a boolean.
 */
package com.milalia.eptt.vplib;

public class JniVoicePrivacy {
    
    /**
     * This is the only instance field; no Java code here reads or writes it, so any use of it is
     * left to the native methods.
     */
    private byte[] context;
    
    public native void init();
    
    public native byte[] generateEcDsaKey();
    
    public native boolean setEcDsaKey(byte[] publicKeyIn, byte[] privateKeyIn);
    
    public native byte[] getEcDsaPublicKey();
    
    public native byte[] getEcDhPublicKey();
    
    public native byte[] getTransactionNonce();
    
    public native void setIdleNonce(byte[] nonce);
    
    public native void setGlobalSequenceStart(int seq, int voicePacketType);
    
    public native boolean verifyTransaction(byte[] nonce, int packetType, byte[] serverHmac);
    
    public native boolean signTransaction(byte[] transaction, int packetType, byte[] transactionHmac);
    
    public native boolean keyAgreement(byte[] ecdhPublicKeyPeer,
            byte[] ecdsaPublicKeyPeer,
            byte[] signature,
            int voicePacketType,
            int g,
            boolean generateFs);
    
    public native boolean verifyDsaSignatureInternal(byte[] msg, int msgLen, byte[] sig, byte[] publicKey);
    
    public native void setVoicePrivacyVersion(int ver);
    
    public native void setIntermediatePublicKeyCertificate(String intermediatePublicKeyCert);
    
    public native void setServerPublicKeyCertificate(String serverPublicKeyCert);
    
    public native String getIntermediateCommonName();
    
    public native void setRootCrl(String rootCrl);
    
    public native void setIntermediateCrl(String intermediateCrl);
    
    public native boolean isServerPublicKeyValid(String serverPublicKeyCert);
    
    public native boolean setKey(int keyId, byte[] signature, byte[] oldVk);
    
    /**
     * Pairs with verifySignalingHmacSignature below: both take a type plus the packet slice given
     * by offset and len, and the verifier also takes the mac array to check against that slice.
     */
    public native byte[] signSignalingPacketHmac(int type, byte pkt[], int offset, int len);
    
    public native boolean verifySignalingHmacSignature(int type, byte pkt[], int offset, int len, byte mac[]);
    
    public native boolean verifySodHmacSignature(int fs, byte pkt[], int offset, int len, byte sig[]);
    
    public native byte[] signSodPacketHmac(int fs, byte pkt[], int offset, int len);
    
    /**
     * Has the same parameter shape as decryptCallData further down, so the packet type, seq and ts
     * passed here must be matched on the decrypt side.
     */
    public native byte[] encryptCallData(int voicePacketType_in, byte data[], int offset, int len, int seq, int ts);
    
    public native byte[] encryptVoiceBlob(int voicePacketType, int seq, byte data[], int dataLength);
    
    public native byte[] decryptVoiceBlob(int voicePacketType, int seq, byte data[], int dataLength);
    
    public native byte[] encryptIdleMessage(byte data[], int voicePacketType, int offset, int len);
    
    public native byte[] decryptIdleMessage(byte data[], int voicePacketType, int offset, int dataLen);
    
    public native void invalidateKeys();
    
    public native byte[] decryptCallData(int voicePacketType_in, byte data[], int offset, int len, int seq, int ts);
    
    public native byte[] generateChallenge();
    
    public native byte[] ecdsaSignData(byte data[], int len);
    
    public native boolean signListManagementTransaction(byte sig[], int sigOffset, byte sigLen[],
            int sigLenOffset, byte fromNuid[], int fromNuidOffset);
}
