/*
 * Drives native decoding through a long handle. getHandle uses the handle given to setHandle if it
 * is nonzero, otherwise the VideoChannel's device handle, otherwise 0. The setters and queries
 * throw IllegalStateException on a 0 handle, while decodeImage returns ERROR_FAILED instead. A
 * decode converts a source buffer to RGB565 in dst, optionally writes calibration data, then calls
 * finish.
 */
package telvezo.owlift;

import telvezo.owlift.OwliftUtils.DecodeType;
import telvezo.owlift.OwliftUtils.PixelFormat;
import telvezo.usb.UvcStreamer;

public class OwliftDecoder {
  public static final int ADJUST_LIMIT = 50;
  public static final int SCAN_STEP = 1;
  public static final int MAX_PERCENT = 100;
  /**
   * This value is only recorded here and returned by getDecodeType; the decode methods use the
   * type passed to them.
   */
  private DecodeType decodeType = DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
  private long nativeHandle = 0;
  private VideoChannel source = null;

  public OwliftDecoder() {
  }

  public OwliftDecoder(VideoChannel src) {
    this.source = src;
  }

  private int writeBuffer(byte[] data) {
    // The handle check comes first, so a null array with no handle throws rather than returning
    // ERROR_INVALID_ARG.
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    if (data == null) {
      return ReturnCodes.ERROR_INVALID_ARG;
    }
    return OwliftUsbJNI.writeBuffer(getHandle(), data, data.length);
  }

  public int decode(int width, byte[] src, int height, byte[] dst, int stride, DecodeType type) {
    return decodeImage(width, src, height, dst, null, stride, type);
  }

  public int decodeImage(int width, byte[] src, int height, byte[] dst, byte[] calibration, int stride, DecodeType type) {
    if (getHandle() == 0) {
      return ReturnCodes.ERROR_FAILED;
    }
    int rowPixels = OwliftUsbJNI.getStride(getHandle());
    // Expected output size in bytes is two bytes per pixel over native stride times height: stride
    // 160 and height 120 give 38400, so a dst longer than that is rejected.
    int dstSize = rowPixels * height * 2;
    if (src == null || dst == null || dstSize < dst.length || (width * rowPixels * 2 < src.length)) {
      return ReturnCodes.ERROR_INVALID_ARG;
    }
    if (calibration != null && dstSize < calibration.length) {
      return ReturnCodes.ERROR_INVALID_ARG;
    }
    OwliftUsbJNI.decodeFrame(getHandle(), width, src, height, dst, stride, type.getCode(), PixelFormat.RGB565.getCode());
    if (calibration != null) {
      OwliftUsbJNI.writeBuffer(getHandle(), calibration, calibration.length);
    }
    // finish runs after each decode that passed the checks, before SUCCESS is returned.
    finish();
    return ReturnCodes.SUCCESS;
  }

  public void finish() {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    OwliftUsbJNI.release(getHandle());
  }

  public boolean isStreaming() {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    return OwliftUsbJNI.isRunning(getHandle());
  }

  public DecodeType getDecodeType() {
    return decodeType;
  }

  public long getHandle() {
    // A handle set through setHandle wins; setting it back to 0 falls back to the channel.
    if (nativeHandle != 0) {
      return nativeHandle;
    }
    if (source == null) {
      return 0;
    }
    return source.getDeviceHandle();
  }

  public boolean isInitialized() {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    return OwliftUsbJNI.isReady(getHandle());
  }

  public int getStatus() {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    return OwliftUsbJNI.getStatus(getHandle());
  }

  public int decodeFrame(FrameBuffer frame) {
    if (frame == null) {
      return ReturnCodes.ERROR_INVALID_ARG;
    }
    // The frame's own pixel array is handed to native code through writeBuffer, which returns the
    // remapped native code.
    byte[] pixels = frame.getPixels();
    if (pixels == null) {
      return ReturnCodes.ERROR_FAILED;
    }
    return writeBuffer(pixels);
  }

  public void setRange(final int min, final int max) throws IllegalArgumentException {
    // The order check runs before the handle check, so min 10 and max 10 throw
    // IllegalArgumentException even without a handle.
    if (min >= max) {
      throw new IllegalArgumentException();
    }
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    OwliftUsbJNI.setRange(getHandle(), min, max);
  }

  public void setAutoGain(final boolean auto) {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    OwliftUsbJNI.setAutoGain(getHandle(), auto);
  }

  /**
   * Same ordering rule as setRange: min must be strictly less than max.
   */
  public void setWindow(final int min, final int max) throws IllegalArgumentException {
    if (min >= max) {
      throw new IllegalArgumentException();
    }
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    OwliftUsbJNI.setWindow(getHandle(), min, max);
  }

  public void setDecodeType(DecodeType decodeType) {
    this.decodeType = decodeType;
  }

  public void applyDecodeType(DecodeType decodeType, UvcStreamer connection) {
    setDecodeType(decodeType);
    // Reads a native value for the new type and passes it to the streamer as its capture timeout.
    connection.setCaptureTimeout(OwliftUsbJNI.getCalibration(getHandle(), decodeType.getCode()));
  }

  public void setHandle(final long handle) {
    this.nativeHandle = handle;
  }

  public void setEnabled(boolean enabled) {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    OwliftUsbJNI.setEnabled(getHandle(), enabled);
  }

  public void setLevel(int level) {
    if (getHandle() == 0) {
      throw new IllegalStateException();
    }
    OwliftUsbJNI.setLevel(getHandle(), level);
  }
}
