/*
 * Tests UvcStreamer through UsbDeviceManager against a simulated UVC camera plugged in as
 * 0x1234/0x5678. The open helper plugs it in, opens the first device and returns its first stream;
 * the @After method releases the manager if a test created one. The tests cover mode listing, the
 * dependency between automatic and manual white balance, restarting with a different mode, and
 * ByteBufferWrapper's rewind after a peek.
 */
package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvezo.usb.UsbDeviceHandle.DeviceHandleList;
import telvezo.usb.UvcStreamer.FrameBuffer;
import telvezo.usb.UvcStreamer.FrameCallback;
import telvezo.usb.UvcStreamer.ProcessingControl;
import telvezo.usb.UvcStreamer.StreamPixelFormat;
import telvezo.usb.UvcStreamer.UnitControl;
import telvezo.usb.UvcStreamer.VideoMode;

@RunWith(RobolectricTestRunner.class)
public class UvcStreamerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UsbDeviceManager manager;

	/**
	 * Sets manager as a side effect so that release can free the device after the test.
	 */
	private UvcStreamer open() throws UsbException {
		SimulatedCamera.plugIn(0x1234, 0x5678, false);
		manager = UsbDeviceManager.getInstance(app);
		UsbDeviceHandle handle = manager.openDevice(app, 1000, list -> list.get(0));
		return (UvcStreamer) handle.getStreams().get(0);
	}

	@After
	public void release() {
		// manager stays null when a test fails before it is set, so nothing is released then.
		if (manager != null)
			manager.release();
	}

	@Test
	public void listsAndOpensTheAttachedCameraWithItsModes() throws Exception {
		SimulatedCamera.plugIn(0x1234, 0x5678, false);
		manager = UsbDeviceManager.getInstance(app);
		DeviceHandleList found = manager.scanDevices();
		// The scan finds exactly one video device, the one just plugged in.
		assertEquals(1, found.filterByType(MediaType.VIDEO).size());

		UsbDeviceHandle handle = manager.openDevice(app, 1000, list -> list.get(0));
		assertEquals(0x1234, handle.getVendorId());
		assertEquals(0x5678, handle.getProductId());
		UvcStreamer stream = (UvcStreamer) handle.getStreams().get(0);
		List<String> modes = new ArrayList<String>();
		for (VideoMode m : stream.listNativeModes())
			modes.add(m + "@" + m.getFrameInterval());
		assertTrue(modes.toString(), modes.contains("UNCOMPRESSED/1280x720@333333"));
		assertTrue(modes.toString(), modes.contains("MJPEG/1920x1080@333333"));
		// The filtered list has as many modes as the native one for this camera.
		assertEquals(stream.listNativeModes().size(), stream.listFilteredModes().size());
	}

	@Test
	public void autoWhiteBalanceDisablesTheManualTemperature() throws Exception {
		UvcStreamer stream = open();
		UnitControl auto = stream.getProcessingUnit().findControl(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO);
		UnitControl temperature = stream.getProcessingUnit().findControl(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
		// While automatic white balance is on, the temperature control reports isMaxCapable, and a
		// write to it fails with UNSUPPORTED_OPERATION.
		assertTrue(temperature.isMaxCapable()); // GET_INFO "disabled by auto mode"
		UsbException e = assertThrows(UsbException.class, () -> temperature.writeValue(5000));
		assertEquals(UsbError.UNSUPPORTED_OPERATION, e.getErrorCode());

		// Writing 0 turns automatic white balance off, which clears that state and lets the manual
		// write through.
		auto.writeValue(0);
		assertTrue(!temperature.isMaxCapable());
		temperature.writeValue(5000);
		assertEquals(5000, temperature.fetchCurrentValue());
	}

	@Test
	public void restartsWithASmallerModeOfAnotherSubtype() throws Exception {
		UvcStreamer stream = open();
		VideoMode yuy2 = null, mjpeg = null;
		for (VideoMode m : stream.listNativeModes()) {
			// Modes are picked by their text without an interval; each stays null if the camera
			// lacks it.
			if (m.toString().equals("UNCOMPRESSED/1280x720"))
				yuy2 = m;
			if (m.toString().equals("MJPEG/640x480"))
				mjpeg = m;
		}
		FrameCallback none = new FrameCallback() {
			public void onFrame(FrameBuffer buffer) {
			}

			public void onError(Throwable e) {
			}
		};
		stream.startStreaming(yuy2, 1280, 720, false, none);
		// An uncompressed 1280x720 start reports YUY2.
		assertEquals(StreamPixelFormat.YUY2, stream.getPixelFormat());
		stream.stopStreaming();
		// Neither the first mode's size nor its subtype carries over to the second start.
		stream.startStreaming(mjpeg, 640, 480, false, none);
		// The MJPEG start reports UNKNOWN rather than the YUY2 of the previous start.
		assertEquals(StreamPixelFormat.UNKNOWN, stream.getPixelFormat());
		stream.stopStreaming();
	}

	@Test
	public void rewindAfterAPeekGoesBackToTheStart() {
		// Four bytes hold exactly two shorts, 7 then 9.
		ByteBufferWrapper buf = new ByteBufferWrapper(4);
		buf.writeShort((short) 7);
		buf.writeShort((short) 9);
		buf.rewind();
		buf.readShort();
		// peekShort returns the next short, 9, without moving the position.
		assertEquals(9, buf.peekShort());
		buf.rewind();
		// rewind resets the position to 0 after a read and a peek, so 7 is read again.
		assertEquals(7, buf.readShort());
	}
}
