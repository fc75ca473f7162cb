/*
 * Stand-in for the native "jniopus" library behind com.milalia.eptt.opus.Opus: JNI glue over the
 * system libopus (Debian libopus-dev). Loaded with System.loadLibrary("jniopus").
 *
 * Build (JAVA_HOME = a JDK):
 *   gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       -o libjniopus.so jniopus.c -lopus
 *
 * Voice blob layout (as Opus.isBlobValid / fillHole read and write it):
 *   [frame count n][n size bytes][frame 0]...[frame n-1]
 * Each frame is 20 ms of 16 kHz mono (320 samples), coded at constant bit rate so that it is exactly
 * FRAME_SIZE[quality] bytes long. A frame of size 1 is a hole filler and is decoded as a lost frame.
 *
 * Native state lives in the Java object's "private byte[] context" field: the array holds a
 * struct opus_ctx (the codec handles and the current quality).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>

#define SAMPLE_RATE 16000
#define FRAME_SAMPLES 320
#define MAX_QUALITY 10
#define MAX_PACKET 1275

static const int FRAME_SIZE[MAX_QUALITY + 1] = { 5, 10, 20, 25, 30, 35, 40, 50, 60, 70, 80 };

struct opus_ctx {
    OpusEncoder *enc;
    OpusDecoder *dec;
    int quality;
};

static jfieldID context_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    return (*env)->GetFieldID(env, cls, "context", "[B");
}

static int load_ctx(JNIEnv *env, jobject self, struct opus_ctx *ctx)
{
    jbyteArray arr = (jbyteArray) (*env)->GetObjectField(env, self, context_field(env, self));
    if (arr == NULL) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize) sizeof(*ctx), (jbyte *) ctx);
    return 1;
}

static void store_ctx(JNIEnv *env, jobject self, const struct opus_ctx *ctx)
{
    jfieldID fid = context_field(env, self);
    jbyteArray arr = (jbyteArray) (*env)->GetObjectField(env, self, fid);
    if (arr == NULL) {
        arr = (*env)->NewByteArray(env, (jsize) sizeof(*ctx));
        (*env)->SetObjectField(env, self, fid, arr);
    }
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) sizeof(*ctx), (const jbyte *) ctx);
}

static void throw_state(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/IllegalStateException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

static opus_int32 bitrate_for(int quality)
{
    /* FRAME_SIZE bytes every 20 ms */
    return (opus_int32) FRAME_SIZE[quality] * 8 * (1000 / 20);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_init(JNIEnv *env, jobject self)
{
    struct opus_ctx ctx;
    if (load_ctx(env, self, &ctx)) {
        if (ctx.enc != NULL) {
            opus_encoder_destroy(ctx.enc);
        }
        if (ctx.dec != NULL) {
            opus_decoder_destroy(ctx.dec);
        }
    }
    memset(&ctx, 0, sizeof(ctx));
    ctx.quality = MAX_QUALITY;
    store_ctx(env, self, &ctx);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setQualityInternal(JNIEnv *env, jobject self, jint quality)
{
    struct opus_ctx ctx;
    if (!load_ctx(env, self, &ctx)) {
        throw_state(env, "Opus not initialised");
        return;
    }
    ctx.quality = quality;
    if (ctx.enc != NULL && quality >= 0 && quality <= MAX_QUALITY) {
        opus_encoder_ctl(ctx.enc, OPUS_SET_BITRATE(bitrate_for(quality)));
    }
    store_ctx(env, self, &ctx);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_initEncoder(JNIEnv *env, jobject self)
{
    struct opus_ctx ctx;
    int err = OPUS_OK;
    if (!load_ctx(env, self, &ctx)) {
        throw_state(env, "Opus not initialised");
        return;
    }
    if (ctx.enc == NULL) {
        ctx.enc = opus_encoder_create(SAMPLE_RATE, 1, OPUS_APPLICATION_VOIP, &err);
        if (err != OPUS_OK || ctx.enc == NULL) {
            ctx.enc = NULL;
            throw_state(env, opus_strerror(err));
            return;
        }
    }
    opus_encoder_ctl(ctx.enc, OPUS_SET_VBR(0));
    opus_encoder_ctl(ctx.enc, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE));
    if (ctx.quality >= 0 && ctx.quality <= MAX_QUALITY) {
        opus_encoder_ctl(ctx.enc, OPUS_SET_BITRATE(bitrate_for(ctx.quality)));
    }
    store_ctx(env, self, &ctx);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_cleanupEncoder(JNIEnv *env, jobject self)
{
    struct opus_ctx ctx;
    if (!load_ctx(env, self, &ctx)) {
        return;
    }
    if (ctx.enc != NULL) {
        opus_encoder_destroy(ctx.enc);
        ctx.enc = NULL;
        store_ctx(env, self, &ctx);
    }
}

/*
 * sampleLen is the number of 20 ms frames to code (the caller passes getNumFrames()); the samples
 * array holds them back to back.
 */
JNIEXPORT jbyteArray JNICALL Java_com_milalia_eptt_opus_Opus_encode(JNIEnv *env, jobject self, jint sampleLen, jshortArray samples)
{
    struct opus_ctx ctx;
    jsize total;
    int frames, f, target, pos;
    jshort *pcm;
    unsigned char *out;
    jbyteArray result;

    if (!load_ctx(env, self, &ctx) || ctx.enc == NULL) {
        throw_state(env, "Opus encoder not initialised");
        return NULL;
    }
    if (ctx.quality < 0 || ctx.quality > MAX_QUALITY) {
        throw_state(env, "Opus quality out of range");
        return NULL;
    }
    total = (*env)->GetArrayLength(env, samples);
    frames = sampleLen;
    if (frames * FRAME_SAMPLES > total) {
        frames = total / FRAME_SAMPLES;
    }
    target = FRAME_SIZE[ctx.quality];

    out = (unsigned char *) malloc(1 + frames + (size_t) frames * MAX_PACKET);
    pcm = (*env)->GetShortArrayElements(env, samples, NULL);
    out[0] = (unsigned char) frames;
    pos = 1 + frames;
    for (f = 0; f < frames; ++f) {
        int len = opus_encode(ctx.enc, (const opus_int16 *) pcm + f * FRAME_SAMPLES, FRAME_SAMPLES,
                              out + pos, target);
        if (len < 0) {
            (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);
            free(out);
            throw_state(env, opus_strerror(len));
            return NULL;
        }
        if (len < target) {
            /* keep the constant frame size the blob format expects */
            if (opus_packet_pad(out + pos, len, target) == OPUS_OK) {
                len = target;
            }
        }
        out[1 + f] = (unsigned char) len;
        pos += len;
    }
    (*env)->ReleaseShortArrayElements(env, samples, pcm, JNI_ABORT);

    result = (*env)->NewByteArray(env, pos);
    (*env)->SetByteArrayRegion(env, result, 0, pos, (const jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_initDecoder(JNIEnv *env, jobject self)
{
    struct opus_ctx ctx;
    int err = OPUS_OK;
    if (!load_ctx(env, self, &ctx)) {
        throw_state(env, "Opus not initialised");
        return;
    }
    if (ctx.dec == NULL) {
        ctx.dec = opus_decoder_create(SAMPLE_RATE, 1, &err);
        if (err != OPUS_OK || ctx.dec == NULL) {
            ctx.dec = NULL;
            throw_state(env, opus_strerror(err));
            return;
        }
        store_ctx(env, self, &ctx);
    } else {
        opus_decoder_ctl(ctx.dec, OPUS_RESET_STATE);
    }
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_cleanupDecoder(JNIEnv *env, jobject self)
{
    struct opus_ctx ctx;
    if (!load_ctx(env, self, &ctx)) {
        return;
    }
    if (ctx.dec != NULL) {
        opus_decoder_destroy(ctx.dec);
        ctx.dec = NULL;
        store_ctx(env, self, &ctx);
    }
}

JNIEXPORT jshortArray JNICALL Java_com_milalia_eptt_opus_Opus_decode(JNIEnv *env, jobject self, jbyteArray encodedData)
{
    struct opus_ctx ctx;
    jsize len;
    jbyte *data;
    int frames, f, pos;
    opus_int16 *pcm;
    jshortArray result;

    if (!load_ctx(env, self, &ctx) || ctx.dec == NULL) {
        throw_state(env, "Opus decoder not initialised");
        return NULL;
    }
    len = (*env)->GetArrayLength(env, encodedData);
    if (len < 1) {
        return NULL;
    }
    data = (*env)->GetByteArrayElements(env, encodedData, NULL);
    frames = (unsigned char) data[0];
    pcm = (opus_int16 *) calloc((size_t) frames * FRAME_SAMPLES, sizeof(opus_int16));
    pos = 1 + frames;
    for (f = 0; f < frames; ++f) {
        int size = (1 + f < len) ? (unsigned char) data[1 + f] : 0;
        int got;
        if (size <= 1 || pos + size > len) {
            /* hole filler or missing frame: let the decoder conceal it */
            got = opus_decode(ctx.dec, NULL, 0, pcm + f * FRAME_SAMPLES, FRAME_SAMPLES, 0);
        } else {
            got = opus_decode(ctx.dec, (const unsigned char *) data + pos, size,
                              pcm + f * FRAME_SAMPLES, FRAME_SAMPLES, 0);
        }
        if (got < 0) {
            memset(pcm + f * FRAME_SAMPLES, 0, FRAME_SAMPLES * sizeof(opus_int16));
        }
        pos += size;
    }
    (*env)->ReleaseByteArrayElements(env, encodedData, data, JNI_ABORT);

    result = (*env)->NewShortArray(env, frames * FRAME_SAMPLES);
    (*env)->SetShortArrayRegion(env, result, 0, frames * FRAME_SAMPLES, pcm);
    free(pcm);
    return result;
}
