/*
 * Runs the whole app on the simulated thermal camera through DeviceHost and checks what the live
 * preview draws. The FrameTexts shadow splits the text drawn off the main thread into frames, each
 * starting at a drawBitmap, and publishes the last finished frame's texts. nextFrame waits for a
 * full frame begun after the call, skipping frames with the over-range object, so each assertion
 * sees the settings changed just before it. The tests check the labels and a long press that moves
 * the marked point, then drive the palette, unit, date, range and marker dialogs and compare
 * preview pixels and labels.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNativeCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import telvezo.host.DeviceHost;

/**
 * The thermal camera in the app, started as the host starts it. The simulated camera
 * (stubs/native/owliftusb400.c) shows 20.00 C at (0, 0), 21.50 C at the centre and a warm spot
 * of 36.00 C; at the default emissivity 0.95 the labels read 24, 25 and 40 C.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-mdpi", shadows = {DeviceHost.HostSurfaceView.class,
        DeviceHost.HostGLSurfaceView.class, ThermalPreviewTest.FrameTexts.class})
public class ThermalPreviewTest {
    /** Groups the text drawn off the UI thread by frame: each thermal frame starts with drawBitmap. */
    @Implements(value = Canvas.class, callNativeMethodsByDefault = true)
    public static class FrameTexts extends ShadowNativeCanvas {
        /**
         * Counts frames started off the main thread; nextFrame reads it to know when a later frame
         * has finished.
         */
        static final AtomicInteger frames = new AtomicInteger();
        /**
         * Volatile because it is written on the drawing thread and read on the test thread; it
         * holds the texts of the last finished frame.
         */
        static volatile List<String> last = Collections.emptyList();
        /**
         * Only touched off the main looper, by the thread drawing the frames.
         */
        private static List<String> drawing = new ArrayList<String>();
        @RealObject Canvas real;

        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // Bitmaps drawn on the main thread, such as the UI's own, do not start a thermal
            // frame.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // A new frame starting means the previous one is complete, so its texts are
                // published and a fresh list begins.
                last = drawing;
                drawing = new ArrayList<String>();
                frames.incrementAndGet();
            }
            Reflector.reflector(Drawer.class, real).drawBitmap(bitmap, src, dst, paint);
        }

        @Implementation
        protected void drawText(String text, float x, float y, Paint paint) {
            // Main-thread text is drawn but not recorded, so UI labels never mix into a frame's
            // texts.
            if (Looper.myLooper() != Looper.getMainLooper()) drawing.add(text);
            Reflector.reflector(Drawer.class, real).drawText(text, x, y, paint);
        }

        @ForType(Canvas.class)
        interface Drawer {
            @Direct
            void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint);

            @Direct
            void drawText(String text, float x, float y, Paint paint);
        }
    }

    private final DeviceHost host = new DeviceHost();
    private ThermalCamera thermal;

    @Before
    public void start() {
        // The camera kind must be plugged in before launch so the app finds it when it starts.
        DeviceHost.plugCamera("thermal");
        host.launch();
        assertTrue(host.waitForFrames(5000));
        // Fetched only after frames arrive, once the controller has set up the thermal camera.
        thermal = CameraController.getInstance().getThermalCamera();
    }

    @After
    public void stop() {
        host.finish();
        // Clears the controller singleton so the next test builds a fresh one with its own camera.
        ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
    }

    /**
     * The texts of the next frame begun after now, passing over frames with the over-range object: its
     * limit (">382C"), or at emissivity 1.00 a reading just under it (656K).
     */
    private List<String> nextFrame() {
        List<String> texts;
        do {
            // Texts are published only when the following frame starts, so the count must rise by
            // two: one for a frame begun after now and one to close it.
            int n = FrameTexts.frames.get();
            // At most 250 steps of 20, after which the assertion below fails instead of waiting
            // forever.
            for (int i = 0; i < 250 && FrameTexts.frames.get() < n + 2; i++) host.runFor(20);
            assertTrue("frames", FrameTexts.frames.get() >= n + 2);
            texts = FrameTexts.last;
        } while (!texts.isEmpty() && (texts.get(0).startsWith(">") || texts.get(0).startsWith("65")));
        return texts;
    }

    /** RGB565 pixel of the preview; (300, 240) is background, away from labels and the warm spot. */
    private int pixel() {
        ByteBuffer frame = DeviceHost.previewFrame(host.glView());
        // Row 240, column 300 of a 320-wide RGB565 frame, two bytes per pixel, read little-endian
        // below.
        int at = (240 * 320 + 300) * 2;
        return (frame.get(at) & 0xff) | (frame.get(at + 1) & 0xff) << 8;
    }

    private Dialog open(String menuItem) {
        host.selectMenuItem(menuItem);
        // Gives the menu action time to build and show its dialog before the latest dialog is
        // taken.
        host.runFor(100);
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's OK handler apply the settings before the test waits for a frame.
        host.runFor(50);
    }

    @Test
    public void previewShowsHottestColdestAndMarkedPointAndALongPressMarksThePoint() {
        assertTrue(MainActivity.isOwlift());
        Menu menu = new RoboMenu(host.getActivity());
        host.getActivity().onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(RD.id("menu_owliftsettings_icon")).isVisible());
        assertTrue(menu.findItem(RD.id("menu_owlift_marker_settings")).isVisible());
        // At emissivity 0.95 the labels, hottest, coldest and marked centre, read 40, 24 and 25 C.
        assertEquals(Arrays.asList(" 40\u00b0C", " 24\u00b0C", " 25\u00b0C"), nextFrame());

        // a long press on the image's top left corner marks the coldest point
        float x = (host.glView().getWidth() - host.glView().getHeight() * 320 / 256) / 2f;
        SurfaceView overlay = null;
        // The touch goes to the TransparentMenu surface, the overlay that takes touches above the
        // preview.
        for (SurfaceView v : host.surfaceViews()) if (v instanceof TransparentMenu) overlay = v;
        long down = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 0, 0));
        // One second passes on the main looper between down and up, so the touch counts as a long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 0, 0));
        // The marked label now matches the coldest one, 24 C, since the mark sits on the coldest
        // corner.
        assertEquals(Arrays.asList(" 40\u00b0C", " 24\u00b0C", " 24\u00b0C"), nextFrame());
    }

    @Test
    public void thermalAndMarkerSettingsChangeTheNextFrame() {
        // Taken before any setting changes, as the baseline the palette change must alter.
        int before = pixel();
        Dialog settings = open("menu_owliftsettings");
        ((RadioGroup) settings.findViewById(RD.id("radioGroup_colorType"))).check(RD.id("radio_colorType_rainbow"));
        ok(settings);
        // Waits for a frame drawn with the new palette before reading the pixel.
        nextFrame();
        assertNotEquals(before, pixel());

        before = pixel();
        settings = open("menu_owliftsettings_icon");
        ((RadioGroup) settings.findViewById(RD.id("radioGroup_tempUnit"))).check(RD.id("radio_tempUnit_kelvin"));
        ((CompoundButton) settings.findViewById(RD.id("switch_display_date"))).setChecked(true);
        // min above max: the range stays one step wide
        ((SeekBar) settings.findViewById(RD.id("seekBar_input_min"))).setProgress(7000);
        ((SeekBar) settings.findViewById(RD.id("seekBar_input_max"))).setProgress(1000);
        // The range still ends up one step wide: min is DEFAULT_MAX_TEMP - 1 and max is
        // DEFAULT_MAX_TEMP.
        ok(settings);
        List<String> texts = nextFrame();
        // Kelvin is C + 273.15 rounded: 40 gives 313, 24 gives 297, 25 gives 298.
        assertEquals(Arrays.asList("313K", "297K", "298K"), texts.subList(0, 3));
        // Five texts: the three labels, the date at index 3 and one more text after it.
        assertEquals(5, texts.size());
        // The date is drawn as two digits, two digits and four digits separated by slashes.
        assertTrue(texts.get(3), texts.get(3).matches("\\d\\d/\\d\\d/\\d{4}"));
        assertEquals(ThermalCamera.DEFAULT_MAX_TEMP - 1, thermal.getRangeMin());
        assertEquals(ThermalCamera.DEFAULT_MAX_TEMP, thermal.getRangeMax());
        // The narrowed range must change the colour of the same background pixel.
        assertNotEquals(before, pixel());

        Dialog marker = open("menu_owlift_marker_settings");
        ((NumberPicker) marker.findViewById(RD.id("numberPicker_integer"))).setValue(1);
        ((NumberPicker) marker.findViewById(RD.id("numberPicker_one"))).setValue(0);
        ((NumberPicker) marker.findViewById(RD.id("numberPicker_two"))).setValue(0);
        // The pickers spell 1.00, so the labels become the simulated temperatures in kelvin: 36.00
        // C is 309.15 K, 20.00 C is 293.15 K and 21.50 C is 294.65 K, shown as 309, 293 and 295.
        ok(marker);
        assertEquals(Arrays.asList("309K", "293K", "295K"), nextFrame().subList(0, 3));
    }
}
