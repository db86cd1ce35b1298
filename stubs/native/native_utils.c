/*
 * Stand-in for the native library libnative_utils, loaded by com.melvarex.utils.GenericFileUtils.
 * It gives the app its key material and URL tokens: GenericFileUtils.getArticleDecryptionKey,
 * getArticleDecryptionVector and getEncryptionKey, Utils.getTokenForThumbnail,
 * ProtectedURLHelper.getProtectionAlgorithmSecretByIndex, getTokenForWebLink and
 * getTokenForRSSWithIndex, and MCSearchFragment.getBaseMCToken.
 *
 * The maker's secrets and rules are not to be had. This stand-in holds its own secret and derives
 * every value from it and the call's inputs. The stand-in kiosk server shares the secret and the
 * rules below: it encrypts the reflow articles with the article key and vector, and recomputes the
 * tokens to check them.
 *
 * Derivation (the same for every function):
 *   SECRET = "4e1b3ab91e8be5491bba4789bf7c5ee8f5b15ff40bb8d87b" (48 ASCII characters)
 *   H(label, a1, ..., an) = lowercase hex (64 characters) of
 *       SHA-256( UTF-8 bytes of SECRET + "|" + label + "|" + a1 + "|" + ... + "|" + an )
 *   i.e. in Java: hex(sha256(String.join("|", SECRET, label, a1, ..., an).getBytes(UTF_8))).
 *   A null string argument counts as "". An int argument is written in decimal (Integer.toString).
 *   Arguments are taken in the order of the Java declaration, as named here.
 *
 *   getArticleDecryptionKey()            = first 32 characters of H("article-key")
 *       (the app uses its 32 ASCII bytes as an AES-256 key, AES/CBC/PKCS5Padding)
 *   getArticleDecryptionVector()         = first 16 characters of H("article-iv")
 *       (the app uses its 16 ASCII bytes as the CBC IV; the encrypted article file is the Base64
 *       of the cipher text)
 *   getEncryptionKey(part1, part2, part3, part4) = H("storage-key", part1, part2, part3, part4)
 *       (device-local storage: the app hashes this string again with SHA-256 for its AES key)
 *   getTokenForThumbnail(thumbBaseURL, mTimestamp, appID, contentID, thumbnailURLFileName)
 *                                        = H("thumbnail", thumbBaseURL, mTimestamp, appID, contentID,
 *                                            thumbnailURLFileName)
 *       (the URL's auth segment is the lowercase hex SHA-1 of this token)
 *   getProtectionAlgorithmSecretByIndex(index) = H("protection-secret", index)
 *       (index = ProtectionAlgoType ordinal; used as the HMAC-SHA256 key, its ASCII bytes)
 *   getTokenForWebLink(timestamp, login, appId) = H("weblink", timestamp, login, appId)
 *   getTokenForRSSWithIndex(timestamp, login, itemId, appID, index)
 *                                        = H("rss", timestamp, login, itemId, appID, index)
 *       (URL parameters: token = hex SHA-1 of this value, sign = hex HMAC-SHA256 of token keyed by
 *       the protection secret of the algorithm; timestamp and login as given)
 *   getBaseMCToken(applicationId, requestTimeStamp, randomString, subscriptionType)
 *                                        = H("mc-search", applicationId, requestTimeStamp,
 *                                            randomString, subscriptionType)
 *       (requestToken = hex HMAC-SHA256 of hex SHA-1 of this value, keyed by the protection secret)
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char SECRET[] = "4e1b3ab91e8be5491bba4789bf7c5ee8f5b15ff40bb8d87b";

/* SHA-256 (FIPS 180-4) */

typedef struct {
    uint32_t h[8];
    uint64_t length;
    unsigned char block[64];
    size_t used;
} sha256_state;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROTR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_init(sha256_state *s)
{
    static const uint32_t H0[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(s->h, H0, sizeof(H0));
    s->length = 0;
    s->used = 0;
}

static void sha256_block(sha256_state *s, const unsigned char *p)
{
    uint32_t w[64], a, b, c, d, e, f, g, h, t1, t2;
    int i;

    for (i = 0; i < 16; i++)
        w[i] = (uint32_t) p[4 * i] << 24 | (uint32_t) p[4 * i + 1] << 16 | (uint32_t) p[4 * i + 2] << 8 | p[4 * i + 3];
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROTR(w[i - 15], 7) ^ ROTR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROTR(w[i - 2], 17) ^ ROTR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = s->h[0]; b = s->h[1]; c = s->h[2]; d = s->h[3];
    e = s->h[4]; f = s->h[5]; g = s->h[6]; h = s->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROTR(e, 6) ^ ROTR(e, 11) ^ ROTR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROTR(a, 2) ^ ROTR(a, 13) ^ ROTR(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        h = g; g = f; f = e; e = d + t1;
        d = c; c = b; b = a; a = t1 + t2;
    }
    s->h[0] += a; s->h[1] += b; s->h[2] += c; s->h[3] += d;
    s->h[4] += e; s->h[5] += f; s->h[6] += g; s->h[7] += h;
}

static void sha256_update(sha256_state *s, const void *data, size_t len)
{
    const unsigned char *p = data;

    s->length += len;
    while (len > 0) {
        size_t n = 64 - s->used;
        if (n > len)
            n = len;
        memcpy(s->block + s->used, p, n);
        s->used += n;
        p += n;
        len -= n;
        if (s->used == 64) {
            sha256_block(s, s->block);
            s->used = 0;
        }
    }
}

static void sha256_final(sha256_state *s, unsigned char digest[32])
{
    uint64_t bits = s->length * 8;
    unsigned char pad = 0x80, zero = 0, len[8];
    int i;

    sha256_update(s, &pad, 1);
    while (s->used != 56)
        sha256_update(s, &zero, 1);
    for (i = 0; i < 8; i++)
        len[i] = (unsigned char) (bits >> (56 - 8 * i));
    sha256_update(s, len, 8);
    for (i = 0; i < 32; i++)
        digest[i] = (unsigned char) (s->h[i / 4] >> (24 - 8 * (i % 4)));
}

/* H(label, ...) as described at the top */

typedef struct {
    sha256_state sha;
} derivation;

static void derivation_start(derivation *d, const char *label)
{
    sha256_init(&d->sha);
    sha256_update(&d->sha, SECRET, strlen(SECRET));
    sha256_update(&d->sha, "|", 1);
    sha256_update(&d->sha, label, strlen(label));
}

/* Adds "|" and the standard UTF-8 bytes of a Java string (null counts as ""). */
static void derivation_add_string(JNIEnv *env, derivation *d, jstring js)
{
    const jchar *chars;
    jsize n, i;

    sha256_update(&d->sha, "|", 1);
    if (js == NULL)
        return;
    n = (*env)->GetStringLength(env, js);
    chars = (*env)->GetStringChars(env, js, NULL);
    for (i = 0; i < n; i++) {
        uint32_t c = chars[i];
        unsigned char out[4];
        size_t len;

        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
            i++;
        } else if (c >= 0xD800 && c <= 0xDFFF) {
            c = '?'; /* a lone surrogate: Java's encoder writes '?' too */
        }
        if (c < 0x80) {
            out[0] = (unsigned char) c;
            len = 1;
        } else if (c < 0x800) {
            out[0] = (unsigned char) (0xC0 | c >> 6);
            out[1] = (unsigned char) (0x80 | (c & 0x3F));
            len = 2;
        } else if (c < 0x10000) {
            out[0] = (unsigned char) (0xE0 | c >> 12);
            out[1] = (unsigned char) (0x80 | (c >> 6 & 0x3F));
            out[2] = (unsigned char) (0x80 | (c & 0x3F));
            len = 3;
        } else {
            out[0] = (unsigned char) (0xF0 | c >> 18);
            out[1] = (unsigned char) (0x80 | (c >> 12 & 0x3F));
            out[2] = (unsigned char) (0x80 | (c >> 6 & 0x3F));
            out[3] = (unsigned char) (0x80 | (c & 0x3F));
            len = 4;
        }
        sha256_update(&d->sha, out, len);
    }
    (*env)->ReleaseStringChars(env, js, chars);
}

static void derivation_add_int(derivation *d, jint value)
{
    char text[16];

    snprintf(text, sizeof(text), "%d", (int) value);
    sha256_update(&d->sha, "|", 1);
    sha256_update(&d->sha, text, strlen(text));
}

/* The first `length` characters (at most 64) of the lowercase hex digest, as a Java string. */
static jstring derivation_finish(JNIEnv *env, derivation *d, int length)
{
    static const char hex[] = "0123456789abcdef";
    unsigned char digest[32];
    char text[65];
    int i;

    sha256_final(&d->sha, digest);
    for (i = 0; i < 32; i++) {
        text[2 * i] = hex[digest[i] >> 4];
        text[2 * i + 1] = hex[digest[i] & 0x0F];
    }
    text[length] = 0;
    return (*env)->NewStringUTF(env, text);
}

/* GenericFileUtils */

JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_GenericFileUtils_getArticleDecryptionKey(JNIEnv *env, jclass cls)
{
    derivation d;

    derivation_start(&d, "article-key");
    return derivation_finish(env, &d, 32);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_GenericFileUtils_getArticleDecryptionVector(JNIEnv *env, jclass cls)
{
    derivation d;

    derivation_start(&d, "article-iv");
    return derivation_finish(env, &d, 16);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_GenericFileUtils_getEncryptionKey(JNIEnv *env, jclass cls,
        jstring part1, jstring part2, jstring part3, jstring part4)
{
    derivation d;

    derivation_start(&d, "storage-key");
    derivation_add_string(env, &d, part1);
    derivation_add_string(env, &d, part2);
    derivation_add_string(env, &d, part3);
    derivation_add_string(env, &d, part4);
    return derivation_finish(env, &d, 64);
}

/* Utils */

JNIEXPORT jstring JNICALL
Java_com_melvarex_utils_Utils_getTokenForThumbnail(JNIEnv *env, jclass cls, jstring thumbBaseURL,
        jstring mTimestamp, jstring appID, jstring contentID, jstring thumbnailURLFileName)
{
    derivation d;

    derivation_start(&d, "thumbnail");
    derivation_add_string(env, &d, thumbBaseURL);
    derivation_add_string(env, &d, mTimestamp);
    derivation_add_string(env, &d, appID);
    derivation_add_string(env, &d, contentID);
    derivation_add_string(env, &d, thumbnailURLFileName);
    return derivation_finish(env, &d, 64);
}

/* ProtectedURLHelper */

JNIEXPORT jstring JNICALL
Java_com_melvarex_helpers_ProtectedURLHelper_getProtectionAlgorithmSecretByIndex(JNIEnv *env, jclass cls, jint index)
{
    derivation d;

    derivation_start(&d, "protection-secret");
    derivation_add_int(&d, index);
    return derivation_finish(env, &d, 64);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForWebLink(JNIEnv *env, jclass cls,
        jstring timestamp, jstring login, jstring appId)
{
    derivation d;

    derivation_start(&d, "weblink");
    derivation_add_string(env, &d, timestamp);
    derivation_add_string(env, &d, login);
    derivation_add_string(env, &d, appId);
    return derivation_finish(env, &d, 64);
}

JNIEXPORT jstring JNICALL
Java_com_melvarex_helpers_ProtectedURLHelper_getTokenForRSSWithIndex(JNIEnv *env, jclass cls,
        jstring timestamp, jstring login, jstring itemId, jstring appID, jint index)
{
    derivation d;

    derivation_start(&d, "rss");
    derivation_add_string(env, &d, timestamp);
    derivation_add_string(env, &d, login);
    derivation_add_string(env, &d, itemId);
    derivation_add_string(env, &d, appID);
    derivation_add_int(&d, index);
    return derivation_finish(env, &d, 64);
}

/* MCSearchFragment */

JNIEXPORT jstring JNICALL
Java_com_melvarex_controllers_MCSearchFragment_getBaseMCToken(JNIEnv *env, jclass cls,
        jstring applicationId, jstring requestTimeStamp, jstring randomString, jstring subscriptionType)
{
    derivation d;

    derivation_start(&d, "mc-search");
    derivation_add_string(env, &d, applicationId);
    derivation_add_string(env, &d, requestTimeStamp);
    derivation_add_string(env, &d, randomString);
    derivation_add_string(env, &d, subscriptionType);
    return derivation_finish(env, &d, 64);
}
