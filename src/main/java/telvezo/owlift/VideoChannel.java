package telvezo.owlift;

import telvezo.usb.UsbException;
import telvezo.usb.UvcStreamer;
import telvezo.usb.UvcStreamer.FrameBuffer;
import telvezo.usb.UvcStreamer.FrameCallback;
import telvezo.usb.UvcStreamer.StreamFormat;
import telvezo.usb.UvcStreamer.StreamPixelFormat;
import telvezo.usb.UvcStreamer.VideoMode;

/**
 * Represents a camera video channel.
 *
 */
public final class VideoChannel extends DeviceChannel {
	/**
	 * Frame event callback.
	 */
	private VideoChannel.FrameListener callback;

	/**
	 * Frame preprocessor instance.
	 */
	private OwliftDecoder frameController;

	/**
	 * USB stream.
	 */
	private UvcStreamer stream;

	/**
	 * Size in bytes of the frames of the last started stream.
	 */
	private int frameSize;

	/**
	 * Creates a video channel.
	 *
	 * @param device Camera device reference
	 * @param stream USB stream object
	 */
	VideoChannel(CameraDevice device, UvcStreamer stream) {
		super(device);

		this.stream = stream;
		this.frameController = new OwliftDecoder(this);
	}

	/**
	 * Initializes the frame stream.
	 *
	 * @param config Stream mode
	 * @param captureWidth Capture width
	 * @param captureHeight Capture height
	 * @param doDecoding Decoding flag
	 * @param callback Frame callback
	 * @param deviceHandle Native device handle
	 * @param mask Setup mask
	 * @throws OwliftException Thrown on internal USB error
	 */
	private void startStream(StreamConfig config, int captureWidth,
							 int captureHeight, boolean doDecoding,
							 FrameListener callback,
							 long deviceHandle,
							 long mask) throws OwliftException {
		if (stream == null) {
			throw new IllegalStateException();
		}

		try {
			// The callback is stored before streaming begins, so the first frames find it set.
			this.callback = callback;

			// Each start installs a new StreamListener that forwards frames to the current
			// callback.
			stream.startStreamingWithClock(config.toUsbConfig(), captureWidth, captureHeight, doDecoding, new StreamListener(),
										   deviceHandle, mask);
			// Frames take two bytes a pixel: decoded ones at the capture size,
			// the others at the mode's size.
			frameSize = (doDecoding ? captureWidth * captureHeight : config.getWidth() * config.getHeight()) * 2;
		} catch (UsbException exception) {
			throw new OwliftException(exception);
		}
	}

	/**
	 * Stops the stream.
	 */
	@Override
	void halt() {
		stop();
	}

	/**
	 * Gets the frame controller.
	 *
	 * @return Preprocessor instance
	 */
	public OwliftDecoder getFrameController() {
		return frameController;
	}

	/**
	 * Gets the decode type of the frame controller.
	 *
	 * @return Decode type
	 */
	public OwliftUtils.DecodeType getOptions()  {
		return frameController.getDecodeType();
	}

	/**
	 * Gets the buffer count.
	 *
	 * @return Frame buffer count
	 */
	int getBufferCount() {
		if (stream == null) {
			throw new IllegalStateException();
		}

		return stream.getBufferCount();
	}

	/**
	 * Gets the current device handle.
	 *
	 * @return Native device descriptor
	 */
	long getDeviceHandle() {
		return getDevice().getNativeHandle();
	}

	/**
	 * Gets the active pixel format.
	 *
	 * @return Pixel format object
	 */
	public PixelFormat getPixelFormat() {
		if (stream == null) {
			throw new IllegalStateException();
		}

		return PixelFormat.fromLibraryFormat(stream.getPixelFormat());
	}

	/**
	 * Gets the buffered video stream.
	 *
	 * @return Video stream reference
	 */
	UvcStreamer getStream() {
		return stream;
	}

	/**
	 * Gets the frame size.
	 *
	 * @return Frame size
	 */
	public int getFrameSize() {
		if (stream == null) {
			throw new IllegalStateException();
		}

		return frameSize;
	}

	/**
	 * Indicates if the stream has been started.
	 *
	 * @return TRUE if the stream is active
	 */
	public boolean isRunning() {
		if (stream == null) {
			throw new IllegalStateException();
		}

		return stream.isStreaming();
	}

	/**
	 * Sets the decode type of the frame controller.
	 *
	 * @param options Decode type
	 */
	public void setOptions(OwliftUtils.DecodeType options) {
		frameController.setDecodeType(options);
	}

	/**
	 * Sets the frame buffer count.
	 *
	 * @param count Number of buffered frames
	 */
	void setBufferCount(int count) {
		if (stream == null) {
			throw new IllegalStateException();
		}

		stream.setBufferCount(count);
	}

	/**
	 * Sets the picture size.
	 *
	 * @param width Window width
	 * @param height Window height
	 * @param stride Stride size
	 */
	public void setWindow(int width, int height, int stride) {
		if (stream == null) {
			throw new IllegalStateException();
		}

		stream.setOutputGeometry(width, height, stride);
	}

	/**
	 * Sets the capture timeout.
	 *
	 * @param value Timeout value
	 */
	void setCaptureTimeout(long value) {
		if (stream == null) {
			throw new IllegalStateException();
		}

		stream.setCaptureTimeout(value);
	}

	/**
	 * Starts the stream reception.
	 *
	 * @param config Config descriptor
	 * @param captureWidth Capture width
	 * @param captureHeight Capture height
	 * @param doDecoding Decoding flag
	 * @param callback Frame callback object
	 * @throws OwliftException Thrown on internal USB error
	 */
	public void start(StreamConfig config, int captureWidth, int captureHeight,
					  boolean doDecoding, FrameListener callback) throws OwliftException {
		// The setup mask comes from calibration for the current decode type and is read at each
		// start.
		startStream(config, captureWidth, captureHeight, doDecoding, callback,
					getDevice().getNativeHandle(), OwliftUtils.getCalibration(getDevice(), frameController.getDecodeType()));
	}

	/**
	 * Stops the stream reception.
	 */
	public void stop() {
		if (stream == null) {
			throw new IllegalStateException();
		}

		// The device's native handle stays open: every channel of this device shares it.
		stream.stopStreaming();
	}

	/**
	 * Represents the interface to the video frame processor.
	 *
	 */
	public static interface FrameListener {
		/**
		 * Stream listener callback.
		 * @param frame Data buffer
		 * @throws OwliftException Thrown on internal USB error
		 */
		public void onFrame(Frame frame) throws OwliftException;

		/**
		 * Stream error callback.
		 */
		public void onError(Throwable error);
	}

	/**
	 * Aggregates the stream parameters.
	 *
	 */
	public static final class StreamConfig {
		/**
		 * Compression type.
		 */
		private CompressionType frameFormat;

		/**
		 * Pixel format.
		 */
		private PixelFormat pixelFormat;

		/**
		 * Frame width.
		 */
		private int width;

		/**
		 * Frame height.
		 */
		private int height;

		/**
		 * Frame interval.
		 */
		private int frameInterval;

		/**
		 * Creates a configuration with an unknown pixel format.
		 *
		 * @param frameFormat Compression type
		 * @param width Frame width
		 * @param height Frame height
		 * @param frameInterval Frame interval
		 */
		public StreamConfig(CompressionType frameFormat, int width, int height, int frameInterval) {
			this(frameFormat, PixelFormat.UNKNOWN, width, height, frameInterval);
		}

		/**
		 * Creates a configuration.
		 *
		 * @param frameFormat Compression type
		 * @param pixelFormat Pixel format
		 * @param width Frame width
		 * @param height Frame height
		 * @param frameInterval Frame interval
		 */
		public StreamConfig(CompressionType frameFormat, PixelFormat pixelFormat, int width, int height, int frameInterval) {
			this.frameFormat = frameFormat;
			this.pixelFormat = pixelFormat;
			this.width = width;
			this.height = height;
			this.frameInterval = frameInterval;
		}

		/**
		 * Converts the object to the native representation.
		 *
		 * @return Native configuration object
		 */
		private VideoMode toUsbConfig() {
			return new VideoMode(CompressionType.toLibraryType(frameFormat),
					PixelFormat.toLibraryFormat(pixelFormat),
					width,
					height,
					frameInterval);
		}

		/**
		 * Gets the frame height.
		 *
		 * @return Frame height
		 */
		public int getHeight() {
			return height;
		}

		/**
		 * Gets the frame interval.
		 *
		 * @return Frame interval
		 */
		public int getFrameInterval() {
			return frameInterval;
		}

		/**
		 * Gets the compression type.
		 *
		 * @return Compression type
		 */
		public CompressionType getFrameFormat() {
			return frameFormat;
		}

		/**
		 * Compares the object against the given one.
		 *
		 * @return TRUE if the objects are equal
		 */
		@Override
		public boolean equals(Object object) {
			if ((object instanceof StreamConfig) == false) {
				// A non-StreamConfig argument falls back to identity comparison.
				return super.equals(object);
			}

			StreamConfig config = (StreamConfig)object;
			return (config.frameFormat == frameFormat &&
					config.pixelFormat == pixelFormat &&
					config.width == width &&
					config.height == height &&
					config.frameInterval == frameInterval);
		}

		/**
		 * Gets the pixel format.
		 *
		 * @return Pixel format descriptor
		 */
		public PixelFormat getPixelFormat() {
			return pixelFormat;
		}

		/**
		 * Gets the frame width.
		 *
		 * @return Frame width
		 */
		public int getWidth() {
			return width;
		}

		/**
		 * Gets the string representation of the video configuration.
		 *
		 * @return Video format string
		 */
		@Override
		public String toString() {
			// The text omits the pixel format and frame interval, so configs that differ only in those
			// print the same.
			return frameFormat + "/" + width + "x" + height;
		}
	}

	/**
	 * USB stream listener.
	 */
	private class StreamListener implements FrameCallback {
		/**
		 * Frame callback.
		 *
		 * @throws UsbException Thrown on USB error
		 */
		@Override
		public void onFrame(FrameBuffer data) throws UsbException {
			Frame frame = new Frame(data);

			try {
				callback.onFrame(frame);
				// finish runs only after onFrame returns normally.
				frameController.finish();
			} catch (OwliftException exception) {
				// An OwliftException is rethrown as a UsbException carrying the same USB error.
				throw new UsbException(exception.getUsbError());
			}
		}

		/**
		 * Stream error callback.
		 */
		@Override
		public void onError(Throwable error) {
			callback.onError(error);
		}
	}

	/**
	 * Pixel format descriptor.
	 *
	 */
	public static enum PixelFormat {
		/**
		 * Unknown pixel format.
		 */
		UNKNOWN(0),

		/**
		 * YUY2 format.
		 */
		YUY2(1),

		/**
		 * UYVY format.
		 */
		UYVY(2),

		/**
		 * RGB 565 format.
		 */
		RGB565(3),

		/**
		 * User-defined pixel format.
		 */
		USER_UE(100);

		/**
		 * Integer representation of the format.
		 */
		private int code;

		/**
		 * Creates a format constant.
		 *
		 * @param code Integer representation
		 */
		private PixelFormat(int code) {
			this.code = code;
		}

		/**
		 * Gets the enumerated constant from its integer code.
		 *
		 * @param code Integer code
		 * @return UVC pixel format enum
		 */
		static PixelFormat fromCode(int code) {
			// An unknown code yields null.
			for (PixelFormat format : PixelFormat.values()) {
				if (format.getCode() == code) {
					return format;
				}
			}

			return null;
		}

		/**
		 * Converts the native representation to the format descriptor.
		 *
		 * @param usbFormat Native format
		 * @return Equivalent format descriptor
		 */
		static PixelFormat fromLibraryFormat(StreamPixelFormat usbFormat) {
			for (PixelFormat format : PixelFormat.values()) {
				// Formats are matched by constant name, not by code. A name missing from the other
				// enum yields null.
				if (format.toString().equals(usbFormat.toString())) {
					return format;
				}
			}

			return null;
		}

		/**
		 * Converts the format descriptor to the native representation.
		 *
		 * @param format Format descriptor
		 * @return Native format
		 */
		static StreamPixelFormat toLibraryFormat(PixelFormat format) {
			for (StreamPixelFormat usbFormat : StreamPixelFormat.values()) {
				if (usbFormat.toString().equals(format.toString())) {
					return usbFormat;
				}
			}

			return null;
		}

		/**
		 * Gets the integer code.
		 *
		 * @return Integer code
		 */
		int getCode() {
			return code;
		}
	}

	/**
	 * Stream frame abstraction.
	 *
	 */
	public final class Frame {
		/**
		 * Frame descriptor.
		 */
		private FrameBuffer frame;

		/**
		 * Wraps the given frame descriptor.
		 *
		 * @param frame Frame descriptor
		 */
		private Frame(FrameBuffer frame) {
			this.frame = frame;
		}

		/**
		 * Gets the data array.
		 *
		 * @return Frame data
		 */
		public byte[] getBytes() {
			// The array may be longer than the valid data, so callers should use getLength for the
			// byte count.
			return frame.getData();
		}

		/**
		 * Gets the data length.
		 *
		 * @return Length of frame byte array
		 */
		public int getLength() {
			return frame.getDataLength();
		}
	}

	/**
	 * Compression type descriptor.
	 *
	 */
	public static enum CompressionType {
		/**
		 * Uncompressed format.
		 */
		UNCOMPRESSED(1);

		/**
		 * Integer representation of the format.
		 */
		private int code;

		/**
		 * Creates a compression type constant.
		 *
		 * @param code Integer representation
		 */
		private CompressionType(int code) {
			this.code = code;
		}

		/**
		 * Gets the enumerated constant from its integer code.
		 *
		 * @param code Integer code
		 * @return Compression type enum
		 */
		static CompressionType fromCode(int code) {
			for (CompressionType type : CompressionType.values()) {
				if (type.getCode() == code) {
					return type;
				}
			}

			return null;
		}

		/**
		 * Converts the format descriptor to the native representation.
		 *
		 * @param format Format descriptor
		 * @return Native format
		 */
		static StreamFormat toLibraryType(CompressionType format) {
			for (StreamFormat usbFormat : StreamFormat.values()) {
				// Types are matched by constant name, and a missing counterpart yields null.
				if (usbFormat.toString().equals(format.toString())) {
					return usbFormat;
				}
			}

			return null;
		}

		/**
		 * Gets the integer code.
		 *
		 * @return Integer code
		 */
		int getCode() {
			return code;
		}
	}
}
