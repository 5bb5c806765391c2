/*
 * Tests the camera-control dialog against the simulated UVC camera. Each test opens the dialog
 * from the options menu, moves its controls and reads the values back from the device. A camera is
 * plugged and the app launched before every test, and the host is finished after it. Slider
 * positions are offset from device values, so progress 64 on a -64 to 64 control means 0.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import telvezo.host.DeviceHost;
import telvezo.usb.UsbException;
import telvezo.usb.UvcStreamer;
import telvezo.usb.UvcStreamer.ProcessingControl;

/** The camera-control dialog from the options menu, on the simulated UVC camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class},
        qualifiers = "w640dp-h360dp-land-mdpi")
public class CameraControlsTest {
    private final DeviceHost host = new DeviceHost();

    @Before
    public void start() {
        DeviceHost.plugCamera("uvc");
        launch();
    }

    @After
    public void stop() {
        host.finish();
    }

    private void launch() {
        host.launch();
        // Waits up to 5 s for frames, so the camera is streaming before a test touches its
        // controls.
        assertTrue(host.waitForFrames(5000));
    }

    private AlertDialog showControls() {
        host.selectMenuItem("menu_settings");
        host.runFor(100);
        // Running 100 ms lets the menu action show the dialog before the latest dialog is taken.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Reads a control's current value from the camera, looking in the processing unit first and
    // then in the input terminal.
    private static long onDevice(UvcStreamer.ControlSelector c) throws UsbException {
        UvcStreamer s = CameraController.getInstance().getStreamer();
        UvcStreamer.UnitControl u = s.getProcessingUnit().findControl(c);
        return (u != null ? u : s.getInputTerminal().findControl(c)).fetchCurrentValue();
    }

    // Calls the bar's listener directly with fromUser set to true, as a drag would, without moving
    // the bar itself.
    private static void slide(SeekBar bar, int progress) {
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    @Test
    public void dialogShowsRangesAndSetsSlidersAutoBoxesAndReset() throws Exception {
        AlertDialog d = showControls();
        SeekBar brightness = d.findViewById(RD.id("seekBar_brightness"));
        // The camera's brightness runs from -64 to 64 and stands at 0.
        assertEquals(128, brightness.getMax());
        assertEquals(64, brightness.getProgress());
        assertEquals("Brightness (0)", ((TextView) d.findViewById(RD.id("textView_label_brightness"))).getText().toString());
        slide(brightness, 80);
        // Progress 80 minus the offset 64 gives 16 on the device.
        assertEquals(16, onDevice(ProcessingControl.BRIGHTNESS));

        CheckBox wbAuto = d.findViewById(RD.id("checkBox_whitebalancetemparature_auto"));
        SeekBar wb = d.findViewById(RD.id("seekBar_whitebalancetemparature"));
        assertTrue(wbAuto.isChecked());
        assertFalse(wb.isEnabled());
        // Unchecking auto writes 0 to the camera and enables the slider.
        wbAuto.performClick();
        assertEquals(0, onDevice(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO));
        assertTrue(wb.isEnabled());

        // The neutral button resets the controls: brightness goes back to 0 and white balance back
        // to auto (1).
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        DeviceHost.idle();
        assertEquals(0, onDevice(ProcessingControl.BRIGHTNESS));
        assertEquals(1, onDevice(ProcessingControl.WHITE_BALANCE_TEMPERATURE_AUTO));
    }

    @Test
    public void missingAndAutoControlsAreDisabled() {
        AlertDialog d = showControls();
        // The camera has no iris and no pan/tilt; its focus is on auto.
        assertEquals(View.GONE, d.findViewById(RD.id("seekBar_iris")).getVisibility());
        assertEquals(View.GONE, d.findViewById(RD.id("seekBar_pan")).getVisibility());
        assertFalse(d.findViewById(RD.id("seekBar_focus")).isEnabled());
        assertEquals("Focus (Auto)", ((TextView) d.findViewById(RD.id("textView_label_focus"))).getText().toString());
    }

    @Test
    public void keptValuesComeBackOnReopenOutOfRangeOnesAreNotSent() throws Exception {
        AlertDialog d = showControls();
        slide(d.findViewById(RD.id("seekBar_saturation")), 20);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DeviceHost.idle();
        // Contrast runs from 0 to 95.
        CameraController.getInstance().getControlValues().putValue(ProcessingControl.CONTRAST, 500);
        // Finishing and relaunching reopens the camera, and the kept values are applied then.
        host.finish();
        launch();
        assertEquals(20, onDevice(ProcessingControl.SATURATION));
        assertEquals(32, onDevice(ProcessingControl.CONTRAST));
    }
}
