package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvezo.usb.UsbDeviceHandle.DeviceHandleList;
import telvezo.usb.UvcStreamer.FrameBuffer;
import telvezo.usb.UvcStreamer.ProcessingControl;
import telvezo.usb.UvcStreamer.StreamFormat;
import telvezo.usb.UvcStreamer.UnitControl;
import telvezo.usb.UvcStreamer.VideoMode;

@RunWith(RobolectricTestRunner.class)
public class UvcStreamerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UsbDeviceManager manager;

	/** Collects frames (copies of their data) or the first error. */
	static class Frames implements UvcStreamer.FrameCallback {
		final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(100);
		volatile Throwable error;

		@Override
		public void onFrame(FrameBuffer buffer) {
			byte[] copy = new byte[buffer.getDataLength()];
			System.arraycopy(buffer.getData(), 0, copy, 0, copy.length);
			frames.offer(copy);
		}

		@Override
		public void onError(Throwable e) {
			error = e;
		}

		byte[] next() throws InterruptedException {
			byte[] f = frames.poll(5, TimeUnit.SECONDS);
			assertNotNull("no frame; error " + error, f);
			return f;
		}
	}

	private UvcStreamer open() throws UsbException {
		SimulatedCamera.plugIn(0x1234, 0x5678, false);
		manager = UsbDeviceManager.getInstance(app);
		UsbDeviceHandle handle = manager.openDevice(app, 1000, list -> list.get(0));
		return (UvcStreamer) handle.getStreams().get(0);
	}

	private static VideoMode mode(UvcStreamer s, StreamFormat format, int width) throws UsbException {
		for (VideoMode m : s.listNativeModes())
			if (m.getFormat() == format && m.getWidth() == width)
				return m;
		throw new AssertionError("no " + format + " " + width);
	}

	@After
	public void release() {
		if (manager != null)
			manager.release();
	}

	@Test
	public void listsAndOpensTheAttachedCameraWithItsModes() throws Exception {
		SimulatedCamera.plugIn(0x1234, 0x5678, false);
		manager = UsbDeviceManager.getInstance(app);
		DeviceHandleList found = manager.scanDevices();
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
		assertEquals(stream.listNativeModes().size(), stream.listFilteredModes().size());
	}

	@Test
	public void streamsMovingDecodedRgb565Frames() throws Exception {
		UvcStreamer stream = open();
		Frames frames = new Frames();
		stream.startStreaming(mode(stream, StreamFormat.MJPEG, 640), 640, 480, true, frames);
		byte[] first = frames.next(), second = frames.next();
		stream.stopStreaming();
		assertEquals(640 * 480 * 2, first.length);
		// at (20, 360) the first frames show the first (white, 235) bar: RGB565 29/58/29
		int at = (360 * 640 + 20) * 2;
		assertEquals((29 << 11) | (58 << 5) | 29, (first[at] & 0xff) | (first[at + 1] & 0xff) << 8);
		assertNotEquals(java.util.Arrays.hashCode(first), java.util.Arrays.hashCode(second));
	}

	@Test
	public void streamsRawYuy2AndMjpegPayloads() throws Exception {
		UvcStreamer stream = open();
		Frames yuy2 = new Frames();
		stream.startStreaming(mode(stream, StreamFormat.UNCOMPRESSED, 640), 640, 480, false, yuy2);
		byte[] frame = yuy2.next();
		stream.stopStreaming();
		assertEquals(640 * 480 * 2, frame.length);
		// Y U of the white bar at (20, 360), video range
		int at = (360 * 640 + 20) * 2;
		assertEquals(218, frame[at] & 0xff);
		assertEquals(128, frame[at + 1] & 0xff);

		Frames mjpeg = new Frames();
		stream.startStreaming(mode(stream, StreamFormat.MJPEG, 640), 640, 480, false, mjpeg);
		frame = mjpeg.next();
		stream.stopStreaming();
		assertEquals(0xffd8, (frame[0] & 0xff) << 8 | (frame[1] & 0xff));
		assertEquals(0xffd9, (frame[frame.length - 2] & 0xff) << 8 | (frame[frame.length - 1] & 0xff));
	}

	@Test
	public void setsAUvcControlThatReadsBackAndRefusesOutOfRange() throws Exception {
		UvcStreamer stream = open();
		UnitControl brightness = stream.getProcessingUnit().findControl(ProcessingControl.BRIGHTNESS);
		assertEquals(-64, brightness.getMinimum());
		assertEquals(64, brightness.getMaximum());
		brightness.writeValue(10);
		assertEquals(10, brightness.fetchCurrentValue());

		UsbException e = assertThrows(UsbException.class, () -> brightness.writeValue(65));
		assertEquals(UsbError.INVALID_VALUE, e.getErrorCode());
		assertEquals(10, brightness.fetchCurrentValue());
	}

	@Test
	public void autoWhiteBalanceDisablesTheManualTemperature() throws Exception {
		UvcStreamer stream = open();
		UnitControl auto = stream.getProcessingUnit().findControl(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO);
		UnitControl temperature = stream.getProcessingUnit().findControl(ProcessingControl.WHITE_BALANCE_TEMPERATURE);
		assertTrue(temperature.isMaxCapable()); // GET_INFO "disabled by auto mode"
		UsbException e = assertThrows(UsbException.class, () -> temperature.writeValue(5000));
		assertEquals(UsbError.UNSUPPORTED_OPERATION, e.getErrorCode());

		auto.writeValue(0);
		assertTrue(!temperature.isMaxCapable());
		temperature.writeValue(5000);
		assertEquals(5000, temperature.fetchCurrentValue());
	}

	@Test
	public void capturesAStillJpeg() throws Exception {
		UvcStreamer stream = open();
		stream.startStreaming(mode(stream, StreamFormat.MJPEG, 640), 640, 480, true, new Frames());
		Frames still = new Frames();
		stream.configureStill(640, 480, 640, 480, false, still);
		stream.captureStill();
		byte[] jpeg = still.next();
		stream.stopStreaming();
		assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | (jpeg[1] & 0xff));
		assertTrue(jpeg.length > 1000);
	}

	@Test
	public void reportsTheStillButtonAsAStatusEvent() throws Exception {
		UvcStreamer stream = open();
		CountDownLatch status = new CountDownLatch(1);
		stream.setStatusListener(new UvcStreamer.StatusListener() {
			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onStatus() {
				status.countDown();
			}
		});
		stream.startStreaming(mode(stream, StreamFormat.MJPEG, 640), 640, 480, true, new Frames());
		stream.getDeviceHandle().setDeviceProperty("button", "still");
		assertTrue(status.await(3, TimeUnit.SECONDS));
		stream.stopStreaming();
	}
}
