/*
 * Wraps one attached USB device, picking its audio and video streams at construction from the
 * device's interface list and managing its connection and native handle. The manager builds
 * handles when scanning, then calls hasPermission, requestPermission and open in that order, and
 * later calls close, which undoes what open set up. While open, the connection, a nonzero native
 * handle and the stream list are held together: open fills them and registers the handle with the
 * manager, and close stops the streams, unregisters the handle and tears the rest down. Handle
 * identity rests on the device name alone.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import telvezo.usb.UsbStream.StreamList;

import java.util.ArrayList;

/**
 * A handle to a UVC/UAC device.<br>
 * This class wraps Android's {@link UsbDeviceConnection}.
 * {@code UsbDeviceHandle} can be obtained from {@link UsbDeviceManager}.
 */
public final class UsbDeviceHandle {
	public void setDeviceProperty(String name, String value) {
		UsbJNI.setDeviceProperty(nativeHandle, name, value);
	}
	public void release(){
		UsbJNI.releaseDevice(nativeHandle);
	}

	/**
	 * Returns at once when there is no connection, so calling it on a handle that was never
	 * opened, or twice, does nothing. Streams are stopped first and the native device is destroyed
	 * last, so no stream still runs on a freed native handle.
	 */
	void close() {
		if (connection == null)
			return;
		for (UsbStream stream: streams) {
			stream.stop();
		}
		manager.removeOpenHandle(this);
		// The extra native close happens only in quiet mode, before the Android connection is
		// closed.
		if (manager.isQuietMode() && nativeHandle != 0) {
			UsbJNI.closeDevice(nativeHandle);
		}
		connection.close();
		connection = null;
		if (nativeHandle != 0L) {
			UsbJNI.destroyDevice(nativeHandle);
			nativeHandle = 0L;
		}
	}

	public String getDeviceName() {
		return device.getDeviceName();
	}

	int getFileDescriptor() {
		// Gives -1 when the handle is not open.
		return connection == null ? -1 : connection.getFileDescriptor();
	}

	@Override
	public boolean equals(Object o) {
		// Matches on device name only, in step with hashCode, so the manager's openHandles.remove
		// finds the entry for the same device.
		return getDeviceName().equals(((UsbDeviceHandle) o).getDeviceName());
	}

	public StreamList getStreams() {
		return streams;
	}

	long getNativeHandle() {
		return nativeHandle;
	}

	public int getProductId() {
		// Before open, when the native handle is 0, the ID comes from the Android device
		// descriptor; after open it comes from the native side.
		return nativeHandle == 0 ? device.getProductId() : UsbJNI.getProductId(nativeHandle);
	}

	@Override
	public int hashCode() {
		return getDeviceName().hashCode();
	}

	UsbDevice getDevice() {
		return device;
	}

	UsbDeviceManager getManager() {
		return manager;
	}

	public int getCachedIndex() {
		// A zero field counts as not yet fetched, so a native result of 0 is fetched again on
		// every call.
		if (cachedIndex == 0)
			cachedIndex = UsbJNI.getIndex(nativeHandle);
		return cachedIndex;
	}

	public int getVendorId() {
		return nativeHandle == 0 ? device.getVendorId() : UsbJNI.getVendorId(nativeHandle);
	}

	public boolean hasMediaType(MediaType mediaType) {
		for (UsbStream stream: streams) {
			if (stream.getMediaType() == mediaType)
				return true;
		}
		return false;
	}

	boolean hasPermission() {
		return manager.getUsbManager().hasPermission(device);
	}

	@SuppressLint("Assert")
	void open() throws UsbException {
		// The Android connection's file descriptor is handed to the native side, which writes its
		// new handle into ary[0].
		connection = manager.getUsbManager().openDevice(device);
		if (connection != null) {
			boolean init = false;
			try {
				long[] ary = new long[1];
				UsbJNI.openDevice(ary, connection.getFileDescriptor());
				nativeHandle = ary[0];
				// A single stream with interface -1 is the constructor's placeholder for a device
				// with no listed interfaces, so its real interface number is fetched from the
				// native side.
				if (streams.size() == 1 && streams.get(0).getInterfaceId() == -1) {
					int[] values = new int[1];
					UsbJNI.getInterfaceId(nativeHandle, values);
					streams.get(0).setInterfaceId(values[0]);
				}
				for (UsbStream stream: streams) {
					stream.open();
					stream.loadUnits();
				}
				manager.addOpenHandle(this);
				init = true;
			}
			finally {
				// On any exception the finally block undoes the steps in reverse: it closes the
				// connection, releases each stream and destroys the native handle. It swallows
				// errors of its own, so the first exception is the one the caller sees.
				if (!init) {
					try {
						connection.close();
						connection = null;
						for (UsbStream stream: streams) {
							stream.release();
						}
						if (nativeHandle != 0L) {
							UsbJNI.destroyDevice(nativeHandle);
							nativeHandle = 0L;
						}
					} catch (Exception e) { }
				}
			}
		}
		else
			throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
	}

	void requestPermission(PendingIntent pendingIntent) {
		manager.getUsbManager().requestPermission(device, pendingIntent);
	}

	void setEnabled(boolean enabled) {
		UsbJNI.setStreaming(nativeHandle, enabled);
	}

	void configure(byte[] data, String value, Service service) {
		UsbJNI.registerDevice(nativeHandle, data, value, service);
	}

	void selectInterface(int interfaceNumber) {
		if (interfaceNumber < 0) return;

		UsbJNI.selectInterface(nativeHandle, interfaceNumber);
	}

	private UsbDeviceManager manager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private StreamList streams = new StreamList(2);
	private long nativeHandle = 0L;
	private int cachedIndex;

	UsbDeviceHandle(UsbDeviceManager manager, UsbDevice device) {
		this.manager = manager;
		this.device = device;
		// detect device type
		/* Check USB device class before detecting the interfaces. */
		if (device.getInterfaceCount() == 0 && device.getDeviceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) {
			streams.add(new UvcStreamer(this, -1));
			return;
		}
		int last = -1;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			int id = intf.getId();
			// Consecutive entries with the same id are alternate settings of one interface, so
			// only the first of them is considered.
			if (id == last) continue;
			last = id;
			switch (intf.getInterfaceClass()) {
			case UsbConstants.USB_CLASS_AUDIO:
				// A stream is added only when audio is enabled in the manager, and only for
				// subclass 1.
				if (manager.isEnabled(MediaType.AUDIO) && intf.getInterfaceSubclass() == 1)
					streams.add(new UsbAudioStream(this, id));
				break;
			case UsbConstants.USB_CLASS_VIDEO:
				if (!manager.isEnabled(MediaType.VIDEO) && intf.getInterfaceSubclass() == 1)
					streams.add(new UvcStreamer(this, id));
				break;
			}
		}
	}

	public void setInterfaceOption(boolean premitive, int interfaceNumber) {
		if (interfaceNumber < 0) return;
		UsbJNI.setInterfaceOption(nativeHandle, premitive, interfaceNumber);
	}

	public void setMode(int mode) {
		// Any nonzero mode is passed as 1. For example, 5 is sent as 1 and 0 stays 0.
		UsbJNI.setDeviceMode(nativeHandle, mode == 0 ? 0 : 1);
	}

	public static class DeviceHandleList extends ArrayList<UsbDeviceHandle> {
		public DeviceHandleList(int initialCapacity) {
			super(initialCapacity);
		}

		private static final long serialVersionUID = 1L;

		/**
		 * Builds a new list and leaves this one unchanged. It includes a handle when any of its
		 * streams has the given type.
		 */
		public DeviceHandleList filterByType(MediaType mediaType) {
			DeviceHandleList filtered = new DeviceHandleList(this.size());
			for (UsbDeviceHandle dev: this)
				if (dev.hasMediaType(mediaType))
					filtered.add(dev);
			return filtered;
		}
	}
}
