/* libraltebex: the audio engine behind SQWEngine's native methods. It plays 16-bit PCM or
 * 32-bit float WAV files, mono or stereo at any rate, as 44100 Hz stereo floats. One engine per
 * process; a mutex guards it, since nativeFillBuffer runs on the audio thread. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_raltebex_app_SQWEngine_##name
/* A setter stores its argument; a getter returns a value read under the lock. */
#define SET(name, type, field) FN(void, name)(JNIEnv *env, jobject self, type v) { \
    pthread_mutex_lock(&lock); field = v; pthread_mutex_unlock(&lock); }
#define GET(name, type, expr) FN(type, name)(JNIEnv *env, jobject self) { \
    pthread_mutex_lock(&lock); type v = expr; pthread_mutex_unlock(&lock); return v; }
#define RATE 44100
#define SCOPE 256
enum { MODE_OFF, MODE_FULL, MODE_PEAK, MODE_SOLFEGGIO };

/* The tones that SQWEngine.SOL_NAMES names. */
static const float SOL_HZ[] = {147, 174, 258, 285, 369, 396, 417, 432, 528, 639, 741, 852, 963};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static float *track; /* frames of `channels` samples each */
static int channels, rate, playing, finished, mode, strength, sol, scopeAt;
static long frames;
static double pos, phase;
static float volume, scope[SCOPE];

static uint32_t le(const unsigned char *p, int n) {
    uint32_t v = 0;
    while (n--) {
        v = v << 8 | p[n];
    }
    return v;
}

/* Reads a WAV file's samples as floats; NULL when it is missing, not such a WAV, or empty. */
static float *readWav(const char *path, int *ch, int *sr, long *count) {
    FILE *f = fopen(path, "rb");
    unsigned char head[12], chunk[8], fmt[16];
    int format = 0, bits = 0;
    float *out = NULL;
    *ch = 0;
    if (!f) {
        return NULL;
    }
    if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) {
        fclose(f);
        return NULL;
    }
    while (fread(chunk, 1, 8, f) == 8) {
        uint32_t size = le(chunk + 4, 4);
        if (!memcmp(chunk, "fmt ", 4) && size >= 16) {
            if (fread(fmt, 1, 16, f) != 16) {
                break;
            }
            format = le(fmt, 2);
            *ch = le(fmt + 2, 2);
            *sr = le(fmt + 4, 4);
            bits = le(fmt + 14, 2);
            fseek(f, size - 16 + (size & 1), SEEK_CUR);
        } else if (!memcmp(chunk, "data", 4)) {
            int bytes = bits / 8, frameBytes = bytes * *ch;
            long at = ftell(f), left;
            unsigned char *raw;
            fseek(f, 0, SEEK_END);
            left = ftell(f) - at;
            fseek(f, at, SEEK_SET);
            if ((*ch != 1 && *ch != 2) || *sr <= 0
                    || !((format == 1 && bits == 16) || (format == 3 && bits == 32))) {
                break;
            }
            if (size > left) {
                size = left;
            }
            raw = malloc((size_t) size + 1);
            *count = fread(raw, frameBytes, size / frameBytes, f);
            if (*count > 0) {
                out = malloc(*count * *ch * sizeof(float));
                for (long i = 0; i < *count * *ch; i++) {
                    if (format == 1) {
                        out[i] = (int16_t) le(raw + 2 * i, 2) / 32768.0f;
                    } else {
                        uint32_t u = le(raw + 4 * i, 4);
                        memcpy(out + i, &u, 4);
                    }
                }
            }
            free(raw);
            break;
        } else {
            fseek(f, size + (size & 1), SEEK_CUR);
        }
    }
    fclose(f);
    return out;
}

static float clamp(float x, float t) {
    return x < -t ? -t : x > t ? t : x;
}

FN(void, nativeInit)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free(track);
    track = NULL;
    frames = playing = finished = scopeAt = mode = sol = 0;
    pos = phase = 0;
    volume = 1;
    strength = 50;
    memset(scope, 0, sizeof scope);
    pthread_mutex_unlock(&lock);
}

FN(void, nativeShutdown)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free(track);
    track = NULL;
    frames = playing = finished = 0;
    pthread_mutex_unlock(&lock);
}

FN(jboolean, nativeLoad)(JNIEnv *env, jobject self, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    int ch, sr;
    long count;
    float *data = readWav(name, &ch, &sr, &count);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!data) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    free(track);
    track = data;
    channels = ch;
    rate = sr;
    frames = count;
    playing = finished = pos = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

FN(void, nativePlay)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (track) {
        if (finished) {
            pos = 0;
        }
        playing = 1;
        finished = 0;
    }
    pthread_mutex_unlock(&lock);
}

FN(void, nativePause)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    pthread_mutex_unlock(&lock);
}

FN(void, nativeStop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = finished = pos = 0;
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSeek)(JNIEnv *env, jobject self, jfloat p) {
    pthread_mutex_lock(&lock);
    pos = (p < 0 ? 0 : p > 1 ? 1 : p) * frames;
    finished = 0;
    pthread_mutex_unlock(&lock);
}

SET(nativeSetVolume, jfloat, volume)
SET(nativeSetMode, jint, mode)
GET(nativeGetMode, jint, mode)
SET(nativeSetStrength, jint, strength)
GET(nativeGetStrength, jint, strength)
SET(nativeSetSolfeggioIdx, jint, sol)
GET(nativeGetSolfeggioIdx, jint, sol)

/* Writes n stereo frames, L,R interleaved, at 44100 Hz. */
FN(void, nativeFillBuffer)(JNIEnv *env, jobject self, jfloatArray out, jint n) {
    float *buf = malloc(2 * n * sizeof(float));
    pthread_mutex_lock(&lock);
    float k = strength / 100.0f, t = 1 - 0.9f * k;
    for (int i = 0; i < n; i++) {
        float s[2] = {0, 0};
        if (playing && pos >= frames) {
            playing = 0;
            finished = 1;
        }
        if (playing) {
            long a = (long) pos, b = a + 1 < frames ? a + 1 : a;
            float w = (float) (pos - a), sq = phase < 0.5 ? 1 : -1;
            phase += SOL_HZ[sol] / RATE;
            phase -= (int) phase;
            for (int c = 0; c < 2; c++) {
                int from = c < channels ? c : 0;
                float x = track[a * channels + from] * (1 - w) + track[b * channels + from] * w;
                switch (mode) {
                    case MODE_FULL:
                        x = clamp(x, t) / t;
                        break;
                    case MODE_PEAK:
                        x = clamp(x, t);
                        break;
                    case MODE_SOLFEGGIO:
                        x = (1 - k / 2) * x + k / 2 * sq;
                        break;
                }
                s[c] = x * volume;
            }
            pos += (double) rate / RATE;
        }
        buf[2 * i] = s[0];
        buf[2 * i + 1] = s[1];
        scope[scopeAt] = (s[0] + s[1]) / 2;
        scopeAt = (scopeAt + 1) % SCOPE;
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetFloatArrayRegion(env, out, 0, 2 * n, buf);
    free(buf);
}

/* The last 256 output values, oldest first. */
FN(void, nativeGetScopeData)(JNIEnv *env, jobject self, jfloatArray out) {
    float copy[SCOPE];
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SCOPE; i++) {
        copy[i] = scope[(scopeAt + i) % SCOPE];
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetFloatArrayRegion(env, out, 0, SCOPE, copy);
}

GET(nativeIsPlaying, jboolean, playing)
GET(nativeIsFinished, jboolean, finished)
GET(nativeGetPosition, jfloat, frames ? pos / frames : 0)
GET(nativeGetPositionSec, jint, frames ? (int) (pos / rate) : 0)
GET(nativeGetDurationSec, jint, frames ? (int) (frames / rate) : 0)
