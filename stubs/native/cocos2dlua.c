/*
 * Stand-in for the game engine's native library libcocos2dlua.so (the cocos2d-x Lua engine), which the
 * engine stand-in org.cocos2dx.lib.Cocos2dxActivity loads with System.loadLibrary("cocos2dlua"), and which a "lib"
 * update package installs for X8InitActivity.loadLib. The engine itself is not rebuilt here.
 * Voice part: the natives of cn.uc.db.speech.Speex, handed on to Debian's libspeex (narrowband, constant
 * bit rate, no VAD/DTX). Files are an 80-byte libspeex header followed by packets of one fixed byte size;
 * the header's frame_size field keeps the samples per frame, reserved1 holds the packet size in bytes that
 * the Java side stores in SpeexHeaderInfo.frameSize.
 */
#include <jni.h>
#include <string.h>
#include <pthread.h>
#include <speex/speex.h>
#include <speex/speex_header.h>

#define CHANNEL_IN_MONO 16
#define ENCODING_PCM_16BIT 2
#define MAX_FRAME 640

static int compression = 4;
static int sample_rate = 8000;
static int frame_size = 160;
static void *enc_state, *dec_state;
static SpeexBits enc_bits, dec_bits;
static pthread_mutex_t enc_lock = PTHREAD_MUTEX_INITIALIZER, dec_lock = PTHREAD_MUTEX_INITIALIZER;

static void close_states(void)
{
    pthread_mutex_lock(&enc_lock);
    if (enc_state) {
        speex_encoder_destroy(enc_state);
        speex_bits_destroy(&enc_bits);
        enc_state = NULL;
    }
    pthread_mutex_unlock(&enc_lock);
    pthread_mutex_lock(&dec_lock);
    if (dec_state) {
        speex_decoder_destroy(dec_state);
        speex_bits_destroy(&dec_bits);
        dec_state = NULL;
    }
    pthread_mutex_unlock(&dec_lock);
}

JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_open(JNIEnv *env, jclass cls, jint quality, jint rate)
{
    int off = 0;
    spx_int32_t r;
    close_states();
    pthread_mutex_lock(&enc_lock);
    pthread_mutex_lock(&dec_lock);
    compression = quality;
    enc_state = speex_encoder_init(&speex_nb_mode);
    dec_state = speex_decoder_init(&speex_nb_mode);
    speex_bits_init(&enc_bits);
    speex_bits_init(&dec_bits);
    speex_encoder_ctl(enc_state, SPEEX_SET_VBR, &off);
    speex_encoder_ctl(enc_state, SPEEX_SET_VAD, &off);
    speex_encoder_ctl(enc_state, SPEEX_SET_DTX, &off);
    speex_encoder_ctl(enc_state, SPEEX_SET_QUALITY, &compression);
    r = rate;
    speex_encoder_ctl(enc_state, SPEEX_SET_SAMPLING_RATE, &r);
    speex_decoder_ctl(dec_state, SPEEX_SET_SAMPLING_RATE, &r);
    speex_decoder_ctl(dec_state, SPEEX_SET_ENH, &off);
    speex_encoder_ctl(enc_state, SPEEX_GET_SAMPLING_RATE, &r);
    sample_rate = r;
    speex_encoder_ctl(enc_state, SPEEX_GET_FRAME_SIZE, &frame_size);
    pthread_mutex_unlock(&dec_lock);
    pthread_mutex_unlock(&enc_lock);
    return 0;
}

JNIEXPORT void JNICALL Java_cn_uc_db_speech_Speex_close(JNIEnv *env, jclass cls)
{
    close_states();
}

JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_getFrameSize(JNIEnv *env, jclass cls) { return frame_size; }
JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_getCompression(JNIEnv *env, jclass cls) { return compression; }
JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_getSampleRate(JNIEnv *env, jclass cls) { return sample_rate; }
JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_getChannelConfig(JNIEnv *env, jclass cls) { return CHANNEL_IN_MONO; }
JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_getAudioEncoding(JNIEnv *env, jclass cls) { return ENCODING_PCM_16BIT; }

/* One frame of `size` samples (a short read is padded with silence) -> one packet; returns its byte count. */
JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_encode(JNIEnv *env, jclass cls, jshortArray lin, jint offset,
                                                        jbyteArray out, jint size)
{
    spx_int16_t pcm[MAX_FRAME];
    char packet[1024];
    jsize cap = (*env)->GetArrayLength(env, out);
    int n = 0;
    if (size <= 0)
        return 0;
    if (size > frame_size)
        size = frame_size;
    memset(pcm, 0, sizeof pcm);
    (*env)->GetShortArrayRegion(env, lin, offset, size, pcm);
    pthread_mutex_lock(&enc_lock);
    if (enc_state) {
        speex_bits_reset(&enc_bits);
        speex_encode_int(enc_state, pcm, &enc_bits);
        n = speex_bits_write(&enc_bits, packet, cap < (jsize) sizeof packet ? cap : (int) sizeof packet);
    }
    pthread_mutex_unlock(&enc_lock);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) packet);
    return n;
}

/* One packet of `size` bytes -> one frame of samples; returns the sample count. */
JNIEXPORT jint JNICALL Java_cn_uc_db_speech_Speex_decode(JNIEnv *env, jclass cls, jbyteArray in, jshortArray lin,
                                                        jint size)
{
    char packet[1024];
    spx_int16_t pcm[MAX_FRAME];
    int n = 0;
    if (size <= 0 || size > (jint) sizeof packet)
        return 0;
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) packet);
    pthread_mutex_lock(&dec_lock);
    if (dec_state) {
        speex_bits_read_from(&dec_bits, packet, size);
        if (speex_decode_int(dec_state, &dec_bits, pcm) == 0)
            n = frame_size;
    }
    pthread_mutex_unlock(&dec_lock);
    if (n > (*env)->GetArrayLength(env, lin))
        n = (*env)->GetArrayLength(env, lin);
    if (n > 0)
        (*env)->SetShortArrayRegion(env, lin, 0, n, pcm);
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_cn_uc_db_speech_Speex_createHeader(JNIEnv *env, jclass cls, jobject info)
{
    jclass c = (*env)->GetObjectClass(env, info);
    int rate = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, c, "getRate", "()I"));
    int channels = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, c, "getChannels", "()I"));
    int bytes = (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, c, "getFrameSize", "()I"));
    SpeexHeader h;
    spx_int32_t bitrate = 0;
    int len = 0;
    char *packet;
    jbyteArray result;
    speex_init_header(&h, rate, channels, &speex_nb_mode);
    pthread_mutex_lock(&enc_lock);
    if (enc_state)
        speex_encoder_ctl(enc_state, SPEEX_GET_BITRATE, &bitrate);
    pthread_mutex_unlock(&enc_lock);
    h.bitrate = bitrate;
    h.vbr = 0;
    h.frames_per_packet = 1;
    h.reserved1 = bytes;
    packet = speex_header_to_packet(&h, &len);
    result = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *) packet);
    speex_header_free(packet);
    return result;
}

JNIEXPORT jobject JNICALL Java_cn_uc_db_speech_Speex_parseHeaderInfo(JNIEnv *env, jclass cls, jbyteArray data)
{
    char packet[sizeof(SpeexHeader)];
    SpeexHeader *h;
    jobject result = NULL;
    if ((*env)->GetArrayLength(env, data) < (jsize) sizeof packet)
        return NULL;
    (*env)->GetByteArrayRegion(env, data, 0, sizeof packet, (jbyte *) packet);
    h = speex_packet_to_header(packet, sizeof packet);
    if (h == NULL)
        return NULL;
    if (h->reserved1 > 0) {
        jclass c = (*env)->FindClass(env, "cn/uc/db/speech/SpeexHeaderInfo");
        if (c != NULL)
            result = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(III)V"),
                                       h->rate, h->nb_channels, h->reserved1);
    }
    speex_header_free(h);
    return result;
}
