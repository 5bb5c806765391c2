package telvezo.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

/**
 * Plugs a simulated camera into Robolectric's UsbManager, with permission granted. The native
 * stand-in (stubs/native/iftusb700.c) takes the camera it simulates from this UsbDevice: its vendor
 * and product id pick the thermal camera or a vendor extension unit, and an audio interface makes
 * UsbDeviceHandle add a UsbAudioStream.
 */
public final class SimulatedCamera {
	public static final int VID_EXTENSIONS = 0x2588;
	public static final int PID_GAIN = 0xF111, PID_HDR = 0xF200, PID_GIMBAL = 0xF300, PID_FCB = 0xF400,
			PID_MONITOR = 0xF500;
	public static final int VID_THERMAL = 0x09cb, PID_THERMAL = 0x4007;

	private SimulatedCamera() {
	}

	/** A camera with a video interface (class 14, subclass 1) and optionally a USB audio one. */
	public static UsbDevice plugIn(int vendorId, int productId, boolean withAudio) {
		UsbConfiguration config = new UsbConfiguration(1, "camera", 0x80, 250);
		UsbInterface video = new UsbInterface(0, 0, "video", 14, 1, 0);
		UsbInterface audio = new UsbInterface(2, 0, "audio", 1, 1, 0);
		config.setInterfaces(withAudio ? new Parcelable[] {video, audio} : new Parcelable[] {video});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0xef, 2, 1,
				"Simulated", "USB camera", "1.00", new UsbConfiguration[] {config}, "0001",
				false, withAudio, false, false, true).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		return device;
	}
}
