/*
 * Public helpers around the native layer: a calibration lookup by device handle and decode type, a
 * fixed version string, and two enums whose integer codes are what the native calls receive.
 */
package telvezo.owlift;

public class OwliftUtils {
  private static final String VERSION = "1.8.0.0";

  public static long getCalibration(CameraDevice device, DecodeType id) {
    // The device's native handle and the type's code go straight to OwliftUsbJNI.getCalibration,
    // and the long result is returned as is.
    return OwliftUsbJNI.getCalibration(device.getNativeHandle(), id.getCode());
  }

  public static String getVersion() {
    return VERSION;
  }

  public enum DecodeType {
    OWDECODETYPE_UNKNOWN(-1),
    OWDECODETYPE_GRAY_16(60),
    OWDECODETYPE_NON_LINEAR_AGC_GRAY_16(61),
    OWDECODETYPE_LINEAR_AGC_GRAY_16(62),
    OWDECODETYPE_BLUE_ORANGE_16(70),
    OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16(71),
    OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16(72),
    OWDECODETYPE_RAINBOW_16(80),
    OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16(81),
    OWDECODETYPE_LINEAR_AGC_RAINBOW_16(82);
    private int code;

    private DecodeType(final int value) {
      code = value;
    }

    public int getCode() {
      return code;
    }

    /**
     * Checks each constant in declaration order; a code that matches none, such as 63, gives
     * OWDECODETYPE_UNKNOWN, as does -1 by its own match.
     */
    public static DecodeType fromCode(int code) {
      DecodeType type = OWDECODETYPE_UNKNOWN;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_GRAY_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_LINEAR_AGC_GRAY_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_BLUE_ORANGE_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_RAINBOW_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
      if (code == type.getCode()) {
        return type;
      }
      type = OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
      if (code == type.getCode()) {
        return type;
      }
      return DecodeType.OWDECODETYPE_UNKNOWN;
    }
  }

  public enum PixelFormat {
    RGB565(1);
    private int code;

    private PixelFormat(final int value) {
      code = value;
    }

    /**
     * Protected on an enum still grants package access, which is how OwliftDecoder passes RGB565's
     * code to native decoding.
     */
    protected int getCode() {
      return code;
    }
  }
}
