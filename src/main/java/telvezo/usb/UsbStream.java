/*
 * Base for one media stream on one interface of a device handle, holding a native stream handle
 * that subclasses create and free. UsbDeviceHandle calls open and then loadUnits for each stream,
 * calls stop when closing, and calls release after a failed open. open gets the native handle from
 * openNative through a one-element array, and release frees it through closeNative.
 */
package telvezo.usb;

import java.util.ArrayList;

public abstract class UsbStream {
	public abstract MediaType getMediaType();

	public static class StreamList extends ArrayList<UsbStream> {
		public StreamList(int initialCapacity) {
			super(initialCapacity);
		}
		private static final long serialVersionUID = 1L;
	}
	final int getInterfaceId() {
		return interfaceId;
	}
	/**
	 * If openNative leaves the array slot unset, the stream handle stays 0.
	 */
	final void open() throws UsbException {
		long[] ary = new long[1];
		openNative(
			ary,
			deviceHandle.getNativeHandle(),
			interfaceId);
		nativeStreamHandle = ary[0];
	}
	abstract void stop();
	/**
	 * Zeroing the handle makes a second call skip closeNative. The released flag is set even when
	 * there was nothing to close.
	 */
	final void release() {
		if (nativeStreamHandle != 0L) {
			closeNative(nativeStreamHandle);
			nativeStreamHandle = 0L;
		}
		released = true;
	}
	protected final long getNativeStream() {
		return nativeStreamHandle;
	}
	protected abstract void closeNative(long nativeStreamHandle);

	protected abstract void openNative(
		long[] nativeStreamHandle,
		long handle,
		int interfaceId) throws UsbException;

	protected abstract void loadUnits() throws UsbException;
	void setInterfaceId(int interfaceId) {
		this.interfaceId = interfaceId;
	}
	final ToggleState getSettings() {
		// All streams from one manager share its single ToggleState object.
		return deviceHandle.getManager().getSettings();
	}
	final UsbDeviceHandle getDeviceHandle() {
		return deviceHandle;
	}

	final boolean isReleased() {
		return released;
	}

	private UsbDeviceHandle deviceHandle;
	private long nativeStreamHandle;
	private int interfaceId;
	private boolean released;
	UsbStream(UsbDeviceHandle deviceHandle, int interfaceId) {
		this.deviceHandle = deviceHandle;
		this.interfaceId = interfaceId;
	}
}
