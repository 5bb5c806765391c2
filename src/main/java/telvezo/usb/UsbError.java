package telvezo.usb;

/**
 * Error codes reported by the library. toString returns the human-readable text, so it can serve
 * directly as an exception message.
 */
public enum UsbError {
	UNKNOWN_ERROR("Unknown error"),
	/**
	 * This has no text of its own. The caller supplies the message.
	 */
	USER_SPECIFIC(null),

	/** Internal error */
	FATAL("Fatal (1)"),

	/** Internal error */
	FATAL_11("Fatal (11)"),

	/** Internal error */
	FATAL_12("Fatal (12)"),

	/** If the called operation is not supported. */
	UNSUPPORTED_OPERATION("Unsupported operation"),

	/** If we failed to get the instance of UsbManager. */
	USB_SERVICE_NOT_AVAILABLE("USB Service is not available"),

	/** If no device was found. */
	NO_DEVICE_FOUND("No device was found"),

	/** Scanning device succeeded but no devices were selected by
	 *  {@link UsbDeviceManager.DeviceSelector}.
	 *  */
	NO_DEVICE_SELECTED("No device was selected"),

	/** A selected device could not be opened or permission to access it
	 * was not granted */
	FAILED_OPEN_DEVICE("Failed to open device"),

	USB_TRANSFER_ERROR("USB transfer error"),

	/** If receiving an invalid video streaming packet or its incompletely formatted. */
	INVALID_VIDEO_STREAM_PACKET("Invalid video stream packet"),

	/** On receiving video streaming packet, there was a short packet. */
	SHORT_PACKET("Short packet"),

	/** If there's no enough memory */
	NO_MEMORY("No enough memory"),

	/** If this device is not supported by the library. */
	UNSUPPORTED_MACHINE("Unsupported machine"),

	STOPPED("Stopped"),

	/** If an invalid value was passed. */
	INVALID_VALUE("Invalid value"),

	FILE_ALREADY_OPENED("File is already opened"),

	FILE_NOT_OPENED("File is not opened"),

	INVALID_FRAME_SIZE("Invalid frame size"),

	ERROR_IN_DRIVER("Error in driver"),

	INVALID_CALLING_SEQUENCE("Invalid calling sequence"),

	INVALID_XFER_TYPE("Invalid transfer type"),

	INVALID_VID_PID("Invalid device"),

	CANNOT_USE_CODEC("Cannot use Codec"),

	/** Failed to decode */
	ERROR_DECODE("Failed to decode"),

	ERROR_FILEIO("Error at file I/O"),

	INVALID_DEVICE_CONFIG("Invalid device configuration"),

	/** If the process were interrupted while waiting for an event. */
	INTERRUPTED("Interrupted"),

	/**
	 * The two out-of-period codes share a text and differ only by constant.
	 */
	ERROR_OUT_OF_PERIOD1("Out of period"),

	ERROR_OUT_OF_PERIOD2("Out of period"),

	UNSUPPORTED_DEVICE("Unsupported device"),

	TOO_SMALL_BUFFER_SIZE("Too small buffer size"),

	/** Failed to get informations on the device */
	FAILED_GET_USB_DESCRIPTOR("Failed to get descriptors"),


	STREAMING_STARTED("Streaming started"),

	STREAMING_NOT_STARTED("Streaming is not yet started"),

	RECORDING_STARTED("Recording started"),

	ENCODING_STARTED("Encoding started"),

	DEVICE_DISCONNECTED("Device was disconnected"),

	CAPTURING_STARTED("Capturing started"),

	STILL_IMAGE_CAPTURE_NOT_SUPPORTED("Still Image Capture is not supported"),


	DECODING_DISABLED("Decoding is disabled"),

	INVALID_JPEG_FORMAT("Invaid jpeg format"),

	RECORD_SIZE_OVER("record size over")
	;


	private String message;

	private UsbError(String message) {
		this.message = message;
	}

	/**
	 * This override replaces the constant name with its message, so string output never shows the
	 * enum name.
	 */
	@Override
	public String toString() {
		return message;
	}
}
