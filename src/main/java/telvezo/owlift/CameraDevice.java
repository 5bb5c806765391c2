package telvezo.owlift;

import telvezo.owlift.DeviceChannel.ChannelList;
import telvezo.usb.MediaType;
import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UsbLib;
import telvezo.usb.UsbStream;
import telvezo.usb.UvcStreamer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Abstract wrapper for a Owlift IR camera device.
 *
 */
public final class CameraDevice {
	/**
	 * Default interface setting.
	 * */
	public static final int DEFAULT_INTERFACE = 1;

	/**
	 * Packet header size.
	 */
	private static final int HEADER_SIZE = 24;

	/**
	 * Frame grab width.
	 */
	private int width;

	/**
	 * Frame grab height.
	 */
	private int height;

	/**
	 * Data offset values.
	 */
	private int[] offsets;

	/**
	 * Pixel element size.
	 *
	 */
	private int bitDepth;

	/**
	 * Pixel element count.
	 */
	private int mode;

	/**
	 * Device manager reference.
	 */
	private DeviceManager manager = null;

	/**
	 * USB device reference.
	 */
	private UsbDeviceHandle usbDevice = null;

	/**
	 * Active channels.
	 */
	private ChannelList channels = new ChannelList(2);

	/**
	 * Data dispersion values.
	 */
	private int[] scales = null;

	/**
	 * JNI handle.
	 */
	private long nativeHandle = 0L;

	/**
	 * Default constructor.
	 */
	public CameraDevice() {
		super();
	}

	/**
	 * Creates a camera device and a video channel for each video stream.
	 *
	 * @param manager Device manager reference
	 * @param usbDevice USB device reference
	 */
	CameraDevice(DeviceManager manager, UsbDeviceHandle usbDevice) {
		this.manager = manager;
		this.usbDevice = usbDevice;

		// Only streams whose media type is VIDEO get a channel, and each one is cast to
		// UvcStreamer. A device with no video stream ends up with an empty channel list.
		ArrayList<UsbStream> streams = usbDevice.getStreams();
		for (UsbStream stream : streams) {
			if (stream.getMediaType().equals(MediaType.VIDEO)) {
				channels.add(new VideoChannel(this, (UvcStreamer)stream));
			}
		}
	}

	/**
	 * Combines little-endian bytes into an int value.
	 *
	 * @param bytes Byte array
	 * @param size Number of bytes
	 * @return int value
	 */
	private int readLittleEndian(byte[] bytes, int size) {
		int value = 0;
		for (int i = 0; i < size; i++) {
			// The mask keeps a byte such as 0xFF from sign-extending to -1. For example, bytes
			// {0x34, 0x12} with size 2 give 0x1234 = 4660. Two-byte results are always in
			// 0..65535.
			value += (bytes[i] & 0xFF) << (8 * i);
		}
		return value;
	}

	/**
	 * Clears the internal state.
	 */
	private void reset() {
		// Clearing the fields forces the next readHeader call to fetch the header from the device
		// again.
		width = 0;
		height = 0;
		bitDepth = 0;
		mode = 0;
		scales = null;
		offsets = null;
	}

	/**
	 * Reads data from the buffer.
	 *
	 * @param buffer Byte buffer
	 * @param size Number of bytes to read
	 * @return Array of read bytes
	 */
	private byte[] readBytes(ByteBuffer buffer, int size) {
		byte[] bytes = new byte[size];

		for (int i = 0; i < size; i++) {
			// Each get advances the buffer position, so successive calls return consecutive header
			// fields.
			bytes[i] = buffer.get();
		}

		return bytes;
	}

	/**
	 * Gets the native device descriptor.
	 *
	 * @return Native descriptor
	 */
	private int getDescriptor() {
		if (usbDevice == null) {
			return -1;
		}

		return UsbLib.getHandleId(usbDevice);
	}

	/**
	 * Starts listening for camera frames.
	 *
	 */
	void start() {
		// Only instances built with both a manager and a USB device can be started.
		if (manager == null || usbDevice == null) {
			throw new IllegalStateException();
		}

		// The native handle is opened before the decoders are enabled and before the device is
		// registered as pending.
		open();

		for (int i = 0; i < channels.size(); i++) {
			DeviceChannel channel = channels.get(i);
			if (channel instanceof VideoChannel) {
				OwliftDecoder controller = ((VideoChannel)channel).getFrameController();
				controller.setAutoGain(true);
				controller.setEnabled(true);
			}

		}

		// Registering the device lets DeviceManager.shutdown stop it later.
		manager.addPending(this);
	}

	/**
	 * Sets the streaming time window.
	 *
	 * @param value Time window
	 */
	public void setTimeout(long value) {
		if (OwliftUsbJNI.setTimeout(getNativeHandle(), value) != 0) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Sets the operating parameters specified by the video mode.
	 *
	 * @param mode Video parameters
	 */
	public void configure(UvcStreamer.VideoMode mode) {
		// Frame intervals are in 100 ns units, so 166666 maps to 60 fps and 333333 maps to 30. Any
		// other interval keeps the value 9.
		int frameRate = 9;

		switch (mode.getFrameInterval()) {
		case 166666:
			frameRate = 60;
			break;
		case 333333:
			frameRate = 30;
			break;
		}

		OwliftUsbJNI.configure(nativeHandle, mode.getWidth(), mode.getHeight(), 1, frameRate);
	}

	/**
	 * Sets the USB device reference.
	 *
	 * @param device USB device
	 */
	public void setUsbDevice(UsbDeviceHandle device) {
		if (device == null) {
			throw new IllegalArgumentException();
		}

		// The device can be replaced only on instances that have no manager or no device yet.
		if (this.usbDevice != null && manager != null) {
			throw new IllegalStateException();
		}

		this.usbDevice = device;
		// The connection opens only when the USB handle yields a descriptor other than -1.
		if (getDescriptor() != -1) {
			open();
		}
	}

	/**
	 * Stops streaming camera frames.
	 *
	 */
	void stop() {
		if (manager == null) {
			throw new IllegalStateException();
		}

		// The channels stop streaming before the native handle they share is released.
		for (DeviceChannel channel : channels) {
			channel.halt();
		}

		release();
		manager.removePending(this);
		// Reset runs after release, so the header is read again on the next start.
		reset();
	}

	/**
	 * Reads data from the sensor module.
	 *
	 * @param index Data index
	 * @param count Number of values
	 * @param values Value array
	 * @return Error code
	 */
	public int readData(int index, int count, int values[], int length) {
		// The code 18 is returned without calling native code when values is null or shorter than
		// length.
		if (values == null || values.length < length) {
			return ReturnCodes.ERROR_INVALID_ARG;
		}

		return OwliftUsbJNI.readValues(getNativeHandle(), index, count, values, length);
	}

	/**
	 * Reads the value at the given pixel.
	 *
	 * @param x Pixel column
	 * @param y Pixel row
	 * @return Error code
	 */
	public int readValue(int x, int y) {
		return OwliftUsbJNI.getValue(getNativeHandle(), x, y);
	}

	/**
	 * Compares the device abstraction with the given object.
	 *
	 * @param object Object to compare with
	 */
	@Override
	public boolean equals(Object object) {
		// Equality goes by device id, which matches hashCode.
		return Objects.equals(getDeviceId(), ((CameraDevice)object).getDeviceId());
	}

	/**
	 * Writes the given data to the sensor module.
	 *
	 * @param index Data index
	 * @param count Number of values
	 * @param values Value array
	 * @return Error code
	 */
	public int writeData(int index, int count, int values[], int length) {
		if (values == null || values.length < length) {
			return ReturnCodes.ERROR_INVALID_ARG;
		}

		return OwliftUsbJNI.writeValues(getNativeHandle(), index, count, values, length);
	}

	/**
	 * Closes the native handle.
	 *
	 */
	public void release() {
		if (nativeHandle == 0) {
			return;
		}

		OwliftUsbJNI.close(nativeHandle);
		// Zeroing the handle makes repeated release calls harmless.
		nativeHandle = 0;
	}

	/**
	 * Reads the packet header.
	 */
	void readHeader() {
		// The method returns early only when mode, width and height are all nonzero and scales is
		// null. Once scales has been allocated, every call reads the header again.
		if (mode != 0 && width != 0 && height != 0 && scales == null) {
			return;
		}

		// The 24-byte header holds twelve little-endian 16-bit fields: width, height, bitDepth and
		// mode, then 4 scales and 4 offsets (4*2 + 4*2 + 4*2 = 24).
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE);
		// Native code fills the backing array directly, so the buffer position stays at 0 and the
		// reads below start at the first byte.
		OwliftUsbJNI.readBuffer(getNativeHandle(), buffer.array(), HEADER_SIZE);

		width = readLittleEndian(readBytes(buffer, 2), 2);
		height = readLittleEndian(readBytes(buffer, 2), 2);
		bitDepth = readLittleEndian(readBytes(buffer, 2), 2);
		mode = readLittleEndian(readBytes(buffer, 2), 2);

		// The arrays are allocated once and overwritten on later reads, so callers of getScales
		// see updates in place.
		if (scales == null) {
			scales = new int[4];
		}

		for (int i = 0; i < 4; i++) {
			scales[i] = readLittleEndian(readBytes(buffer, 2), 2);
		}

		if (offsets == null) {
			offsets = new int[4];
		}

		for (int i = 0; i < 4; i++) {
			offsets[i] = readLittleEndian(readBytes(buffer, 2), 2);
		}
	}

	/**
	 * Gets the hash code of the device abstraction.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(getDeviceId());
	}

	/**
	 * Queries the timestamp from the sensor module.
	 *
	 * @return Timestamp value
	 */
	public long getTimestamp() {
		long value = OwliftUsbJNI.getTimestamp(getNativeHandle());
		// A negative value from native code signals failure.
		if (value < 0) {
			throw new IllegalStateException();
		}

		return value;
	}

	/**
	 * Gets the unique device identifier.
	 *
	 * @return Hardware device ID
	 */
	public String getDeviceId() {
		if (usbDevice == null) {
			return null;
		}

		return usbDevice.getDeviceName();
	}

	/**
	 * Gets the USB status flags.
	 *
	 * @return Flags of the USB interface
	 */
	public int getFlags() {
		return OwliftUsbJNI.getFrameSize(nativeHandle);
	}

	/**
	 * Gets the packet header mode.
	 *
	 * @return Packet mode
	 */
	public int getMode() {
		if (usbDevice == null) {
			return -1;
		}

		// This call may trigger a native header read.
		readHeader();
		return mode;
	}

	/**
	 * Gets the active {@link VideoChannel} channels.
	 *
	 * @return Attached video channels
	 */
	public ChannelList getChannels() {
		return channels;
	}

	/**
	 * Gets the USB device port.
	 *
	 * @return Device port
	 */
	public int getBusNumber() {
		if (usbDevice == null) {
			return -1;
		}

		return usbDevice.getCachedIndex();
	}

	/**
	 * Gets the row stride.
	 *
	 * @return Pixels per row
	 */
	public int getStride() {
		return OwliftUsbJNI.getStride(nativeHandle);
	}

	/**
	 * Gets the native handle.
	 *
	 * @return Camera handle
	 */
	public long getNativeHandle() {
		return nativeHandle;
	}

	/**
	 * Gets the currently assigned device manager.
	 *
	 * @return Device manager instance
	 */
	DeviceManager getManager() {
		return manager;
	}

	/**
	 * Gets the data scaling parameters.
	 *
	 * @return Scaling mask
	 */
	public int[] getScales() {
		if (usbDevice == null) {
			return null;
		}

		readHeader();
		return scales;
	}

	/**
	 * Queries the scale of the raw values.
	 *
	 * @return Raw steps per kelvin
	 */
	public int getScale() {
		return OwliftUsbJNI.getScale(getNativeHandle());
	}

	/**
	 * Gets the USB device reference.
	 *
	 * @return USB device abstraction
	 */
	UsbDeviceHandle getUsbDevice() {
		return usbDevice;
	}

	/**
	 * Gets the USB vendor ID.
	 *
	 * @return Vendor ID descriptor
	 */
	public int getVendorId() {
		if (usbDevice == null) {
			return -1;
		}

		return usbDevice.getVendorId();
	}

	/**
	 * Gets the USB product ID.
	 *
	 * @return Product ID descriptor
	 */
	public int getProductId() {
		if (usbDevice == null) {
			return -1;
		}

		return usbDevice.getProductId();
	}

	/**
	 * Gets the depth of the frame queue.
	 *
	 * @return Queue depth
	 */
	public int getQueueDepth() {
		return OwliftUsbJNI.getQueueDepth(nativeHandle);
	}

	/**
	 * Opens the camera connection.
	 *
	 * @return Native handle
	 */
	public long open() {
		// Reopening releases the old handle and clears the cached header first.
		if (nativeHandle != 0) {
			release();
			reset();
		}

		long values[] = new long[1];

		// The handle is stored only when native code returns 0. Otherwise nativeHandle stays 0.
		if (OwliftUsbJNI.open(values, usbDevice.getVendorId(), usbDevice.getProductId()) == 0) {
			nativeHandle = values[0];
			int descriptor = getDescriptor();
			if (descriptor != -1) {
				// The descriptor is passed only when the USB handle provides one.
				OwliftUsbJNI.setFileDescriptor(nativeHandle, descriptor);
			}
		}

		return nativeHandle;
	}

	/**
	 * Represents a list of available IR devices.
	 */
	public static class DeviceList extends ArrayList<CameraDevice> {
		/**
		 * UID value.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a list with the given capacity.
		 *
		 * @param size Initial buffer size
		 */
		public DeviceList(int size) {
			super(size);
		}

		/**
		 * Extracts the video devices from the device list.
		 *
		 * @return Filtered device list
		 */
		public DeviceList filterVideo() {
			DeviceList list = new DeviceList(size());

			MediaType filter = MediaType.VIDEO;
			for (CameraDevice device : this) {
				UsbDeviceHandle usbDevice = device.getUsbDevice();

				// Devices without a USB handle are skipped.
				if (usbDevice != null && usbDevice.hasMediaType(filter) == true) {
					list.add(device);
				}
			}

			return list;
		}
	}
}
