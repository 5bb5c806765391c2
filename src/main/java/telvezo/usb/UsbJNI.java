/*
 * Loads a native USB library and exposes it to the rest of the package as static wrappers over
 * private native methods. A static initializer runs once, on first use of the class. It picks a
 * library variant from the Android release string and loads it, so the first call to any wrapper
 * also triggers the load. Most wrappers that take a native handle reject a zero handle with
 * IllegalStateException before native code runs. Many wrappers also pass the native int status
 * through checkResult, which turns non-zero codes into UsbException using ERROR_TABLE. The
 * index-based transfer and conversion calls, and the calls that take a long array instead of a
 * handle, have no such guard and go straight to native code.
 */
package telvezo.usb;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

/**
 * The class is final with a private constructor, so it is used only through its static members,
 * and package-private visibility limits callers to telvezo.usb.
 */
final class UsbJNI {
    private static final int SUCCESS_CODE = 0;
    /**
     * 2000 lies outside ERROR_TABLE's 0..29 index range, so checkResult tests for it separately
     * inside its out-of-range branch.
     */
    private static final int DEVICE_MESSAGE_CODE = 2000;
    /**
     * Indexed directly by the native status code and holds 30 entries. Slot 0 is never read
     * because checkResult returns early on 0. Codes 3, 15 and 21 all map to USB_TRANSFER_ERROR.
     */
    private static final UsbError[] ERROR_TABLE;
    /**
     * Not final, so assigning it changes the message of every later UsbException raised for code
     * 2000; checkResult reads it at throw time.
     */
    protected static String DISCONNECTED_MESSAGE = "Please plug in the Dino-Lite via USB";

    // Picks the native library build that matches the Android version (e.g. "4.4.2" -> 442).
    static {
        String libSuffix;
        // The array position is the code mapping, so inserting or removing an entry shifts the
        // meaning of every later status code.
        ERROR_TABLE = new UsbError[]{null, UsbError.FATAL, UsbError.NO_MEMORY, UsbError.USB_TRANSFER_ERROR, UsbError.INVALID_DEVICE_CONFIG, UsbError.CANNOT_USE_CODEC, UsbError.UNSUPPORTED_MACHINE, UsbError.INVALID_XFER_TYPE, UsbError.INVALID_VIDEO_STREAM_PACKET, UsbError.SHORT_PACKET, UsbError.ERROR_FILEIO, UsbError.FATAL_11, UsbError.FATAL_12, UsbError.STOPPED, UsbError.INVALID_FRAME_SIZE, UsbError.USB_TRANSFER_ERROR, UsbError.ERROR_IN_DRIVER, UsbError.ERROR_DECODE, UsbError.INVALID_VALUE, UsbError.ERROR_OUT_OF_PERIOD1, UsbError.UNSUPPORTED_DEVICE, UsbError.USB_TRANSFER_ERROR, UsbError.INVALID_CALLING_SEQUENCE, UsbError.TOO_SMALL_BUFFER_SIZE, UsbError.UNSUPPORTED_OPERATION, UsbError.FAILED_GET_USB_DESCRIPTOR, UsbError.DEVICE_DISCONNECTED, UsbError.ERROR_OUT_OF_PERIOD2, UsbError.INVALID_JPEG_FORMAT, UsbError.RECORD_SIZE_OVER};
        // "400" stays in effect when parsing fails before a branch sets another suffix, or when
        // the parsed value is below 440.
        libSuffix = "400";
        try {
            String version = Build.VERSION.RELEASE;
            int v = 400;
            // split takes a regular expression, so the dot must be escaped; "7.1.2" splits into
            // three tokens.
            String[] verTokens = version.split("\\.");
            switch (verTokens.length) {
                case 1:
                    // A bare major version, e.g. "10", gives 1000, which selects the 700 branch.
                    v = Integer.parseInt(verTokens[0]) * 100;
                    break;
                case 2:
                    // Two tokens weight major by 100 and minor by 10, e.g. "5.1" gives 510 and
                    // suffix "440". A two-digit minor carries over: "4.10" gives 500.
                    v = (Integer.parseInt(verTokens[0]) * 100) + (Integer.parseInt(verTokens[1]) * 10);
                    break;
                case 3:
                    // Three tokens add the patch level unscaled, e.g. "6.0.1" gives 601, which is
                    // at least 440 and below 700, so suffix "440".
                    v = (Integer.parseInt(verTokens[0]) * 100) + (Integer.parseInt(verTokens[1]) * 10) + Integer.parseInt(verTokens[2]);
                    break;
            }
            if (v >= 700) {
                libSuffix = "700";
                System.loadLibrary("iftc++");
                System.loadLibrary("iftcutils");
            } else if (v >= 440) {
                libSuffix = "440";
            }
        } catch (Throwable th) {
        }
        // Outside the try, so a load failure here escapes the static initializer and class
        // initialization fails; per JVM rules, later uses of the class then fail with
        // NoClassDefFoundError.
        System.loadLibrary("iftusb" + libSuffix);
    }

    /**
     * Every native method is private, so other code reaches native code only through the wrappers
     * below or through probeNatives.
     */
    private static native void n000();

    private static native int n001(Object p0);

    private static native boolean n002(Object p0, String p1, String p2);

    private static native void n003(Object p0);

    private static native int n004(byte[] p0);

    private static native int n005(int p0, byte[] p1);

    private static native void n006(Object p0);

    private static native int n007(Activity p0, byte[] p1, String p2, byte[] p3, int p4);

    private static native int n008(Activity p0, byte[] p1, String p2, byte[] p3, int p4);

    private static native boolean n009(Activity p0, byte[] p1, String p2);

    private static native int n010(Activity p0, byte[] p1);

    private static native int n011(Service p0, byte[] p1, String p2, byte[] p3, int p4);

    private static native int n012(Service p0, byte[] p1, String p2, byte[] p3, int p4);

    private static native boolean n013(Service p0, byte[] p1, String p2);

    private static native boolean n014();

    private static native int n015();

    private static native void n016(byte[] p0);

    private static native int n100(long[] p0, int p1);

    private static native void n101(long p0);

    private static native void n102(long p0);

    private static native int n103(long p0);

    private static native void n104(long p0, boolean p1);

    private static native void n105(long p0, byte[] p1, String p2, Object p3);

    private static native void n106(long p0, int p1);

    private static native void n107(long p0, boolean p1, int p2);

    private static native int n108(long p0, int[] p1);

    private static native void n109(long p0, int p1);

    private static native int n110(long p0);

    private static native int n111(long p0);

    private static native void n112(long p0, String p1, String p2);

    private static native void n113(long p0);

    private static native int n200(int p0, int p1, int p2, int p3, byte[] p4, int p5, int p6, byte[] p7);

    private static native int n201(int p0, int p1, int p2, int p3, byte[] p4, int p5, int p6, int p7, long p8);

    private static native int n202(int p0, int p1, int p2, int p3, int p4, long p5, int p6, int p7, byte[] p8);

    private static native int n203(int p0, int p1, int p2, byte[] p3, int p4, boolean p5, boolean p6, byte[] p7,
            int[] p8);

    private static native boolean n204();

    private static native int n205(int p0, int p1, int p2, int p3, byte[] p4, int p5, int p6, int p7, byte[] p8);

    private static native int n206(int p0, int p1, int p2, int p3, byte[] p4, int p5, int p6, int p7, long p8);

    private static native int n207(int p0, int p1, int p2, int p3, long p4, int p5, int p6, int p7, byte[] p8);

    private static native int n208(int p0, int p1, int p2, int p3, int p4, byte[] p5, int p6, int p7, int p8, byte[] p9,
            boolean p10, boolean p11);

    private static native int n209(int p0, int p1, int p2, int p3, int p4, byte[] p5, int p6, int p7, byte[] p8);

    private static native int n210(int p0, int p1, int p2, byte[] p3, int p4, byte[] p5, int[] p6, boolean p7,
            boolean p8, int[] p9);

    private static native int n211(int p0, int p1, int p2, byte[] p3, int p4, boolean p5, boolean p6, byte[] p7, int p8,
            int[] p9);

    private static native int n212(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, byte[] p8, int p9,
            byte[] p10);

    private static native int n213(int p0, int p1, int p2, int p3, int p4, byte[] p5, int p6, byte[] p7, int[] p8,
            boolean p9, boolean p10, int[] p11);

    private static native int n500(long[] p0, long p1, int p2);

    private static native void n501(long p0);

    private static native int n502(long p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, boolean p8);

    private static native void n503(long p0);

    private static native int n504(long p0, byte[] p1);

    private static native int n505(long p0);

    private static native int n506(long p0);

    private static native int n507(long p0, long p1, long p2, long p3);

    private static native int n508(long p0, long p1, long p2, long[] p3);

    private static native int n509(long p0, long p1, long p2, int[] p3);

    private static native int n510(long p0, byte[] p1);

    private static native int n511(long p0, byte[] p1);

    private static native int n512(long p0, byte[] p1);

    private static native void n513(long p0, boolean p1);

    private static native int n514(long p0, int p1, int p2, int p3, int p4, int p5, boolean p6, boolean p7);

    private static native int n515(long p0, int p1);

    private static native int n516(long p0, byte[] p1);

    private static native void n517(long p0);

    private static native int n518(long p0, byte[] p1);

    private static native int n519(long p0, byte[] p1);

    private static native void n520(long p0, int p1);

    private static native void n521(long p0, boolean p1);

    private static native void n522(long p0, boolean p1);

    private static native int n523(long p0);

    private static native int n524(long p0, int p1, int p2);

    private static native int n525(long p0, boolean p1);

    private static native int n526(long p0, boolean p1);

    private static native void n527(long p0, int[] p1);

    private static native void n528(long p0, int p1);

    private static native void n529(long p0, long p1);

    private static native void n530(long p0, long p1);

    private static native void n531(long p0, int p1, int p2, int p3);

    private static native void n532(long p0, int p1);

    private static native int n533(long p0, int[] p1);

    private static native int n534(long p0, int p1, int[] p2);

    private static native int n535(long p0, int p1);

    private static native void n536(long p0, int p1);

    private static native int n537(long p0, long p1, long p2, byte[] p3, int p4);

    private static native int n538(long p0, long p1, long p2, byte[] p3, int p4);

    private static native int n539(long p0, int p1);

    private static native void n540(long p0, boolean p1);

    private static native long n541(long p0);

    private static native int n542(long p0);

    private static native int n543(long p0);

    private static native int n600(long[] p0, long p1, int p2);

    private static native void n601(long p0);

    private static native int n602(long p0);

    private static native int n603(long p0, int p1, int p2);

    private static native void n604(long p0, int p1);

    private static native int n605(long p0, byte[] p1);

    private static native int n606(long p0, byte[] p1);

    private static native int n607(long p0, byte[] p1);

    private static native int n608(long p0, long p1, long p2, long p3);

    private static native int n609(long p0, long p1, long p2, long[] p3);

    private static native int n610(long p0, byte[] p1, int p2);

    private static native void n611(long p0, int p1);

    private static native void n612(long p0, boolean p1);

    private static native void n613(long p0, boolean p1);

    private static native void n614(long p0, int p1);

    private static native int n700(long[] p0, long p1, long p2, int p3);

    private static native void n701(long p0);

    private static native int n702(long p0, String p1);

    private static native int n703(long p0);

    private static native void n704(long p0);

    private static native void n705(long p0, int p1);

    private static native void n706(long p0, int p1);

    private static native int n800(long[] p0, long p1, long p2, int p3);

    private static native void n801(long p0);

    private static native int n802(long p0);

    private static native void n803(long p0);

    private static native void n804(long p0, int p1);

    private static native void n805(long p0, int p1);

    private static native int n806(long p0, byte[] p1, int p2, int[] p3);

    private static native int n807(long p0, byte[] p1, int p2, int[] p3);

    private static native int n900(long[] p0);

    private static native void n901(long p0);

    private static native void n902(long p0, boolean p1);

    private static native int n903(long p0, int p1, int p2, int p3, int p4);

    private static native int n904(long p0, byte[] p1, int p2);

    // Calls every native entry point once with dummy arguments; any failure is ignored.
    static void probeNatives() {
        // All calls share one try, so the first call that throws ends the probe and every later
        // entry goes uncalled.
        try {
            // n000 is the same entry that releaseLibrary calls, and it runs first in the probe.
            n000();
            n001(null);
            n002(null, null, null);
            n003(null);
            n004(null);
            n005(0, null);
            n006(null);
            n007(null, null, null, null, 0);
            n008(null, null, null, null, 0);
            n009(null, null, null);
            n010(null, null);
            n011(null, null, null, null, 0);
            n012(null, null, null, null, 0);
            n013(null, null, null);
            n014();
            n015();
            n016(null);
            n100(null, 0);
            n101(0L);
            n102(0L);
            n103(0L);
            n104(0L, true);
            n105(0L, null, null, null);
            n106(0L, 0);
            n107(0L, true, 0);
            n108(0L, null);
            n109(0L, 0);
            n110(0L);
            n111(0L);
            n112(0L, null, null);
            n113(0L);
            n200(0, 0, 0, 0, null, 0, 0, null);
            n201(0, 0, 0, 0, null, 0, 0, 0, 0L);
            n202(0, 0, 0, 0, 0, 0L, 0, 0, null);
            n203(0, 0, 0, null, 0, false, false, null, null);
            n204();
            n205(0, 0, 0, 0, null, 0, 0, 0, null);
            n206(0, 0, 0, 0, null, 0, 0, 0, 0L);
            n207(0, 0, 0, 0, 0L, 0, 0, 0, null);
            n208(0, 0, 0, 0, 0, null, 0, 0, 0, null, false, false);
            n209(0, 0, 0, 0, 0, null, 0, 0, null);
            n210(0, 0, 0, null, 0, null, null, false, false, null);
            n211(0, 0, 0, null, 0, false, false, null, 0, null);
            n212(0, 0, 0, 0, 0, 0, 0, 0, null, 0, null);
            n213(0, 0, 0, 0, 0, null, 0, null, null, false, false, null);
            n500(null, 0L, 0);
            n501(0L);
            n502(0L, 0, 0, 0, 0, 0, 0, 0, true);
            n503(0L);
            n504(0L, null);
            n505(0L);
            n506(0L);
            n507(0L, 0L, 0L, 0L);
            n508(0L, 0L, 0L, null);
            n509(0L, 0L, 0L, null);
            n510(0L, null);
            n511(0L, null);
            n512(0L, null);
            n513(0L, false);
            n514(0L, 0, 0, 0, 0, 0, true, false);
            n515(0L, 0);
            n516(0L, null);
            n517(0L);
            n518(0L, null);
            n519(0L, null);
            n520(0L, 0);
            n521(0L, false);
            n522(0L, false);
            n523(0L);
            n524(0L, 0, 0);
            n525(0L, false);
            n526(0L, false);
            n527(0L, null);
            n528(0L, 0);
            n529(0L, 0L);
            n530(0L, 0L);
            n531(0L, 0, 0, 0);
            n532(0L, 0);
            n533(0L, null);
            n534(0L, 0, null);
            n535(0L, 0);
            n536(0L, 0);
            n537(0L, 0L, 0L, null, 0);
            n538(0L, 0L, 0L, null, 0);
            n539(0L, 0);
            n540(0L, false);
            n541(0L);
            n542(0L);
            n543(0L);
            n600(null, 0L, 0);
            n601(0L);
            n602(0L);
            n603(0L, 0, 0);
            n604(0L, 0);
            n605(0L, null);
            n606(0L, null);
            n607(0L, null);
            n608(0L, 0L, 0L, 0L);
            n609(0L, 0L, 0L, null);
            n610(0L, null, 0);
            n611(0L, 0);
            n612(0L, false);
            n613(0L, false);
            n614(0L, 0);
            n700(null, 0L, 0L, 0);
            n701(0L);
            n702(0L, null);
            n703(0L);
            n704(0L);
            n705(0L, 0);
            n706(0L, 0);
            n800(null, 0L, 0L, 0);
            n801(0L);
            n802(0L);
            n803(0L);
            n804(0L, 0);
            n805(0L, 0);
            n806(0L, null, 0, null);
            n807(0L, null, 0, null);
            n900(null);
            n901(0L);
            n902(0L, false);
            n903(0L, 0, 0, 0, 0);
            n904(0L, null, 0);
        } catch (Throwable th2) {
        }
    }

    private UsbJNI() {
    }

    /**
     * No handle and no status: the native call runs unconditionally and any result is discarded.
     */
    static void releaseLibrary() {
        n000();
    }

    /**
     * The context is passed as a plain Object with no null or type check; only the returned status
     * is checked.
     */
    static void initContext(Object ctx) throws UsbException {
        checkResult(n001(ctx));
    }

    /**
     * The native boolean is returned as is; no status code is involved, so this never throws
     * UsbException.
     */
    static boolean isSameDevice(Object ctx, String id1, String id2) {
        boolean result = n002(ctx, id1, id2);
        return result;
    }

    /**
     * Neither session call checks its argument or reports a status.
     */
    static void startSession(Object ctx) {
        n003(ctx);
    }

    static void stopSession(Object ctx) {
        n006(ctx);
    }

    /**
     * The native call gets the caller's array; a non-zero status becomes UsbException via
     * checkResult.
     */
    static void readSettings(byte[] data) throws UsbException {
        checkResult(n004(data));
    }

    /**
     * The int is forwarded as the first native argument together with the array, and the status is
     * checked the same way as readSettings.
     */
    static void writeSettings(int i, byte[] data) throws UsbException {
        checkResult(n005(i, data));
    }

    static void dumpBytes(byte[] data) {
        n016(data);
    }

    /**
     * The native int result is returned unchecked, so a non-zero value does not throw here and the
     * caller must interpret it.
     */
    static int openDeviceFromActivity(Activity activity, byte[] idVendor, String serial, byte[] map, int info) {
        return n007(activity, idVendor, serial, map, info);
    }

    /**
     * Same arguments and unchecked int result as openDeviceFromActivity, but goes through native
     * entry n008.
     */
    static int attachActivityDevice(Activity activity, byte[] idVendor, String serial, byte[] map, int info) {
        return n008(activity, idVendor, serial, map, info);
    }

    /**
     * Returns the native boolean directly; no handle guard and no status code.
     */
    static boolean checkActivityDevice(Activity activity, byte[] idVendor, String serial) {
        boolean result = n009(activity, idVendor, serial);
        return result;
    }

    /**
     * Activity-only query; the Service-based group below has no counterpart to it.
     */
    static int queryActivityDevice(Activity activity, byte[] map) {
        return n010(activity, map);
    }

    /**
     * Mirrors openDeviceFromActivity with a Service context; the result is likewise returned
     * unchecked.
     */
    static int openDeviceFromService(Service service, byte[] idVendor, String serial, byte[] map, int info) {
        return n011(service, idVendor, serial, map, info);
    }

    static int attachServiceDevice(Service service, byte[] idVendor, String serial, byte[] map, int info) {
        return n012(service, idVendor, serial, map, info);
    }

    static boolean checkServiceDevice(Service service, byte[] idVendor, String serial) {
        boolean result = n013(service, idVendor, serial);
        return result;
    }

    /**
     * Needs no handle, so there is no zero guard; the native boolean is returned directly.
     */
    static boolean isAvailable() {
        boolean result = n014();
        return result;
    }

    /**
     * The native int is returned raw, not treated as a status.
     */
    static int getPixelFormat() {
        return n015();
    }

    /**
     * A zero handle throws IllegalStateException before the native call, so native code never
     * receives 0 through this path; the same guard recurs in most handle-based wrappers below.
     */
    static int getIndex(long handle) {
        if (handle != 0) {
            return n103(handle);
        }
        throw new IllegalStateException();
    }

    /**
     * destroyDevice and releaseDevice reach different native entries (n101 and n102), so they are
     * not interchangeable.
     */
    static void destroyDevice(long devPtr) {
        if (devPtr != 0) {
            n101(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void releaseDevice(long devPtr) {
        if (devPtr != 0) {
            n102(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * No zero check on devPtr: it goes to native code alongside the caller's long array, and only
     * the returned status is checked.
     */
    static void openVideoStream(long[] devPtrs, long devPtr, int interfaceId) throws UsbException {
        checkResult(n500(devPtrs, devPtr, interfaceId));
    }

    /**
     * Same status handling as openVideoStream, using a different native entry.
     */
    static void openDevice(long[] devPtrs, int fd) throws UsbException {
        checkResult(n100(devPtrs, fd));
    }

    /**
     * Unlike most handle wrappers, this has no zero check on either argument, so 0 reaches n530;
     * compare linkDevice, which rejects a zero in either pointer.
     */
    static void setHandle(long devPtr, long handle) {
        n530(devPtr, handle);
    }

    /**
     * Dispatches on the runtime type: UsbAudioStream gives its native stream, AudioRecorder gives
     * its native handle. Any other type, and also null (instanceof is false for null), throws
     * IllegalArgumentException.
     */
    static long getNativeHandle(AudioSource src) {
        if (src instanceof UsbAudioStream) {
            return ((UsbAudioStream) src).getNativeStream();
        }
        if (src instanceof AudioRecorder) {
            return ((AudioRecorder) src).getNativeHandle();
        }
        throw new IllegalArgumentException();
    }

    /**
     * The flag is forwarded unchanged; no status is returned, so a native-side refusal is not
     * visible here.
     */
    static void setStreaming(long devPtr, boolean on) {
        if (devPtr != 0) {
            n104(devPtr, on);
            return;
        }
        throw new IllegalStateException();
    }

    static void setTimestampEnabled(long devPtr, boolean enable) {
        if (devPtr != 0) {
            n540(devPtr, enable);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * The Service parameter fills n105's Object slot; only the handle is checked, not the array,
     * serial or service.
     */
    static void registerDevice(long handle, byte[] codePoint, String serial, Service fd) {
        if (handle != 0) {
            n105(handle, codePoint, serial, fd);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Arguments are forwarded in declaration order to n514, and a non-zero status becomes
     * UsbException.
     */
    static void configureStill(long devPtr, int format, int width, int height, int bufferWidth, int bufferHeight, boolean decode, boolean compressed) throws UsbException {
        if (devPtr != 0) {
            checkResult(n514(devPtr, format, width, height, bufferWidth, bufferHeight, decode, compressed));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Nine arguments go to n502 in declaration order; swapping two same-typed ints such as width
     * and outWidth would compile and silently misconfigure the stream.
     */
    static void startStreaming(long devPtr, int format, int subtype, int width, int height, int outWidth, int outHeight, int frameInterval, boolean decode) throws UsbException {
        if (devPtr != 0) {
            checkResult(n502(devPtr, format, subtype, width, height, outWidth, outHeight, frameInterval, decode));
            return;
        }
        throw new IllegalStateException();
    }

    static void setHorizontalFlip(long devPtr, boolean flip) {
        if (devPtr != 0) {
            n521(devPtr, flip);
            return;
        }
        throw new IllegalStateException();
    }

    static void setFrameRateDivisor(long devPtr, int divisor) {
        if (devPtr != 0) {
            n536(devPtr, divisor);
            return;
        }
        throw new IllegalStateException();
    }

    static void setWhiteBalance(long devPtr, int value) {
        if (devPtr != 0) {
            n528(devPtr, value);
            return;
        }
        throw new IllegalStateException();
    }

    static void setSaturation(long devPtr, int value) {
        if (devPtr != 0) {
            n520(devPtr, value);
            return;
        }
        throw new IllegalStateException();
    }

    static void setBaudRate(long devPtr, int baudRate) {
        if (devPtr != 0) {
            n532(devPtr, baudRate);
            return;
        }
        throw new IllegalStateException();
    }

    static void setVolume(long devPtr, int volume) {
        if (devPtr != 0) {
            n614(devPtr, volume);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * The values go through unvalidated. Range checks, if any, are left to the native side
     * and reported through checkResult.
     */
    static void configureAudioRecorder(long devPtr, int bufferSize, int sampleRate, int channelCount, int bytesPerSample) throws UsbException {
        if (devPtr != 0) {
            checkResult(n903(devPtr, bufferSize, sampleRate, channelCount, bytesPerSample));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * The name is passed with no null check; only the zero handle and the native status are
     * checked.
     */
    static void setOutputPath(long devPtr, String name) throws UsbException {
        if (devPtr != 0) {
            checkResult(n702(devPtr, name));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Needs no handle, so there is no guard; the native boolean is returned directly.
     */
    static boolean isLoaded() {
        return n204();
    }

    /**
     * Declares UsbException, but the native call returns nothing and checkResult is not used, so
     * the only possible throw is IllegalStateException for a zero pointer.
     */
    static void setFrameRate(long devPtr, int threshold) throws UsbException {
        if (devPtr != 0) {
            n705(devPtr, threshold);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Void native call: closing a video stream reports no status, so a native failure is not
     * visible to the caller.
     */
    static void closeVideoStream(long devPtr) {
        if (devPtr != 0) {
            n517(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void resetChannel(long devPtr) {
        if (devPtr != 0) {
            n803(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void closeAudioStream(long devPtr) {
        if (devPtr != 0) {
            n601(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void closeDevice(long devPtr) {
        if (devPtr != 0) {
            n113(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void releaseRecorder(long devPtr) {
        if (devPtr != 0) {
            n704(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void releaseAudioRecorder(long devPtr) {
        if (devPtr != 0) {
            n901(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void flushBuffer(long devPtr) {
        if (devPtr != 0) {
            n501(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void clearBuffer(long devPtr) {
        if (devPtr != 0) {
            n503(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Only the flag crosses to native code; the zero guard is the sole check.
     */
    static void setUseNativeOutput(long devPtr, boolean useNativeOutput) {
        if (devPtr != 0) {
            n513(devPtr, useNativeOutput);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * As in setFrameRate, nothing here raises UsbException. A 0 pointer throws
     * IllegalStateException.
     */
    static void setChannel(long devPtr, int channel) throws UsbException {
        if (devPtr != 0) {
            n804(devPtr, channel);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Like setChannel, this declares UsbException but never raises it; the native call returns no
     * status.
     */
    static void setParameter(long devPtr, int value) throws UsbException {
        if (devPtr != 0) {
            n805(devPtr, value);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Guarded like the other setters, with no status returned.
     */
    static void setAecEnabled(long devPtr, boolean active) {
        if (devPtr != 0) {
            n902(devPtr, active);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * The unit, the selector and the value are forwarded in the order they are declared.
     */
    static void setControlValue(long devPtr, long unit, long selector, long value) throws UsbException {
        if (devPtr != 0) {
            checkResult(n507(devPtr, unit, selector, value));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Both pointers must be non-zero; the check runs before the native call, so a zero in either
     * throws IllegalStateException and n529 is never reached.
     */
    static void linkDevice(long devPtr, long directPtr) {
        if (devPtr == 0 || directPtr == 0) {
            throw new IllegalStateException();
        }
        n529(devPtr, directPtr);
    }

    static void setDeviceProperty(long devPtr, String key, String value) {
        if (devPtr != 0) {
            n112(devPtr, key, value);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Only the handle is checked; a null array is forwarded to n527 as is.
     */
    static void setLut(long devPtr, int[] data) {
        if (devPtr != 0) {
            n527(devPtr, data);
            return;
        }
        throw new IllegalStateException();
    }

    // Maps a native status code to an exception; 0 means success.
    private static int checkResult(int i) throws UsbException {
        if (i == 0) {
            return i;
        }
        // Negative codes land here as well, e.g. -1 becomes "Unknown(-1)"; only 2000 is singled
        // out among out-of-range values.
        if (i < 0 || i >= ERROR_TABLE.length) {
            if (i == DEVICE_MESSAGE_CODE) {
                throw new UsbException(DISCONNECTED_MESSAGE);
            }
            throw new UsbException(UsbError.UNKNOWN_ERROR, "Unknown(" + i + ")");
        }
        // Reached only for 1..29, which are valid table indices whose entries are all non-null.
        throw new UsbException(ERROR_TABLE[i]);
    }

    /**
     * Index-based call with no guard: the list, device, endpoint and buffer values go straight to
     * n205, and only the status is checked.
     */
    static void sendOut(int listIdx, int devIdx, int endpoint, int id, byte[] buffer, int size, int index, int timeout, byte[] cp) throws UsbException {
        checkResult(n205(listIdx, devIdx, endpoint, id, buffer, size, index, timeout, cp));
    }

    /**
     * Same argument layout as sendOut except the last argument is a long, which routes to a
     * separate native entry, n206.
     */
    static void sendOutLong(int listIdx, int devIdx, int endpoint, int id, byte[] buffer, int size, int index, int timeout, long cp) throws UsbException {
        checkResult(n206(listIdx, devIdx, endpoint, id, buffer, size, index, timeout, cp));
    }

    /**
     * Source and destination buffers are both passed through unchecked; sizes and strides are
     * validated only if native code does so, with failures reported through the status.
     */
    static void convert(int srcFormat, int width, int height, int srcStride, byte[] src, int dstFormat, int dstStride, byte[] dst) throws UsbException {
        checkResult(n200(srcFormat, width, height, srcStride, src, dstFormat, dstStride, dst));
    }

    /**
     * Takes a length and a timestamp in place of sendOut-style trailing arguments; there is no
     * destination array, and the status is checked.
     */
    static void convertWithTimestamp(int srcFormat, int width, int height, int srcStride, byte[] src, int dstFormat, int dstStride, int length, long timestamp) throws UsbException {
        checkResult(n201(srcFormat, width, height, srcStride, src, dstFormat, dstStride, length, timestamp));
    }

    static void sendInterrupt(int intfIdx, int devIdx, int id, int ep, int id2, long timeout, int size, int index, byte[] buffer) throws UsbException {
        checkResult(n202(intfIdx, devIdx, id, ep, id2, timeout, size, index, buffer));
    }

    /**
     * outLength is an int array passed for native code to write into; the wrapper does not check
     * its length.
     */
    static void decodeFrame(int width, int height, int length, byte[] src, int dstStride, boolean flipHorizontal, boolean flipVertical, byte[] dst, int[] outLength) throws UsbException {
        checkResult(n203(width, height, length, src, dstStride, flipHorizontal, flipVertical, dst, outLength));
    }

    static void sendFrame(int listIdx, int devIdx, int id, int ep, long frame, int offset, int size, int index, byte[] cp) throws UsbException {
        checkResult(n207(listIdx, devIdx, id, ep, frame, offset, size, index, cp));
    }

    /**
     * Twelve arguments forwarded in declaration order to n208.
     */
    static void sendStream(int cardIdx, int devIdx, int endpoint, int id, int channel, byte[] buffer, int size, int index, int timeout, byte[] cp, boolean enable, boolean cont) throws UsbException {
        checkResult(n208(cardIdx, devIdx, endpoint, id, channel, buffer, size, index, timeout, cp, enable, cont));
    }

    static void scaleDecodedFrame(int format, int srcWidth, int srcHeight, int stride, int sliceHeight, byte[] src, int dstWidth, int dstHeight, byte[] dst) throws UsbException {
        checkResult(n209(format, srcWidth, srcHeight, stride, sliceHeight, src, dstWidth, dstHeight, dst));
    }

    /**
     * The native argument order differs from this signature: native receives buffer, size, cp,
     * outData, enable, cont, outFlags. Keep this mapping if either side changes.
     */
    static void receiveStream(int cardIdx, int devIdx, int endpoint, byte[] buffer, int size, boolean enable, boolean cont, byte[] cp, int[] outData, int[] outFlags) throws UsbException {
        checkResult(n210(cardIdx, devIdx, endpoint, buffer, size, cp, outData, enable, cont, outFlags));
    }

    /**
     * format is passed after dst, matching n211's order, which differs from decodeFrame's
     * otherwise similar layout.
     */
    static void encodeFrame(int width, int height, int length, byte[] src, int dstStride, boolean flipHorizontal, boolean flipVertical, byte[] dst, int format, int[] outLength) throws UsbException {
        checkResult(n211(width, height, length, src, dstStride, flipHorizontal, flipVertical, dst, format, outLength));
    }

    static void sendVideoFrame(int width, int height, int format, int stride, int index, int bufferCount, int rotation, int offset, byte[] data, int dataSize, byte[] cp) throws UsbException {
        checkResult(n212(width, height, format, stride, index, bufferCount, rotation, offset, data, dataSize, cp));
    }

    /**
     * As in receiveStream, the booleans are moved after cp and outData when calling n213, so the
     * Java and native parameter orders differ.
     */
    static void sendFrameSet(int devIdx, int id, int channel, int frame, int lines, byte[] buffer, int size, boolean enable, boolean cont, byte[] cp, int[] outData, int[] outFlags) throws UsbException {
        checkResult(n213(devIdx, id, channel, frame, lines, buffer, size, cp, outData, enable, cont, outFlags));
    }

    static void startCapture(long devPtr) {
        if (devPtr != 0) {
            n701(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    static void stopStream(long devPtr) {
        if (devPtr != 0) {
            n801(devPtr);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Only the handle is checked; buffer capacity against maxSize is left to native code and its
     * status.
     */
    static void readPacket(long devPtr, byte[] outBuffer, int maxSize, int[] outInfo) throws UsbException {
        if (devPtr != 0) {
            checkResult(n806(devPtr, outBuffer, maxSize, outInfo));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * A non-negative native result means success and is returned to the caller. A negative result
     * carries a negated status code, e.g. -3 becomes checkResult(3), which throws
     * USB_TRANSFER_ERROR, and -2000 throws the disconnected message.
     */
    static int readFrame(long devPtr, byte[] outBuffer) throws UsbException {
        if (devPtr != 0) {
            int tmp = n605(devPtr, outBuffer);
            // Negating Integer.MIN_VALUE leaves it negative, so that value is reported as
            // "Unknown(-2147483648)" rather than looked up in the table.
            checkResult(tmp >= 0 ? 0 : -tmp);
            return tmp;
        }
        throw new IllegalStateException();
    }

    /**
     * Same sign convention as readFrame, using n504.
     */
    static int readBuffer(long devPtr, byte[] outBuffer) throws UsbException {
        if (devPtr != 0) {
            int tmp = n504(devPtr, outBuffer);
            checkResult(tmp >= 0 ? 0 : -tmp);
            return tmp;
        }
        throw new IllegalStateException();
    }

    static void readAudioEndpoints(long devPtr, byte[] outBuffer) throws UsbException {
        if (devPtr != 0) {
            checkResult(n607(devPtr, outBuffer));
            return;
        }
        throw new IllegalStateException();
    }

    static void readFilteredModes(long devPtr, byte[] buffer) throws UsbException {
        if (devPtr != 0) {
            checkResult(n519(devPtr, buffer));
            return;
        }
        throw new IllegalStateException();
    }

    static void writeBuffer(long devPtr, byte[] buffer) throws UsbException {
        if (devPtr != 0) {
            checkResult(n518(devPtr, buffer));
            return;
        }
        throw new IllegalStateException();
    }

    static void writeFrame(long devPtr, byte[] buffer, int size) throws UsbException {
        if (devPtr != 0) {
            checkResult(n610(devPtr, buffer, size));
            return;
        }
        throw new IllegalStateException();
    }

    static void readAudioUnits(long devPtr, byte[] buffer) throws UsbException {
        if (devPtr != 0) {
            checkResult(n606(devPtr, buffer));
            return;
        }
        throw new IllegalStateException();
    }

    static void writeAudio(long devPtr, byte[] buffer, int size) throws UsbException {
        if (devPtr != 0) {
            checkResult(n904(devPtr, buffer, size));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Returns the native int directly, without checkResult.
     */
    static int getStatusCount(long devPtr) {
        if (devPtr != 0) {
            return n505(devPtr);
        }
        throw new IllegalStateException();
    }

    static int getUvcVersion(long devPtr) {
        if (devPtr != 0) {
            return n506(devPtr);
        }
        throw new IllegalStateException();
    }

    static int getSampleRate(long devPtr) {
        if (devPtr != 0) {
            return n602(devPtr);
        }
        throw new IllegalStateException();
    }

    static int getVendorId(long devPtr) {
        if (devPtr != 0) {
            return n111(devPtr);
        }
        throw new IllegalStateException();
    }

    static int getStreamPixelFormat(long devPtr) {
        if (devPtr != 0) {
            return n543(devPtr);
        }
        throw new IllegalStateException();
    }

    /**
     * Guarded and status-checked; a non-zero native result becomes UsbException.
     */
    static void startRecording(long devPtr) throws UsbException {
        if (devPtr != 0) {
            checkResult(n802(devPtr));
            return;
        }
        throw new IllegalStateException();
    }

    static void startAudio(long h, int i, int j) throws UsbException {
        if (h != 0) {
            checkResult(n603(h, i, j));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Unlike the other FCB setters, the native result is returned raw instead of being checked or
     * compared, so the caller must interpret it.
     */
    static int setFcbPosition(long h, int i, int j) {
        if (h != 0) {
            return n524(h, i, j);
        }
        throw new IllegalStateException();
    }

    /**
     * The value arrives through the caller's long array k; the wrapper checks neither its presence
     * nor its length.
     */
    static void getControlValue(long h, long i, long j, long[] k) throws UsbException {
        if (h != 0) {
            checkResult(n508(h, i, j, k));
            return;
        }
        throw new IllegalStateException();
    }

    static void getControlInfo(long h, long i, long j, int[] k) throws UsbException {
        if (h != 0) {
            checkResult(n509(h, i, j, k));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Requires at least i*6 ints in k, e.g. i = 3 needs 18. i of 0 or below passes with any
     * non-null array. A null or short array throws the same IllegalStateException as a zero
     * handle.
     */
    static void readFcbRanges(long h, int i, int[] k) throws UsbException {
        if (h != 0) {
            if (k != null) {
                if (k.length >= i * 6) {
                    checkResult(n534(h, i, k));
                    return;
                }
            }
            throw new IllegalStateException();
        }
        throw new IllegalStateException();
    }

    /**
     * Needs at least one slot in k; a null or empty array is rejected before the native call.
     */
    static void readFcbRangeCount(long h, int[] k) throws UsbException {
        if (h != 0) {
            if (k != null) {
                if (k.length >= 1) {
                    checkResult(n533(h, k));
                    return;
                }
            }
            throw new IllegalStateException();
        }
        throw new IllegalStateException();
    }

    /**
     * Takes a long array instead of a handle, so there is no zero guard; only the native status is
     * checked.
     */
    static void openAudioStream(long[] handles, long h, int interfaceId) throws UsbException {
        checkResult(n600(handles, h, interfaceId));
    }

    static void readState(long h) throws UsbException {
        if (h != 0) {
            checkResult(n703(h));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Raw control read into k; the int l goes to native code with no relation to k.length checked
     * here.
     */
    static void getControlRaw(long h, long i, long j, byte[] k, int l) throws UsbException {
        if (h != 0) {
            checkResult(n537(h, i, j, k, l));
            return;
        }
        throw new IllegalStateException();
    }

    static void readNativeModes(long h, byte[] i) throws UsbException {
        if (h != 0) {
            checkResult(n510(h, i));
            return;
        }
        throw new IllegalStateException();
    }

    static void readControlUnits(long h, byte[] i) throws UsbException {
        if (h != 0) {
            checkResult(n511(h, i));
            return;
        }
        throw new IllegalStateException();
    }

    static void readControl(long h, byte[] i, int j, int[] k) throws UsbException {
        if (h != 0) {
            checkResult(n807(h, i, j, k));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * The result is written into the caller's int array by native code; the wrapper checks only
     * the handle.
     */
    static void getInterfaceId(long h, int[] i) throws UsbException {
        if (h != 0) {
            checkResult(n108(h, i));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Same sign convention as readFrame: non-negative results are returned, negative ones are
     * negated and thrown.
     */
    static int readStill(long h, byte[] i) throws UsbException {
        if (h != 0) {
            int l = n516(h, i);
            checkResult(l >= 0 ? 0 : -l);
            return l;
        }
        throw new IllegalStateException();
    }

    /**
     * No guard, since there is no handle argument; the long array goes to native code and the
     * status is checked.
     */
    static void createAudioRecorder(long[] i) throws UsbException {
        checkResult(n900(i));
    }

    /**
     * selectDevices and createRecorder share a signature but reach different native entries (n700
     * and n800); both check only the status.
     */
    static void selectDevices(long[] handles, long mask, long timeout, int count) throws UsbException {
        checkResult(n700(handles, mask, timeout, count));
    }

    static void createRecorder(long[] handles, long mask, long timeout, int count) throws UsbException {
        checkResult(n800(handles, mask, timeout, count));
    }

    /**
     * Returns the native int directly, like getVendorId.
     */
    static int getProductId(long h) {
        if (h != 0) {
            return n110(h);
        }
        throw new IllegalStateException();
    }

    static void setAudioControlValue(long h, long i, long j, long k) throws UsbException {
        if (h != 0) {
            checkResult(n608(h, i, j, k));
            return;
        }
        throw new IllegalStateException();
    }

    static void getAudioControlValue(long h, long i, long j, long[] k) throws UsbException {
        if (h != 0) {
            checkResult(n609(h, i, j, k));
            return;
        }
        throw new IllegalStateException();
    }

    static void setControlRaw(long h, long i, long j, byte[] k, int l) throws UsbException {
        if (h != 0) {
            checkResult(n538(h, i, j, k, l));
            return;
        }
        throw new IllegalStateException();
    }

    static void readAllModes(long h, byte[] i) throws UsbException {
        if (h != 0) {
            checkResult(n512(h, i));
            return;
        }
        throw new IllegalStateException();
    }

    static void setDeviceMode(long h, int i) {
        if (h != 0) {
            n109(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    static void setVerticalFlip(long h, boolean i) {
        if (h != 0) {
            n522(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    static void setInterfaceOption(long h, boolean i, int j) {
        if (h != 0) {
            n107(h, i, j);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Status is supported when the native call returned exactly 0. Any other value, positive or
     * negative, gives false.
     */
    static boolean isStatusSupported(long h) {
        if (h != 0) {
            return n523(h) == 0;
        }
        throw new IllegalStateException();
    }

    /**
     * No zero-handle check, so h = 0 reaches native code; only a native result of exactly 0 gives
     * true.
     */
    static boolean setFcbAutoExposure(long h, boolean i) {
        return n525(h, i) == 0;
    }

    /**
     * Same shape as setFcbAutoExposure: no handle check, and only a native value of 0 gives true.
     */
    static boolean setFcbAutoWhiteBalance(long h, boolean i) {
        return n526(h, i) == 0;
    }

    /**
     * True only when the native result is 0, the same convention as isStatusSupported.
     */
    static boolean hasFcb(long h) {
        if (h != 0) {
            return n542(h) == 0;
        }
        throw new IllegalStateException();
    }

    /**
     * Unlike the zero-means-yes checks above, this returns true only for a native result of
     * exactly 1; 0 and 2 both give false.
     */
    static boolean hasCapability(long h, int cap) {
        if (h != 0) {
            return n515(h, cap) == 1;
        }
        throw new IllegalStateException();
    }

    static void setBypass(long devPtr, boolean on) {
        if (devPtr != 0) {
            n612(devPtr, on);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * No zero check: h goes to n531 as is, and no status is reported.
     */
    static void setOutputGeometry(long h, int width, int height, int stride) {
        n531(h, width, height, stride);
    }

    static void setFcbAutoFocus(long h, int i) throws UsbException {
        if (h != 0) {
            checkResult(n535(h, i));
            return;
        }
        throw new IllegalStateException();
    }

    static void stopAudio(long h, int i) {
        if (h != 0) {
            n604(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    static void selectInterface(long h, int i) {
        if (h != 0) {
            n106(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    static void setMute(long h, boolean i) {
        if (h != 0) {
            n613(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Declares UsbException but does not check a status; the only possible throw is
     * IllegalStateException for h = 0.
     */
    static void setMode(long h, int i) throws UsbException {
        if (h != 0) {
            n706(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    static void releaseAudio(long h, int i) {
        if (h != 0) {
            n611(h, i);
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Status-checked, unlike most other setters; a non-zero native result becomes UsbException.
     */
    static void setZoom(long h, int i) throws UsbException {
        if (h != 0) {
            checkResult(n539(h, i));
            return;
        }
        throw new IllegalStateException();
    }

    /**
     * Returns the native long directly; the only check is the zero guard.
     */
    static long getTimestamp(long h) {
        if (h != 0) {
            return n541(h);
        }
        throw new IllegalStateException();
    }
}
