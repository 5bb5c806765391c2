/*
 * Drives ThermalCamera against the simulated thermal camera and checks the text labels it draws
 * and the size of the images it returns. The TextRecorder shadow intercepts every Canvas.drawText,
 * so the labels drawn during one process call can be read back. attach plugs the simulated camera
 * in, opens it, and hands ThermalCamera the device, its first stream and a video mode chosen from
 * that stream's native modes. The tests then check labels across unit and emissivity changes, a
 * palette set before attach, and three-times magnification of a camera with another product id.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import telvezo.owlift.OwliftUtils;
import telvezo.usb.SimulatedCamera;
import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UvcStreamer;

/**
 * The simulated thermal camera (stubs/native/owliftusb400.c), frame 0: coldest 20.00 C at (0, 0),
 * the warm spot's 36.00 C peak at (240, 128), 21.50 C at the centre (160, 128); frames 60-63
 * hold a saturated (over-range) object.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ThermalCameraTest.TextRecorder.class)
public class ThermalCameraTest {
    /** Records the text drawn on any Canvas, then draws it. */
    @Implements(value = Canvas.class, callNativeMethodsByDefault = true)
    public static class TextRecorder extends ShadowNativeCanvas {
        /**
         * Static because Robolectric creates one shadow per Canvas; every canvas appends here, and
         * labels() clears it before each frame.
         */
        static final List<String> texts = new ArrayList<String>();
        @RealObject Canvas real;

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            // The @Direct reflector calls the real Canvas.drawText, not this shadow again, so the
            // text is still drawn without recursing.
            Reflector.reflector(Drawer.class, real).drawText(text, x, y, paint);
        }

        @ForType(Canvas.class)
        interface Drawer {
            @Direct
            void drawText(String text, float x, float y, Paint paint);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private UsbDeviceManager manager;
    private UvcStreamer stream;
    private final ThermalCamera thermal = new ThermalCamera();

    private ThermalCamera attach(int productId) throws Exception {
        // The product id picks the kind of thermal camera; the last argument is passed as false
        // for every test here.
        SimulatedCamera.plugIn(SimulatedCamera.VID_THERMAL, productId, false);
        manager = UsbDeviceManager.getInstance(app);
        // The chooser always takes the first device in the list, which is the one camera just
        // plugged in.
        UsbDeviceHandle device = manager.openDevice(app, 1000, list -> list.get(0));
        stream = (UvcStreamer) device.getStreams().get(0);
        thermal.attach(device);
        thermal.setStreamer(stream);
        // The mode is chosen from the stream's native modes, so the frame size checked by the
        // tests follows from that mode.
        thermal.setVideoMode(ThermalCamera.selectVideoMode(stream.listNativeModes()));
        return thermal;
    }

    /** The labels (hottest, coldest, centre) drawn on one frame. */
    private static List<String> labels(ThermalCamera thermal) {
        TextRecorder.texts.clear();
        // Two bytes per pixel: 320 x 256 x 2 = 163840 bytes in, and the returned image must be the
        // same length.
        byte[] image = thermal.process(new byte[320 * 256 * 2], 320, 256, 320, 256);
        assertEquals(320 * 256 * 2, image.length);
        // Copied so that the next labels() call clearing the shared list does not change the list
        // returned here.
        return new ArrayList<String>(TextRecorder.texts);
    }

    @After
    public void release() {
        // Null checks keep cleanup from throwing when attach failed before the stream or manager
        // was set.
        if (stream != null)
            stream.stopStreaming();
        if (manager != null)
            manager.release();
    }

    @Test
    public void labelsHottestColdestAndCentreInTheChosenUnitAndEmissivity() throws Exception {
        ThermalCamera thermal = attach(SimulatedCamera.PID_THERMAL);
        assertEquals(320, thermal.getFrameSize().x);
        assertEquals(256, thermal.getFrameSize().y);
        thermal.setShow(ThermalCamera.SHOW_MAX, true);
        thermal.setShow(ThermalCamera.SHOW_MIN, true);
        thermal.setShow(ThermalCamera.SHOW_CENTER, true);
        thermal.setMarkPosition(160, 128);

        thermal.setGamma(1.0);
        // Celsius labels round to whole degrees: 36.00 gives 36, 20.00 gives 20 and 21.50 rounds
        // up to 22.
        assertEquals(Arrays.asList(" 36\u00b0C", " 20\u00b0C", " 22\u00b0C"), labels(thermal));
        thermal.setUnit(ThermalCamera.UNIT_FAHRENHEIT);
        // Fahrenheit is C x 9/5 + 32: 36 gives 96.8, shown as 97; 20 gives 68; 21.5 gives 70.7,
        // shown as 71.
        assertEquals(Arrays.asList(" 97F", " 68F", " 71F"), labels(thermal));
        // emissivity 0.8 reads 1.057 times the kelvin: 326.6, 309.7, 310.8 K
        thermal.setGamma(0.8);
        thermal.setUnit(ThermalCamera.UNIT_KELVIN);
        assertEquals(Arrays.asList("327K", "310K", "311K"), labels(thermal));

        // a saturated object in frames 60-63, above the measurable range at emissivity 0.95
        for (int frame = 0; frame < 60; frame++)
            thermal.finishDecoder();
        thermal.setGamma(0.95);
        thermal.setUnit(ThermalCamera.UNIT_CELSIUS);
        // Only the hottest label is checked: it shows the top of the measurable range with a ">"
        // prefix.
        assertEquals(">382C", labels(thermal).get(0));
    }

    @Test
    public void aPaletteChosenBeforeAttachIsKept() throws Exception {
        // Set on the bare ThermalCamera, before attach has given it any device or stream.
        thermal.setDecodeType(OwliftUtils.DecodeType.OWDECODETYPE_RAINBOW_16);
        attach(SimulatedCamera.PID_THERMAL);
        assertEquals(OwliftUtils.DecodeType.OWDECODETYPE_RAINBOW_16, thermal.getDecodeType());
    }

    @Test
    public void otherThermalCamerasAreMagnifiedThreeTimes() throws Exception {
        // A thermal product id other than PID_THERMAL, which the test expects to give a 960 x 768
        // frame.
        ThermalCamera thermal = attach(0x4008);
        assertEquals(960, thermal.getFrameSize().x);
        assertEquals(768, thermal.getFrameSize().y);
        // a 320 x 256 image, black above row 200 and white below
        byte[] image = new byte[320 * 256 * 2];
        // Row 200 starts at byte 200 x 320 x 2 = 128000; every byte from there to the end is 0xff.
        Arrays.fill(image, 200 * 320 * 2, image.length, (byte) 0xff);
        byte[] big = thermal.process(image, 320, 256, 960, 768);
        // row 700 of 768 shows source row 232
        int at = (700 * 960 + 10) * 2;
        // The pixel at column 10 is read as a little-endian 16-bit value; 0xffff means it came
        // from the white part below source row 200.
        assertEquals(0xffff, (big[at] & 0xff) | (big[at + 1] & 0xff) << 8);
    }
}
