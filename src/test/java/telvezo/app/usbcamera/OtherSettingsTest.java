/*
 * Checks that choosing full HD, uncompressed payload, a horizontal flip and 15 fps in the
 * other-settings dialog restarts the stream with those settings. The flip shows in the preview:
 * the bottom-left pixel is dark before and light after.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;

import telvezo.host.DeviceHost;
import telvezo.usb.UvcStreamer;

/** The other-settings dialog restarts the stream with the chosen mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class},
        qualifiers = "w640dp-h360dp-land-mdpi")
public class OtherSettingsTest {
    private final DeviceHost host = new DeviceHost();

    @After
    public void stop() {
        host.finish();
    }

    /** Green of the preview's bottom-left pixel: the camera's grey ramp runs dark to light from the left. */
    private int bottomLeftGreen(int width, int height) {
        ByteBuffer frame = DeviceHost.previewFrame(host.glView());
        // This is the first pixel of the last row at 2 bytes each, e.g. 719 * 1280 * 2 = 1840640
        // for 1280 x 720.
        int i = (height - 1) * width * 2;
        // Joins the two bytes little-endian, keeps bits 5 to 10 (the RGB 565 green) and shifts
        // left by 2 so the value spans 0 to 252.
        return ((frame.get(i) & 0xff | (frame.get(i + 1) & 0xff) << 8) >> 5 & 0x3f) << 2;
    }

    @Test
    public void okSwitchesResolutionPayloadFrameRateAndFlip() {
        DeviceHost.plugCamera("uvc");
        host.launch();
        assertTrue(host.waitForFrames(5000));
        CameraController ctrl = CameraController.getInstance();
        assertEquals(UvcStreamer.StreamFormat.MJPEG, ctrl.getCurrentFormat().getFormat());
        assertTrue(bottomLeftGreen(1280, 720) < 64);

        host.selectMenuItem("menu_othersettings_icon");
        host.runFor(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) d.findViewById(RD.id("radio_resolution_group"))).check(RD.id("radio_resolution_fhd"));
        ((RadioGroup) d.findViewById(RD.id("radio_payloadtype_group"))).check(RD.id("radio_payload_uncompress"));
        ((CheckBox) d.findViewById(RD.id("check_flip_h"))).setChecked(true);
        ((EditText) d.findViewById(RD.id("edit_framerate"))).setText("15");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the OK action, so the stream has restarted before it is checked.
        DeviceHost.idle();

        UvcStreamer s = ctrl.getStreamer();
        assertTrue(s.isStreaming());
        assertEquals(UvcStreamer.StreamFormat.UNCOMPRESSED, ctrl.getCurrentFormat().getFormat());
        assertEquals(1920, ctrl.getCurrentFormat().getWidth());
        // Half the camera's 30 fps: the divisor 2 is kept as 1.
        assertEquals(1, s.getFrameRateDivisor());
        // The preview changes size only once new frames arrive, so this waits up to 5 s of real
        // time for a 1920 x 1080 frame.
        long end = System.currentTimeMillis() + 5000;
        while (DeviceHost.previewFrame(host.glView()).capacity() != 1920 * 1080 * 2 && System.currentTimeMillis() < end) {
            host.runFor(50);
        }
        // Once flipped, the light end of the ramp is on the left.
        assertTrue(bottomLeftGreen(1920, 1080) > 192);
    }
}
