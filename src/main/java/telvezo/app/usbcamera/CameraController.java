package telvezo.app.usbcamera;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * The app's centre: one instance holds the camera, its stream and recorder, and the host screen.
 */
public class CameraController {
    static final String TAG = "USBCamera";

    /** Where stills and videos are saved: external storage DCIM/usbcamera. */
    public static final String SAVE_ROOT_PATH =
            new File(Environment.getExternalStorageDirectory(), "DCIM/usbcamera").getPath();

    /** Vendor and product id of the thermal camera. */
    static final int OWLIFT_VENDOR_ID = 0x09cb;
    static final int OWLIFT_PRODUCT_ID = 0x4007;

    private static CameraController instance;
    // True while the opened camera is the thermal camera.
    private static volatile boolean owliftDevice;

    private CameraController() {
    }

    public static synchronized CameraController getInstance() {
        if (instance == null) instance = new CameraController();
        return instance;
    }

    static boolean log(String msg) {
        Log.i(TAG, String.valueOf(msg));
        return true;
    }

    static boolean logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
        return true;
    }

    static boolean logError(String msg, Throwable e) {
        Log.e(TAG, String.valueOf(msg), e);
        return true;
    }

    /** True while the opened camera is the thermal camera (VID 0x09cb / PID 0x4007). */
    static boolean isOwliftBuild() {
        return owliftDevice;
    }

    /** This app is not the Cellwatch build. */
    static boolean isCellwatchBuild() {
        return false;
    }
}
