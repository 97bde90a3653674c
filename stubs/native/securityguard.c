/*
 * Stand-in for the SecurityGuard native library behind
 * com.taobao.wireless.security.adapter.JNICLibrary.doCommandNative. Each answer is an HMAC-SHA1 (lower-case hex)
 * computed from the command's input under a key that a setting gives: the Java system property
 * "securityguard.key". It decodes nothing; without the setting every command throws SecException.
 *   401  sign:   HMAC(key, appKey "&" authCode "&" ints[0] "&" ints[1] ("&" param)*) as a String
 *   1501 string: HMAC(key + password, index "&" command) as UTF-8 bytes
 *   1502 check:  Boolean, true when the command is "<text>:<hex>" and hex is HMAC(key, text)
 *   1503 check:  Integer, how many of the strings (objs[0], count ints[0]) are such "<text>:<hex>" pairs
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { uint32_t h[5]; uint64_t len; unsigned char buf[64]; size_t n; } sha1_ctx;

#define ROL(x, c) (((x) << (c)) | ((x) >> (32 - (c))))

static void sha1_block(sha1_ctx *c, const unsigned char *p) {
    uint32_t w[80], a, b, d, e, f, k, t, cc;
    int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)p[4*i] << 24 | (uint32_t)p[4*i+1] << 16 | (uint32_t)p[4*i+2] << 8 | p[4*i+3];
    for (i = 16; i < 80; i++) w[i] = ROL(w[i-3] ^ w[i-8] ^ w[i-14] ^ w[i-16], 1);
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3]; e = c->h[4];
    for (i = 0; i < 80; i++) {
        if (i < 20) { f = (b & cc) | (~b & d); k = 0x5A827999; }
        else if (i < 40) { f = b ^ cc ^ d; k = 0x6ED9EBA1; }
        else if (i < 60) { f = (b & cc) | (b & d) | (cc & d); k = 0x8F1BBCDC; }
        else { f = b ^ cc ^ d; k = 0xCA62C1D6; }
        t = ROL(a, 5) + f + e + k + w[i];
        e = d; d = cc; cc = ROL(b, 30); b = a; a = t;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d; c->h[4] += e;
}

static void sha1_init(sha1_ctx *c) {
    c->h[0] = 0x67452301; c->h[1] = 0xEFCDAB89; c->h[2] = 0x98BADCFE; c->h[3] = 0x10325476; c->h[4] = 0xC3D2E1F0;
    c->len = 0; c->n = 0;
}

static void sha1_update(sha1_ctx *c, const unsigned char *p, size_t len) {
    c->len += len;
    while (len--) {
        c->buf[c->n++] = *p++;
        if (c->n == 64) { sha1_block(c, c->buf); c->n = 0; }
    }
}

static void sha1_final(sha1_ctx *c, unsigned char out[20]) {
    uint64_t bits = c->len * 8;
    unsigned char pad = 0x80, zero = 0, l[8];
    int i;
    sha1_update(c, &pad, 1);
    while (c->n != 56) sha1_update(c, &zero, 1);
    for (i = 0; i < 8; i++) l[i] = (unsigned char)(bits >> (56 - 8 * i));
    sha1_update(c, l, 8);
    for (i = 0; i < 20; i++) out[i] = (unsigned char)(c->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* hex HMAC-SHA1 of msg under key into out (41 bytes) */
static void hmac_hex(const char *key, const char *msg, char out[41]) {
    unsigned char k[64], ipad[64], opad[64], inner[20], mac[20];
    sha1_ctx c;
    size_t kl = strlen(key);
    int i;
    memset(k, 0, sizeof k);
    if (kl > 64) { sha1_init(&c); sha1_update(&c, (const unsigned char *)key, kl); sha1_final(&c, k); }
    else memcpy(k, key, kl);
    for (i = 0; i < 64; i++) { ipad[i] = k[i] ^ 0x36; opad[i] = k[i] ^ 0x5c; }
    sha1_init(&c); sha1_update(&c, ipad, 64); sha1_update(&c, (const unsigned char *)msg, strlen(msg)); sha1_final(&c, inner);
    sha1_init(&c); sha1_update(&c, opad, 64); sha1_update(&c, inner, 20); sha1_final(&c, mac);
    for (i = 0; i < 20; i++) sprintf(out + 2 * i, "%02x", mac[i]);
}

/* growing string */
typedef struct { char *s; size_t len, cap; } sbuf;

static void sb_add(sbuf *b, const char *s) {
    size_t l = strlen(s);
    if (b->len + l + 1 > b->cap) {
        b->cap = (b->len + l + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, l + 1);
    b->len += l;
}

static void sb_add_jstring(JNIEnv *env, sbuf *b, jstring js) {
    if (js == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    sb_add(b, s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

static void throw_sec(JNIEnv *env, const char *msg, int code) {
    jclass cls = (*env)->FindClass(env, "com/alibaba/wireless/security/open/SecException");
    if (cls == NULL) return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V");
    jobject ex = (*env)->NewObject(env, cls, ctor, (*env)->NewStringUTF(env, msg), code);
    (*env)->Throw(env, (jthrowable)ex);
}

/* the key from the setting, malloc'd, or NULL */
static char *setting_key(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "securityguard.key"));
    if (v == NULL) return NULL;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    char *k = strlen(s) ? strdup(s) : NULL;
    (*env)->ReleaseStringUTFChars(env, v, s);
    return k;
}

static jstring str_at(JNIEnv *env, jobjectArray a, int i) {
    if (a == NULL || i >= (*env)->GetArrayLength(env, a)) return NULL;
    return (jstring)(*env)->GetObjectArrayElement(env, a, i);
}

/* "<text>:<hex>" with hex == HMAC(key, text) */
static int verifies(const char *key, const char *pair) {
    const char *sep = strrchr(pair, ':');
    char mac[41];
    if (sep == NULL) return 0;
    char *text = strndup(pair, (size_t)(sep - pair));
    hmac_hex(key, text, mac);
    free(text);
    return strcmp(mac, sep + 1) == 0;
}

static jobject box(JNIEnv *env, const char *cls, const char *sig, jint v) {
    jclass c = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "valueOf", sig);
    return (*env)->CallStaticObjectMethod(env, c, m, v);
}

JNIEXPORT jobject JNICALL Java_com_taobao_wireless_security_adapter_JNICLibrary_doCommandNative(
        JNIEnv *env, jobject self, jint cmd, jintArray ints, jobjectArray strs, jobject reserved, jobjectArray objs) {
    char *key = setting_key(env);
    jobject result = NULL;
    char num[24], mac[41];
    jint iv[2] = { 0, 0 };
    sbuf b = { NULL, 0, 0 };
    int i, n;
    if (key == NULL) {
        throw_sec(env, "securityguard.key not set", 601);
        return NULL;
    }
    n = ints == NULL ? 0 : (*env)->GetArrayLength(env, ints);
    if (n > 0) (*env)->GetIntArrayRegion(env, ints, 0, n < 2 ? n : 2, iv);
    sb_add(&b, "");
    switch (cmd) {
    case 401: {
        jobjectArray params = objs == NULL ? NULL : (jobjectArray)(*env)->GetObjectArrayElement(env, objs, 0);
        sb_add_jstring(env, &b, str_at(env, strs, 0));
        sb_add(&b, "&");
        sb_add_jstring(env, &b, str_at(env, strs, 1));
        snprintf(num, sizeof num, "&%d&%d", iv[0], iv[1]);
        sb_add(&b, num);
        n = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
        for (i = 0; i < n; i++) {
            sb_add(&b, "&");
            sb_add_jstring(env, &b, str_at(env, params, i));
        }
        hmac_hex(key, b.s, mac);
        result = (*env)->NewStringUTF(env, mac);
        break;
    }
    case 1501: {
        sbuf k = { NULL, 0, 0 };
        sb_add(&k, key);
        sb_add_jstring(env, &k, str_at(env, strs, 1));
        snprintf(num, sizeof num, "%d&", iv[0]);
        sb_add(&b, num);
        sb_add_jstring(env, &b, str_at(env, strs, 0));
        hmac_hex(k.s, b.s, mac);
        free(k.s);
        result = (*env)->NewByteArray(env, 40);
        (*env)->SetByteArrayRegion(env, (jbyteArray)result, 0, 40, (const jbyte *)mac);
        break;
    }
    case 1502:
        sb_add_jstring(env, &b, str_at(env, strs, 0));
        result = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", verifies(key, b.s));
        break;
    case 1503: {
        jobjectArray list = objs == NULL ? NULL : (jobjectArray)(*env)->GetObjectArrayElement(env, objs, 0);
        int count = 0;
        for (i = 0; i < iv[0]; i++) {
            b.len = 0;
            b.s[0] = 0;
            sb_add_jstring(env, &b, str_at(env, list, i));
            count += verifies(key, b.s);
        }
        result = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", count);
        break;
    }
    default:
        throw_sec(env, "unknown command", 601);
    }
    free(b.s);
    free(key);
    return result;
}
