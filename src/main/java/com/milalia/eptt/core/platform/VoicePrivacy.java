/*
 * Declares the cryptographic operations the core calls on: encryption and decryption of
 * transactions, voice blobs, call data and idle messages, signing and verification of transactions
 * and packets, public keys, challenges and key agreement. Many operations name their key by an int
 * keyAlias, which setKey binds to a session key and a MAC signing key.
 */
package com.milalia.eptt.core.platform;

public interface VoicePrivacy {
    void reset();

    int getVoicePrivacyVersion();

    void setVoicePrivacyVersion(int version);

    boolean isServerPublicKeyValid(String host);

    int encryptTransaction(byte[] data);

    boolean decryptTransaction(int keyAlias, byte[] data);

    void encryptVoiceBlob(int callId, int keyAlias, Voice.VoiceBlob voiceBlob);

    void decryptVoiceBlob(int callId, int keyAlias, Voice.VoiceBlob blob);

    boolean encryptCallData(int callAlias, int keyAlias, int transactionNum, byte[] data, int transactionType,
                            int callInitiationId);

    boolean decryptCallData(int callAlias, int keyAlias, int transactionNum, byte[] data, int transactionType,
                            int callInitiationId);

    boolean encryptIdleMessage(Network.Packet packet, int startByte, int len, int prng);

    boolean decryptIdleMessage(Network.Packet packet, int startByte, int len, int prng);

    /**
     * Returns nothing, so the signature is written into the caller's array, which must be
     * allocated beforehand.
     */
    void signTransaction(String src, byte[] signature);

    boolean verifyTransaction(String src, byte[] signature);

    void signSignalingPacketHmac(int keyAlias, Network.Packet packet);

    boolean verifySignalingHmacSignature(int keyAlias, Network.Packet packet, int transactionNum,
                                         int transactionType, byte[] signature);

    void signSodPacketHmac(int keyAlias, Network.Packet packet);

    boolean verifySodHmacSignature(int keyAlias, Network.Packet packet, int transactionNum,
                                   int transactionType, byte[] signature);

    byte[] getEcDhPublicKey(); //ecdh public key

    byte[] getEcDsaPublicKey(); //ecdsa public key

    void signListManagementTransaction(String trxn, byte[] pubKey, byte[] sig);

    byte[] generateChallenge();

    /**
     * Checks r and s, the two halves of a signature, against the given challenge.
     */
    boolean verifyChallengeResponse(byte[] challenge, byte[] r, byte[] s);

    boolean verifyDsaSignature(Network.Packet pak, int len, byte[] sd, byte[] sig, byte[] pub);

    boolean keyAgreement(byte[] sd, byte[] localRandom, byte[] serverRandom, int keyAlias, boolean isClient);

    void setKey(int keyAlias, byte[] sessionKey, byte[] macSignKey);

    void setGlobalSequenceStart(int globalAlias, int sequenceNumberStart);

    void setIdleNonce(byte[] idleNonce);

    void setServerPublicKeyCertificate(String certificate);

    void setIntermediatePublicKeyCertificate(String certificate);

    byte[] getTransactionNonce();

    /**
     * R and S receive the two signature halves, and the boolean reports success.
     */
    boolean ecdsaSignData(byte[] data, byte[] R, byte[] S);
}
