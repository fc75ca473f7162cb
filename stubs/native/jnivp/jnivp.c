/*
 * Stand-in for the native "jnivp" library behind com.milalia.eptt.vplib.JniVoicePrivacy: the voice
 * privacy primitives over the system OpenSSL (Debian libssl-dev). CoreService loads it with
 * System.loadLibrary("jnivp") when the manifest meta-data useVoicePrivacy is set. Only the natives
 * that RealVoicePrivacy's called methods reach are here, and each takes its arguments in the order
 * RealVoicePrivacy passes them.
 *
 * Build (JAVA_HOME = a JDK):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libjnivp.so jnivp.c -lcrypto
 *
 * Keys are on P-384: the terminal's ECDSA key (private 48 bytes, public 97 bytes uncompressed), an
 * ephemeral ECDH key renewed after each agreement, and the server's key from its X.509 certificate
 * (PEM). Signatures are ECDSA over SHA-384, given as r and s of 48 bytes each.
 * - Key agreement: the server's ECDH key must carry the server's signature; the shared secret Z
 *   gives SHA-512(Z) = signalling key (32 bytes) then data key (32 bytes).
 * - MACs: HMAC-SHA384 over a 32-bit big-endian number and the bytes: the signalling key for
 *   signalling packets (number = sequence, 24 bytes kept), transactions (number 0, 48 bytes) and
 *   list management posts (number = the 4-byte nonce); the call key for data protocol messages.
 * - Idle data (location IEs, list row bundles, web transactions): AES-256-CTR with the data key;
 *   IV = the idle nonce (12 bytes) with the number XORed into its last 4, a direction byte (0 from
 *   the terminal, 1 to it) and a 3-byte block counter.
 * - Calls: the 32-byte call key arrives wrapped (AES-256-CTR, data key, IV = call nonce then zeros);
 *   voice blobs are AES-256-CTR with the call key, IV = call nonce (9), 32-bit sequence, counter.
 *
 * Native state is a struct vp_ctx; the Java object's "private byte[] context" holds its address.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/ecdh.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/x509v3.h>

#define KEY_LEN 32
#define HALF 48
#define PUB_LEN 97
#define CALLS 8
#define CALL_NONCE_LEN 9

struct vp_ctx {
    EC_KEY *dsa;
    EC_KEY *dh;
    X509 *server;
    X509 *intermediate;
    int agreed;
    unsigned char sig_key[KEY_LEN];
    unsigned char data_key[KEY_LEN];
    unsigned char idle_nonce[12];
    int call_set[CALLS];
    unsigned char call_key[CALLS][KEY_LEN];
    unsigned char call_nonce[CALLS][CALL_NONCE_LEN];
    int version;
};

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_milalia_eptt_vplib_JniVoicePrivacy_##name

static struct vp_ctx *ctx(JNIEnv *env, jobject self)
{
    struct vp_ctx *c = NULL;
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "context", "[B");
    jbyteArray a = (jbyteArray) (*env)->GetObjectField(env, self, f);
    if (a != NULL) {
        (*env)->GetByteArrayRegion(env, a, 0, (jsize) sizeof(c), (jbyte *) &c);
    }
    return c;
}

/* A copy of len bytes of the array from off, or NULL when the array does not hold them. */
static unsigned char *region(JNIEnv *env, jbyteArray a, int off, int len)
{
    unsigned char *b;
    if (a == NULL || off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, a)) {
        return NULL;
    }
    b = malloc(len > 0 ? len : 1);
    (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *) b);
    return b;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) b);
    return a;
}

static EC_KEY *new_key(void)
{
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    if (k != NULL && !EC_KEY_generate_key(k)) {
        EC_KEY_free(k);
        k = NULL;
    }
    return k;
}

static EC_KEY *point_key(const unsigned char *pub)
{
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    if (k != NULL && !EC_KEY_oct2key(k, pub, PUB_LEN, NULL)) {
        EC_KEY_free(k);
        k = NULL;
    }
    return k;
}

static jbyteArray public_key(JNIEnv *env, EC_KEY *k)
{
    unsigned char *buf = NULL;
    jbyteArray a = NULL;
    size_t n = k != NULL ? EC_KEY_key2buf(k, POINT_CONVERSION_UNCOMPRESSED, &buf, NULL) : 0;
    if (n == PUB_LEN) {
        a = bytes(env, buf, PUB_LEN);
    }
    OPENSSL_free(buf);
    return a;
}

static int sign(EC_KEY *k, const unsigned char *d, int len, unsigned char out[2 * HALF])
{
    unsigned char h[SHA384_DIGEST_LENGTH];
    const BIGNUM *r, *s;
    ECDSA_SIG *sig;
    SHA384(d, len, h);
    sig = k != NULL ? ECDSA_do_sign(h, sizeof(h), k) : NULL;
    if (sig == NULL) {
        return 0;
    }
    ECDSA_SIG_get0(sig, &r, &s);
    BN_bn2binpad(r, out, HALF);
    BN_bn2binpad(s, out + HALF, HALF);
    ECDSA_SIG_free(sig);
    return 1;
}

/* Verifies r and s over the bytes with the key of the server's certificate. */
static int verify_server(struct vp_ctx *c, const unsigned char *d, int len, const unsigned char *r,
                         const unsigned char *s)
{
    unsigned char h[SHA384_DIGEST_LENGTH];
    EC_KEY *k = c->server != NULL ? EVP_PKEY_get1_EC_KEY(X509_get0_pubkey(c->server)) : NULL;
    ECDSA_SIG *sig = ECDSA_SIG_new();
    int ok = 0;
    if (k != NULL && sig != NULL) {
        ECDSA_SIG_set0(sig, BN_bin2bn(r, HALF, NULL), BN_bin2bn(s, HALF, NULL));
        SHA384(d, len, h);
        ok = ECDSA_do_verify(h, sizeof(h), sig, k) == 1;
    }
    ECDSA_SIG_free(sig);
    EC_KEY_free(k);
    return ok;
}

static void mac(const unsigned char *key, unsigned int number, const unsigned char *d, int len,
                unsigned char out[SHA384_DIGEST_LENGTH])
{
    unsigned char *m = malloc(len + 4);
    unsigned int n;
    m[0] = number >> 24;
    m[1] = number >> 16;
    m[2] = number >> 8;
    m[3] = number;
    memcpy(m + 4, d, len);
    HMAC(EVP_sha384(), key, KEY_LEN, m, len + 4, out, &n);
    free(m);
}

static int ctr(const unsigned char *key, const unsigned char iv[16], const unsigned char *in, int len,
               unsigned char *out)
{
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    int n = 0;
    int ok = x != NULL && EVP_EncryptInit_ex(x, EVP_aes_256_ctr(), NULL, key, iv)
            && EVP_EncryptUpdate(x, out, &n, in, len);
    EVP_CIPHER_CTX_free(x);
    return ok;
}

/* len bytes of the array from off through AES-256-CTR; NULL without a key or on a bad region. */
static jbyteArray ctr_region(JNIEnv *env, const unsigned char *key, const unsigned char iv[16],
                             jbyteArray data, int off, int len)
{
    unsigned char *in = region(env, data, off, len);
    unsigned char *out = malloc(len > 0 ? len : 1);
    jbyteArray a = NULL;
    if (key != NULL && in != NULL && ctr(key, iv, in, len, out)) {
        a = bytes(env, out, len);
    }
    free(in);
    free(out);
    return a;
}

static jbyteArray idle(JNIEnv *env, jobject self, jbyteArray data, int off, int len, int number, int direction)
{
    struct vp_ctx *c = ctx(env, self);
    unsigned char iv[16] = {0};
    memcpy(iv, c->idle_nonce, 12);
    iv[8] ^= number >> 24;
    iv[9] ^= number >> 16;
    iv[10] ^= number >> 8;
    iv[11] ^= number;
    iv[12] = direction;
    return ctr_region(env, c->agreed ? c->data_key : NULL, iv, data, off, len);
}

static jbyteArray voice(JNIEnv *env, jobject self, int call, int seq, jbyteArray data, int len)
{
    struct vp_ctx *c = ctx(env, self);
    unsigned char iv[16] = {0};
    if (call < 0 || call >= CALLS || !c->call_set[call]) {
        return NULL;
    }
    memcpy(iv, c->call_nonce[call], CALL_NONCE_LEN);
    iv[9] = seq >> 24;
    iv[10] = seq >> 16;
    iv[11] = seq >> 8;
    iv[12] = seq;
    return ctr_region(env, c->call_key[call], iv, data, 0, len);
}

/* The MAC of len bytes of pkt under key, cut to keep bytes; NULL without a key. */
static jbyteArray mac_region(JNIEnv *env, const unsigned char *key, jbyteArray pkt, int len, int number, int keep)
{
    unsigned char out[SHA384_DIGEST_LENGTH];
    unsigned char *d = region(env, pkt, 0, len);
    jbyteArray a = NULL;
    if (key != NULL && d != NULL) {
        mac(key, number, d, len, out);
        a = bytes(env, out, keep);
    }
    free(d);
    return a;
}

static jboolean mac_equal(JNIEnv *env, jbyteArray computed, jbyteArray given)
{
    int n = computed != NULL && given != NULL ? (*env)->GetArrayLength(env, computed) : -1;
    unsigned char *a = region(env, computed, 0, n), *b = region(env, given, 0, n);
    jboolean ok = a != NULL && b != NULL && CRYPTO_memcmp(a, b, n) == 0;
    free(a);
    free(b);
    return ok;
}

static X509 *certificate(JNIEnv *env, jstring pem)
{
    const char *s = pem != NULL ? (*env)->GetStringUTFChars(env, pem, NULL) : NULL;
    BIO *bio = s != NULL ? BIO_new_mem_buf(s, -1) : NULL;
    X509 *x = bio != NULL ? PEM_read_bio_X509(bio, NULL, NULL, NULL) : NULL;
    BIO_free(bio);
    if (s != NULL) {
        (*env)->ReleaseStringUTFChars(env, pem, s);
    }
    return x;
}

JNI(void, init)(JNIEnv *env, jobject self)
{
    struct vp_ctx *c = calloc(1, sizeof(*c));
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "context", "[B");
    jbyteArray a = (*env)->NewByteArray(env, (jsize) sizeof(c));
    c->dh = new_key();
    c->version = 2;
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) sizeof(c), (const jbyte *) &c);
    (*env)->SetObjectField(env, self, f, a);
}

/* A new key pair: the 48 private bytes, then the 97 public ones. */
JNI(jbyteArray, generateEcDsaKey)(JNIEnv *env, jobject self)
{
    unsigned char key[HALF + PUB_LEN], *pub = NULL;
    EC_KEY *k = new_key();
    jbyteArray a = NULL;
    if (k != NULL && EC_KEY_priv2oct(k, key, HALF) == HALF
            && EC_KEY_key2buf(k, POINT_CONVERSION_UNCOMPRESSED, &pub, NULL) == PUB_LEN) {
        memcpy(key + HALF, pub, PUB_LEN);
        a = bytes(env, key, sizeof(key));
    }
    OPENSSL_free(pub);
    EC_KEY_free(k);
    return a;
}

/* Takes the key if the public half belongs to the private one. */
JNI(jboolean, setEcDsaKey)(JNIEnv *env, jobject self, jbyteArray privateKey, jbyteArray publicKey)
{
    struct vp_ctx *c = ctx(env, self);
    unsigned char *priv = region(env, privateKey, 0, HALF), *pub = region(env, publicKey, 0, PUB_LEN);
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    jboolean ok = priv != NULL && pub != NULL && k != NULL && EC_KEY_oct2priv(k, priv, HALF)
            && EC_KEY_oct2key(k, pub, PUB_LEN, NULL) && EC_KEY_check_key(k);
    free(priv);
    free(pub);
    if (!ok) {
        EC_KEY_free(k);
        return JNI_FALSE;
    }
    EC_KEY_free(c->dsa);
    c->dsa = k;
    return JNI_TRUE;
}

JNI(jbyteArray, getEcDsaPublicKey)(JNIEnv *env, jobject self)
{
    return public_key(env, ctx(env, self)->dsa);
}

JNI(jbyteArray, getEcDhPublicKey)(JNIEnv *env, jobject self)
{
    return public_key(env, ctx(env, self)->dh);
}

JNI(jbyteArray, getTransactionNonce)(JNIEnv *env, jobject self)
{
    unsigned char n[4];
    RAND_bytes(n, sizeof(n));
    return bytes(env, n, sizeof(n));
}

JNI(void, setIdleNonce)(JNIEnv *env, jobject self, jbyteArray nonce)
{
    unsigned char *n = region(env, nonce, 0, 12);
    if (n != NULL) {
        memcpy(ctx(env, self)->idle_nonce, n, 12);
    }
    free(n);
}

JNI(void, setVoicePrivacyVersion)(JNIEnv *env, jobject self, jint version)
{
    ctx(env, self)->version = version;
}

JNI(void, setServerPublicKeyCertificate)(JNIEnv *env, jobject self, jstring pem)
{
    struct vp_ctx *c = ctx(env, self);
    X509_free(c->server);
    c->server = certificate(env, pem);
}

JNI(void, setIntermediatePublicKeyCertificate)(JNIEnv *env, jobject self, jstring pem)
{
    struct vp_ctx *c = ctx(env, self);
    X509_free(c->intermediate);
    c->intermediate = certificate(env, pem);
}

/* The server's certificate names the host and, with an intermediate one set, is signed by it. */
JNI(jboolean, isServerPublicKeyValid)(JNIEnv *env, jobject self, jstring host)
{
    struct vp_ctx *c = ctx(env, self);
    const char *h = host != NULL ? (*env)->GetStringUTFChars(env, host, NULL) : NULL;
    jboolean ok = c->server != NULL && h != NULL
            && (X509_check_host(c->server, h, 0, 0, NULL) == 1 || X509_check_ip_asc(c->server, h, 0) == 1)
            && (c->intermediate == NULL || X509_verify(c->server, X509_get0_pubkey(c->intermediate)) == 1);
    if (h != NULL) {
        (*env)->ReleaseStringUTFChars(env, host, h);
    }
    return ok;
}

/*
 * The server's ECDH key, signed by the server (r, s), is agreed with this side's ephemeral key;
 * with generateFs a new ephemeral key is made for the next agreement.
 */
JNI(jboolean, keyAgreement)(JNIEnv *env, jobject self, jbyteArray peer, jbyteArray r, jbyteArray s,
                            jint session, jint g, jboolean generateFs)
{
    struct vp_ctx *c = ctx(env, self);
    unsigned char *p = region(env, peer, 0, PUB_LEN), *pr = region(env, r, 0, HALF), *ps = region(env, s, 0, HALF);
    unsigned char z[HALF], km[SHA512_DIGEST_LENGTH];
    EC_KEY *k = NULL;
    jboolean ok = p != NULL && pr != NULL && ps != NULL && verify_server(c, p, PUB_LEN, pr, ps)
            && (k = point_key(p)) != NULL && c->dh != NULL
            && ECDH_compute_key(z, sizeof(z), EC_KEY_get0_public_key(k), c->dh, NULL) == HALF;
    if (ok) {
        SHA512(z, sizeof(z), km);
        memcpy(c->sig_key, km, KEY_LEN);
        memcpy(c->data_key, km + KEY_LEN, KEY_LEN);
        c->agreed = 1;
        memset(c->call_set, 0, sizeof(c->call_set));
        if (generateFs) {
            EC_KEY_free(c->dh);
            c->dh = new_key();
        }
    }
    EC_KEY_free(k);
    free(p);
    free(pr);
    free(ps);
    return ok;
}

JNI(jbyteArray, generateChallenge)(JNIEnv *env, jobject self)
{
    unsigned char n[HALF];
    RAND_bytes(n, sizeof(n));
    return bytes(env, n, sizeof(n));
}

/* r then s over the first len bytes, with this side's ECDSA key. */
JNI(jbyteArray, ecdsaSignData)(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
    unsigned char sig[2 * HALF], *d = region(env, data, 0, len);
    jbyteArray a = d != NULL && sign(ctx(env, self)->dsa, d, len, sig) ? bytes(env, sig, sizeof(sig)) : NULL;
    free(d);
    return a;
}

/* The server's signature r, s over the first len bytes. */
JNI(jboolean, verifyDsaSignatureInternal)(JNIEnv *env, jobject self, jbyteArray msg, jint len, jbyteArray r,
                                          jbyteArray s)
{
    unsigned char *d = region(env, msg, 0, len), *pr = region(env, r, 0, HALF), *ps = region(env, s, 0, HALF);
    jboolean ok = d != NULL && pr != NULL && ps != NULL && verify_server(ctx(env, self), d, len, pr, ps);
    free(d);
    free(pr);
    free(ps);
    return ok;
}

/* Unwraps and keeps the call's key and nonce. */
JNI(jboolean, setKey)(JNIEnv *env, jobject self, jint call, jbyteArray wrapped, jbyteArray nonce)
{
    struct vp_ctx *c = ctx(env, self);
    unsigned char iv[16] = {0};
    unsigned char *w = region(env, wrapped, 0, KEY_LEN), *n = region(env, nonce, 0, CALL_NONCE_LEN);
    jboolean ok = c->agreed && w != NULL && n != NULL && call >= 0 && call < CALLS;
    if (ok) {
        memcpy(iv, n, CALL_NONCE_LEN);
        ok = ctr(c->data_key, iv, w, KEY_LEN, c->call_key[call]);
        memcpy(c->call_nonce[call], n, CALL_NONCE_LEN);
        c->call_set[call] = ok;
    }
    free(w);
    free(n);
    return ok;
}

JNI(jbyteArray, signSignalingPacketHmac)(JNIEnv *env, jobject self, jint session, jbyteArray pkt, jint len, jint seq)
{
    struct vp_ctx *c = ctx(env, self);
    return mac_region(env, c->agreed ? c->sig_key : NULL, pkt, len, seq, 24);
}

JNI(jboolean, verifySignalingHmacSignature)(JNIEnv *env, jobject self, jint session, jbyteArray pkt, jint len,
                                            jint seq, jbyteArray given)
{
    struct vp_ctx *c = ctx(env, self);
    return mac_equal(env, mac_region(env, c->agreed ? c->sig_key : NULL, pkt, len, seq, 24), given);
}

JNI(jbyteArray, signSodPacketHmac)(JNIEnv *env, jobject self, jint call, jbyteArray pkt, jint len, jint seq)
{
    struct vp_ctx *c = ctx(env, self);
    int set = call >= 0 && call < CALLS && c->call_set[call];
    return mac_region(env, set ? c->call_key[call] : NULL, pkt, len, seq, 24);
}

JNI(jboolean, verifySodHmacSignature)(JNIEnv *env, jobject self, jint call, jbyteArray pkt, jint len, jint seq,
                                      jbyteArray given)
{
    struct vp_ctx *c = ctx(env, self);
    int set = call >= 0 && call < CALLS && c->call_set[call];
    return mac_equal(env, mac_region(env, set ? c->call_key[call] : NULL, pkt, len, seq, 24), given);
}

JNI(jbyteArray, encryptVoiceBlob)(JNIEnv *env, jobject self, jint call, jint seq, jbyteArray data, jint len)
{
    return voice(env, self, call, seq, data, len);
}

JNI(jbyteArray, decryptVoiceBlob)(JNIEnv *env, jobject self, jint call, jint seq, jbyteArray data, jint len)
{
    return voice(env, self, call, seq, data, len);
}

JNI(jbyteArray, encryptIdleMessage)(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len, jint number)
{
    return idle(env, self, data, off, len, number, 0);
}

JNI(jbyteArray, decryptIdleMessage)(JNIEnv *env, jobject self, jbyteArray data, jint off, jint len, jint number)
{
    return idle(env, self, data, off, len, number, 1);
}

/* The transaction's HMAC (48 bytes) into hmac. */
JNI(jboolean, signTransaction)(JNIEnv *env, jobject self, jbyteArray tx, jint len, jbyteArray hmac)
{
    struct vp_ctx *c = ctx(env, self);
    jbyteArray m = mac_region(env, c->agreed ? c->sig_key : NULL, tx, len, 0, SHA384_DIGEST_LENGTH);
    unsigned char *b = region(env, m, 0, SHA384_DIGEST_LENGTH);
    jboolean ok = b != NULL && (*env)->GetArrayLength(env, hmac) >= SHA384_DIGEST_LENGTH;
    if (ok) {
        (*env)->SetByteArrayRegion(env, hmac, 0, SHA384_DIGEST_LENGTH, (const jbyte *) b);
    }
    free(b);
    return ok;
}

JNI(jboolean, verifyTransaction)(JNIEnv *env, jobject self, jbyteArray tx, jint len, jbyteArray hmac)
{
    struct vp_ctx *c = ctx(env, self);
    return mac_equal(env, mac_region(env, c->agreed ? c->sig_key : NULL, tx, len, 0, SHA384_DIGEST_LENGTH), hmac);
}

/* A new nonce into nonce, and the HMAC over the post's pairs, numbered by that nonce, into hmac. */
JNI(jboolean, signListManagementTransaction)(JNIEnv *env, jobject self, jbyteArray data, jint len,
                                             jbyteArray nonce, jint nonceLen, jbyteArray hmac, jint hmacLen)
{
    struct vp_ctx *c = ctx(env, self);
    unsigned char n[4];
    jbyteArray m;
    unsigned char *b;
    jboolean ok;
    if (nonceLen != 4 || hmacLen > SHA384_DIGEST_LENGTH || !c->agreed) {
        return JNI_FALSE;
    }
    RAND_bytes(n, sizeof(n));
    m = mac_region(env, c->sig_key, data, len, (n[0] << 24) | (n[1] << 16) | (n[2] << 8) | n[3], hmacLen);
    b = region(env, m, 0, hmacLen);
    ok = b != NULL;
    if (ok) {
        (*env)->SetByteArrayRegion(env, nonce, 0, 4, (const jbyte *) n);
        (*env)->SetByteArrayRegion(env, hmac, 0, hmacLen, (const jbyte *) b);
    }
    free(b);
    return ok;
}
