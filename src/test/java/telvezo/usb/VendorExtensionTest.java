package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telvezo.usb.GimbalController.GimbalMode;
import telvezo.usb.UvcStreamer.ControlRange;
import telvezo.usb.UvcStreamer.ConversionGain;
import telvezo.usb.UvcStreamer.StreamFormat;
import telvezo.usb.UvcStreamer.VideoMode;

@RunWith(RobolectricTestRunner.class)
public class VendorExtensionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UsbDeviceManager manager;
	private UsbDeviceHandle handle;

	private UvcStreamer open(int productId) throws UsbException {
		SimulatedCamera.plugIn(SimulatedCamera.VID_EXTENSIONS, productId, false);
		manager = UsbDeviceManager.getInstance(app);
		handle = manager.openDevice(app, 1000, list -> list.get(0));
		return (UvcStreamer) handle.getStreams().get(0);
	}

	@After
	public void release() {
		if (manager != null)
			manager.release();
	}

	@Test
	public void gainUnitSetsAndReadsTheConversionGain() throws Exception {
		UvcStreamer stream = open(SimulatedCamera.PID_GAIN);
		assertTrue(stream.isMcsW225Present());
		assertEquals(ConversionGain.CONVERSIONGAIN_LOW, stream.getConversionGain());
		assertTrue(stream.setConversionGain(ConversionGain.CONVERSIONGAIN_HIGH));
		assertEquals(ConversionGain.CONVERSIONGAIN_HIGH, stream.getConversionGain());
	}

	@Test
	public void hdrUnitAnswersItsJsonCommands() throws Exception {
		UvcStreamer stream = open(SimulatedCamera.PID_HDR);
		VideoMode mode = new VideoMode(StreamFormat.MJPEG, 640, 480, 333333);
		stream.startStreaming(mode, 640, 480, true, new UvcStreamerTest.Frames());
		HdrController hdr = stream.getMcsE291Unit();
		assertFalse(hdr.getHdr());
		hdr.setHdr(true);
		assertTrue(hdr.getHdr());
		hdr.setHdr(false);
		assertFalse(hdr.getHdr());
		stream.stopStreaming();
	}

	@Test
	public void gimbalUnitSetsModeLocksAndDigitalZoom() throws Exception {
		GimbalController gimbal = open(SimulatedCamera.PID_GIMBAL).getMcsXa412Unit();
		assertEquals(GimbalMode.GIMBAL_KEEP_HORIZONTAL_ANGLE, gimbal.getGimbalMode());
		assertTrue(gimbal.setGimbalMode(GimbalMode.GIMBAL_OFF));
		assertEquals(GimbalMode.GIMBAL_OFF, gimbal.getGimbalMode());
		assertFalse(gimbal.isAxisLocked());
		assertTrue(gimbal.setAxisLock(true));
		assertTrue(gimbal.isAxisLocked());
		assertTrue(gimbal.setRollLock(true));
		assertTrue(gimbal.isRollLocked());
		assertTrue(gimbal.setDigitalMultiplier(3));
		assertEquals(3, gimbal.getDigitalMultiplier());
	}

	@Test
	public void frameMonitorReportsTheButton() throws Exception {
		UvcStreamer stream = open(SimulatedCamera.PID_MONITOR);
		CountDownLatch status = new CountDownLatch(1);
		UsbFrameMonitor monitor = stream.getMcsan362Unit();
		monitor.setListener(new UvcStreamer.StatusListener() {
			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onStatus() {
				status.countDown();
			}
		});
		monitor.start();
		Thread.sleep(800); // the first poll takes the counter as its baseline
		assertEquals(1, status.getCount());
		handle.setDeviceProperty("button", "record");
		assertTrue(status.await(3, TimeUnit.SECONDS));
	}

	@Test
	public void fcbUnitSetsItsFeaturesAndReadsThemInItsRanges() throws Exception {
		UvcStreamer stream = open(SimulatedCamera.PID_FCB);
		assertTrue(stream.hasFcbExtension());
		assertEquals(4, stream.getFcbStatus());
		assertTrue(stream.setFcbFeatureA(false));
		stream.setFcbFeatureC(false);
		assertTrue(stream.setFcbRegister(2, 1));
		ControlRange[] ranges = stream.getFcbControls();
		assertEquals(0, ranges[0].getCurrent());
		assertEquals(1, ranges[1].getCurrent());
		assertEquals(0, ranges[2].getCurrent());
		assertEquals(7, ranges[3].getCurrent());
		assertEquals(8, ranges[3].getMaximum());
	}

	@Test
	public void aCameraWithoutTheIdsHasNoUnit() throws Exception {
		UvcStreamer stream = open(0x1111);
		assertNull(stream.getMcsW225Unit());
		assertNull(stream.getMcsE291Unit());
		assertNull(stream.getMcsXa412Unit());
		assertNull(stream.getMcsan362Unit());
		assertFalse(stream.hasFcbExtension());
		assertNotNull(stream.getProcessingUnit());
	}
}
