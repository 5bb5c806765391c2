package telvezo.owlift;

import java.util.ArrayList;

/**
 * Abstract camera channel.
 *
 */
public abstract class DeviceChannel {
	/**
	 * Attached camera device.
	 */
	private CameraDevice device;

	/**
	 * Creates a channel for the given device.
	 *
	 * @param device USB device receiver
	 */
	DeviceChannel(CameraDevice device) {
		// The device is fixed for the channel's lifetime. Subclasses reach it through getDevice to
		// read the shared native handle.
		this.device = device;
	}

	/**
	 * Stops the data listener.
	 */
	abstract void halt();

	/**
	 * Gets the device object.
	 *
	 * @return USB device abstraction
	 */
	CameraDevice getDevice() {
		return device;
	}

	/**
	 * Represents a list of available channels.
	 */
	public static class ChannelList extends ArrayList<DeviceChannel> {
		/**
		 * UID value.
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a list with the given capacity.
		 *
		 * @param size Initial buffer size
		 */
		public ChannelList(int size) {
			// The capacity is only an initial size, and the list still grows as channels are
			// added.
			super(size);
		}
	}
}
