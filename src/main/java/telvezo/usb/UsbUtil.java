package telvezo.usb;

import android.app.Activity;
import android.app.Service;

/**
 * Simple USB device utilities facade for common tasks.
 *
 */
public class UsbUtil {
    private UsbUtil() {
    }

    /**
     * Run an Activity command against a USB device.
     */
    public static int runActivityCommand(Activity activity, byte[] buffer, String filePath, byte[] params, int depth) {
        // Every command method requires a parameter block of at least 512 bytes; a null or shorter
        // array throws before any native call is made.
        if (params == null || params.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.openDeviceFromActivity(activity, buffer, filePath, params, depth);
    }

    /**
     * Run a Service command against a USB device.
     */
    public static int runServiceCommand(Service service, byte[] buffer, String filePath, byte[] params, int depth) {
        if (params == null || params.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.openDeviceFromService(service, buffer, filePath, params, depth);
    }

    /**
     * Delete or remove an Activity associated USB resource.
     */
    public static int deleteActivityData(Activity activity, byte[] buffer, String filePath, byte[] params, int depth) {
        // The path is checked before the parameter block, so a call with both missing reports the
        // path error.
        if (filePath == null) {
            throw new IllegalStateException("Can't delete data. please set id.");
        }
        if (params == null || params.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        // Despite the method name, this forwards to the native attach call with the same arguments
        // as the open path.
        return UsbJNI.attachActivityDevice(activity, buffer, filePath, params, depth);
    }

    /**
     * Delete or remove a Service associated USB resource.
     */
    public static int deleteServiceData(Service service, byte[] buffer, String filePath, byte[] params, int depth) {
        if (filePath == null) {
            throw new IllegalStateException("Can't delete data. please set id.");
        }
        if (params == null || params.length < 512) {
            throw new IllegalStateException("The byte array is short.");
        }
        return UsbJNI.attachServiceDevice(service, buffer, filePath, params, depth);
    }

    /**
     * Determine whether the provided streamer exposes an extension surface.
     */
    public static boolean isReady(UvcStreamer streamer) {
        // A null streamer counts as not ready rather than throwing, matching the other streamer
        // helpers here.
        if (streamer == null) {
            return false;
        }
        return streamer.hasFcbExtension();
    }

    /**
     * Query an Activity match result.
     */
    public static int queryActivity(Activity activity, byte[] params) {
        return UsbJNI.queryActivityDevice(activity, params);
    }

    /**
     * Verify that a given identifier matches an Activity's expectation.
     */
    public static boolean checkActivityId(Activity activity, byte[] buffer, String guid) {
        return UsbJNI.checkActivityDevice(activity, buffer, guid);
    }

    /**
     * Verify that a given identifier matches a Service's expectation.
     */
    public static boolean checkServiceId(Service service, byte[] buffer, String serial) {
        return UsbJNI.checkServiceDevice(service, buffer, serial);
    }

    /**
     * Check whether two identifiers are considered a compatible pair.
     */
    public static boolean checkPair(UsbDeviceManager manager, String primary, String secondary) {
        // No null check on the manager, so a null manager throws NullPointerException.
        return manager.isAllowed(primary, secondary);
    }

    /**
     * Set a camera position, returning true on success.
     */
    public static boolean setRegion(UvcStreamer streamer, int x, int y) {
        // Null streamer or a streamer without an extension unit both give false, so callers cannot
        // tell those apart from a rejected position.
        if (streamer == null) {
            return false;
        }
        UsbCameraControls controls = streamer.getFcbUnit();
        if (controls == null) {
            return false;
        }
        return controls.setPosition(x, y);
    }

    /**
     * Enable or disable camera exposure handling, returning true on success.
     */
    public static boolean setExposureMode(UvcStreamer streamer, boolean enabled) {
        if (streamer == null) {
            return false;
        }
        UsbCameraControls controls = streamer.getFcbUnit();
        if (controls == null) {
            return false;
        }
        return controls.setAutoExposure(enabled);
    }

    /**
     * Enable or disable camera white balance, returning true on success.
     */
    public static boolean setWhiteBalanceMode(UvcStreamer streamer, boolean enabled) {
        if (streamer == null) {
            return false;
        }
        UsbCameraControls controls = streamer.getFcbUnit();
        if (controls == null) {
            return false;
        }
        return controls.setAutoWhiteBalance(enabled);
    }

    /**
     * Enable or disable the USB device handle.
     */
    public static void setEnabled(UsbDeviceHandle handle, boolean enabled) {
        // Handle setters silently do nothing on null; no error is reported to the caller.
        if (handle == null) {
            return;
        }
        handle.setEnabled(enabled);
    }

    /**
     * Attach a USB device handle to a Service using provided identifiers.
     */
    public static void attachToService(UsbDeviceHandle handle, byte[] buffer, String serial, Service service) {
        // Only the handle and service are checked; a null buffer or serial is passed through
        // unchanged.
        if (handle == null || service == null) {
            return;
        }
        handle.configure(buffer, serial, service);
    }

    /**
     * Apply a white balance level change to the streamer.
     */
    public static void setLevel(UvcStreamer streamer, int value) {
        if (streamer == null) {
            return;
        }
        streamer.setWhiteBalance(value);
    }

    /**
     * Select a USB interface on the handle.
     */
    public static void setIndex(UsbDeviceHandle handle, int value) {
        if (handle == null) {
            return;
        }
        handle.selectInterface(value);
    }

    /**
     * Apply a saturation value to the streamer.
     */
    public static void setMode(UvcStreamer streamer, int value) {
        if (streamer == null) {
            return;
        }
        streamer.setSaturation(value);
    }

    /**
     * Apply a batch of custom values to the streamer.
     */
    public static void setValues(UvcStreamer streamer, int[] values) {
        if (streamer == null) {
            return;
        }
        streamer.setNativeValues(values);
    }
}
