/*
 * Tests the owlift DeviceManager against the simulated thermal USB camera. It opens the first
 * video device, reads the IDs and scales it reports, streams frames through its first VideoChannel
 * with a linear AGC palette, and checks pixel values from the queued copies. It also stops and
 * restarts the channel on the same native handle. A separate test checks FrameBuffer sample reads
 * at the edge of a row.
 */
package telvezo.owlift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvezo.owlift.OwliftUtils.DecodeType;
import telvezo.owlift.VideoChannel.CompressionType;
import telvezo.owlift.VideoChannel.PixelFormat;
import telvezo.owlift.VideoChannel.StreamConfig;
import telvezo.usb.SimulatedCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
	/** RGB565 pixel (x, y) of a 320-pixel-wide frame. */
	private static int pixel(byte[] frame, int x, int y) {
		// Two bytes per pixel in row-major order: (240, 128) starts at byte (128 * 320 + 240) * 2
		// = 82400.
		int at = (y * 320 + x) * 2;
		// Little-endian: the first byte is the low half of the RGB565 value.
		return (frame[at] & 0xff) | (frame[at + 1] & 0xff) << 8;
	}

	@Test
	public void opensTheThermalCameraAndStreamsItsFramesThroughAVideoChannel() throws Exception {
		SimulatedCamera.plugIn(SimulatedCamera.VID_THERMAL, SimulatedCamera.PID_THERMAL, false);
		Application app = RuntimeEnvironment.getApplication();
		DeviceManager manager = DeviceManager.getInstance(app);
		// Opens with a 1000 timeout and a selector that picks the first video device from the
		// scanned list.
		CameraDevice camera = manager.openDevice(app, 1000, devices -> devices.filterVideo().get(0));
		assertEquals(0x09cb, camera.getVendorId());
		assertEquals(0x4007, camera.getProductId());
		assertNotEquals(0, camera.getNativeHandle());
		// the simulated sensor's header: 320 x 256, raw steps of 1/100 K
		assertArrayEquals(new int[] {100, 100, 100, 100}, camera.getScales());

		VideoChannel channel = (VideoChannel) camera.getChannels().get(0);
		channel.setOptions(DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16);
		// With capacity 50, offer drops a frame when the queue is full instead of blocking the
		// frame callback.
		BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(50);
		VideoChannel.FrameListener listener = new VideoChannel.FrameListener() {
			@Override
			public void onFrame(VideoChannel.Frame frame) {
				// The copy keeps exactly getLength bytes, so first.length can be checked against
				// the frame size.
				frames.offer(Arrays.copyOf(frame.getBytes(), frame.getLength()));
			}

			@Override
			public void onError(Throwable error) {
			}
		};
		// The requested frame is 320 x 258, taller than the sensor's 256 rows; the frame size
		// follows it: 320 * 258 * 2 = 165120 bytes.
		StreamConfig config = new StreamConfig(CompressionType.UNCOMPRESSED, PixelFormat.USER_UE, 320, 258, 1111111);
		channel.start(config, 320, 258, true, listener);
		byte[] first = frames.poll(5, TimeUnit.SECONDS);
		byte[] later = null;
		// Takes the fourth frame after the first, so the warm spot has had time to move; a 5 s
		// poll gives null on timeout, which the assertNotNull checks catch.
		for (int i = 0; i < 3; i++)
			later = frames.poll(5, TimeUnit.SECONDS);
		assertEquals(320 * 258 * 2, channel.getFrameSize());
		// stopping the stream keeps the device's handle, so the channel starts again
		channel.stop();
		assertNotEquals(0, camera.getNativeHandle());
		frames.clear();
		channel.start(config, 320, 258, true, listener);
		byte[] restarted = frames.poll(5, TimeUnit.SECONDS);
		// Shutdown comes before the frame checks, so a failing pixel assertion still leaves the
		// manager shut down.
		manager.shutdown();
		assertNotNull(later);
		assertNotNull(restarted);
		assertEquals(320 * 258 * 2, first.length);
		// linear AGC spans the frame: its hottest point (the warm spot at (240, 128) in the first
		// frame) takes the palette's last colour, its coldest corner the first
		assertEquals(0xfff0, pixel(first, 240, 128));
		assertEquals(0x0010, pixel(first, 0, 0));
		// every finished frame moves the warm spot on
		assertNotEquals(0xfff0, pixel(later, 240, 128));
	}

	@Test
	public void samplesPastTheRowEndReadZero() {
		FrameBuffer frame = new FrameBuffer(2, 2);
		frame.getPixels()[4] = (byte) 200; // pixel (0, 1)
		assertEquals(2.0, frame.getSample(0, 1), 0);
		// x = 2 is past the end of a 2-pixel row and reads 0 instead of a sample from the next
		// row.
		assertEquals(0, frame.getSample(2, 0), 0);
		assertEquals(0, frame.getSampleWithGamma(2, 0, 1.0), 0);
	}
}
