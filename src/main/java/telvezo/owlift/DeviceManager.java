package telvezo.owlift;

import android.content.Context;
import android.content.ContextWrapper;

import telvezo.owlift.CameraDevice.DeviceList;
import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbException;

import java.util.ArrayList;

/**
 * Represents the manager for Owlift IR device.
 *
 */
public final class DeviceManager {
	/**
	 * Singleton instance.
	 */
	private static DeviceManager instance = null;

	/**
	 * USB manager reference.
	 */
	private static UsbDeviceManager usbManager;

	/**
	 * Device selection callback.
	 */
	private DeviceSelector selector = null;

	/**
	 * Device list.
	 */
	private DeviceList devices = new DeviceList(2);

	/**
	 * Pending device list.
	 */
	private DeviceList pendingDevices = new DeviceList(2);

	/**
	 * Thread lock.
	 */
	private Object lock = new Object();

	/**
	 * Creates the manager.
	 * @param context Application context
	 *
	 * @throws OwliftException Thrown on internal USB error
	 */
	private DeviceManager(Context context) throws OwliftException {
		super();

		try {
			// usbManager is static, so each construction replaces the shared USB manager.
			usbManager = UsbDeviceManager.createInstance(context, false);
		} catch (UsbException exception) {
			throw new OwliftException(exception);
		}
	}

	/**
	 * Finds the given device in the device list.
	 *
	 * @param device USB device
	 * @return IR device object reference
	 */
	private CameraDevice findDevice(UsbDeviceHandle device) {
		for (CameraDevice existing : devices) {
			UsbDeviceHandle current = existing.getUsbDevice();
			if (current != null && current.equals(device) == true) {
				return existing;
			}
		}

		return null;
	}

	/**
	 * Gets the singleton device manager instance.
	 *
	 * @param context Application context
	 * @return Device manager instance
	 * @throws OwliftException Thrown on internal USB error
	 */
	public static DeviceManager getInstance(Context context) throws OwliftException {
		// Once an instance exists, the context argument is ignored and the first instance is
		// returned.
		if (instance != null) {
			return instance;
		}

		instance = new DeviceManager(context);
		return instance;
	}

	/**
	 * Schedules a device for streaming.
	 *
	 * @param device Camera device reference
	 */
	void addPending(CameraDevice device) {
		pendingDevices.add(device);
	}

	/**
	 * Shuts down the device manager.
	 */
	public void shutdown() {
		if (usbManager == null) {
			return;
		}

		usbManager.release();

		synchronized (lock) {
			if (pendingDevices.isEmpty() == true) {
				return;
			}

			// Iterating over a copy is needed because stop() calls removePending, which modifies
			// pendingDevices. Iterating the original list would throw
			// ConcurrentModificationException.
			ArrayList<CameraDevice> pendingList = new ArrayList<CameraDevice>(pendingDevices.size());
			pendingList.addAll(pendingDevices);
			for (CameraDevice pending : pendingList) {
				pending.stop();
			}
		}
	}

	/**
	 * Gets a list of currently connected Owlift IR devices.
	 */
	public DeviceList refreshDevices() {
		if (usbManager == null) {
			return null;
		}

		UsbDeviceHandle.DeviceHandleList usbDevices = usbManager.scanDevices();
		if (usbDevices == null) {
			return null;
		}

		// Drop devices that are no longer connected, starting from the end
		for (int i = devices.size(); i > 0; i--) {
			boolean invalid = true;
			for (UsbDeviceHandle usb : usbDevices) {
				if (usb.equals(devices.get(i - 1).getUsbDevice()) == true) {
					invalid = false;
					break;
				}
			}

			if (invalid == true) {
				devices.remove(i - 1);
			}
		}

		for (int i = 0; i < usbDevices.size(); i++) {
			// Only handles not already wrapped get a new CameraDevice, so existing instances and
			// their state survive a refresh.
			if (findDevice(usbDevices.get(i)) == null) {
				UsbDeviceHandle usb = usbDevices.get(i);
				CameraDevice device = new CameraDevice(this, usb);
				devices.add(device);
			}
		}

		return devices;
	}

	/**
	 * Shuts down the manager when it is collected.
	 */
	@Override
	protected void finalize() {
		shutdown();
	}

	/**
	 * Pauses the USB manager.
	 */
	public void pause() {
		if (usbManager == null) {
			return;
		}

		usbManager.stopSession();
	}

	/**
	 * Resumes the USB manager.
	 */
	public void resume() {
		if (usbManager == null) {
			return;
		}

		usbManager.startSession();
	}

	/**
	 * Opens an Owlift IR device connection.
	 *
	 * @param wrapper Context wrapper
	 * @param timeout Milliseconds to wait for a device
	 * @param callback Device selection callback
	 * @return Device object
	 * @throws OwliftException Thrown on internal USB error
	 */
	public CameraDevice openDevice(ContextWrapper wrapper, long timeout, DeviceSelector callback) throws OwliftException {
		if (usbManager == null) {
			throw new IllegalStateException();
		}

		// The selector is stored before the USB manager opens the device, because DeviceHandler
		// reads it during selection.
		selector = callback;
		CameraDevice cameraDevice = null;

		try {
			UsbDeviceHandle usbDevice = usbManager.openDevice(wrapper, timeout, new DeviceHandler());
			cameraDevice = findDevice(usbDevice);

			if (cameraDevice == null) {
				cameraDevice = new CameraDevice(this, usbDevice);
			}

			// start opens the native handle, and readHeader needs that handle, so this order must
			// be kept.
			cameraDevice.start();
			cameraDevice.readHeader();
		} catch (UsbException exception) {
			throw new OwliftException(exception);
		}

		return cameraDevice;
	}

	/**
	 * Removes the given device from the list.
	 *
	 * @param device Camera device reference
	 */
	void removePending(CameraDevice device) {
		pendingDevices.remove(device);
	}

	/**
	 * Passes the given buffer to the USB manager.
	 */
	void writeBuffer(byte buffer[]) {
		if (usbManager == null) {
			return;
		}

		UsbDeviceManager.writeBuffer(buffer);
	}

	/**
	 * Represents the device selector callback.
	 *
	 */
	public static interface DeviceSelector {
		/**
		 * Gets the selected USB device.
		 *
		 * @param devices Device list
		 * @return Selected device reference
		 */
		public CameraDevice selectDevice(DeviceList devices);
	}

	/**
	 * Device selection handler for the USB manager.
	 *
	 */
	class DeviceHandler implements UsbDeviceManager.DeviceSelector {
		/**
		 * Lets the selector choose a device and returns its USB handle if it is among the given ones.
		 *
		 * @param devices USB device list
		 * @return USB handle of the selected device
		 */
		@Override
		public UsbDeviceHandle selectDevice(UsbDeviceHandle.DeviceHandleList devices) {
			if (selector == null || devices == null) {
				return null;
			}

			// refreshDevices rescans the bus. The selected device is returned only if its handle
			// is among those offered, and null otherwise.
			CameraDevice target = selector.selectDevice(refreshDevices());
			if (target == null) {
				return null;
			}

			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).equals(target.getUsbDevice()) == true) {
					return target.getUsbDevice();
				}
			}

			return null;
		}
	}
}
