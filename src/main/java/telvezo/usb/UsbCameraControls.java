package telvezo.usb;

/**
 * Provides camera control helpers for basic camera tuning and status.
 * 
 * The controls are limited to a minimal set of camera adjustments and
 * value readouts.
 * 
 */
public class UsbCameraControls extends Releasable {
	/**
	 * Value sent when the auto mode is switched on.
	 */
	private static final int AUTO_FLAG = 8;

	private UvcStreamer device;

    /**
     * Create a camera control helper.
     */
    UsbCameraControls(UvcStreamer dev) {
        device = dev;
	}

	/**
	 * After release the device is null, so every control call reports false instead of reaching
	 * native code.
	 */
	public boolean setAutoExposure(boolean outOn) {
		if (device == null) {
			return false;
		}
		return UsbJNI.setFcbAutoExposure(device.getNativeStream(), outOn);
	}

	public boolean setAutoWhiteBalance(boolean outOn) {
		if (device == null) {
			return false;
		}
		return UsbJNI.setFcbAutoWhiteBalance(device.getNativeStream(), outOn);
	}

	/**
	 * Get the number of ranges in the controller.
	 * 
	 */
	public int getRangeCount() throws UsbException {
		// Unlike the other methods there is no device check, so calling this after release throws
		// NullPointerException.
		int[] values = new int[1];
		UsbJNI.readFcbRangeCount(device.getNativeStream(), values);
		return values[0];
	}
	
	@Override
	protected void release() {
		this.device = null;
	}
	
	/**
	 * Set the auto focus mode.
	 * 
	 */
	public void setAutoFocus(boolean outOn) throws UsbException {
		if (device == null) {
			return;
		}
		// On means the auto flag value 8 is sent and off means 0.
		int value = 0;
		if (outOn) {
			value = AUTO_FLAG;
		}
		UsbJNI.setFcbAutoFocus(device.getNativeStream(), value);
	}

	/**
	 * Apply ROI settings.
	 * 
	 */
	public boolean setPosition(int x, int y) {
		if (device == null) {
			return false;
		}
		// Both coordinates must be 0, 1 or 2; anything else is rejected without a native call.
		if (x >= 3 || x < 0 || y >= 3 || y < 0) {
			return false;
		}
		
		int value = UsbJNI.setFcbPosition(device.getNativeStream(), x, y);
		// A native result of zero is the only success value.
		return value == 0;
	}
	
	/**
	 * Get the metadata for the valid control ranges.
	 * 
	 */
	public UvcStreamer.ControlRange[] getRanges() throws UsbException {
		if (device == null) {
			return null;
		}
		int rangeCount = getRangeCount();
		// Zero or a negative count gives null rather than an empty array.
		if (rangeCount <= 0) {
			return null;
		}
		UvcStreamer.ControlRange[] ranges = new UvcStreamer.ControlRange[rangeCount];
		for (int i = 0; i < rangeCount; i++) {
			ranges[i] = device.new ControlRange();
		}
		
		readValues(ranges);
		return ranges;
	}

	/**
	 * Populate ranges.
	 * 
	 */
	private void readValues(UvcStreamer.ControlRange[] outRanges) throws UsbException {
		if (device == null) {
			return;
		}
		// Native output uses six ints per range; slot 0 of each group is not read. For range 1,
		// minimum is at index 7 and default at 11.
		int[] frameInfo = new int[6 * outRanges.length];
		UsbJNI.readFcbRanges(device.getNativeStream(), outRanges.length, frameInfo);
		for (int i = 0; i < outRanges.length; i++) {
			outRanges[i].setMinimum(frameInfo[i * 6 + 1]);
			outRanges[i].setMaximum(frameInfo[i * 6 + 2]);
			outRanges[i].setStep(frameInfo[i * 6 + 3]);
			
			outRanges[i].setCurrent(frameInfo[i * 6 + 4]);
			outRanges[i].setDefaultValue(frameInfo[i * 6 + 5]);
		}
	}
}
