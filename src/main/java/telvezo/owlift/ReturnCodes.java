/*
 * Integer status values returned by OwliftDecoder and produced by OwliftUsbJNI's remap, where 0,
 * 2, 18 and 1000 are the only results the remap can give for codes 0 to 29.
 */
package telvezo.owlift;

public class ReturnCodes {
  /**
   * Succeeded
   */
  public static final int SUCCESS = 0;
  public static final int ERROR_NOT_READY = 2;
  /**
   * Invalid arguments
   */
  public static final int ERROR_INVALID_ARG = 18;
  public static final int ERROR_FAILED = 100;
  public static final int ERROR_UNSUPPORTED = 103;
  public static final int ERROR_TIMEOUT = 104;
  public static final int ERROR_IO = 106;
  public static final int ERROR_NO_MEMORY = 107;
  public static final int ERROR_DEVICE_LOST = 110;
  public static final int ERROR_STATE = 111;
  public static final int ERROR_ABORTED = 120;
  public static final int ERROR_UNKNOWN = 1000;
}
