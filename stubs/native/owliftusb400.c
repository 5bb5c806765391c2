/*
 * Stand-in for the maker's thermal camera library (libowliftusb400.so, loaded by
 * telvezo.owlift.OwliftUsbJNI; the maker's library cannot be had here). It simulates one thermal
 * camera instead of talking to it over USB:
 *
 * - Sensor 320 x 256 (the Y16 video mode 320 x 258 less FLAG_ROWS status rows; configure, n026,
 *   takes the size of the chosen video mode), 16 bits per pixel, raw value = hundredths of a
 *   kelvin (divisor n021 = 100), 9 frames per second until configured.
 * - Scene of frame f: a background from 20.00 C at pixel (0,0) rising to 23.00 C at the far corner,
 *   a warm spot peaking at 36.00 C with radius h/8 that circles the centre (w/4, h/4 away from it,
 *   one turn per 64 frames; frame 0 puts it at (3w/4, h/2)), and in frames 60..63 of every 64 a
 *   small object above the measurable range (4 x 4 pixels at (w/8, h/8), sensor saturated: 65535).
 *   The frame advances when the Java side finishes one (n009).
 * - Header (n002, 24 bytes, little-endian 16-bit): width, height, bit depth 16, mode = frames per
 *   second, 4 scales (raw steps per kelvin, 100) and 4 offsets (kelvin at raw 0, 0).
 * - Palettes by DecodeType code: tens digit 6 grey, 7 blue-orange, 8 rainbow, 256 colours each
 *   (n023/n024 as ARGB). Last digit: 0 maps the window set by n005 onto the palette, 2 the frame's
 *   own min..max (linear AGC), 1 its histogram (non-linear AGC); both AGC modes stay inside the
 *   range of n025 and fall back to the window while auto gain (n015) is off.
 * - n004 decodes a raw frame to RGB565 with a palette; n101 resizes an RGB565 image (bilinear).
 * - n100 gives, for a decode type, the address of its struct owlift_decoder below (0 for unknown
 *   types); the UVC library receives it through UvcStreamer.setCaptureTimeout and the device handle
 *   through startStreamingWithClock. With both, it can call decoder->render(handle, decoder, dst,
 *   w, h) to get the RGB565 image of the current frame.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define VENDOR_ID 0x09cb
#define FLAG_ROWS 2
#define DIVISOR 100
#define QUEUE_DEPTH 2
#define BG_RAW 29315          /* 20.00 C */
#define BG_RISE 300           /* +3.00 K across the frame */
#define SPOT_RAW 30915        /* 36.00 C */
#define HOT_RAW 65535         /* saturated */
#define TURN 64               /* frames per turn of the warm spot */
#define ERR_ARG 18
#define ERR_FAILED 1

struct owlift_decoder;

/* What a device handle points to. */
struct owlift_dev {
    int width, height, fps;
    int vid, pid, fd;
    int enabled, auto_gain, level;
    int win_min, win_max, range_min, range_max;
    long frame;
    long timeout;
    int *correction;          /* per-pixel values written by n019, added to each reading */
    uint16_t *raw;            /* current frame */
    long raw_frame;           /* frame number held in raw, -1 none */
    pthread_mutex_t lock;     /* the UVC library renders on its own thread */
};

/* What n100 returns for a decode type. */
struct owlift_decoder {
    int type;
    int (*render)(jlong handle, const struct owlift_decoder *d, uint8_t *rgb565, int w, int h);
};

static struct owlift_dev *dev(jlong h) { return (struct owlift_dev *) (intptr_t) h; }

/* ---- scene ---- */

static const uint16_t *current(struct owlift_dev *d) {
    int w = d->width, h = d->height;
    if (d->raw_frame == d->frame)
        return d->raw;
    free(d->raw);
    d->raw = malloc((size_t) w * h * 2);
    double a = 2 * M_PI * (d->frame % TURN) / TURN;
    int cx = w / 2 + (int) lround(w / 4 * cos(a)), cy = h / 2 + (int) lround(h / 4 * sin(a));
    int r = h / 8;
    int hot = d->frame % TURN >= TURN - 4;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            long v = BG_RAW + (long) BG_RISE * (x + y) / (w + h - 2);
            long dd = (long) (x - cx) * (x - cx) + (long) (y - cy) * (y - cy);
            long s = SPOT_RAW - (SPOT_RAW - BG_RAW) * dd / ((long) r * r);
            if (s > v)
                v = s;
            if (hot && x >= w / 8 && x < w / 8 + 4 && y >= h / 8 && y < h / 8 + 4)
                v = HOT_RAW;
            if (d->correction)
                v += d->correction[y * w + x];
            d->raw[y * w + x] = (uint16_t) (v < 0 ? 0 : v > 65535 ? 65535 : v);
        }
    }
    d->raw_frame = d->frame;
    return d->raw;
}

/* ---- palettes ---- */

struct stop { int at, r, g, b; };
static const struct stop GREY[] = {{0, 0, 0, 0}, {255, 255, 255, 255}, {-1}};
static const struct stop BLUE_ORANGE[] = {{0, 0, 0, 128}, {100, 0, 128, 255}, {155, 255, 128, 0},
                                          {255, 255, 255, 128}, {-1}};
static const struct stop RAINBOW[] = {{0, 0, 0, 160}, {40, 0, 0, 255}, {95, 0, 255, 255},
                                      {150, 0, 255, 0}, {205, 255, 255, 0}, {255, 255, 0, 0}, {-1}};

static const struct stop *palette_of(int type) {
    switch (type / 10) {
    case 6: return GREY;
    case 7: return BLUE_ORANGE;
    case 8: return RAINBOW;
    }
    return NULL;
}

static int known(int type) { return palette_of(type) && type % 10 <= 2 && type >= 60; }

/* 0xffRRGGBB of colour i (0..255) */
static uint32_t colour(const struct stop *p, int i) {
    while (p[1].at < i)
        p++;
    int span = p[1].at - p[0].at, t = i - p[0].at;
    int r = p[0].r + (p[1].r - p[0].r) * t / span;
    int g = p[0].g + (p[1].g - p[0].g) * t / span;
    int b = p[0].b + (p[1].b - p[0].b) * t / span;
    return 0xff000000u | (uint32_t) r << 16 | (uint32_t) g << 8 | (uint32_t) b;
}

static uint16_t to565(uint32_t c) {
    return (uint16_t) (((c >> 8) & 0xf800) | ((c >> 5) & 0x07e0) | ((c >> 3) & 0x001f));
}

/* Raw frame (stride pixels per row) to RGB565 (little-endian, dst_stride pixels per row). */
static int decode(struct owlift_dev *d, int type, const uint16_t *src, int w, int h, int stride,
                  uint8_t *dst, int dst_stride) {
    const struct stop *p = palette_of(type);
    if (!known(type))
        return ERR_ARG;
    int mode = type % 10, lo = d->win_min, hi = d->win_max;
    unsigned *cdf = NULL;
    if (mode != 0 && d->auto_gain) {
        lo = 65535, hi = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int v = src[y * stride + x];
                lo = v < lo ? v : lo;
                hi = v > hi ? v : hi;
            }
        lo = lo < d->range_min ? d->range_min : lo;
        hi = hi > d->range_max ? d->range_max : hi;
        if (mode == 1) {
            cdf = calloc(65536, sizeof *cdf);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    cdf[src[y * stride + x]]++;
            for (int v = 1; v < 65536; v++)
                cdf[v] += cdf[v - 1];
        }
    }
    uint16_t table[256];
    for (int i = 0; i < 256; i++)
        table[i] = to565(colour(p, i));
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int v = src[y * stride + x], i;
            v = v < lo ? lo : v > hi ? hi : v;
            if (cdf)
                i = (int) ((uint64_t) cdf[v] * 255 / cdf[65535]);
            else
                i = hi > lo ? (v - lo) * 255 / (hi - lo) : 0;
            i += d->level;
            i = i < 0 ? 0 : i > 255 ? 255 : i;
            uint8_t *o = dst + ((size_t) y * dst_stride + x) * 2;
            o[0] = table[i] & 0xff;
            o[1] = table[i] >> 8;
        }
    }
    free(cdf);
    return 0;
}

static int render(jlong handle, const struct owlift_decoder *dc, uint8_t *rgb565, int w, int h) {
    struct owlift_dev *d = dev(handle);
    if (!d || !dc || !rgb565)
        return ERR_ARG;
    pthread_mutex_lock(&d->lock);
    int ret = w < d->width || h < d->height ? ERR_ARG
              : decode(d, dc->type, current(d), d->width, d->height, d->width, rgb565, w);
    pthread_mutex_unlock(&d->lock);
    return ret;
}

static const struct owlift_decoder DECODERS[] = {
    {60, render}, {61, render}, {62, render}, {70, render}, {71, render}, {72, render},
    {80, render}, {81, render}, {82, render},
};

/* ---- natives ---- */

#define FN(name) JNICALL Java_telvezo_owlift_OwliftUsbJNI_##name

/* open(long[] handleOut, vendorId, productId) */
JNIEXPORT jint FN(n000)(JNIEnv *env, jclass c, jlongArray out, jint vid, jint pid) {
    if (!out || (*env)->GetArrayLength(env, out) < 1)
        return ERR_ARG;
    if (vid != VENDOR_ID)
        return ERR_FAILED;
    struct owlift_dev *d = calloc(1, sizeof *d);
    d->width = 320, d->height = 256, d->fps = 9;
    d->vid = vid, d->pid = pid, d->fd = -1;
    d->auto_gain = 1;
    d->win_min = 27315, d->win_max = 37315;     /* 0 C .. 100 C */
    d->range_min = 0, d->range_max = 65535;
    d->raw_frame = -1;
    pthread_mutex_init(&d->lock, NULL);
    jlong h = (jlong) (intptr_t) d;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    return 0;
}

JNIEXPORT void FN(n001)(JNIEnv *env, jclass c, jlong h) {
    struct owlift_dev *d = dev(h);
    if (!d)
        return;
    free(d->raw);
    free(d->correction);
    pthread_mutex_destroy(&d->lock);
    free(d);
}

/* header */
JNIEXPORT jint FN(n002)(JNIEnv *env, jclass c, jlong h, jbyteArray buf, jint len) {
    struct owlift_dev *d = dev(h);
    if (!d || !buf)
        return ERR_ARG;
    int f[12] = {d->width, d->height, 16, d->fps, DIVISOR, DIVISOR, DIVISOR, DIVISOR, 0, 0, 0, 0};
    jbyte b[24];
    for (int i = 0; i < 12; i++)
        b[2 * i] = (jbyte) (f[i] & 0xff), b[2 * i + 1] = (jbyte) (f[i] >> 8);
    int n = (*env)->GetArrayLength(env, buf);
    n = n < len ? n : len;
    (*env)->SetByteArrayRegion(env, buf, 0, n < 24 ? n : 24, b);
    return 0;
}

/* copy the current raw frame (16-bit little-endian) into buf */
JNIEXPORT jint FN(n003)(JNIEnv *env, jclass c, jlong h, jbyteArray buf, jint len) {
    struct owlift_dev *d = dev(h);
    if (!d || !buf)
        return ERR_ARG;
    int n = (*env)->GetArrayLength(env, buf);
    n = n < len ? n : len;
    pthread_mutex_lock(&d->lock);
    const uint16_t *raw = current(d);
    int px = d->width * d->height;
    n = n < px * 2 ? n : px * 2;
    jbyte *b = malloc(n > 0 ? n : 1);
    for (int i = 0; i < n; i++)
        b[i] = (jbyte) (i & 1 ? raw[i / 2] >> 8 : raw[i / 2] & 0xff);
    pthread_mutex_unlock(&d->lock);
    (*env)->SetByteArrayRegion(env, buf, 0, n, b);
    free(b);
    return 0;
}

/* decode(width, byte[] raw, height, byte[] rgb565, stride, decodeType, pixelFormat 1 = RGB565) */
JNIEXPORT jint FN(n004)(JNIEnv *env, jclass c, jlong h, jint width, jbyteArray src, jint height,
                        jbyteArray dst, jint stride, jint type, jint format) {
    struct owlift_dev *d = dev(h);
    if (!d || !src || !dst || format != 1 || width <= 0 || height <= 0)
        return ERR_ARG;
    if (stride < width)
        stride = width;
    int sn = (*env)->GetArrayLength(env, src), dn = (*env)->GetArrayLength(env, dst);
    if (sn < width * height * 2 || dn < (stride * (height - 1) + width) * 2)
        return ERR_ARG;
    jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
    uint16_t *raw = malloc((size_t) width * height * 2);
    for (int i = 0; i < width * height; i++)
        raw[i] = (uint16_t) ((s[2 * i] & 0xff) | (s[2 * i + 1] & 0xff) << 8);
    (*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
    jbyte *o = (*env)->GetByteArrayElements(env, dst, NULL);
    int ret = decode(d, type, raw, width, height, width, (uint8_t *) o, stride);
    (*env)->ReleaseByteArrayElements(env, dst, o, 0);
    free(raw);
    return ret;
}

JNIEXPORT void FN(n005)(JNIEnv *env, jclass c, jlong h, jint min, jint max) {
    struct owlift_dev *d = dev(h);
    if (d)
        d->win_min = min, d->win_max = max;
}

JNIEXPORT jint FN(n006)(JNIEnv *env, jclass c, jlong h) { return dev(h) ? QUEUE_DEPTH : ERR_FAILED; }

JNIEXPORT jint FN(n007)(JNIEnv *env, jclass c, jlong h) { return dev(h) ? dev(h)->width : ERR_FAILED; }

/* USB file descriptor */
JNIEXPORT void FN(n008)(JNIEnv *env, jclass c, jlong h, jint fd) {
    if (dev(h))
        dev(h)->fd = fd;
}

/* the current frame is done with: move on to the next */
JNIEXPORT void FN(n009)(JNIEnv *env, jclass c, jlong h) {
    struct owlift_dev *d = dev(h);
    if (!d)
        return;
    pthread_mutex_lock(&d->lock);
    d->frame++;
    pthread_mutex_unlock(&d->lock);
}

JNIEXPORT jboolean FN(n010)(JNIEnv *env, jclass c, jlong h) { return dev(h) && dev(h)->fd != -1; }

JNIEXPORT void FN(n011)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (dev(h))
        dev(h)->enabled = on;
}

JNIEXPORT jint FN(n012)(JNIEnv *env, jclass c, jlong h) { return dev(h) ? 0 : ERR_FAILED; }

JNIEXPORT void FN(n013)(JNIEnv *env, jclass c, jlong h, jint level) {
    if (dev(h))
        dev(h)->level = level;
}

JNIEXPORT jboolean FN(n014)(JNIEnv *env, jclass c, jlong h) { return dev(h) && dev(h)->enabled; }

JNIEXPORT void FN(n015)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (dev(h))
        dev(h)->auto_gain = on;
}

/* time of the current frame in milliseconds */
JNIEXPORT jlong FN(n016)(JNIEnv *env, jclass c, jlong h) {
    struct owlift_dev *d = dev(h);
    return d ? d->frame * 1000 / d->fps : -1;
}

JNIEXPORT jint FN(n017)(JNIEnv *env, jclass c, jlong h, jlong value) {
    if (!dev(h))
        return ERR_FAILED;
    dev(h)->timeout = value;
    return 0;
}

/* read count raw values of the current frame from pixel start */
JNIEXPORT jint FN(n018)(JNIEnv *env, jclass c, jlong h, jint start, jint count, jintArray buf, jint len) {
    struct owlift_dev *d = dev(h);
    if (!d || !buf || start < 0 || count < 0 || count > len || start + count > d->width * d->height)
        return ERR_ARG;
    jint *v = (*env)->GetIntArrayElements(env, buf, NULL);
    pthread_mutex_lock(&d->lock);
    const uint16_t *raw = current(d);
    for (int i = 0; i < count; i++)
        v[i] = raw[start + i];
    pthread_mutex_unlock(&d->lock);
    (*env)->ReleaseIntArrayElements(env, buf, v, 0);
    return 0;
}

/* write count correction values from pixel start; they are added to the readings */
JNIEXPORT jint FN(n019)(JNIEnv *env, jclass c, jlong h, jint start, jint count, jintArray buf, jint len) {
    struct owlift_dev *d = dev(h);
    int px = d ? d->width * d->height : 0;
    if (!d || !buf || start < 0 || count < 0 || count > len || start + count > px)
        return ERR_ARG;
    pthread_mutex_lock(&d->lock);
    if (!d->correction)
        d->correction = calloc(px, sizeof(int));
    (*env)->GetIntArrayRegion(env, buf, 0, count, d->correction + start);
    d->raw_frame = -1;
    pthread_mutex_unlock(&d->lock);
    return 0;
}

/* raw value at (x, y) */
JNIEXPORT jint FN(n020)(JNIEnv *env, jclass c, jlong h, jint x, jint y) {
    struct owlift_dev *d = dev(h);
    if (!d || x < 0 || y < 0 || x >= d->width || y >= d->height)
        return ERR_ARG;
    pthread_mutex_lock(&d->lock);
    int v = current(d)[y * d->width + x];
    pthread_mutex_unlock(&d->lock);
    return v;
}

JNIEXPORT jint FN(n021)(JNIEnv *env, jclass c, jlong h) { return dev(h) ? DIVISOR : 0; }

JNIEXPORT jint FN(n022)(JNIEnv *env, jclass c, jlong h) { return dev(h) ? FLAG_ROWS : 0; }

JNIEXPORT jint FN(n023)(JNIEnv *env, jclass c, jint type) { return known(type) ? 256 : 0; }

JNIEXPORT void FN(n024)(JNIEnv *env, jclass c, jint type, jintArray target) {
    if (!known(type) || !target)
        return;
    jint t[256];
    int n = (*env)->GetArrayLength(env, target);
    n = n < 256 ? n : 256;
    for (int i = 0; i < n; i++)
        t[i] = (jint) colour(palette_of(type), i);
    (*env)->SetIntArrayRegion(env, target, 0, n, t);
}

JNIEXPORT void FN(n025)(JNIEnv *env, jclass c, jlong h, jint min, jint max) {
    struct owlift_dev *d = dev(h);
    if (d)
        d->range_min = min, d->range_max = max;
}

/* configure(width, height, 1, frames per second) from the chosen video mode */
JNIEXPORT jint FN(n026)(JNIEnv *env, jclass c, jlong h, jint width, jint height, jint one, jint fps) {
    struct owlift_dev *d = dev(h);
    if (!d || width <= 0 || height <= FLAG_ROWS || fps <= 0)
        return ERR_ARG;
    pthread_mutex_lock(&d->lock);
    d->width = width, d->height = height - FLAG_ROWS, d->fps = fps;
    free(d->correction);
    d->correction = NULL;
    d->raw_frame = -1;
    pthread_mutex_unlock(&d->lock);
    return 0;
}

JNIEXPORT jlong FN(n100)(JNIEnv *env, jclass c, jlong h, jint type) {
    for (size_t i = 0; i < sizeof DECODERS / sizeof *DECODERS; i++)
        if (DECODERS[i].type == type)
            return (jlong) (intptr_t) &DECODERS[i];
    return 0;
}

/* resize an RGB565 image (channels 3) from inW x inH to outW x outH, bilinear */
JNIEXPORT jint FN(n101)(JNIEnv *env, jclass c, jint inW, jint inH, jint outW, jint outH, jint channels,
                        jbyteArray in, jint inSize, jbyteArray out, jint outSize) {
    if (!in || !out || channels != 3 || inW <= 0 || inH <= 0 || outW <= 0 || outH <= 0
        || inSize < inW * inH * 2 || outSize < outW * outH * 2
        || (*env)->GetArrayLength(env, in) < inW * inH * 2 || (*env)->GetArrayLength(env, out) < outW * outH * 2)
        return ERR_ARG;
    jbyte *s = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (int y = 0; y < outH; y++) {
        double fy = outH > 1 ? (double) y * (inH - 1) / (outH - 1) : 0;
        int y0 = (int) fy, y1 = y0 + 1 < inH ? y0 + 1 : y0;
        double ty = fy - y0;
        for (int x = 0; x < outW; x++) {
            double fx = outW > 1 ? (double) x * (inW - 1) / (outW - 1) : 0;
            int x0 = (int) fx, x1 = x0 + 1 < inW ? x0 + 1 : x0;
            double tx = fx - x0;
            int p[4] = {y0 * inW + x0, y0 * inW + x1, y1 * inW + x0, y1 * inW + x1};
            double wt[4] = {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty};
            double ch[3] = {0, 0, 0};
            for (int k = 0; k < 4; k++) {
                int v = (s[2 * p[k]] & 0xff) | (s[2 * p[k] + 1] & 0xff) << 8;
                ch[0] += wt[k] * (v >> 11), ch[1] += wt[k] * ((v >> 5) & 0x3f), ch[2] += wt[k] * (v & 0x1f);
            }
            int v = (int) lround(ch[0]) << 11 | (int) lround(ch[1]) << 5 | (int) lround(ch[2]);
            o[2 * (y * outW + x)] = (jbyte) (v & 0xff);
            o[2 * (y * outW + x) + 1] = (jbyte) (v >> 8);
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return 0;
}
