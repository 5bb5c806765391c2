/*
 * Drives MainActivity through the test host with a simulated UVC camera. It covers the preview
 * frame size, the tutorial and overlay menu, taking pictures from the menu and from the camera's
 * button, and the case with no camera. Each test plugs in a camera if it needs one, then launches.
 * finish() stops the host and empties the save folder so that the one-file checks of later tests
 * hold.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;

import telvezo.host.DeviceHost;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbError;

/** The app as the host starts it: MainActivity with the simulated camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class},
        qualifiers = "w640dp-h360dp-land-mdpi")
public class MainActivityTest {
    private final DeviceHost host = new DeviceHost();

    @After
    public void finish() {
        host.finish();
        // SAVE_ROOT_PATH is fixed when the class loads, so the tests of this class share the folder.
        File[] saved = new File(CameraController.SAVE_ROOT_PATH).listFiles();
        // listFiles returns null when the folder does not exist yet.
        for (File f : saved == null ? new File[0] : saved) f.delete();
    }

    @Test
    public void opensTheCameraAndFramesReachThePreviewAtTheStreamSize() {
        DeviceHost.plugCamera("uvc");
        host.launch();
        assertTrue(host.waitForFrames(5000));
        CameraController ctrl = CameraController.getInstance();
        ByteBuffer frame = DeviceHost.previewFrame(host.glView());
        // The preview frame uses two bytes per pixel, so at 1280 x 720 it holds 1280 * 720 * 2 =
        // 1843200 bytes.
        assertEquals(ctrl.getEncodeWidth() * ctrl.getEncodeHeight() * 2, frame.capacity());
    }

    @Test
    public void theOverlayMenuDrawsOnceTheTutorialIsDone() {
        DeviceHost.plugCamera("uvc");
        MainActivity activity = host.launch();
        host.runFor(100);
        SurfaceView tutorial = null, overlay = null;
        for (SurfaceView v : host.surfaceViews()) {
            if (v instanceof TutorialSurfaceView) tutorial = v;
            if (v instanceof TransparentMenu) overlay = v;
        }
        // The tutorial has drawn, while the overlay has not yet drawn any position dots.
        assertNotNull(DeviceHost.holderOf(tutorial).getPosted());
        assertEquals(0, dotsDrawn(overlay));
        // Two taps dismiss the tutorial: it is removed from its parent, and the overlay then draws
        // its three dots.
        tap(tutorial);
        tap(tutorial);
        host.runFor(100);
        assertEquals(null, tutorial.getParent());
        assertEquals(3, dotsDrawn(overlay));
    }

    /** The position dots the overlay drew in its last post (the legacy canvas keeps a history). */
    private static int dotsDrawn(SurfaceView overlay) {
        // The canvas is null before the overlay has posted anything, which counts as no dots.
        Canvas canvas = DeviceHost.holderOf(overlay).getPostedCanvas();
        return canvas == null ? 0 : shadowOf(canvas).getCirclePaintHistoryCount();
    }

    @Test
    public void takePictureSavesAJpegOfTheCurrentFrame() throws Exception {
        DeviceHost.plugCamera("uvc");
        host.launch();
        assertTrue(host.waitForFrames(5000));
        host.selectMenuItem("menu_take_picture");
        // Polls up to 100 times 50 ms until a toast appears, since the save ends with one.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) host.runFor(50);
        File[] saved = new File(CameraController.SAVE_ROOT_PATH).listFiles();
        assertEquals(1, saved.length);
        // The name is usbcamera, then an 8-digit and a 6-digit number joined by _, then .jpg; the
        // picture keeps the 1280-pixel stream width.
        assertTrue(saved[0].getName().matches("usbcamera\\d{8}_\\d{6}\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(1280, jpeg.getWidth());
        assertEquals(RuntimeEnvironment.getApplication().getString(RD.string("finish_takepicture")),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCamerasStillButtonTakesAPicture() throws Exception {
        DeviceHost.plugCamera("uvc");
        host.launch();
        assertTrue(host.waitForFrames(5000));
        // Setting the first scanned device's button property to still acts as a press of the
        // camera's still button.
        UsbDeviceManager.getInstance(RuntimeEnvironment.getApplication()).scanDevices().get(0)
                .setDeviceProperty("button", "still");
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) host.runFor(50);
        assertEquals(RuntimeEnvironment.getApplication().getString(RD.string("finish_takepicture")),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(CameraController.SAVE_ROOT_PATH).listFiles().length);
    }

    @Test
    public void withNoCameraTheNoDeviceMessageShows() {
        host.launch();
        host.runFor(500);
        // Without plugCamera no device is found, and the error's name shows as a toast.
        assertEquals(UsbError.NO_DEVICE_FOUND.toString(), ShadowToast.getTextOfLatestToast());
        // Camera settings need an open camera: with none the item opens nothing.
        host.selectMenuItem("menu_settings");
        host.runFor(100);
        assertEquals(null, host.getActivity().getSupportFragmentManager().findFragmentByTag("camterm"));
    }

    private void tap(SurfaceView v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 10 ms apart at (10, 10) make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
