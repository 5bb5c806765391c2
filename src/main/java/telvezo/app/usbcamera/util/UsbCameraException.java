package telvezo.app.usbcamera.util;

/**
 * This exception class will be thrown when an unexpected error occurred.
 */
public class UsbCameraException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances compatible while the fields stay
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Create an exception instance.
	 */
	public UsbCameraException() {
		// Carries no message; getMessage returns null.
		super();
	}

	/**
	 * Create an exception instance with error detail.
	 * @param message The string message of this error detail.
	 */
	public UsbCameraException(final String message) {
		super(message);
	}
}
