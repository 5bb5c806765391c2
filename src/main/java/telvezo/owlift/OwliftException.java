/*
 * Wraps a UsbException: the message is its error code's text, getError maps that code to
 * OwliftError by name, and getUsbError exposes the raw code so OwliftConnection can rethrow it.
 */
package telvezo.owlift;

import telvezo.usb.UsbError;
import telvezo.usb.UsbException;

public class OwliftException extends Exception {
  private static final long serialVersionUID = 1L;
  private UsbException cause;

  OwliftException(UsbException throwable) {
    super(throwable.getErrorCode().toString());
    cause = throwable;
  }

  public OwliftError getError() {
    return OwliftError.fromUsbError(cause.getErrorCode());
  }

  UsbError getUsbError() {
    return cause.getErrorCode();
  }
}
