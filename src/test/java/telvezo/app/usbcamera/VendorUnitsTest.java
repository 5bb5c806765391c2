/*
 * Checks the options-menu items for the vendor extension units: each shows only on a camera with
 * that unit, and selecting it changes the unit's setting and shows a toast. Each test plugs in one
 * kind of simulated camera, launches the app through DeviceHost and waits for frames before using
 * the menu. visible builds and prepares a fresh menu the way the activity does, so visibility set
 * in either step is seen. The last test presses the frame monitor's button and waits for recording
 * to start.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.DeviceHost;
import telvezo.usb.GimbalController;
import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UvcStreamer;

/** Each vendor extension unit's menu item, on a camera with that unit and on one without. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class},
        qualifiers = "w640dp-h360dp-land-mdpi")
public class VendorUnitsTest {
    // Menu item names of the vendor units; a plain camera must show none of them.
    private static final String[] VENDOR_ITEMS = {"menu_sethdr", "menu_conversiongain", "menu_setgimbal", "menu_setdigitalzoom"};
    private final DeviceHost host = new DeviceHost();
    private MainActivity activity;

    @After
    public void stop() {
        host.finish();
    }

    /** Plugs the simulated camera of that kind in (DeviceHost: the stand-in gives it that unit) and opens it. */
    private UvcStreamer open(String kind) {
        DeviceHost.plugCamera(kind);
        // Kept so visible() can build menus on the running activity.
        activity = host.launch();
        // Waits for frames so the controller's streamer and its units exist before the test uses
        // them.
        assertTrue(host.waitForFrames(5000));
        return CameraController.getInstance().getStreamer();
    }

    /** Whether the options menu, as the activity builds and prepares it, shows the item. */
    private boolean visible(int id) {
        // A PopupMenu supplies a real inflatable menu, not tied to the activity's own options
        // menu.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as the platform does, so items hidden or shown there are
        // counted too.
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /** Selects the item as a tap does and returns the toast it showed. */
    private String select(String item) {
        host.selectMenuItem(item);
        // Lets the item's handler run and post its toast before the latest toast is read.
        DeviceHost.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void plainCameraShowsNoVendorItem() {
        open("uvc");
        for (String item : VENDOR_ITEMS) assertFalse(item, visible(RD.id(item)));
        // The FCB item has a fixed id in MainActivity, not a layout resource id.
        assertFalse(visible(MainActivity.MENU_FCB));
        assertTrue(visible(RD.id("menu_settings")));
    }

    @Test
    public void hdrItemTurnsHdrOnAndOff() throws Exception {
        UvcStreamer s = open("hdr");
        assertTrue(visible(RD.id("menu_sethdr")));
        assertFalse(visible(RD.id("menu_setgimbal")));
        // Each selection toggles HDR: the first turns it on, the second turns it off again.
        assertEquals("HDR on", select("menu_sethdr"));
        assertTrue(s.getMcsE291Unit().getHdr());
        assertEquals("HDR off", select("menu_sethdr"));
        assertFalse(s.getMcsE291Unit().getHdr());
    }

    @Test
    public void gainItemSwitchesConversionGain() {
        UvcStreamer s = open("gain");
        assertTrue(visible(RD.id("menu_conversiongain")));
        assertFalse(visible(RD.id("menu_sethdr")));
        // The first selection switches to high gain, the second back to low.
        assertEquals("High conversion gain", select("menu_conversiongain"));
        assertEquals(UvcStreamer.SensorGain.CONVERSIONGAIN_HIGH, s.getMcsW225Unit().getConversionGain());
        assertEquals("Low conversion gain", select("menu_conversiongain"));
        assertEquals(UvcStreamer.SensorGain.CONVERSIONGAIN_LOW, s.getMcsW225Unit().getConversionGain());
    }

    @Test
    public void gimbalItemsCycleModeAndDigitalZoom() throws Exception {
        UvcStreamer s = open("gimbal");
        assertTrue(visible(RD.id("menu_setgimbal")));
        assertTrue(visible(RD.id("menu_setdigitalzoom")));
        assertFalse(visible(RD.id("menu_conversiongain")));
        // The first selection sets the lens optical-axis mode and shows "Default"; the next turns
        // the gimbal off.
        assertEquals("Default", select("menu_setgimbal"));
        assertEquals(GimbalController.GimbalMode.GIMBAL_LENS_OPTICAL_AXIS, s.getMcsXa412Unit().getGimbalMode());
        assertEquals("Off", select("menu_setgimbal"));
        assertEquals(GimbalController.GimbalMode.GIMBAL_OFF, s.getMcsXa412Unit().getGimbalMode());
        assertEquals("Digital zoom x2", select("menu_setdigitalzoom"));
        // Reads the processing unit's digital multiplier back from the camera: x2 is a value of 2.
        assertEquals(2, s.getProcessingUnit().findControl(UvcStreamer.ProcessingControl.DIGITAL_MULTIPLIER).fetchCurrentValue());
    }

    @Test
    public void fcbSettingsSwitchAutoFocus() throws Exception {
        UvcStreamer s = open("fcb");
        assertTrue(visible(MainActivity.MENU_FCB));
        assertFalse(visible(RD.id("menu_sethdr")));
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.MENU_FCB));
        DeviceHost.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 starts checked, and clicking it sets FCB control 2 to 0 and reports auto focus
        // disabled.
        assertTrue(d.getListView().isItemChecked(2));
        shadowOf(d).clickOnItem(2);
        assertEquals(0, s.getFcbControls()[2].getCurrent());
        assertEquals("Auto focus: Disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void frameMonitorButtonStartsRecording() {
        open("monitor");
        // The monitor's first poll takes the button counter as its baseline.
        host.runFor(1000);
        ((UsbDeviceHandle) ReflectionHelpers.getField(CameraController.getInstance(), "device"))
                .setDeviceProperty("button", "record");
        // Wall-clock limit of three seconds, checked every 50 of host time.
        long end = System.currentTimeMillis() + 3000;
        while (!CameraController.getInstance().isRecording() && System.currentTimeMillis() < end) host.runFor(50);
        assertTrue(CameraController.getInstance().isRecording());
    }
}
