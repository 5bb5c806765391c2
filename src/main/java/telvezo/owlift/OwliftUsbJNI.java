/*
 * Package-private bridge to the native library. Each wrapper calls one native entry with its
 * arguments unchanged. Int results from configure, decodeFrame, the read, write and value calls,
 * getStride, getQueueDepth, processImage and setTimeout go through toErrorCode, while other
 * results are returned raw. The static block picks which native libraries to load from the Android
 * release string when the class is first initialized. The private constructor prevents instances.
 */
package telvezo.owlift;

import android.os.Build;

final class OwliftUsbJNI {
  /**
   * Remap table for positive native codes below 30: indices 0, 2 and 18 keep their value, and
   * every other index maps to 1000, which is ReturnCodes.ERROR_UNKNOWN; 2 and 18 match
   * ERROR_NOT_READY and ERROR_INVALID_ARG.
   */
  private static final int[] RETURN_MAP = { 0, 1000, 2, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 18, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000 };

  private static native boolean n014(long handle);

  private static native int n021(long handle);

  private static native int n002(long handle, byte[] buffer, int length);

  private static native int n003(long handle, byte[] buffer, int length);

  private static native int n006(long handle);

  private static native int n022(long handle);

  private static native int n026(long handle, int width, int height, int calCount, int frameRate);

  private static native int n007(long handle);

  private static native void n009(long handle);

  private static native void n001(long handle);

  private static native void n008(long handle, int value);

  private static native void n011(long handle, boolean enabled);

  private static native long n016(long handle);

  private static native long n100(long handle, int type);

  private static native int n018(long handle, int startPx, int pxCount, int[] buffer, int maxLen);

  private static native int n020(long handle, int x, int y);

  private static native int n019(long handle, int startPx, int pxCount, int[] buffer, int maxLen);

  private static native int n017(long handle, long timeout);

  private static native void n013(long handle, int value);

  private static native void n015(long handle, boolean enabled);

  private static native void n025(long handle, int min, int max);

  private static native void n005(long handle, int min, int max);

  private static native boolean n010(long handle);

  private static native int n012(long handle);

  private static native int n004(long handle, int width, byte[] src, int height, byte[] dst, int stride, int type, int pixelFormat);

  private static native int n101(int inWidth, int inHeight, int outWidth, int outHeight, int channels, byte[] input, int inputSize, byte[] imageBuffer, int imageBufferSize);

  private static native void n024(int id, int[] target);

  private static native int n023(int id);

  private static native int n000(long[] handle, int vendorId, int productId);

  static {
    // This library suffix is used unless the release number falls below 400.
    String s = "400";
    // A non-numeric part makes parseInt throw; the catch keeps suffix 400 and skips the extra
    // libraries, and a failed extra load is swallowed the same way.
    try {
      int i;
      // Release "8.1.0" gives 800 + 10 + 0 = 810, "7.0" gives 700 + 0 = 700, "10" gives 1000; any
      // other number of parts falls back to 400.
      String[] split = Build.VERSION.RELEASE.split("\\.");
      switch (split.length) {
      case 1:
        i = Integer.parseInt(split[0]) * 100;
        break;
      case 2:
        i = (Integer.parseInt(split[0]) * 100) + (Integer.parseInt(split[1]) * 10);
        break;
      case 3:
        i = (Integer.parseInt(split[0]) * 100) + (Integer.parseInt(split[1]) * 10) + Integer.parseInt(split[2]);
        break;
      default:
        i = 400;
        break;
      }
      // Releases at 700 or above load two support libraries first and keep suffix 400, while
      // releases below 400 switch to 310; for example 6.0.1 gives 601, so only owliftusb400 is
      // loaded.
      if (i >= 700) {
        System.loadLibrary("iftc++");
        System.loadLibrary("iftcutils");
      } else if (i < 400) {
        s = "310";
      }
    } catch (Throwable ignored) {
      // keep the default library suffix
    }
    // This load sits outside the try, so if the library cannot be loaded the error escapes and
    // class initialization fails.
    System.loadLibrary("owliftusb" + s);
  }

  private OwliftUsbJNI() {
  }

  static void setFileDescriptor(long native_handle, int fd) {
    n008(native_handle, fd);
  }

  static int configure(long native_handle, int width, int height, int calCount, int frameRate) {
    return toErrorCode(n026(native_handle, width, height, calCount, frameRate));
  }

  static void setEnabled(long native_handle, boolean enabled) {
    n011(native_handle, enabled);
  }

  static void setLevel(long native_handle, int level) {
    n013(native_handle, level);
  }

  static int decodeFrame(long native_handle, int width, byte[] src, int height, byte[] dst, int stride, int type, int pixelFormat) {
    return toErrorCode(n004(native_handle, width, src, height, dst, stride, type, pixelFormat));
  }

  private static int toErrorCode(int nativeReturnCode) {
    int ret = nativeReturnCode;
    // Only positive codes below the table length are remapped: native 1 gives 1000 and 18 stays
    // 18, while 0, negatives such as -5 and codes from 30 up such as 35 pass through unchanged.
    if (!(nativeReturnCode == 0 || ret < 0) && nativeReturnCode < RETURN_MAP.length) {
      ret = RETURN_MAP[ret];
    }
    return ret;
  }

  static int readValues(long native_handle, int startPx, int pxCount, int[] buffer, int maxLen) {
    return toErrorCode(n018(native_handle, startPx, pxCount, buffer, maxLen));
  }

  static int getValue(long native_handle, int pX, int pY) {
    return toErrorCode(n020(native_handle, pX, pY));
  }

  static int writeValues(long native_handle, int startPx, int pxCount, int[] buffer, int maxLen) {
    return toErrorCode(n019(native_handle, startPx, pxCount, buffer, maxLen));
  }

  static void release(long native_handle) {
    n009(native_handle);
  }

  static boolean isRunning(long native_handle) {
    return n014(native_handle);
  }

  static void fillArray(int id, int[] targetArray) {
    n024(id, targetArray);
  }

  static int getArrayLength(int value) {
    return n023(value);
  }

  static long getTimestamp(long native_handle) {
    return n016(native_handle);
  }

  static long getCalibration(long native_handle, int value) {
    return n100(native_handle, value);
  }

  static int readBuffer(long native_handle, byte[] buffer, int maxLen) {
    return toErrorCode(n002(native_handle, buffer, maxLen));
  }

  static int getFrameSize(long native_handle) {
    return n022(native_handle);
  }

  /**
   * OwliftDecoder treats this result as the number of pixels per row when sizing its buffers.
   */
  static int getStride(long native_handle) {
    return toErrorCode(n007(native_handle));
  }

  static int getScale(long native_handle) {
    return n021(native_handle);
  }

  static boolean isReady(long native_handle) {
    return n010(native_handle);
  }

  static int getStatus(long native_handle) {
    return n012(native_handle);
  }

  /**
   * OwliftDecoder uses this both for frame pixels and for calibration data, with the array length
   * as maxLen.
   */
  static int writeBuffer(long native_handle, byte[] value, int maxLen) {
    return toErrorCode(n003(native_handle, value, maxLen));
  }

  static int getQueueDepth(long native_handle) {
    return toErrorCode(n006(native_handle));
  }

  static void close(long native_handle) {
    n001(native_handle);
  }

  static int open(long[] handle, int vendorId, int productId) {
    // The native result is returned raw, without going through toErrorCode.
    return n000(handle, vendorId, productId);
    }

  static int processImage(int inWidth, int inHeight, int outWidth, int outHeight, int channels, byte[] input, int inputSize, byte[] imageBuffer,
      int imageBufferSize) {
    // HistogramUtils passes the two array lengths as inputSize and imageBufferSize, and the native
    // result goes through the same remap.
    return toErrorCode(n101(inWidth, inHeight, outWidth, outHeight, channels, input, inputSize, imageBuffer, imageBufferSize));
  }

  static void setRange(long native_handle, int min, int max) {
    n025(native_handle, min, max);
  }

  static void setAutoGain(long native_handle, boolean auto) {
    n015(native_handle, auto);
  }

  static int setTimeout(long native_handle, long timeout) {
    return toErrorCode(n017(native_handle, timeout));
  }

  static void setWindow(long native_handle, int min, int max) {
    n005(native_handle, min, max);
  }
}
