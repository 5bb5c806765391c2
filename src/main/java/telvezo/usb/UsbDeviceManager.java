/*
 * Finds attached USB devices, turns them into handles, gets the user's permission for the chosen
 * device and opens it, using one shared instance. A caller gets the manager from getInstance or
 * createInstance, then calls openDevice, which scans through waitForDevices, lets a DeviceSelector
 * choose, waits on permissionLock for the permission broadcast, and opens the handle under
 * deviceLock. Opened handles enter openHandles through addOpenHandle and leave it through
 * removeOpenHandle. release closes them all, frees the native library if any handle was opened,
 * wakes a pending permission wait and clears the shared instance. Capture settings travel to and
 * from the native side as a 256-byte buffer of two booleans followed by two ints.
 */
package telvezo.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import telvezo.usb.UsbDeviceHandle.DeviceHandleList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A manager class to detect and open UVC/UAC devices.<br>
 * {@code UsbDeviceManager} can be obtained by a factory method
 * {@link #getInstance(Context)}.
 */
public final class UsbDeviceManager {

	private static final int BUFFER_SIZE = 256;

	/** Intent action used to request permission to access the device */
	private static final String PERMISSION_ACTION = "telvezo.usb.USB_PERMISSION";

	/** An interface to select Device. */
	public interface DeviceSelector {
		UsbDeviceHandle selectDevice(DeviceHandleList handle);
	}

	private static UsbDeviceManager instance;

	public static UsbDeviceManager getInstance(Context context) throws UsbException {
		return createInstance(context, false);
	}

	public static UsbDeviceManager createInstance(Context context, boolean disableAudio) throws UsbException {
		// Once an instance exists it is returned as is, and a later disableAudio argument has no
		// effect until release clears the instance.
		if (instance != null) return instance;
		UsbJNI.initContext(context);

		final UsbManager usb_manager =
			(UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usb_manager == null) {
			throw new UsbException(UsbError.USB_SERVICE_NOT_AVAILABLE);
		}

		return instance = new UsbDeviceManager(context, usb_manager, disableAudio);
	}

	public static void writeBuffer(byte[] buf) {
		// Ignores null buffers and buffers shorter than 16 bytes.
		if (buf != null && buf.length >= 16)
		UsbJNI.dumpBytes(buf);
	}

	private Context context;
	private UsbManager usbManager;
	private ToggleState settings;
	private HashSet<MediaType> enabledMediaTypes = new HashSet<MediaType>();

	private Object deviceLock = new Object();
	void addOpenHandle(UsbDeviceHandle openDevice) {
		openHandles.add(openDevice);
		// Marks that the native library must be released on the next release call.
		pendingNativeRelease = true;
	}

	private UsbDeviceManager(Context context, UsbManager usbManager, boolean disableAudio) {
		this.context = context;
		this.usbManager = usbManager;
		settings = new ToggleState();
		if (!disableAudio && UsbLib.isSupported())
			enableMediaType(MediaType.AUDIO);
		// The list returned here is discarded, and knownHandles stays empty until waitForDevices
		// stores a list.
		scanDevices();
	}

	private DeviceHandleList knownHandles = new DeviceHandleList(2);
	private DeviceHandleList openHandles = new DeviceHandleList(2);
	private Object permissionLock = new Object();
	private boolean permissionGranted = false; // guarded by permissionLock
	private boolean pendingNativeRelease = false; // guarded by deviceLock
	private boolean quietMode = false;
	private volatile boolean waitingForPermission = false;

	public void release() {
		synchronized (deviceLock) {
			if (!openHandles.isEmpty()) {
				// Works on a copy, because close calls removeOpenHandle, and changing openHandles
				// while iterating over it would throw ConcurrentModificationException.
				List<UsbDeviceHandle> tmpList =
					new ArrayList<UsbDeviceHandle>(openHandles.size());
				tmpList.addAll(openHandles);
				for (UsbDeviceHandle openDevice: tmpList)
					openDevice.close();
			}
			if (pendingNativeRelease) {
				pendingNativeRelease = false;
				UsbJNI.releaseLibrary();
			}
		}
		// Wakes an openDevice call blocked for permission. Clearing the flag under the lock makes
		// that call end with INTERRUPTED.
		if (waitingForPermission) {
			synchronized(permissionLock) {
				waitingForPermission = false;
				permissionLock.notify();
			}
		}
		// Lets the next getInstance build a fresh manager.
		instance = null;
	}

	public void enableMediaType(MediaType mediaType) {
		enabledMediaTypes.add(mediaType);
	}

	public PixelFormat getFormat() {
		return PixelFormat.fromValue(UsbJNI.getPixelFormat());
	}

	@Override
	protected void finalize() {
		release();
	}

	public DeviceHandleList scanDevices() {
		DeviceHandleList selectedHandles = new DeviceHandleList(3);
		List<UsbDeviceHandle> removeDetaches = new ArrayList<UsbDeviceHandle>(3);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		Iterator<String> iterator = deviceList.keySet().iterator();

		while (iterator.hasNext()) {
			String name = iterator.next();
			// Each device name already held by a known handle is taken out of deviceList, so
			// afterwards deviceList holds only new devices.
			for (UsbDeviceHandle dev: knownHandles) {
				if (dev.getDevice().getDeviceName().equals(name)) {
					iterator.remove();
					removeDetaches.add(dev);
					break;
				}
			}
		}

		/* Removes USB devices not attached now from known list */
		for (UsbDeviceHandle device: knownHandles) {
			// Known handles whose device is still attached are kept, with their open state. Those
			// no longer attached are closed.
			if (removeDetaches.contains(device))
				selectedHandles.add(device);
			else
				device.close();
		}

		/* Adds newly attached devices to known list. */
		for (UsbDevice device: deviceList.values())
			selectedHandles.add(
				new UsbDeviceHandle(this, device));

		return selectedHandles;
	}

	public DeviceHandleList waitForDevices(long timeout) {
		DeviceHandleList devices = scanDevices();
		if (timeout > 0L) {
			long time_start = System.currentTimeMillis();
			// Rescans every 100 ms until a device shows up or the timeout passes. A timeout of
			// 1000 allows about ten rescans. An interrupt stops the polling and returns the latest
			// scan.
			while (devices.isEmpty() &&
				System.currentTimeMillis() - time_start < timeout)
			{
				try {
					Thread.sleep(100L);
					devices = scanDevices();
				}
				catch (InterruptedException e) {
					break;
				}
			}
		}
		// Storing the result lets the next scan reuse these handles instead of creating new ones.
		knownHandles = devices;
		return devices;
	}

	public ToggleState getSettings() {
		return settings;
	}

	UsbManager getUsbManager() {
		return usbManager;
	}

	public CaptureSettings readSettings() throws UsbException {
	    // The native side fills a 256-byte buffer, which CaptureSettings then parses in field
	    // order.
	    ByteBufferWrapper buf = new ByteBufferWrapper(BUFFER_SIZE);
	    UsbJNI.readSettings(buf.array());
	    return new CaptureSettings(buf);
	}

	public boolean isEnabled(MediaType mediaType) {
		return enabledMediaTypes.contains(mediaType);
	}

	protected boolean isQuietMode() {
		return quietMode;
	}

	boolean isAllowed(String my_vid_pid, String test_vid_pid) {
		return UsbJNI.isSameDevice(context, my_vid_pid, test_vid_pid);
	}

	public void startSession() {
		UsbJNI.startSession(context);
	}

	public void stopSession() {
		UsbJNI.stopSession(context);
	}
	public UsbDeviceHandle openDevice(
		final ContextWrapper ctx,
		long timeout,
		DeviceSelector selector) throws UsbException {

		if (selector == null) {
			throw new IllegalArgumentException();
		}

		DeviceHandleList devices = waitForDevices(timeout);
		if (devices.isEmpty())
			throw new UsbException(UsbError.NO_DEVICE_FOUND);
		UsbDeviceHandle selectedHandle = selector.selectDevice(devices);
		if (selectedHandle == null) {
			// Which error is thrown depends on whether the native side reports itself available.
			if (UsbJNI.isAvailable())
				throw new UsbException(UsbJNI.DISCONNECTED_MESSAGE);
			else
				throw new UsbException(UsbError.NO_DEVICE_SELECTED);
		}
		// Set before the permission step so that release can cancel the wait.
		waitingForPermission = true;
		if (!selectedHandle.hasPermission()) {
			permissionGranted = false;
			BroadcastReceiver br = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// Only the action is checked, so a grant or a denial both wake the waiter, and
					// permission is checked again after the wait.
					if (! PERMISSION_ACTION.equals(action)) {
						return;
					}
					synchronized(permissionLock) {
						permissionGranted = true;
						permissionLock.notify();
					}
				}

			};

			// From API 33 on, registering a receiver needs an explicit export flag.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
				ctx.registerReceiver(br, new IntentFilter(PERMISSION_ACTION));
			} else {
				ctx.registerReceiver(br, new IntentFilter(PERMISSION_ACTION),
					Context.RECEIVER_EXPORTED);
			}
			int flags = 0;
			// From API 31 on, a PendingIntent must declare whether it is mutable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			selectedHandle.requestPermission(
				PendingIntent.getBroadcast(
					context,
					0,
					new Intent(PERMISSION_ACTION),
					flags));
			synchronized(permissionLock) {
				// The loop guards against spurious wakeups. It also ends on release(), which
				// clears waitingForPermission under this lock, before a wait or with its notify.
				while (! permissionGranted) {
					try {
						if (waitingForPermission)
							permissionLock.wait();
						if (! waitingForPermission) {
							ctx.unregisterReceiver(br);
							throw new UsbException(UsbError.INTERRUPTED);
						}
					} catch(InterruptedException ex) {
						ctx.unregisterReceiver(br);
						throw new UsbException(UsbError.INTERRUPTED);
					}
				}
			}
			try {
				// The granted state can lag behind the broadcast, so this polls up to 20 times at
				// 100 ms, about 2 seconds. It stops early if release cancels the wait.
				for (int nloop = 0;
					nloop < 20 && !selectedHandle.hasPermission();
					nloop++)
				{
					try {
						Thread.sleep(100L);
					}
					catch (InterruptedException e1) {
						throw new UsbException(UsbError.INTERRUPTED);
					}
					if (! waitingForPermission)
						break;
				}
			} finally {
				ctx.unregisterReceiver(br);
			}
			if (! selectedHandle.hasPermission()) {
				throw new UsbException(UsbError.FAILED_OPEN_DEVICE);
			}
		}
		// Opening under deviceLock keeps release from closing handles while this one is half open.
		synchronized (deviceLock) {
			selectedHandle.open();
		}
		waitingForPermission = false;
		return selectedHandle;
	}

	void removeOpenHandle(UsbDeviceHandle openDevice) {
		openHandles.remove(openDevice);
	}

	public void setQuietMode(boolean quietMode) {
		this.quietMode = quietMode;
	}

	public void writeSettings(CaptureSettings settings) throws UsbException {
		ByteBufferWrapper buf = new ByteBufferWrapper(BUFFER_SIZE);
		settings.writeTo(buf);
		// Only the first position bytes, the part writeTo filled, are passed to the native side.
		UsbJNI.writeSettings(buf.position(), buf.array());
	}

	/**
	 * Capture settings that are read from and written to the USB device.
	 */
	public static final class CaptureSettings {
		private boolean firstFlag;
		private boolean secondFlag;
		private PixelFormat inputFormat;
		private PixelFormat outputFormat;

		public boolean isFirstFlag() {
			return firstFlag;
		}
		public void setFirstFlag(boolean firstFlag) {
			this.firstFlag = firstFlag;
		}
		public boolean isSecondFlag() {
			return secondFlag;
		}
		public void setSecondFlag(boolean secondFlag) {
			this.secondFlag = secondFlag;
		}
		public PixelFormat getInputFormat() {
			return inputFormat;
		}
		public void setInputFormat(PixelFormat inputFormat) {
			this.inputFormat = inputFormat;
		}
		public PixelFormat getOutputFormat() {
			return outputFormat;
		}
		public void setOutputFormat(PixelFormat outputFormat) {
			this.outputFormat = outputFormat;
		}
		private CaptureSettings(ByteBufferWrapper buf) {
			// Reads in the same order writeTo writes. An unknown format value becomes null,
			// because fromValue returns null when nothing matches.
			this.firstFlag = buf.readBoolean();
			this.secondFlag = buf.readBoolean();
			this.inputFormat = PixelFormat.fromValue(buf.readInt());
			this.outputFormat = PixelFormat.fromValue(buf.readInt());
		}
		private void writeTo(ByteBufferWrapper buf) throws UsbException {
			// A missing input format is rejected, while a missing output format is written as 0.
			if (inputFormat == null) {
				throw new UsbException(UsbError.INVALID_VALUE);
			}
			buf.writeBoolean(this.firstFlag);
			buf.writeBoolean(this.secondFlag);
			buf.writeInt(this.inputFormat.getValue());
			buf.writeInt(this.outputFormat == null ? 0 : this.outputFormat.getValue());
		}
	}

	/**
	 * Supported pixel formats
	 * @see UsbDeviceManager#getFormat()
	 *
	 */
	public enum PixelFormat {
		YUV420P(UsbLib.PixelFormat.YUV420P),
		YUV420SP(UsbLib.PixelFormat.YUV420SP),
		YVU420SP(22),
		TI_YVU420PSP(100),
		QCOM_YVU420SP(101);

		private int value;

		private int getValue() {
			return value;
		}
		private static PixelFormat fromValue(int pixelFormatValue) {
			// Scans the constants in order and returns the first whose value matches.
			for (PixelFormat pixelFormat: PixelFormat.values()) {
				if (pixelFormat.value == pixelFormatValue)
					return pixelFormat;
			}
			return null;
		}
		private PixelFormat(int value) {
			this.value = value;
		}

		private PixelFormat(UsbLib.PixelFormat pixelFormat) {
			this.value = pixelFormat.getValue();
		}
	}
}
