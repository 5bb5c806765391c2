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
import telvezo.usb.UvcStreamer.ProcessingControl;
import telvezo.usb.UvcStreamer.UnitControl;
import telvezo.usb.UvcStreamer.VideoMode;

@RunWith(RobolectricTestRunner.class)
public class UvcStreamerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UsbDeviceManager manager;

	private UvcStreamer open() throws UsbException {
		SimulatedCamera.plugIn(0x1234, 0x5678, false);
		manager = UsbDeviceManager.getInstance(app);
		UsbDeviceHandle handle = manager.openDevice(app, 1000, list -> list.get(0));
		return (UvcStreamer) handle.getStreams().get(0);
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
}
