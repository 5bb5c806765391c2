/*
 * Stand-in for the maker's USB camera library (libiftusb700.so, loaded by telvezo.usb.UsbJNI; the
 * maker's library drives real UVC/UAC hardware and cannot be had here). Instead of talking to a
 * device over USB it simulates one camera:
 *
 * Which camera. The identity is taken from what the Java side hands over: UsbDeviceManager passes
 * its Context to n001, and when UsbDeviceHandle.open() opens the native device (n100) the stand-in
 * asks that Context's UsbManager for its device list (under Robolectric: the devices added to
 * ShadowUsbManager) and takes the attached UsbDevice that it has not opened yet (with several, the
 * one with the smallest device name). Its vendor id, product id and interfaces decide:
 * - VID 0x09cb (the thermal camera, e.g. PID 0x4007): one uncompressed Y16 mode 320x258 at 9 fps,
 *   no MJPEG. With an owlift handle (UvcStreamer.startStreamingWithClock, n529) and a decoder from
 *   libowliftusb400 (n100 there, passed as UvcStreamer.setCaptureTimeout, n530), decoded frames are
 *   that library's RGB565 rendering of the current thermal frame.
 * - every other id: YUY2 and MJPEG modes 640x480, 1280x720 and 1920x1080 at 30 fps.
 * - vendor extension units, one per camera, by id: 0x2588/0xF111 gain (selector 0x0b),
 *   0x2588/0xF200 HDR (JSON-RPC over selectors 2 send, 4 poll, 3 reply), 0x2588/0xF300 and
 *   0x296B/0x3920, 0x3922, 0x395B gimbal (selectors 1 mode, 3 axis lock, 5 calibrate, 0x0d
 *   anti-flicker, 0x0e roll lock), 0x2588/0xF500 frame monitor (selector 0x11, a button counter),
 *   0x2588/0xF400 the FCB block camera (n524-n526, n533-n535 instead of an extension unit).
 * - a USB audio (UAC) interface is whatever the UsbDevice declares (class 1, subclass 1); the UAC
 *   natives (n6xx) simulate a 48 kHz microphone (a 1 kHz tone) and a 48 kHz stereo speaker.
 * The simulated buttons are pressed through UsbDeviceHandle.setDeviceProperty (n112): "button" =
 * "still" queues one UVC status event (UvcStreamer.StatusListener), "record" advances the frame
 * monitor's button counter by a press and a release.
 *
 * The camera. Frames are a moving test pattern (scrolling colour bars, a grey ramp, a bouncing box)
 * paced at the mode's frame interval times the frame-rate divisor. Decoded frames come in the output
 * format asked (RGB565 by default) at the stream's output stride; raw frames are YUY2, Y16 or a
 * baseline JPEG per frame (MJPEG). Stills are a JPEG, or RGB565 when decoding was asked. UVC
 * controls (input terminal, processing unit, extension unit) keep values within their ranges and
 * defaults; auto modes disable their manual controls. The conversions (n200, n203, n209, n211) do
 * the real pixel work; JPEG coding is handed on to libjpeg.
 *
 * Licence and ID functions (n002, n007-n013, n105, n014, n016) refuse. No status code for trial or
 * licence expiry is ever returned.
 */
#include <jni.h>
#include <setjmp.h>
#include <stdio.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <jpeglib.h>

/* status codes, as indexed by UsbJNI's table */
#define E_NO_MEMORY 2
#define E_STOPPED 13
#define E_DECODE 17
#define E_VALUE 18
#define E_SEQUENCE 22
#define E_SMALL 23
#define E_UNSUPPORTED 24
#define E_DISCONNECTED 26
#define E_JPEG 28

/* pixel format codes (UsbLib.PixelFormat) */
#define PF_RGB565 1
#define PF_GRAY8 10
#define PF_I420 20
#define PF_NV12 21
#define PF_NV21 22
#define PF_YUY2 23
#define PF_JPEG 30
#define PF_BMP24 31

static int clamp8(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }


static long long now_us(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static void sleep_us(long long us) {
    struct timespec t = {us / 1000000, (us % 1000000) * 1000};
    nanosleep(&t, NULL);
}

/* ---- colour (BT.601; video range for YUV, full range inside JPEG) ---- */

static int rgb_y(const uint8_t *p) { return ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16; }
static int rgb_u(const uint8_t *p) { return ((-38 * p[0] - 74 * p[1] + 112 * p[2] + 128) >> 8) + 128; }
static int rgb_v(const uint8_t *p) { return ((112 * p[0] - 94 * p[1] - 18 * p[2] + 128) >> 8) + 128; }

static void yuv_rgb(int y, int u, int v, uint8_t *p) {
    int c = 298 * (y - 16), d = u - 128, e = v - 128;
    p[0] = clamp8((c + 409 * e + 128) >> 8);
    p[1] = clamp8((c - 100 * d - 208 * e + 128) >> 8);
    p[2] = clamp8((c + 516 * d + 128) >> 8);
}

/* ---- test pattern ---- */

static int bounce(long t, int range) {
    if (range <= 0)
        return 0;
    int p = (int) (t % (2 * range));
    return p < range ? p : 2 * range - p;
}

/* RGB24 w*h picture of frame f: colour bars scrolling left, a grey ramp at the bottom and a box
 * bouncing across in the bars' opposite colours. */
static void render_pattern(uint8_t *rgb, int w, int h, long f, int hflip, int vflip) {
    static const uint8_t BARS[8][3] = {{235, 235, 235}, {235, 235, 16}, {16, 235, 235}, {16, 235, 16},
                                       {235, 16, 235}, {235, 16, 16}, {16, 16, 235}, {16, 16, 16}};
    int shift = (int) (f * 4 % w), box = h / 6 > 0 ? h / 6 : 1;
    int bx = bounce(f * 6, w - box), by = bounce(f * 4, h * 7 / 8 - box);
    for (int y = 0; y < h; y++) {
        int sy = vflip ? h - 1 - y : y;
        for (int x = 0; x < w; x++) {
            int sx = hflip ? w - 1 - x : x;
            uint8_t *o = rgb + ((size_t) y * w + x) * 3;
            if (sy >= h * 7 / 8) {
                o[0] = o[1] = o[2] = (uint8_t) (w > 1 ? sx * 255 / (w - 1) : 0);
                continue;
            }
            const uint8_t *c = BARS[(int) ((long) (sx + shift) % w * 8 / w)];
            int in = sx >= bx && sx < bx + box && sy >= by && sy < by + box;
            for (int i = 0; i < 3; i++)
                o[i] = in ? 251 - c[i] : c[i];
        }
    }
}

/* ---- JPEG, handed on to libjpeg (Debian's libjpeg-turbo) ---- */

struct jerr { struct jpeg_error_mgr pub; jmp_buf jump; };

static void jerr_exit(j_common_ptr c) { longjmp(((struct jerr *) c->err)->jump, 1); }

/* Baseline 4:2:0 JPEG of a packed RGB24 image; the byte count, or -E_SMALL when dst is too small. */
static long jpeg_encode(const uint8_t *rgb, int w, int h, uint8_t *dst, size_t cap) {
    struct jpeg_compress_struct c;
    struct jerr e;
    unsigned char *mem = NULL;
    unsigned long size = 0;
    long ret;
    c.err = jpeg_std_error(&e.pub);
    e.pub.error_exit = jerr_exit;
    if (setjmp(e.jump)) {
        jpeg_destroy_compress(&c);
        free(mem);
        return -E_JPEG;
    }
    jpeg_create_compress(&c);
    jpeg_mem_dest(&c, &mem, &size);
    c.image_width = (JDIMENSION) w, c.image_height = (JDIMENSION) h;
    c.input_components = 3, c.in_color_space = JCS_RGB;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, 50, TRUE);
    jpeg_start_compress(&c, TRUE);
    while (c.next_scanline < c.image_height) {
        JSAMPROW row = (JSAMPROW) (rgb + (size_t) c.next_scanline * w * 3);
        jpeg_write_scanlines(&c, &row, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    ret = size > cap ? -E_SMALL : (long) size;
    if (ret > 0)
        memcpy(dst, mem, size);
    free(mem);
    return ret;
}

/* Decodes a JPEG into a new packed RGB24 image (*rgb, to be freed); 0, or -E_JPEG. */
static int jpeg_decode(const uint8_t *src, size_t n, uint8_t **rgb, int *w, int *h) {
    struct jpeg_decompress_struct d;
    struct jerr e;
    uint8_t *volatile out = NULL;
    d.err = jpeg_std_error(&e.pub);
    e.pub.error_exit = jerr_exit;
    if (setjmp(e.jump)) {
        jpeg_destroy_decompress(&d);
        free(out);
        return -E_JPEG;
    }
    jpeg_create_decompress(&d);
    jpeg_mem_src(&d, src, (unsigned long) n);
    jpeg_read_header(&d, TRUE);
    d.out_color_space = JCS_RGB;
    jpeg_start_decompress(&d);
    out = malloc((size_t) d.output_width * d.output_height * 3);
    if (!out)
        longjmp(e.jump, 1);
    while (d.output_scanline < d.output_height) {
        JSAMPROW row = out + (size_t) d.output_scanline * d.output_width * 3;
        jpeg_read_scanlines(&d, &row, 1);
    }
    jpeg_finish_decompress(&d);
    *w = (int) d.output_width, *h = (int) d.output_height, *rgb = out;
    jpeg_destroy_decompress(&d);
    return 0;
}

/* ---- pixel formats ---- */

/* Bytes that put_image writes for format fmt, w x h pixels at a row stride of s pixels. */
static long image_size(int fmt, int w, int h, int s) {
    switch (fmt) {
    case 0: case PF_RGB565: case PF_YUY2: return (long) s * h * 2;
    case PF_GRAY8: case 11: case 12: case 13: return (long) s * h;
    case PF_I420: case PF_NV12: case PF_NV21: return (long) s * h + 2L * (s / 2) * ((h + 1) / 2);
    case PF_BMP24: return 54 + (long) ((w * 3 + 3) & ~3) * h;
    case PF_JPEG: return (long) w * h * 2 + 1024;
    }
    return -1;
}

/* Writes an RGB24 w x h picture in format fmt at a row stride of s pixels; returns the byte count
 * or a negative status. */
static long put_image(const uint8_t *rgb, int w, int h, int fmt, int s, uint8_t *dst, size_t cap) {
    long need = image_size(fmt, w, h, s);
    if (need < 0 || s < w)
        return -E_VALUE;
    if (fmt == PF_JPEG)
        return jpeg_encode(rgb, w, h, dst, cap);
    if ((size_t) need > cap)
        return -E_SMALL;
    if (fmt == PF_BMP24) {
        int row = (w * 3 + 3) & ~3;
        static const uint8_t HDR[54] = {'B', 'M', 0, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                        0, 0, 1, 0, 24};
        memcpy(dst, HDR, 54);
        uint32_t v[4] = {(uint32_t) need, (uint32_t) w, (uint32_t) h, (uint32_t) (need - 54)};
        int at[4] = {2, 18, 22, 34};
        for (int i = 0; i < 4; i++)
            for (int k = 0; k < 4; k++)
                dst[at[i] + k] = (uint8_t) (v[i] >> 8 * k);
        for (int y = 0; y < h; y++) {
            uint8_t *o = dst + 54 + (size_t) (h - 1 - y) * row;
            memset(o, 0, row);
            for (int x = 0; x < w; x++)
                for (int i = 0; i < 3; i++)
                    o[x * 3 + i] = rgb[((size_t) y * w + x) * 3 + 2 - i];
        }
        return need;
    }
    memset(dst, fmt >= PF_I420 && fmt <= PF_NV21 ? 128 : 0, need);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            const uint8_t *p = rgb + ((size_t) y * w + x) * 3;
            uint8_t *o = dst + (size_t) y * s * (fmt <= PF_RGB565 || fmt == PF_YUY2 ? 2 : 1);
            switch (fmt) {
            case 0: case PF_RGB565: {
                int v = (p[0] >> 3) << 11 | (p[1] >> 2) << 5 | p[2] >> 3;
                o[x * 2] = (uint8_t) v, o[x * 2 + 1] = (uint8_t) (v >> 8);
                break;
            }
            case PF_GRAY8: o[x] = (uint8_t) ((77 * p[0] + 150 * p[1] + 29 * p[2]) >> 8); break;
            case 11: case 12: case 13: o[x] = p[fmt - 11]; break;
            case PF_YUY2: {
                if (x & 1)
                    break;
                const uint8_t *q = x + 1 < w ? p + 3 : p;
                uint8_t m[3] = {(p[0] + q[0]) / 2, (p[1] + q[1]) / 2, (p[2] + q[2]) / 2};
                o[x * 2] = (uint8_t) rgb_y(p), o[x * 2 + 1] = (uint8_t) rgb_u(m);
                if (x + 1 < s)
                    o[x * 2 + 2] = (uint8_t) rgb_y(q), o[x * 2 + 3] = (uint8_t) rgb_v(m);
                break;
            }
            default: { /* YUV 4:2:0 */
                o[x] = (uint8_t) rgb_y(p);
                if (x & 1 || y & 1)
                    break;
                int sum[3] = {0, 0, 0}, n = 0;
                for (int dy = 0; dy < 2 && y + dy < h; dy++)
                    for (int dx = 0; dx < 2 && x + dx < w; dx++, n++)
                        for (int i = 0; i < 3; i++)
                            sum[i] += p[(dy * w + dx) * 3 + i];
                uint8_t m[3] = {sum[0] / n, sum[1] / n, sum[2] / n};
                uint8_t *c = dst + (size_t) s * h;
                size_t half = (size_t) (s / 2) * ((h + 1) / 2);
                if (fmt == PF_I420) {
                    c[(size_t) y / 2 * (s / 2) + x / 2] = (uint8_t) rgb_u(m);
                    c[half + (size_t) y / 2 * (s / 2) + x / 2] = (uint8_t) rgb_v(m);
                } else {
                    size_t i = (size_t) y / 2 * (s / 2) * 2 + x;
                    c[i + (fmt == PF_NV21)] = (uint8_t) rgb_u(m), c[i + (fmt != PF_NV21)] = (uint8_t) rgb_v(m);
                }
            }
            }
        }
    return need;
}

/* Reads a picture of format fmt (w x h at a row stride of s pixels and slice height sh for the
 * planar ones) into a malloc'd RGB24 buffer; JPEG sizes come from the data. 0 or a negative status. */
static int get_image(const uint8_t *src, size_t n, int fmt, int *w, int *h, int s, int sh, uint8_t **rgb) {
    if (fmt == PF_JPEG)
        return jpeg_decode(src, n, rgb, w, h);
    int W = *w, H = *h;
    if (W <= 0 || H <= 0 || s < W || sh < H)
        return -E_VALUE;
    size_t need = fmt == PF_RGB565 || fmt == PF_YUY2 ? (size_t) s * H * 2 - (s - W) * 2
                : fmt == PF_GRAY8 ? (size_t) s * H - (s - W)
                : fmt == PF_I420 || fmt == PF_NV12 || fmt == PF_NV21 ? (size_t) s * sh + (size_t) (s / 2) * ((H + 1) / 2) * 2 - (s - W)
                : 0;
    if (!need)
        return -E_UNSUPPORTED;
    if (n < need)
        return -E_VALUE;
    if (!(*rgb = malloc((size_t) W * H * 3)))
        return -E_NO_MEMORY;
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
            uint8_t *o = *rgb + ((size_t) y * W + x) * 3;
            const uint8_t *p;
            switch (fmt) {
            case PF_RGB565: {
                p = src + ((size_t) y * s + x) * 2;
                int v = p[0] | p[1] << 8;
                o[0] = (uint8_t) ((v >> 11) * 255 / 31), o[1] = (uint8_t) ((v >> 5 & 63) * 255 / 63);
                o[2] = (uint8_t) ((v & 31) * 255 / 31);
                break;
            }
            case PF_GRAY8: o[0] = o[1] = o[2] = src[(size_t) y * s + x]; break;
            case PF_YUY2:
                p = src + ((size_t) y * s + (x & ~1)) * 2;
                yuv_rgb(p[(x & 1) * 2], p[1], p[3], o);
                break;
            default: {
                const uint8_t *c = src + (size_t) s * sh;
                size_t i = (size_t) y / 2 * (s / 2) + x / 2, half = (size_t) (s / 2) * ((sh + 1) / 2);
                int u, v;
                if (fmt == PF_I420)
                    u = c[i], v = c[half + i];
                else
                    u = c[2 * i + (fmt == PF_NV21)], v = c[2 * i + (fmt != PF_NV21)];
                yuv_rgb(src[(size_t) y * s + x], u, v, o);
            }
            }
        }
    return 0;
}

/* nearest-neighbour resize of an RGB24 picture; flips on the way */
static uint8_t *rgb_resize(const uint8_t *rgb, int w, int h, int dw, int dh, int hflip, int vflip) {
    uint8_t *o = malloc((size_t) dw * dh * 3);
    if (!o)
        return NULL;
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++) {
            int sx = x * w / dw, sy = y * h / dh;
            sx = hflip ? w - 1 - sx : sx, sy = vflip ? h - 1 - sy : sy;
            memcpy(o + ((size_t) y * dw + x) * 3, rgb + ((size_t) sy * w + sx) * 3, 3);
        }
    return o;
}

/* ---- the simulated device ---- */

#define MAGIC_DEV 0x44657631
#define MAGIC_UVC 0x55766331
#define MAGIC_UAC 0x55616331

#define IT 1 /* unit ids; their types: 2 input terminal, 5 processing unit, 6 extension unit */
#define PU 2
#define XU 3
#define GET 0x01 /* GET_INFO bits */
#define SET 0x02
#define AUTO_OFF 0x04

enum { XU_NONE, XU_GAIN, XU_HDR, XU_GIMBAL, XU_MONITOR };

struct ctl { uint8_t unit, sel; int16_t size; uint8_t caps; int64_t min, max, res, def; uint8_t sub1, sub2; };

static const struct ctl BASE_CTLS[] = {
    {IT, 2, 1, GET | SET, 1, 8, 1, 8, 4, 0},          /* auto exposure mode (1 manual ... 8 aperture priority) */
    {IT, 3, 1, GET | SET, 0, 1, 1, 0, 0, 0},          /* auto exposure priority */
    {IT, 4, 4, GET | SET, 3, 2047, 1, 156, 0, 0},     /* exposure time absolute */
    {IT, 6, 2, GET | SET, 0, 250, 5, 0, 0, 0},        /* focus absolute */
    {IT, 8, 1, GET | SET, 0, 1, 1, 1, 6, 0},          /* focus auto */
    {IT, 11, 2, GET | SET, 100, 500, 1, 100, 0, 0},   /* zoom absolute */
    {PU, 1, 2, GET | SET, 0, 2, 1, 1, 0, 0},          /* backlight compensation */
    {PU, 2, 2, GET | SET, -64, 64, 1, 0, 0, 0},       /* brightness */
    {PU, 3, 2, GET | SET, 0, 95, 1, 32, 0, 0},        /* contrast */
    {PU, 4, 2, GET | SET, 0, 100, 1, 0, 0, 0},        /* gain */
    {PU, 5, 1, GET | SET, 0, 2, 1, 1, 0, 0},          /* power line frequency */
    {PU, 6, 2, GET | SET, -2000, 2000, 100, 0, 0, 0}, /* hue */
    {PU, 7, 2, GET | SET, 0, 100, 1, 64, 0, 0},       /* saturation */
    {PU, 8, 2, GET | SET, 0, 7, 1, 3, 0, 0},          /* sharpness */
    {PU, 9, 2, GET | SET, 72, 500, 1, 100, 0, 0},     /* gamma */
    {PU, 10, 2, GET | SET, 2800, 6500, 10, 4600, 0, 0}, /* white balance temperature */
    {PU, 11, 1, GET | SET, 0, 1, 1, 1, 10, 0},        /* white balance temperature auto */
    {PU, 14, 2, GET | SET, 1, 4, 1, 1, 0, 0},         /* digital multiplier */
};
static const struct ctl GAIN_CTLS[] = {{XU, 0x0b, 1, GET | SET, 0, 1, 1, 0, 0, 0}};
static const struct ctl HDR_CTLS[] = {{XU, 1, 4, GET, 0, 0, 0, 1, 0, 0}, {XU, 2, 128, SET, 0, 0, 0, 0, 0, 0},
                                      {XU, 3, 128, GET, 0, 0, 0, 0, 0, 0}, {XU, 4, 4, GET, 0, 0, 0, 0, 0, 0}};
static const struct ctl GIMBAL_CTLS[] = {
    {XU, 0x01, 1, GET | SET, 0, 2, 1, 0, 0, 0}, /* mode */
    {XU, 0x03, 1, GET | SET, 0, 1, 1, 1, 0, 0}, /* axis lock, 0 = locked */
    {XU, 0x05, 1, GET | SET, 0, 1, 1, 0, 0, 0}, /* calibration */
    {XU, 0x0d, 1, GET | SET, 0, 3, 1, 1, 0, 0}, /* anti-flicker */
    {XU, 0x0e, 1, GET | SET, 0, 1, 1, 1, 0, 0}, /* roll lock, 0 = locked */
};
static const struct ctl MONITOR_CTLS[] = {{XU, 0x11, 4, GET, 0, 0xffffffffLL, 1, 0, 0, 0}};

static const uint8_t GUID_GAIN[16] = {0x0a, 0x3e, 0x18, 0x74, 0x82, 0x54, 0x1a, 0x48,
                                      0xb4, 0x02, 0x48, 0xb8, 0xb8, 0xc4, 0x9c, 0xc8};
static const uint8_t GUID_HDR[16] = {0xce, 0x51, 0x7b, 0x1c, 0xb9, 0xd0, 0x96, 0x4f,
                                     0x9e, 0x89, 0xaa, 0xf3, 0x74, 0x29, 0x0e, 0x4c};
static const uint8_t GUID_GIMBAL[16] = {0x60, 0xd5, 0x3c, 0x62, 0x20, 0x57, 0xc0, 0x4f,
                                        0xbd, 0xa0, 0xfb, 0xc0, 0xfb, 0x6b, 0x67, 0xa8};
static const uint8_t GUID_MONITOR[16] = {0x92, 0x42, 0x39, 0x46, 0xd0, 0x0c, 0xe3, 0x4a,
                                         0x87, 0x83, 0x31, 0x33, 0xf9, 0xea, 0xaa, 0x3b};

struct mode { uint8_t fmt, sub; int16_t w, h; int32_t interval; };

static const struct mode UVC_MODES[] = {{1, 1, 640, 480, 333333}, {1, 1, 1280, 720, 333333}, {1, 1, 1920, 1080, 333333},
                                        {2, 0, 640, 480, 333333}, {2, 0, 1280, 720, 333333}, {2, 0, 1920, 1080, 333333}};
static const struct mode THERMAL_MODES[] = {{1, 8, 320, 258, 1111111}};

#define MAX_CTLS 32

struct dev {
    uint32_t magic;
    char name[256];
    int vid, pid, video_if, xu, fcb, streaming, iface, mode, out_mode, out_iface;
    const struct mode *modes;
    int nmodes, nctl;
    struct ctl ctl[MAX_CTLS];
    int64_t cur[MAX_CTLS];
    volatile long button;      /* frame monitor button counter */
    volatile int status;       /* pending UVC status events */
    int hdr, hdr_busy, hdr_len;
    char hdr_reply[128];
    int fcb_val[4];            /* auto exposure, auto white balance, focus mode, ROI position */
    struct dev *next;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct dev *open_devs;
static jobject g_context;
static int settings[4] = {0, 0, PF_I420, 0}; /* readSettings/writeSettings: 2 flags, in/out format */

static struct dev *dev_of(jlong h) {
    struct dev *d = (struct dev *) (intptr_t) h;
    return d && d->magic == MAGIC_DEV ? d : NULL;
}

static int find_ctl(struct dev *d, int unit, int sel) {
    for (int i = 0; i < d->nctl; i++)
        if (d->ctl[i].unit == unit && d->ctl[i].sel == sel)
            return i;
    return -1;
}

static int64_t ctl_value(struct dev *d, int unit, int sel) {
    int i = find_ctl(d, unit, sel);
    return i < 0 ? 0 : d->cur[i];
}

/* GET_INFO: manual exposure, focus and white balance are disabled while their auto mode is on */
static int ctl_caps(struct dev *d, int i) {
    const struct ctl *c = &d->ctl[i];
    int off = (c->unit == IT && c->sel == 4 && !(ctl_value(d, IT, 2) & 5))
              || (c->unit == IT && c->sel == 6 && ctl_value(d, IT, 8))
              || (c->unit == PU && c->sel == 10 && ctl_value(d, PU, 11));
    return c->caps | (off ? AUTO_OFF : 0);
}

static void add_ctls(struct dev *d, const struct ctl *c, int n) {
    for (int i = 0; i < n && d->nctl < MAX_CTLS; i++, d->nctl++)
        d->ctl[d->nctl] = c[i], d->cur[d->nctl] = c[i].def;
}

#define CALL(obj, name, sig, kind, ...) \
    (*env)->Call##kind##Method(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig), \
                               ##__VA_ARGS__)

static int dev_is_open(const char *name) {
    for (struct dev *o = open_devs; o; o = o->next)
        if (!strcmp(o->name, name))
            return 1;
    return 0;
}

/* Fills d's identity from the attached UsbDevice (see the top of the file); 0 when found. */
static int identify(JNIEnv *env, struct dev *d) {
    if (!g_context)
        return -1;
    int found = -1;
    (*env)->PushLocalFrame(env, 64);
    jobject usb = CALL(g_context, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", Object,
                       (*env)->NewStringUTF(env, "usb"));
    jobject map = usb && !(*env)->ExceptionCheck(env) ? CALL(usb, "getDeviceList", "()Ljava/util/HashMap;", Object) : NULL;
    jobject values = map && !(*env)->ExceptionCheck(env) ? CALL(map, "values", "()Ljava/util/Collection;", Object) : NULL;
    jobjectArray all = values ? CALL(values, "toArray", "()[Ljava/lang/Object;", Object) : NULL;
    int n = all && !(*env)->ExceptionCheck(env) ? (*env)->GetArrayLength(env, all) : 0;
    jobject best = NULL;
    char best_name[256] = "";
    int best_open = 1;
    for (int i = 0; i < n; i++) {
        jobject u = (*env)->GetObjectArrayElement(env, all, i);
        jstring js = CALL(u, "getDeviceName", "()Ljava/lang/String;", Object);
        if ((*env)->ExceptionCheck(env) || !js)
            break;
        const char *s = (*env)->GetStringUTFChars(env, js, NULL);
        int is_open = dev_is_open(s);
        if (!best || is_open < best_open || (is_open == best_open && strcmp(s, best_name) < 0)) {
            best = u, best_open = is_open;
            snprintf(best_name, sizeof best_name, "%s", s);
        }
        (*env)->ReleaseStringUTFChars(env, js, s);
    }
    if (best && !(*env)->ExceptionCheck(env)) {
        snprintf(d->name, sizeof d->name, "%s", best_name);
        d->vid = CALL(best, "getVendorId", "()I", Int);
        d->pid = CALL(best, "getProductId", "()I", Int);
        int nif = CALL(best, "getInterfaceCount", "()I", Int);
        for (int i = 0; i < nif && !(*env)->ExceptionCheck(env); i++) {
            jobject intf = CALL(best, "getInterface", "(I)Landroid/hardware/usb/UsbInterface;", Object, i);
            if (intf && CALL(intf, "getInterfaceClass", "()I", Int) == 14) {
                d->video_if = CALL(intf, "getId", "()I", Int);
                break;
            }
        }
        found = (*env)->ExceptionCheck(env) ? -1 : 0;
    }
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->PopLocalFrame(env, NULL);
    return found;
}

static void setup_camera(struct dev *d) {
    int thermal = d->vid == 0x09cb;
    d->modes = thermal ? THERMAL_MODES : UVC_MODES;
    d->nmodes = thermal ? 1 : 6;
    add_ctls(d, BASE_CTLS, sizeof BASE_CTLS / sizeof *BASE_CTLS);
    if (d->vid == 0x2588 && d->pid == 0xf111)
        d->xu = XU_GAIN, add_ctls(d, GAIN_CTLS, 1);
    else if (d->vid == 0x2588 && d->pid == 0xf200)
        d->xu = XU_HDR, add_ctls(d, HDR_CTLS, 4);
    else if ((d->vid == 0x2588 && d->pid == 0xf300)
             || (d->vid == 0x296b && (d->pid == 0x3920 || d->pid == 0x3922 || d->pid == 0x395b)))
        d->xu = XU_GIMBAL, add_ctls(d, GIMBAL_CTLS, 5);
    else if (d->vid == 0x2588 && d->pid == 0xf500)
        d->xu = XU_MONITOR, add_ctls(d, MONITOR_CTLS, 1);
    d->fcb = d->vid == 0x2588 && d->pid == 0xf400;
    d->fcb_val[0] = 1, d->fcb_val[1] = 1, d->fcb_val[2] = 8, d->fcb_val[3] = 4;
}

/* little-endian blob writer */
struct blob { uint8_t b[10000]; int n; };

static void put(struct blob *o, int64_t v, int bytes) {
    for (int i = 0; i < bytes; i++)
        if (o->n < (int) sizeof o->b)
            o->b[o->n++] = (uint8_t) (v >> 8 * i);
        else
            o->n++;
}

static int give(JNIEnv *env, jbyteArray a, const void *data, long n) {
    if (!a)
        return E_VALUE;
    if (n > (*env)->GetArrayLength(env, a) || n > (long) sizeof ((struct blob *) 0)->b)
        return E_SMALL;
    (*env)->SetByteArrayRegion(env, a, 0, (jsize) n, data);
    return 0;
}

static void put_mode(struct blob *o, const struct mode *m) {
    put(o, m->fmt, 1), put(o, m->sub, 1), put(o, m->w, 2), put(o, m->h, 2), put(o, m->interval, 4);
}

/* groups of one format: i16 count, records; then i16 0 */
static int mode_groups(JNIEnv *env, struct dev *d, jbyteArray a) {
    struct blob o = {.n = 0};
    for (int f = 1; f <= 3; f++) {
        int n = 0;
        for (int i = 0; i < d->nmodes; i++)
            n += d->modes[i].fmt == f;
        if (!n)
            continue;
        put(&o, n, 2);
        for (int i = 0; i < d->nmodes; i++)
            if (d->modes[i].fmt == f)
                put_mode(&o, &d->modes[i]);
    }
    put(&o, 0, 2);
    return give(env, a, o.b, o.n);
}

/* What libowliftusb400 hands over as a decoder (see its n100). */
struct owlift_decoder {
    int type;
    int (*render)(jlong handle, const struct owlift_decoder *d, uint8_t *rgb565, int w, int h);
};

struct uvc {
    uint32_t magic;
    struct dev *d;
    int iface, out_w, out_h, decode, out_fmt, divisor, hflip, vflip, timestamps, native_out, started;
    int saturation, white_balance, baud, geometry[3], lut[16];
    struct mode m;
    volatile int stop;
    long frame;
    long long t0, ts;
    jlong owlift, decoder;
    int still_set, still_fmt, still_w, still_h, still_bw, still_decode;
};

static struct uvc *uvc_of(jlong h) {
    struct uvc *s = (struct uvc *) (intptr_t) h;
    return s && s->magic == MAGIC_UVC ? s : NULL;
}

static int has_format(struct dev *d, int fmt) {
    for (int i = 0; i < d->nmodes; i++)
        if (d->modes[i].fmt == fmt)
            return 1;
    return 0;
}

static long frame_bytes(struct uvc *s, long f, uint8_t *out, size_t cap) {
    int w = s->m.w, h = s->m.h, fmt = s->out_fmt ? s->out_fmt : PF_RGB565;
    if (s->decode && s->owlift && s->decoder > 0xffff && fmt == PF_RGB565) {
        const struct owlift_decoder *dc = (const struct owlift_decoder *) (intptr_t) s->decoder;
        long need = (long) s->out_w * s->out_h * 2;
        if ((size_t) need > cap)
            return -E_SMALL;
        int r = dc->render(s->owlift, dc, out, s->out_w, s->out_h);
        return r ? -r : need;
    }
    uint8_t *rgb = malloc((size_t) w * h * 3);
    long n;
    if (!rgb)
        return -E_NO_MEMORY;
    /* the camera flips what it decodes; raw payload comes as the sensor gives it */
    render_pattern(rgb, w, h, f, s->decode && s->hflip, s->decode && s->vflip);
    if (s->decode)
        n = put_image(rgb, w, h, fmt, s->out_w, out, cap);
    else if (s->m.fmt == 2)
        n = jpeg_encode(rgb, w, h, out, cap);
    else if (s->m.sub == 8) { /* Y16 */
        n = (long) w * h * 2;
        if ((size_t) n > cap)
            n = -E_SMALL;
        for (long i = 0; n > 0 && i < (long) w * h; i++) {
            int v = rgb_y(rgb + i * 3) * 257;
            out[2 * i] = (uint8_t) v, out[2 * i + 1] = (uint8_t) (v >> 8);
        }
    } else
        n = put_image(rgb, w, h, PF_YUY2, w, out, cap);
    free(rgb);
    return n;
}

/* ---- HDR unit: JSON-RPC ---- */

static void hdr_command(struct dev *d, const uint8_t *data, int n) {
    char cmd[256], state[8];
    const char *p;
    int id = 1;
    n = n < 0 ? 0 : n > 255 ? 255 : n;
    memcpy(cmd, data, n);
    cmd[n] = 0;
    if ((p = strstr(cmd, "\"id\":")))
        id = atoi(p + 5);
    int set = strstr(cmd, "\"setHDR\"") != NULL, known = set || strstr(cmd, "\"getHDR\"");
    if (set) {
        p = strstr(cmd, "\"param1\"");
        p = p ? strchr(p, ':') : NULL;
        while (p && (*++p == ' '))
            ;
        if (p && !strncmp(p, "true", 4))
            d->hdr = 1;
        else if (p && !strncmp(p, "false", 5))
            d->hdr = 0;
        else
            known = 0;
    }
    snprintf(state, sizeof state, "%s", d->hdr ? "true" : "false");
    if (known)
        d->hdr_len = snprintf(d->hdr_reply, 126, "{\"id\":%d,\"jsonrpc\":\"2.0\",\"result\":[{\"hdr\":\"%s\"}]}", id, state);
    else
        d->hdr_len = snprintf(d->hdr_reply, 126, "{\"id\":%d,\"jsonrpc\":\"2.0\",\"error\":{\"code\":-32601}}", id);
    d->hdr_busy = 1;
}

/* SET_CUR of control i */
static int set_value(struct dev *d, int i, int64_t v) {
    const struct ctl *c = &d->ctl[i];
    if (!(c->caps & SET) || (ctl_caps(d, i) & AUTO_OFF))
        return E_UNSUPPORTED;
    if (c->min < c->max && (v < c->min || v > c->max))
        return E_VALUE;
    if (c->unit == IT && c->sel == 2 && v != 1 && v != 2 && v != 4 && v != 8)
        return E_VALUE;
    d->cur[i] = v;
    return 0;
}

static int64_t get_value(struct dev *d, int i) {
    return d->xu == XU_MONITOR && d->ctl[i].unit == XU && d->ctl[i].sel == 0x11 ? d->button : d->cur[i];
}

/* ---- UAC ---- */

struct uac_ctl { int unit, id, type; int64_t min, max, res, cur; };

struct uac {
    uint32_t magic;
    struct dev *d;
    int iface, bypass, mute, volume;
    volatile int active[2];
    long long t0, packets;
    double phase;
    long written;
    struct uac_ctl ctl[4];
};

static const int UAC_RATE = 48000;

static struct uac *uac_of(jlong h) {
    struct uac *s = (struct uac *) (intptr_t) h;
    return s && s->magic == MAGIC_UAC ? s : NULL;
}

static struct uac_ctl *uac_ctl(struct uac *s, jlong unit, jlong id) {
    for (int i = 0; i < 4; i++)
        if (s->ctl[i].unit == unit && s->ctl[i].id == id)
            return &s->ctl[i];
    return NULL;
}

/* ---- JNI ---- */

#define FN(name) JNICALL Java_telvezo_usb_UsbJNI_##name

static int get_bytes(JNIEnv *env, jbyteArray a, int len, uint8_t **out) {
    if (!a || len < 0 || len > (*env)->GetArrayLength(env, a))
        return E_VALUE;
    if (!(*out = calloc(len + 1, 1)))
        return E_NO_MEMORY;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) *out);
    return 0;
}

static int set_int(JNIEnv *env, jintArray a, int v) {
    if (!a || (*env)->GetArrayLength(env, a) < 1)
        return E_VALUE;
    (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
    return 0;
}

/* global: n000-n016 */

JNIEXPORT void FN(n000)(JNIEnv *env, jclass c) {}

JNIEXPORT jint FN(n001)(JNIEnv *env, jclass c, jobject context) {
    if (!context)
        return E_VALUE;
    pthread_mutex_lock(&lock);
    if (g_context)
        (*env)->DeleteGlobalRef(env, g_context);
    g_context = (*env)->NewGlobalRef(env, context);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jboolean FN(n002)(JNIEnv *env, jclass c, jobject ctx, jstring a, jstring b) { return JNI_FALSE; }

JNIEXPORT void FN(n003)(JNIEnv *env, jclass c, jobject ctx) {}

JNIEXPORT jint FN(n004)(JNIEnv *env, jclass c, jbyteArray a) {
    struct blob o = {.n = 0};
    put(&o, settings[0], 1), put(&o, settings[1], 1), put(&o, settings[2], 4), put(&o, settings[3], 4);
    return give(env, a, o.b, o.n);
}

JNIEXPORT jint FN(n005)(JNIEnv *env, jclass c, jint len, jbyteArray a) {
    uint8_t *b;
    int r = len < 10 ? E_VALUE : get_bytes(env, a, len, &b);
    if (r)
        return r;
    settings[0] = b[0], settings[1] = b[1];
    settings[2] = b[2] | b[3] << 8 | b[4] << 16 | b[5] << 24;
    settings[3] = b[6] | b[7] << 8 | b[8] << 16 | b[9] << 24;
    free(b);
    return 0;
}

JNIEXPORT void FN(n006)(JNIEnv *env, jclass c, jobject ctx) {}

/* licence and ID functions: refused */
JNIEXPORT jint FN(n007)(JNIEnv *env, jclass c, jobject a, jbyteArray b, jstring s, jbyteArray p, jint i) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n008)(JNIEnv *env, jclass c, jobject a, jbyteArray b, jstring s, jbyteArray p, jint i) { return E_UNSUPPORTED; }
JNIEXPORT jboolean FN(n009)(JNIEnv *env, jclass c, jobject a, jbyteArray b, jstring s) { return JNI_FALSE; }
JNIEXPORT jint FN(n010)(JNIEnv *env, jclass c, jobject a, jbyteArray b) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n011)(JNIEnv *env, jclass c, jobject a, jbyteArray b, jstring s, jbyteArray p, jint i) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n012)(JNIEnv *env, jclass c, jobject a, jbyteArray b, jstring s, jbyteArray p, jint i) { return E_UNSUPPORTED; }
JNIEXPORT jboolean FN(n013)(JNIEnv *env, jclass c, jobject a, jbyteArray b, jstring s) { return JNI_FALSE; }
JNIEXPORT jboolean FN(n014)(JNIEnv *env, jclass c) { return JNI_FALSE; }

JNIEXPORT jint FN(n015)(JNIEnv *env, jclass c) { return settings[2]; }

JNIEXPORT void FN(n016)(JNIEnv *env, jclass c, jbyteArray a) {}

/* device: n100-n113 */

JNIEXPORT jint FN(n100)(JNIEnv *env, jclass c, jlongArray out, jint fd) {
    if (!out || (*env)->GetArrayLength(env, out) < 1)
        return E_VALUE;
    struct dev *d = calloc(1, sizeof *d);
    if (!d)
        return E_NO_MEMORY;
    pthread_mutex_lock(&lock);
    if (identify(env, d)) {
        pthread_mutex_unlock(&lock);
        free(d);
        return E_DISCONNECTED;
    }
    d->magic = MAGIC_DEV;
    setup_camera(d);
    d->next = open_devs, open_devs = d;
    pthread_mutex_unlock(&lock);
    jlong h = (jlong) (intptr_t) d;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    return 0;
}

JNIEXPORT void FN(n101)(JNIEnv *env, jclass c, jlong h) {
    struct dev *d = dev_of(h);
    if (!d)
        return;
    pthread_mutex_lock(&lock);
    for (struct dev **p = &open_devs; *p; p = &(*p)->next)
        if (*p == d) {
            *p = d->next;
            break;
        }
    pthread_mutex_unlock(&lock);
    d->magic = 0;
    free(d);
}

JNIEXPORT void FN(n102)(JNIEnv *env, jclass c, jlong h) {}

JNIEXPORT jint FN(n103)(JNIEnv *env, jclass c, jlong h) { return dev_of(h) ? 1 : 0; }

JNIEXPORT void FN(n104)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (dev_of(h))
        dev_of(h)->streaming = on;
}

JNIEXPORT void FN(n105)(JNIEnv *env, jclass c, jlong h, jbyteArray a, jstring s, jobject service) {}

JNIEXPORT void FN(n106)(JNIEnv *env, jclass c, jlong h, jint i) {
    if (dev_of(h))
        dev_of(h)->iface = i;
}

JNIEXPORT void FN(n107)(JNIEnv *env, jclass c, jlong h, jboolean on, jint i) {
    if (dev_of(h))
        dev_of(h)->out_mode = on, dev_of(h)->out_iface = i;
}

JNIEXPORT jint FN(n108)(JNIEnv *env, jclass c, jlong h, jintArray out) {
    return dev_of(h) ? set_int(env, out, dev_of(h)->video_if) : E_VALUE;
}

JNIEXPORT void FN(n109)(JNIEnv *env, jclass c, jlong h, jint mode) {
    if (dev_of(h))
        dev_of(h)->mode = mode;
}

JNIEXPORT jint FN(n110)(JNIEnv *env, jclass c, jlong h) { return dev_of(h) ? dev_of(h)->pid : 0; }

JNIEXPORT jint FN(n111)(JNIEnv *env, jclass c, jlong h) { return dev_of(h) ? dev_of(h)->vid : 0; }

/* device properties; "button" presses the simulated buttons */
JNIEXPORT void FN(n112)(JNIEnv *env, jclass c, jlong h, jstring key, jstring value) {
    struct dev *d = dev_of(h);
    if (!d || !key || !value)
        return;
    const char *k = (*env)->GetStringUTFChars(env, key, NULL), *v = (*env)->GetStringUTFChars(env, value, NULL);
    if (!strcmp(k, "button") && !strcmp(v, "still"))
        __sync_fetch_and_add(&d->status, 1);
    else if (!strcmp(k, "button") && !strcmp(v, "record"))
        __sync_fetch_and_add(&d->button, 2);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT void FN(n113)(JNIEnv *env, jclass c, jlong h) {}

/* conversions: n200-n213 */

/* Reads an RGB24 picture from a Java array: JPEG when it starts so, otherwise format fmt. */
static int read_picture(JNIEnv *env, jbyteArray src, int len, int fmt, int *w, int *h, int stride, int sh,
                        uint8_t **rgb) {
    uint8_t *b;
    int r = get_bytes(env, src, len, &b);
    if (r)
        return r;
    if (len >= 2 && b[0] == 0xff && b[1] == 0xd8) {
        int W = *w, H = *h;
        r = -jpeg_decode(b, len, rgb, w, h);
        if (!r && W > 0 && H > 0 && (W != *w || H != *h)) { /* to the size the caller works in */
            uint8_t *o = rgb_resize(*rgb, *w, *h, W, H, 0, 0);
            free(*rgb);
            *rgb = o, *w = W, *h = H;
            r = o ? 0 : E_NO_MEMORY;
        }
    } else
        r = -get_image(b, len, fmt, w, h, stride, sh, rgb);
    free(b);
    return r;
}

static int write_picture(JNIEnv *env, const uint8_t *rgb, int w, int h, int fmt, int stride, jbyteArray dst,
                         jintArray len_out) {
    if (!dst)
        return E_VALUE;
    size_t cap = (*env)->GetArrayLength(env, dst);
    uint8_t *o = malloc(cap ? cap : 1);
    if (!o)
        return E_NO_MEMORY;
    long n = fmt == 24 ? (stride < w ? -E_VALUE : (long) stride * h * 3 > (long) cap ? -E_SMALL : (long) stride * h * 3)
                       : put_image(rgb, w, h, fmt, stride < w ? w : stride, o, cap);
    if (fmt == 24) /* RGB24 */
        for (int y = 0; n > 0 && y < h; y++)
            memcpy(o + (size_t) y * stride * 3, rgb + (size_t) y * w * 3, (size_t) w * 3);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, dst, 0, (jsize) n, (jbyte *) o);
    free(o);
    if (n > 0 && len_out)
        set_int(env, len_out, (int) n);
    return n < 0 ? (int) -n : 0;
}

/* convert(srcFormat, width, height, srcStride, src, dstFormat, dstStride, dst) */
JNIEXPORT jint FN(n200)(JNIEnv *env, jclass c, jint sf, jint w, jint h, jint stride, jbyteArray src, jint df,
                        jint dw, jbyteArray dst) {
    uint8_t *rgb = NULL;
    int r = src ? read_picture(env, src, (*env)->GetArrayLength(env, src), sf, &w, &h, stride, h, &rgb) : E_VALUE;
    if (!r)
        r = write_picture(env, rgb, w, h, df, dw, dst, NULL);
    free(rgb);
    return r;
}

JNIEXPORT jint FN(n201)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jbyteArray f, jint g, jint i, jint j,
                        jlong k) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n202)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f, jlong g, jint i, jint j,
                        jbyteArray k) { return E_UNSUPPORTED; }

/* Decodes a camera frame (MJPEG, or YUY2) to RGB24: (width, height, length, src, dstStride, hflip, vflip, dst,
 * int[] byteCount). */
JNIEXPORT jint FN(n203)(JNIEnv *env, jclass c, jint w, jint h, jint len, jbyteArray src, jint stride, jboolean hf,
                        jboolean vf, jbyteArray dst, jintArray out) {
    uint8_t *rgb = NULL;
    int r = read_picture(env, src, len, PF_YUY2, &w, &h, w, h, &rgb);
    if (!r && (hf || vf)) {
        uint8_t *o = rgb_resize(rgb, w, h, w, h, hf, vf);
        free(rgb);
        rgb = o;
        r = o ? 0 : E_NO_MEMORY;
    }
    if (!r)
        r = write_picture(env, rgb, w, h, 24, stride, dst, out);
    free(rgb);
    return r;
}

JNIEXPORT jboolean FN(n204)(JNIEnv *env, jclass c) { return JNI_TRUE; }

JNIEXPORT jint FN(n205)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jbyteArray f, jint g, jint i, jint j,
                        jbyteArray k) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n206)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jbyteArray f, jint g, jint i, jint j,
                        jlong k) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n207)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jlong f, jint g, jint i, jint j,
                        jbyteArray k) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n208)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f, jbyteArray g, jint i, jint j,
                        jint k, jbyteArray l, jboolean m, jboolean n) { return E_UNSUPPORTED; }

/* Scales a decoded YUV 4:2:0 frame (format 20 or 21/22, with stride and slice height) to RGB565:
 * (format, srcWidth, srcHeight, stride, sliceHeight, src, dstWidth, dstHeight, dst). */
JNIEXPORT jint FN(n209)(JNIEnv *env, jclass c, jint fmt, jint w, jint h, jint stride, jint sh, jbyteArray src,
                        jint dw, jint dh, jbyteArray dst) {
    uint8_t *rgb = NULL;
    if (fmt != PF_I420 && fmt != PF_NV12 && fmt != PF_NV21)
        return E_VALUE;
    int r = read_picture(env, src, src ? (*env)->GetArrayLength(env, src) : 0, fmt, &w, &h, stride, sh, &rgb);
    if (!r && (dw != w || dh != h)) {
        uint8_t *o = dw > 0 && dh > 0 ? rgb_resize(rgb, w, h, dw, dh, 0, 0) : NULL;
        free(rgb);
        rgb = o, w = dw, h = dh;
        r = o ? 0 : E_VALUE;
    }
    if (!r)
        r = write_picture(env, rgb, w, h, PF_RGB565, w, dst, NULL);
    free(rgb);
    return r;
}

JNIEXPORT jint FN(n210)(JNIEnv *env, jclass c, jint a, jint b, jint d, jbyteArray e, jint f, jbyteArray g,
                        jintArray i, jboolean j, jboolean k, jintArray l) { return E_UNSUPPORTED; }

/* Decodes a camera frame (MJPEG, or YUY2) to a pixel format: (width, height, length, src, dstStride, hflip,
 * vflip, dst, format, int[] byteCount). */
JNIEXPORT jint FN(n211)(JNIEnv *env, jclass c, jint w, jint h, jint len, jbyteArray src, jint stride, jboolean hf,
                        jboolean vf, jbyteArray dst, jint fmt, jintArray out) {
    uint8_t *rgb = NULL;
    int r = read_picture(env, src, len, PF_YUY2, &w, &h, w, h, &rgb);
    if (!r && (hf || vf)) {
        uint8_t *o = rgb_resize(rgb, w, h, w, h, hf, vf);
        free(rgb);
        rgb = o;
        r = o ? 0 : E_NO_MEMORY;
    }
    if (!r)
        r = write_picture(env, rgb, w, h, fmt, stride, dst, out);
    free(rgb);
    return r;
}

JNIEXPORT jint FN(n212)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f, jint g, jint i, jint j,
                        jbyteArray k, jint l, jbyteArray m) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n213)(JNIEnv *env, jclass c, jint a, jint b, jint d, jint e, jint f, jbyteArray g, jint i,
                        jbyteArray j, jintArray k, jboolean l, jboolean m, jintArray n) { return E_UNSUPPORTED; }

/* UVC stream: n500-n543 */

JNIEXPORT jint FN(n500)(JNIEnv *env, jclass c, jlongArray out, jlong dev, jint iface) {
    struct dev *d = dev_of(dev);
    if (!d || !out || (*env)->GetArrayLength(env, out) < 1)
        return E_VALUE;
    struct uvc *s = calloc(1, sizeof *s);
    if (!s)
        return E_NO_MEMORY;
    s->magic = MAGIC_UVC, s->d = d, s->iface = iface, s->m = d->modes[0];
    jlong h = (jlong) (intptr_t) s;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    return 0;
}

JNIEXPORT void FN(n501)(JNIEnv *env, jclass c, jlong h) {
    if (uvc_of(h))
        uvc_of(h)->stop = 1;
}

/* start(format, subtype, width, height, outWidth (the output stride), outHeight, frameInterval, decode) */
JNIEXPORT jint FN(n502)(JNIEnv *env, jclass c, jlong h, jint fmt, jint sub, jint w, jint ht, jint ow, jint oh,
                        jint interval, jboolean decode) {
    struct uvc *s = uvc_of(h);
    if (!s)
        return E_VALUE;
    const struct mode *m = NULL;
    for (int i = 0; i < s->d->nmodes; i++)
        if (s->d->modes[i].fmt == fmt && s->d->modes[i].w == w && s->d->modes[i].h == ht)
            m = &s->d->modes[i];
    if (!m || ow < w || oh < ht)
        return E_VALUE;
    if (decode && image_size(s->out_fmt ? s->out_fmt : PF_RGB565, w, ht, ow) < 0)
        return E_UNSUPPORTED;
    s->m = *m, s->out_w = ow, s->out_h = oh, s->decode = decode;
    s->stop = 0, s->frame = 0, s->t0 = now_us(), s->started = 1;
    return 0;
}

JNIEXPORT void FN(n503)(JNIEnv *env, jclass c, jlong h) {
    if (uvc_of(h))
        uvc_of(h)->started = 0;
}

/* one frame, paced at the frame interval times (divisor + 1); byte count or -status */
JNIEXPORT jint FN(n504)(JNIEnv *env, jclass c, jlong h, jbyteArray buf) {
    struct uvc *s = uvc_of(h);
    if (!s || !buf)
        return -E_VALUE;
    if (!s->started)
        return s->stop ? -E_STOPPED : -E_SEQUENCE;
    long long period = (long long) s->m.interval / 10 * (s->divisor + 1), due = s->t0 + (s->frame + 1) * period;
    for (long long left; !s->stop && (left = due - now_us()) > 0;)
        sleep_us(left < 20000 ? left : 20000);
    if (s->stop)
        return -E_STOPPED;
    if (now_us() - due > 4 * period) /* fell behind: carry on from now rather than catch up */
        s->t0 = now_us() - (s->frame + 1) * period;
    s->ts = now_us();
    size_t cap = (*env)->GetArrayLength(env, buf);
    uint8_t *out = malloc(cap ? cap : 1);
    if (!out)
        return -E_NO_MEMORY;
    long n = frame_bytes(s, s->frame++, out, cap);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, (jbyte *) out);
    free(out);
    return (jint) n;
}

/* pending status events (the still button) */
JNIEXPORT jint FN(n505)(JNIEnv *env, jclass c, jlong h) {
    return uvc_of(h) ? __sync_lock_test_and_set(&uvc_of(h)->d->status, 0) : 0;
}

JNIEXPORT jint FN(n506)(JNIEnv *env, jclass c, jlong h) { return 0x0110; }

JNIEXPORT jint FN(n507)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong sel, jlong value) {
    struct uvc *s = uvc_of(h);
    int i = s ? find_ctl(s->d, (int) unit, (int) sel) : -1;
    return !s ? E_VALUE : i < 0 ? E_UNSUPPORTED : set_value(s->d, i, value);
}

JNIEXPORT jint FN(n508)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong sel, jlongArray out) {
    struct uvc *s = uvc_of(h);
    int i = s ? find_ctl(s->d, (int) unit, (int) sel) : -1;
    if (!s || !out || (*env)->GetArrayLength(env, out) < 1)
        return E_VALUE;
    if (i < 0 || !(s->d->ctl[i].caps & GET))
        return E_UNSUPPORTED;
    jlong v = get_value(s->d, i);
    (*env)->SetLongArrayRegion(env, out, 0, 1, &v);
    return 0;
}

JNIEXPORT jint FN(n509)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong sel, jintArray out) {
    struct uvc *s = uvc_of(h);
    int i = s ? find_ctl(s->d, (int) unit, (int) sel) : -1;
    return !s ? E_VALUE : i < 0 ? E_UNSUPPORTED : set_int(env, out, ctl_caps(s->d, i));
}

JNIEXPORT jint FN(n510)(JNIEnv *env, jclass c, jlong h, jbyteArray a) {
    return uvc_of(h) ? mode_groups(env, uvc_of(h)->d, a) : E_VALUE;
}

/* control units: u8 count; per unit i64 id, u8 type, guid[16], i16 count; per control i64 selector,
 * u8 selector, i16 size, u8 GET_INFO, i64 min, max, resolution, default, u8 0, i8 sub-control 1, 2 */
JNIEXPORT jint FN(n511)(JNIEnv *env, jclass c, jlong h, jbyteArray a) {
    struct uvc *s = uvc_of(h);
    if (!s)
        return E_VALUE;
    struct dev *d = s->d;
    static const int TYPES[4] = {0, 2, 5, 6};
    const uint8_t *guid = d->xu == XU_GAIN ? GUID_GAIN : d->xu == XU_HDR ? GUID_HDR
                        : d->xu == XU_GIMBAL ? GUID_GIMBAL : GUID_MONITOR;
    struct blob o = {.n = 0};
    put(&o, d->xu ? 3 : 2, 1);
    for (int u = IT; u <= (d->xu ? XU : PU); u++) {
        int n = 0;
        for (int i = 0; i < d->nctl; i++)
            n += d->ctl[i].unit == u;
        put(&o, u, 8), put(&o, TYPES[u], 1);
        for (int i = 0; i < 16; i++)
            put(&o, u == XU ? guid[i] : 0, 1);
        put(&o, n, 2);
        for (int i = 0; i < d->nctl; i++) {
            const struct ctl *k = &d->ctl[i];
            if (k->unit != u)
                continue;
            put(&o, k->sel, 8), put(&o, k->sel, 1), put(&o, k->size, 2), put(&o, ctl_caps(d, i), 1);
            put(&o, k->min, 8), put(&o, k->max, 8), put(&o, k->res, 8), put(&o, k->def, 8);
            put(&o, 0, 1), put(&o, k->sub1, 1), put(&o, k->sub2, 1);
        }
    }
    return give(env, a, o.b, o.n);
}

JNIEXPORT jint FN(n512)(JNIEnv *env, jclass c, jlong h, jbyteArray a) {
    return uvc_of(h) ? mode_groups(env, uvc_of(h)->d, a) : E_VALUE;
}

JNIEXPORT void FN(n513)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (uvc_of(h))
        uvc_of(h)->native_out = on;
}

/* still configuration: format, width, height, buffer width (stride), buffer height, decode to RGB565,
 * compressed */
JNIEXPORT jint FN(n514)(JNIEnv *env, jclass c, jlong h, jint fmt, jint w, jint ht, jint bw, jint bh,
                        jboolean decode, jboolean compressed) {
    struct uvc *s = uvc_of(h);
    if (!s || w <= 0 || ht <= 0)
        return E_VALUE;
    if (!has_format(s->d, fmt))
        return E_UNSUPPORTED;
    s->still_set = 1, s->still_fmt = fmt, s->still_w = w, s->still_h = ht, s->still_bw = bw, s->still_decode = decode;
    return 0;
}

JNIEXPORT jint FN(n515)(JNIEnv *env, jclass c, jlong h, jint fmt) {
    return uvc_of(h) ? has_format(uvc_of(h)->d, fmt) : 0;
}

/* still image: a JPEG (at most the largest mode's size, else the streamed size), or RGB565 */
JNIEXPORT jint FN(n516)(JNIEnv *env, jclass c, jlong h, jbyteArray buf) {
    struct uvc *s = uvc_of(h);
    if (!s || !buf)
        return -E_VALUE;
    if (!s->started)
        return -E_SEQUENCE;
    int w = s->still_set ? s->still_w : s->m.w, ht = s->still_set ? s->still_h : s->m.h, mw = 0, mh = 0;
    for (int i = 0; i < s->d->nmodes; i++)
        mw = s->d->modes[i].w > mw ? s->d->modes[i].w : mw, mh = s->d->modes[i].h > mh ? s->d->modes[i].h : mh;
    if (w > mw || ht > mh)
        w = s->m.w, ht = s->m.h;
    size_t cap = (*env)->GetArrayLength(env, buf);
    uint8_t *rgb = malloc((size_t) w * ht * 3), *out = malloc(cap ? cap : 1);
    long n = -E_NO_MEMORY;
    if (rgb && out) {
        render_pattern(rgb, w, ht, s->frame, s->hflip, s->vflip);
        n = s->still_set && s->still_decode ? put_image(rgb, w, ht, PF_RGB565, s->still_bw > w ? s->still_bw : w, out, cap)
                                            : jpeg_encode(rgb, w, ht, out, cap);
    }
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buf, 0, (jsize) n, (jbyte *) out);
    free(rgb);
    free(out);
    return (jint) n;
}

JNIEXPORT void FN(n517)(JNIEnv *env, jclass c, jlong h) {
    struct uvc *s = uvc_of(h);
    if (s)
        s->magic = 0, free(s);
}

JNIEXPORT jint FN(n518)(JNIEnv *env, jclass c, jlong h, jbyteArray a) { return E_UNSUPPORTED; }

/* i16 count, then the mode records this host can take: all of them */
JNIEXPORT jint FN(n519)(JNIEnv *env, jclass c, jlong h, jbyteArray a) {
    struct uvc *s = uvc_of(h);
    if (!s)
        return E_VALUE;
    struct blob o = {.n = 0};
    put(&o, s->d->nmodes, 2);
    for (int i = 0; i < s->d->nmodes; i++)
        put_mode(&o, &s->d->modes[i]);
    return give(env, a, o.b, o.n);
}

JNIEXPORT void FN(n520)(JNIEnv *env, jclass c, jlong h, jint v) {
    if (uvc_of(h))
        uvc_of(h)->saturation = v;
}

JNIEXPORT void FN(n521)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (uvc_of(h))
        uvc_of(h)->hflip = on;
}

JNIEXPORT void FN(n522)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (uvc_of(h))
        uvc_of(h)->vflip = on;
}

JNIEXPORT jint FN(n523)(JNIEnv *env, jclass c, jlong h) { return uvc_of(h) ? 0 : 1; }

/* FCB block camera: n524-n526, n533-n535 */

static struct dev *fcb_of(jlong h) {
    struct uvc *s = uvc_of(h);
    return s && s->d->fcb ? s->d : NULL;
}

JNIEXPORT jint FN(n524)(JNIEnv *env, jclass c, jlong h, jint x, jint y) {
    struct dev *d = fcb_of(h);
    if (!d)
        return E_UNSUPPORTED;
    if (x < 0 || x > 2 || y < 0 || y > 2)
        return E_VALUE;
    d->fcb_val[3] = x * 3 + y;
    return 0;
}

JNIEXPORT jint FN(n525)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    return fcb_of(h) ? (fcb_of(h)->fcb_val[0] = on, 0) : E_UNSUPPORTED;
}

JNIEXPORT jint FN(n526)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    return fcb_of(h) ? (fcb_of(h)->fcb_val[1] = on, 0) : E_UNSUPPORTED;
}

JNIEXPORT void FN(n527)(JNIEnv *env, jclass c, jlong h, jintArray a) {
    struct uvc *s = uvc_of(h);
    if (s && a) {
        int n = (*env)->GetArrayLength(env, a);
        (*env)->GetIntArrayRegion(env, a, 0, n < 16 ? n : 16, s->lut);
    }
}

JNIEXPORT void FN(n528)(JNIEnv *env, jclass c, jlong h, jint v) {
    if (uvc_of(h))
        uvc_of(h)->white_balance = v;
}

JNIEXPORT void FN(n529)(JNIEnv *env, jclass c, jlong h, jlong owlift) {
    if (uvc_of(h))
        uvc_of(h)->owlift = owlift;
}

JNIEXPORT void FN(n530)(JNIEnv *env, jclass c, jlong h, jlong decoder) {
    if (uvc_of(h))
        uvc_of(h)->decoder = decoder;
}

JNIEXPORT void FN(n531)(JNIEnv *env, jclass c, jlong h, jint w, jint ht, jint stride) {
    if (uvc_of(h))
        uvc_of(h)->geometry[0] = w, uvc_of(h)->geometry[1] = ht, uvc_of(h)->geometry[2] = stride;
}

JNIEXPORT void FN(n532)(JNIEnv *env, jclass c, jlong h, jint v) {
    if (uvc_of(h))
        uvc_of(h)->baud = v;
}

JNIEXPORT jint FN(n533)(JNIEnv *env, jclass c, jlong h, jintArray out) {
    return fcb_of(h) ? set_int(env, out, 4) : E_UNSUPPORTED;
}

/* 6 ints per range: index, minimum, maximum, step, current, default (auto exposure, auto white
 * balance, focus mode 0/8, ROI position 0..8) */
JNIEXPORT jint FN(n534)(JNIEnv *env, jclass c, jlong h, jint n, jintArray out) {
    struct dev *d = fcb_of(h);
    if (!d)
        return E_UNSUPPORTED;
    if (!out || n < 0 || n > 4 || (*env)->GetArrayLength(env, out) < n * 6)
        return E_VALUE;
    static const int RANGES[4][4] = {{0, 1, 1, 1}, {0, 1, 1, 1}, {0, 8, 8, 8}, {0, 8, 1, 4}};
    for (int i = 0; i < n; i++) {
        jint r[6] = {i, RANGES[i][0], RANGES[i][1], RANGES[i][2], d->fcb_val[i], RANGES[i][3]};
        (*env)->SetIntArrayRegion(env, out, i * 6, 6, r);
    }
    return 0;
}

JNIEXPORT jint FN(n535)(JNIEnv *env, jclass c, jlong h, jint v) {
    struct dev *d = fcb_of(h);
    if (!d)
        return E_UNSUPPORTED;
    if (v != 0 && v != 8)
        return E_VALUE;
    d->fcb_val[2] = v;
    return 0;
}

JNIEXPORT void FN(n536)(JNIEnv *env, jclass c, jlong h, jint v) {
    if (uvc_of(h) && v >= 0)
        uvc_of(h)->divisor = v;
}

/* raw GET_CUR of len bytes; the HDR unit answers its poll (selector 4) and reply (selector 3) */
JNIEXPORT jint FN(n537)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong sel, jbyteArray data, jint len) {
    struct uvc *s = uvc_of(h);
    int i = s ? find_ctl(s->d, (int) unit, (int) sel) : -1;
    uint8_t *b;
    if (!s)
        return E_VALUE;
    if (i < 0 || !(s->d->ctl[i].caps & GET))
        return E_UNSUPPORTED;
    int r = get_bytes(env, data, len, &b);
    if (r)
        return r;
    struct dev *d = s->d;
    memset(b, 0, len);
    if (d->xu == XU_HDR && unit == XU && sel == 4 && len > 0) {
        b[0] = !d->hdr_len ? 0 : d->hdr_busy ? 1 : 4;
        d->hdr_busy = 0;
    } else if (d->xu == XU_HDR && unit == XU && sel == 3) {
        if (d->hdr_len && len >= 2) {
            int n = d->hdr_len < len - 2 ? d->hdr_len : len - 2;
            b[1] = (uint8_t) n;
            memcpy(b + 2, d->hdr_reply, n);
            d->hdr_len = 0;
        }
    } else {
        int64_t v = get_value(d, i);
        for (int k = 0; k < len && k < d->ctl[i].size && k < 8; k++)
            b[k] = (uint8_t) (v >> 8 * k);
    }
    (*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *) b);
    free(b);
    return 0;
}

/* raw SET_CUR of len bytes; the HDR unit takes a command on selector 2: [0, length, JSON] */
JNIEXPORT jint FN(n538)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong sel, jbyteArray data, jint len) {
    struct uvc *s = uvc_of(h);
    int i = s ? find_ctl(s->d, (int) unit, (int) sel) : -1;
    uint8_t *b;
    if (!s)
        return E_VALUE;
    if (i < 0 || !(s->d->ctl[i].caps & SET))
        return E_UNSUPPORTED;
    int r = get_bytes(env, data, len, &b);
    if (r)
        return r;
    if (s->d->xu == XU_HDR && unit == XU && sel == 2) {
        r = len < 2 || b[1] > len - 2 ? E_VALUE : 0;
        if (!r)
            hdr_command(s->d, b + 2, b[1]);
    } else {
        int n = len < s->d->ctl[i].size ? len : s->d->ctl[i].size;
        int64_t v = 0;
        for (int k = 0; k < n && k < 8; k++)
            v |= (int64_t) b[k] << 8 * k;
        if (s->d->ctl[i].min < 0 && n > 0 && n < 8 && b[n - 1] & 0x80)
            v -= (int64_t) 1 << 8 * n;
        r = set_value(s->d, i, v);
    }
    free(b);
    return r;
}

JNIEXPORT jint FN(n539)(JNIEnv *env, jclass c, jlong h, jint fmt) {
    struct uvc *s = uvc_of(h);
    if (!s)
        return E_VALUE;
    if (fmt && image_size(fmt, 2, 2, 2) < 0)
        return E_VALUE;
    s->out_fmt = fmt;
    return 0;
}

JNIEXPORT void FN(n540)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (uvc_of(h))
        uvc_of(h)->timestamps = on;
}

/* time of the last frame, microseconds of the monotonic clock */
JNIEXPORT jlong FN(n541)(JNIEnv *env, jclass c, jlong h) { return uvc_of(h) ? uvc_of(h)->ts : 0; }

JNIEXPORT jint FN(n542)(JNIEnv *env, jclass c, jlong h) { return fcb_of(h) ? 0 : 1; }

/* pixel format of the streamed mode (StreamPixelFormat code) */
JNIEXPORT jint FN(n543)(JNIEnv *env, jclass c, jlong h) { return uvc_of(h) ? uvc_of(h)->m.sub : 0; }

/* UAC stream: n600-n614 */

JNIEXPORT jint FN(n600)(JNIEnv *env, jclass c, jlongArray out, jlong dev, jint iface) {
    struct dev *d = dev_of(dev);
    if (!d || !out || (*env)->GetArrayLength(env, out) < 1)
        return E_VALUE;
    struct uac *s = calloc(1, sizeof *s);
    if (!s)
        return E_NO_MEMORY;
    /* feature unit 2 on the microphone path, 5 on the speaker path; mute and volume (1/256 dB) */
    static const struct uac_ctl CTLS[4] = {{2, 1, 1, 0, 1, 1, 0}, {2, 2, 2, -6144, 1536, 128, 0},
                                           {5, 1, 1, 0, 1, 1, 0}, {5, 2, 2, -10240, 0, 256, -2560}};
    memcpy(s->ctl, CTLS, sizeof CTLS);
    s->magic = MAGIC_UAC, s->d = d, s->iface = iface;
    jlong h = (jlong) (intptr_t) s;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &h);
    return 0;
}

JNIEXPORT void FN(n601)(JNIEnv *env, jclass c, jlong h) {
    struct uac *s = uac_of(h);
    if (s)
        s->magic = 0, free(s);
}

JNIEXPORT jint FN(n602)(JNIEnv *env, jclass c, jlong h) { return uac_of(h) ? UAC_RATE : 0; }

/* start direction 0 (microphone) or 1 (speaker) at a sample rate */
JNIEXPORT jint FN(n603)(JNIEnv *env, jclass c, jlong h, jint dir, jint rate) {
    struct uac *s = uac_of(h);
    if (!s || dir < 0 || dir > 1 || rate != UAC_RATE)
        return E_VALUE;
    if (dir == 0)
        s->t0 = now_us(), s->packets = 0;
    s->active[dir] = 1;
    return 0;
}

JNIEXPORT void FN(n604)(JNIEnv *env, jclass c, jlong h, jint dir) {
    if (uac_of(h) && dir >= 0 && dir <= 1)
        uac_of(h)->active[dir] = 0;
}

/* 10 ms of 16-bit mono microphone samples in real time: a 1 kHz tone at -12 dBFS through feature
 * unit 2's mute and volume; byte count or -status */
JNIEXPORT jint FN(n605)(JNIEnv *env, jclass c, jlong h, jbyteArray buf) {
    struct uac *s = uac_of(h);
    if (!s || !buf)
        return -E_VALUE;
    int frames = UAC_RATE / 100, n = frames * 2;
    if (n > (*env)->GetArrayLength(env, buf))
        return -E_SMALL;
    long long due = s->t0 + (s->packets + 1) * 10000;
    for (long long left; s->active[0] && (left = due - now_us()) > 0;)
        sleep_us(left < 20000 ? left : 20000);
    if (!s->active[0])
        return -E_STOPPED;
    s->packets++;
    double amp = s->ctl[0].cur ? 0 : 8192 * pow(10, s->ctl[1].cur / 256.0 / 20);
    jbyte pcm[UAC_RATE / 100 * 2];
    for (int i = 0; i < frames; i++) {
        int v = (int) lround(amp * sin(s->phase));
        v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
        s->phase = fmod(s->phase + 2 * M_PI * 1000 / UAC_RATE, 2 * M_PI);
        pcm[2 * i] = (jbyte) (v & 0xff), pcm[2 * i + 1] = (jbyte) (v >> 8);
    }
    (*env)->SetByteArrayRegion(env, buf, 0, n, pcm);
    return n;
}

/* units: u8 input count, u8 output count; per unit i64 id, u8 type (2 terminal, 6 feature unit),
 * 16 bytes, i16 count; per control i64 id, u8 type (1 mute, 2 volume), u8 channel, u8 0, i64 min,
 * max, resolution, default, u8 index, u8 0, u8 0 */
JNIEXPORT jint FN(n606)(JNIEnv *env, jclass c, jlong h, jbyteArray a) {
    struct uac *s = uac_of(h);
    if (!s)
        return E_VALUE;
    struct blob o = {.n = 0};
    static const int UNITS[3][3] = {{1, 2, 0}, {2, 6, 2}, {5, 6, 2}}; /* id, type, controls */
    put(&o, 2, 1), put(&o, 1, 1);
    for (int u = 0, k = 0; u < 3; u++) {
        put(&o, UNITS[u][0], 8), put(&o, UNITS[u][1], 1), put(&o, 0, 8), put(&o, 0, 8), put(&o, UNITS[u][2], 2);
        for (int i = 0; i < UNITS[u][2]; i++, k++) {
            const struct uac_ctl *q = &s->ctl[k];
            put(&o, q->id, 8), put(&o, q->type, 1), put(&o, 0, 1), put(&o, 0, 1);
            put(&o, q->min, 8), put(&o, q->max, 8), put(&o, q->res, 8), put(&o, q->cur, 8);
            put(&o, i, 1), put(&o, 0, 1), put(&o, 0, 1);
        }
    }
    return give(env, a, o.b, o.n);
}

/* endpoints: u8 inputs, u8 outputs; per endpoint i32 rate, u8 channels, u8 format (2 = 16 bit) */
JNIEXPORT jint FN(n607)(JNIEnv *env, jclass c, jlong h, jbyteArray a) {
    if (!uac_of(h))
        return E_VALUE;
    struct blob o = {.n = 0};
    put(&o, 1, 1), put(&o, 1, 1);
    put(&o, UAC_RATE, 4), put(&o, 1, 1), put(&o, 2, 1);
    put(&o, UAC_RATE, 4), put(&o, 2, 1), put(&o, 2, 1);
    return give(env, a, o.b, o.n);
}

JNIEXPORT jint FN(n608)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong id, jlong v) {
    struct uac *s = uac_of(h);
    struct uac_ctl *q = s ? uac_ctl(s, unit, id) : NULL;
    if (!s)
        return E_VALUE;
    if (!q)
        return E_UNSUPPORTED;
    if (v < q->min || v > q->max)
        return E_VALUE;
    q->cur = v;
    return 0;
}

JNIEXPORT jint FN(n609)(JNIEnv *env, jclass c, jlong h, jlong unit, jlong id, jlongArray out) {
    struct uac *s = uac_of(h);
    struct uac_ctl *q = s ? uac_ctl(s, unit, id) : NULL;
    if (!s || !out || (*env)->GetArrayLength(env, out) < 1)
        return E_VALUE;
    if (!q)
        return E_UNSUPPORTED;
    jlong v = q->cur;
    (*env)->SetLongArrayRegion(env, out, 0, 1, &v);
    return 0;
}

/* speaker samples; taken only while the speaker direction runs */
JNIEXPORT jint FN(n610)(JNIEnv *env, jclass c, jlong h, jbyteArray a, jint len) {
    struct uac *s = uac_of(h);
    if (!s || !a || len < 0 || len > (*env)->GetArrayLength(env, a))
        return E_VALUE;
    if (!s->active[1])
        return E_SEQUENCE;
    s->written += len;
    return 0;
}

JNIEXPORT void FN(n611)(JNIEnv *env, jclass c, jlong h, jint dir) {}

JNIEXPORT void FN(n612)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (uac_of(h))
        uac_of(h)->bypass = on;
}

JNIEXPORT void FN(n613)(JNIEnv *env, jclass c, jlong h, jboolean on) {
    if (uac_of(h))
        uac_of(h)->mute = on;
}

JNIEXPORT void FN(n614)(JNIEnv *env, jclass c, jlong h, jint v) {
    if (uac_of(h))
        uac_of(h)->volume = v;
}

/* the library's own recorder and audio sink (n700-n904): not part of this device */
JNIEXPORT jint FN(n700)(JNIEnv *env, jclass c, jlongArray a, jlong b, jlong d, jint e) { return E_UNSUPPORTED; }
JNIEXPORT void FN(n701)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT jint FN(n702)(JNIEnv *env, jclass c, jlong h, jstring s) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n703)(JNIEnv *env, jclass c, jlong h) { return E_UNSUPPORTED; }
JNIEXPORT void FN(n704)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void FN(n705)(JNIEnv *env, jclass c, jlong h, jint v) {}
JNIEXPORT void FN(n706)(JNIEnv *env, jclass c, jlong h, jint v) {}
JNIEXPORT jint FN(n800)(JNIEnv *env, jclass c, jlongArray a, jlong b, jlong d, jint e) { return E_UNSUPPORTED; }
JNIEXPORT void FN(n801)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT jint FN(n802)(JNIEnv *env, jclass c, jlong h) { return E_UNSUPPORTED; }
JNIEXPORT void FN(n803)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void FN(n804)(JNIEnv *env, jclass c, jlong h, jint v) {}
JNIEXPORT void FN(n805)(JNIEnv *env, jclass c, jlong h, jint v) {}
JNIEXPORT jint FN(n806)(JNIEnv *env, jclass c, jlong h, jbyteArray a, jint n, jintArray i) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n807)(JNIEnv *env, jclass c, jlong h, jbyteArray a, jint n, jintArray i) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n900)(JNIEnv *env, jclass c, jlongArray a) { return E_UNSUPPORTED; }
JNIEXPORT void FN(n901)(JNIEnv *env, jclass c, jlong h) {}
JNIEXPORT void FN(n902)(JNIEnv *env, jclass c, jlong h, jboolean on) {}
JNIEXPORT jint FN(n903)(JNIEnv *env, jclass c, jlong h, jint a, jint b, jint d, jint e) { return E_UNSUPPORTED; }
JNIEXPORT jint FN(n904)(JNIEnv *env, jclass c, jlong h, jbyteArray a, jint n) { return E_UNSUPPORTED; }
