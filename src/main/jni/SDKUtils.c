/*
 * Native part of com.zenmerel.boan.pub.SDKUtils: the SDK's config values and its MD5 signing.
 * init(AssetManager) reads the config asset "sdk.cfg" (key=value lines: uri, game_id, crc, key).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define VALUE_MAX 1024

static char cfg_uri[VALUE_MAX];
static char cfg_game_id[VALUE_MAX];
static char cfg_crc[VALUE_MAX];
static char cfg_key[VALUE_MAX];

/* ---- MD5 (RFC 1321) ---- */

static const uint32_t K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};

static const int R[64] = {
    7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
    5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
    4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
    6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5_block(uint32_t h[4], const unsigned char *p) {
    uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3];
    for (int i = 0; i < 16; i++) {
        w[i] = (uint32_t)p[i * 4] | (uint32_t)p[i * 4 + 1] << 8 | (uint32_t)p[i * 4 + 2] << 16 | (uint32_t)p[i * 4 + 3] << 24;
    }
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) {
            f = (b & c) | (~b & d);
            g = i;
        } else if (i < 32) {
            f = (d & b) | (~d & c);
            g = (5 * i + 1) % 16;
        } else if (i < 48) {
            f = b ^ c ^ d;
            g = (3 * i + 5) % 16;
        } else {
            f = c ^ (b | ~d);
            g = (7 * i) % 16;
        }
        uint32_t t = d;
        d = c;
        c = b;
        uint32_t x = a + f + K[i] + w[g];
        b = b + ((x << R[i]) | (x >> (32 - R[i])));
        a = t;
    }
    h[0] += a;
    h[1] += b;
    h[2] += c;
    h[3] += d;
}

/* Writes the lowercase hex MD5 of data into out (33 bytes). */
static void md5_hex(const unsigned char *data, size_t len, char out[33]) {
    uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
    unsigned char tail[128];
    size_t full = len - len % 64;
    for (size_t i = 0; i < full; i += 64) {
        md5_block(h, data + i);
    }
    size_t rest = len - full;
    size_t tail_len = rest < 56 ? 64 : 128;
    memset(tail, 0, sizeof(tail));
    memcpy(tail, data + full, rest);
    tail[rest] = 0x80;
    uint64_t bits = (uint64_t)len * 8;
    for (int i = 0; i < 8; i++) {
        tail[tail_len - 8 + i] = (unsigned char)(bits >> (8 * i));
    }
    for (size_t i = 0; i < tail_len; i += 64) {
        md5_block(h, tail + i);
    }
    for (int i = 0; i < 16; i++) {
        sprintf(out + i * 2, "%02x", (h[i / 4] >> (8 * (i % 4))) & 0xff);
    }
}

/* ---- Java strings ---- */

/* The UTF-8 bytes of s (Java's String.getBytes("UTF-8")); the caller frees them. */
static unsigned char *utf8_bytes(JNIEnv *env, jstring s, size_t *len) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    *len = (size_t)(*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize)*len, (jbyte *)buf);
    return buf;
}

static jstring md5_of(JNIEnv *env, jstring content, const char *suffix) {
    size_t len;
    unsigned char *bytes = utf8_bytes(env, content, &len);
    if (bytes == NULL) {
        return NULL;
    }
    size_t extra = strlen(suffix);
    bytes = realloc(bytes, len + extra + 1);
    memcpy(bytes + len, suffix, extra);
    char hex[33];
    md5_hex(bytes, len + extra, hex);
    free(bytes);
    return (*env)->NewStringUTF(env, hex);
}

/* ---- the config asset ---- */

static void store(const char *line, size_t len) {
    const char *eq = memchr(line, '=', len);
    if (eq == NULL) {
        return;
    }
    size_t klen = (size_t)(eq - line), vlen = len - klen - 1;
    char *dest = NULL;
    if (klen == 3 && strncmp(line, "uri", 3) == 0) dest = cfg_uri;
    else if (klen == 7 && strncmp(line, "game_id", 7) == 0) dest = cfg_game_id;
    else if (klen == 3 && strncmp(line, "crc", 3) == 0) dest = cfg_crc;
    else if (klen == 3 && strncmp(line, "key", 3) == 0) dest = cfg_key;
    if (dest == NULL) {
        return;
    }
    while (vlen > 0 && (eq[vlen] == '\r' || eq[vlen] == ' ')) {
        vlen--;
    }
    if (vlen >= VALUE_MAX) {
        vlen = VALUE_MAX - 1;
    }
    memcpy(dest, eq + 1, vlen);
    dest[vlen] = 0;
}

JNIEXPORT void JNICALL Java_com_zenmerel_boan_pub_SDKUtils_init(JNIEnv *env, jclass clazz, jobject asset) {
    jclass amClass = (*env)->GetObjectClass(env, asset);
    jmethodID open = (*env)->GetMethodID(env, amClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, asset, open, (*env)->NewStringUTF(env, "sdk.cfg"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return;
    }
    jclass inClass = (*env)->GetObjectClass(env, in);
    jmethodID read = (*env)->GetMethodID(env, inClass, "read", "([B)I");
    jmethodID close = (*env)->GetMethodID(env, inClass, "close", "()V");
    jbyteArray chunk = (*env)->NewByteArray(env, 4096);
    size_t size = 0;
    char *text = NULL;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, in, read, chunk);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            break;
        }
        if (n < 0) {
            break;
        }
        text = realloc(text, size + (size_t)n + 1);
        (*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *)(text + size));
        size += (size_t)n;
    }
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    if (text == NULL) {
        return;
    }
    size_t start = 0;
    for (size_t i = 0; i <= size; i++) {
        if (i == size || text[i] == '\n') {
            store(text + start, i - start);
            start = i + 1;
        }
    }
    free(text);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_uri(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, cfg_uri);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_gameID(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, cfg_game_id);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_crcValue(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, cfg_crc);
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_md5(JNIEnv *env, jclass clazz, jstring content) {
    return md5_of(env, content, "");
}

JNIEXPORT jstring JNICALL Java_com_zenmerel_boan_pub_SDKUtils_sign(JNIEnv *env, jclass clazz, jstring content) {
    return md5_of(env, content, cfg_key);
}
