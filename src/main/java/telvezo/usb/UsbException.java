/*
 * Checked exception for this package that always carries a UsbError code. Constructors given only
 * a code take the code's text as the message. Constructors given only a message use USER_SPECIFIC
 * as the code. report logs an exception without throwing it.
 */
package telvezo.usb;

public class UsbException extends Exception {

	private static final long serialVersionUID = -944679846693684672L;
	private UsbError errorCode;

	public UsbError getErrorCode() {
		return errorCode;
	}

	public UsbException(UsbError errorCode) {
		super(errorCode.toString());
		this.errorCode = errorCode;
	}

	public UsbException(String message) {
		super(message);
		this.errorCode = UsbError.USER_SPECIFIC;
	}

	public UsbException(String message, Throwable cause) {
		super(message, cause);
		this.errorCode = UsbError.USER_SPECIFIC;
	}

	public UsbException(UsbError errorCode, Throwable cause) {
		super(errorCode.toString(), cause);
		this.errorCode = errorCode;
	}

	public UsbException(UsbError errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public UsbException(UsbError errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	// Logs a non-fatal error; the caller carries on.
	static void report(UsbException e) {
		// String.valueOf turns a null message, such as the one from USER_SPECIFIC, into the text
		// "null" rather than failing.
		UsbLib.logErrorWithThrowable(String.valueOf(e.getMessage()), e);
	}

}
