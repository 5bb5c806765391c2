package telvezo.app.usbcamera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import telvezo.app.usbcamera.dialog.CameraControlDialog;
import telvezo.app.usbcamera.rtsp.UsbRtspStreamer;
import telvezo.owlift.OwliftUtils;
import telvezo.usb.AudioRecorder;
import telvezo.usb.MediaType;
import telvezo.usb.UsbAudioStream;
import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;
import telvezo.usb.UsbRecorder;
import telvezo.usb.UsbStream;
import telvezo.usb.UvcStreamer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's centre: one instance holds the camera, its stream and recorder, and the host screen.
 * It opens the camera through {@link UsbDeviceManager}, streams through {@link CameraRecorder}
 * (or {@link MjpegRecorder} where the stream has MJPEG stills) and hands the frames to the host.
 */
public class CameraController {
    static final String TAG = "USBCamera";

    /**
     * Both SAVE_ROOT_PATH and the relative paths given to saveMediaFile resolve against this root,
     * so "DCIM/usbcamera" there is the same folder as SAVE_ROOT_PATH.
     */
    private static final File STORAGE_ROOT = Environment.getExternalStorageDirectory();
    /** Where stills and videos are saved: external storage DCIM/usbcamera. */
    public static final String SAVE_ROOT_PATH = new File(STORAGE_ROOT, "DCIM/usbcamera").getPath();

    /** Vendor and product id of the thermal camera. */
    static final int OWLIFT_VENDOR_ID = 0x09cb;
    static final int OWLIFT_PRODUCT_ID = 0x4007;

    private static final String CHANNEL_ID = "usbcamera";
    // Stream geometry chosen by default: HD, MJPEG where the camera has it.
    private static final int HD_WIDTH = 1280;
    private static final int HD_HEIGHT = 720;
    private static final int FHD_WIDTH = 1920;
    private static final int FHD_HEIGHT = 1080;
    private static final int FRAME_RATE = 30;
    // Microphone sound for recordings: 44.1 kHz stereo, 16 bit (AudioRecorder's channel and format codes).
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int PCM_16BIT = 2;
    /** The camera whose MJPEG stream moves pan and tilt only while zoomed (as CameraRecorder's special case). */
    static final int SPECIAL_VENDOR_ID = 7263;
    static final int SPECIAL_PRODUCT_ID = 16;

    /**
     * One controller serves the activity and the service; getInstance creates it lazily under the
     * class lock.
     */
    private static CameraController instance;
    // True while the opened camera is the thermal camera.
    private static volatile boolean owliftDevice;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final FpsCounter fpsCounter = new FpsCounter();
    /**
     * A one-element array, so the recorder is handed a holder it can update rather than a copy of
     * an int.
     */
    private final int[] startCounter = new int[1];
    private CameraCallbacks host;
    private Context context;
    private UsbDeviceManager manager;
    private UsbDeviceHandle device;
    private UvcStreamer streamer;
    private CameraRecorder recorder;
    // The MP4 recording and its sound source: the camera's USB microphone, else the device's.
    private UsbRecorder mp4Recorder;
    private AudioRecorder audioRecorder;
    private File recordFile;
    // The RTSP live stream of the preview frames; they are fed only while rtspStreaming.
    private final UsbRtspStreamer rtspStreamer = new UsbRtspStreamer();
    private volatile boolean rtspStreaming;
    private UvcStreamer.VideoMode currentFormat;
    private int frameCount;
    private volatile boolean pictureInProgress;
    private volatile boolean pictureSaved;
    private volatile boolean recording;
    private volatile boolean menuHidden = true;
    /**
     * Guarded by this object's monitor: set by open(), cleared in openCamera's finally. While it
     * is set, a second open() and restartStream() both return at once.
     */
    private boolean opening;
    // The thermal camera's renderer, and the palette and marked point it is given at each start.
    private final ThermalCamera thermal = new ThermalCamera();
    private OwliftUtils.DecodeType decodeType = OwliftUtils.DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
    private int markX = -1, markY = -1;
    // The camera-control values set in the controls dialog, applied again whenever a camera opens.
    private final CameraControlDialog.ValueStore controlValues = new CameraControlDialog.ValueStore();
    // Other settings: the stream's resolution, payload, flip and frame rate.
    private boolean fullHd;
    private boolean mjpegPayload = true;
    private boolean flipHorizontal, flipVertical;
    private int frameRate = FRAME_RATE;

    private CameraController() {
        // The thermal preview shows the hottest, coldest and marked point's temperatures.
        thermal.setShow(ThermalCamera.SHOW_MAX, true);
        thermal.setShow(ThermalCamera.SHOW_MIN, true);
        thermal.setShow(ThermalCamera.SHOW_CENTER, true);
    }

    public static synchronized CameraController getInstance() {
        // The method is synchronized, so two threads never create two controllers.
        if (instance == null) instance = new CameraController();
        return instance;
    }

    static boolean log(String msg) {
        // String.valueOf logs a null message as "null", so a throwable without a message can still
        // be logged.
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
    static boolean isOwliftCamera() {
        return owliftDevice;
    }

    /** This app is not the Cellwatch build. */
    static boolean isCellwatchBuild() {
        return false;
    }

    // ── host ─────────────────────────────────────────────────────────────────

    /** The screen that shows the camera; null while there is none. */
    void setHost(CameraCallbacks host) {
        // A null host leaves the last context in place, so showMessage can still fall back to a
        // Toast.
        this.host = host;
        if (host != null) setContext(host.getContext());
    }

    /** The application context, for a caller that has no host (MainService). */
    void setContext(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold an
        // Activity. A null context throws here.
        this.context = context.getApplicationContext();
    }

    void setMenuHidden(boolean hidden) {
        menuHidden = hidden;
    }

    /** The overlay menu draws only while the options menu is not shown. */
    boolean isMenuHidden() {
        return menuHidden;
    }

    /** Shows a message on the UI thread; callable from any thread. */
    public void showMessage(final String text, final int duration) {
        // The host is read when the post runs, not when it is queued, so a host cleared in between
        // is not used.
        uiHandler.post(() -> {
            if (host != null) {
                host.showMessage(text, duration);
            } else if (context != null) {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    private void showMessage(int stringResId) {
        // With no context yet, the message is dropped.
        if (context != null) showMessage(context.getString(stringResId), Toast.LENGTH_SHORT);
    }

    /** Stops streaming after a stream error and shows its message (0: none). */
    void handleResult(final int stringResId) {
        // Called on a stream thread, which close() joins: the stop runs on the UI thread.
        uiHandler.post(() -> {
            close();
            if (stringResId != 0) showMessage(stringResId);
            // Refreshes the host's menu after the close.
            notifyReady();
        });
    }

    /** A still capture failed. */
    void reportError(Throwable t) {
        logError(t.getMessage(), t);
        showMessage(RD.string("fail_takepicture"));
    }

    Notification buildNotification() {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Creating a channel again with the same id is allowed, so each call can do it.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(RD.string("notify_recording_title")), NotificationManager.IMPORTANCE_LOW));
        Intent intent = new Intent(context, MainActivity.class);
        // Android 12 and later require a mutability flag on a PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(RD.drawable("ic_launcher"))
                .setContentTitle(context.getString(RD.string("notify_recording_title")))
                .setContentText(context.getString(RD.string("notify_recording_msg")))
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    // ── camera ───────────────────────────────────────────────────────────────

    /** Opens the attached camera and starts the preview stream, on a worker thread. */
    synchronized void open() {
        // Repeated attach events, or onCreate followed by an attach, start only one open. An open
        // camera is left as it is.
        if (opening || recorder != null) return;
        opening = true;
        new Thread(this::openCamera, "CameraOpen").start();
    }

    private void openCamera() {
        try {
            // close() clears manager. The check below compares against m to find out whether a
            // close ran during the blocking open; if it did, the device is not started.
            UsbDeviceManager m = UsbDeviceManager.getInstance(context);
            synchronized (this) {
                manager = m;
            }
            // Blocks until the user grants access, so this must not run on the UI thread.
            UsbDeviceHandle d = m.openDevice(host.getContextWrapper(), 0L, list -> {
                List<UsbDeviceHandle> cams = list.filterByType(MediaType.VIDEO);
                return cams.isEmpty() ? null : cams.get(0);
            });
            // The check and the start share one lock, so close() cannot run between them.
            synchronized (this) {
                if (manager != m) return;
                startStream(d);
            }
            uiHandler.post(() -> {
                if (host != null) host.onConnected();
            });
        } catch (UsbException e) {
            logError(e.getMessage(), e);
            close();
            // A missing or unselected device is shown as a toast. Any other failure goes to the
            // host's onError.
            if (e.getErrorCode() == UsbError.NO_DEVICE_FOUND
                    || e.getErrorCode() == UsbError.NO_DEVICE_SELECTED) {
                showMessage(e.getMessage(), Toast.LENGTH_LONG);
            } else {
                uiHandler.post(() -> {
                    if (host != null) host.onError(e);
                });
            }
        } finally {
            // Cleared on every path, including the early return and a failure, so a later attach
            // can retry.
            synchronized (this) {
                opening = false;
            }
        }
    }

    private void startStream(UsbDeviceHandle d) throws UsbException {
        // Runs with the monitor held, from openCamera or restartStream. owliftDevice must be set
        // before the mode choice and getPreviewWidth below, which both depend on it.
        device = d;
        owliftDevice = d.getVendorId() == OWLIFT_VENDOR_ID && d.getProductId() == OWLIFT_PRODUCT_ID;
        // The first UVC stream of the device is the one used.
        for (UsbStream s : d.getStreams()) {
            if (s instanceof UvcStreamer) {
                streamer = (UvcStreamer) s;
                break;
            }
        }
        if (streamer == null) throw new UsbException(UsbError.NO_DEVICE_FOUND);
        // The instance is not kept. The call is made for what the constructor does with the stored
        // control values on the new stream.
        new CameraControlDialog(host, streamer, controlValues);
        currentFormat = owliftDevice ? attachThermal(d) : chooseFormat(streamer.listNativeModes());
        // MjpegRecorder is used only when the chosen mode is MJPEG and the stream also has MJPEG
        // stills. Every other case gets CameraRecorder.
        if (currentFormat.getFormat() == UvcStreamer.StreamFormat.MJPEG
                && streamer.hasStillCapability(UvcStreamer.StreamFormat.MJPEG)) {
            recorder = new MjpegRecorder(d, streamer);
        } else {
            recorder = new CameraRecorder(d, streamer);
        }
        // Read after currentFormat and owliftDevice are set. They are copied to finals because the
        // post runs later, on the UI thread.
        final int w = getPreviewWidth(), h = getPreviewHeight();
        uiHandler.post(() -> {
            if (host != null) host.setPreviewRect(0, 0, w, h);
        });
        // The stream may restart at a smaller size than before; zero takes the mode's size.
        streamer.setMinimumCaptureSize(0, 0);
        streamer.setHorizontalFlip(flipHorizontal);
        streamer.setVerticalFlip(flipVertical);
        // The divisor stays 1 here. getFrameRateDivisor is what gives the reduced rate.
        streamer.setFrameRateDivisor(1);
        recorder.startRecording(0, startCounter, false);
        // The still set-up needs the stream's mode, so it follows the start.
        recorder.configureStream(currentFormat.getFormat());
    }

    /** The mode of the chosen size and payload, else another of that size; else the camera's first mode. */
    private UvcStreamer.VideoMode chooseFormat(List<UvcStreamer.VideoMode> modes) throws UsbException {
        // Example with fullHd false and MJPEG chosen: from [YUY2 1280x720, MJPEG 1280x720] this
        // returns the MJPEG mode. With only YUY2 1280x720, it returns that mode. With no 1280x720
        // mode, it returns the first mode in the list.
        UvcStreamer.StreamFormat payload = mjpegPayload ? UvcStreamer.StreamFormat.MJPEG
                : UvcStreamer.StreamFormat.UNCOMPRESSED;
        UvcStreamer.VideoMode hd = null;
        for (UvcStreamer.VideoMode m : modes) {
            if (m.getWidth() == (fullHd ? FHD_WIDTH : HD_WIDTH) && m.getHeight() == (fullHd ? FHD_HEIGHT : HD_HEIGHT)) {
                if (m.getFormat() == payload) return m;
                if (hd == null) hd = m;
            }
        }
        if (hd != null) return hd;
        // The loop does nothing on an empty list, so this check after it is what rejects a camera
        // with no modes.
        if (modes.isEmpty()) throw new UsbException(UsbError.UNSUPPORTED_DEVICE);
        return modes.get(0);
    }

    /**
     * Attaches the thermal renderer to the camera in its thermal mode. The stream asks for that
     * mode in the thermal library's own pixel format, so the library colours the frames.
     */
    private UvcStreamer.VideoMode attachThermal(UsbDeviceHandle d) throws UsbException {
        // A thermal camera without a usable thermal mode is rejected as unsupported.
        UvcStreamer.VideoMode m = ThermalCamera.selectVideoMode(streamer.listNativeModes());
        if (m == null) throw new UsbException(UsbError.UNSUPPORTED_DEVICE);
        thermal.attach(d);
        thermal.setStreamer(streamer);
        thermal.setVideoMode(m);
        // The renderer keeps the camera's own mode m. Only the copy returned for the stream asks
        // for USER_UE.
        return new UvcStreamer.VideoMode(m.getFormat(), UvcStreamer.StreamPixelFormat.USER_UE,
                m.getWidth(), m.getHeight(), m.getFrameInterval());
    }

    /** The thermal renderer, whose settings the thermal dialogs show and change. */
    ThermalCamera getThermalCamera() {
        return thermal;
    }

    /** The thermal palette and gain type; kept for the next start. */
    void setDecodeType(OwliftUtils.DecodeType type) {
        // Also kept in decodeType, so restoreMarkAndColor can apply it again after a restart.
        decodeType = type;
        thermal.setDecodeType(type);
    }

    OwliftUtils.DecodeType getDecodeType() {
        return decodeType;
    }

    /** The thermal image point (sensor pixels) whose temperature is shown. */
    void setMarkPosition(int x, int y) {
        // A negative markX means no point has been chosen yet; restoreMarkAndColor then uses the
        // centre.
        markX = x;
        markY = y;
        thermal.setMarkPosition(x, y);
    }

    /** Restarts the open camera's stream with the other settings' format values. */
    synchronized void restartStream() {
        // Returns while an open is running or when no camera is open. In that case the settings
        // just wait for the next open.
        if (opening || device == null) return;
        // Recording and RTSP run at the old size: both stop, as on close.
        stopRecording();
        stopRtsp();
        // Released here so that startStream builds a fresh recorder for the new mode.
        if (recorder != null) recorder.release();
        recorder = null;
        try {
            startStream(device);
        } catch (UsbException e) {
            logError(e.getMessage(), e);
            close();
            if (host != null) host.onError(e);
        }
    }

    /** Stores the other settings; an open camera's stream restarts with them. */
    void applyOtherSettings(boolean fullHd, boolean mjpeg, boolean flipH, boolean flipV, int frameRate) {
        // Stored even with no camera open; restartStream then returns and the next open uses them.
        this.fullHd = fullHd;
        mjpegPayload = mjpeg;
        flipHorizontal = flipH;
        flipVertical = flipV;
        // The rate divides 10000000 (CameraRecorder): a rate below 1 keeps the last one.
        if (frameRate > 0) this.frameRate = frameRate;
        // Example: an empty frame-rate field reaches this as 0, so the rate stays at the previous
        // value, 30 by default.
        restartStream();
    }

    boolean isFullHdSelected() {
        return fullHd;
    }

    boolean isMjpegSelected() {
        return mjpegPayload;
    }

    /** The open camera's stream, or null. */
    synchronized UvcStreamer getStreamer() {
        // Read under the same monitor that startStream and close write under.
        return streamer;
    }

    CameraControlDialog.ValueStore getControlValues() {
        return controlValues;
    }

    // ── camera-control dialog ────────────────────────────────────────────────

    /** True when the open camera has the pan/tilt control. */
    public boolean hasPanTilt() {
        UvcStreamer s = getStreamer();
        return s != null && s.getInputTerminal().findControl(UvcStreamer.CameraTerminalControl.PAN_TILT_ABSOLUTE) != null;
    }

    /** True for the 7263/16 camera streaming MJPEG, which pans and tilts only while zoomed in. */
    public boolean isSpecialMjpegCamera() {
        // Copied to a local so that a concurrent close cannot clear it between the null check and
        // the id reads.
        UsbDeviceHandle d = device;
        return d != null && d.getVendorId() == SPECIAL_VENDOR_ID && d.getProductId() == SPECIAL_PRODUCT_ID
                && currentFormat != null && currentFormat.getFormat() == UvcStreamer.StreamFormat.MJPEG;
    }

    /** The zoom value last read from or written to the camera; 0 without a zoom control. */
    public long getZoomValue() {
        UvcStreamer s = getStreamer();
        UvcStreamer.UnitControl zoom = s == null ? null
                : s.getInputTerminal().findControl(UvcStreamer.CameraTerminalControl.ZOOM_ABSOLUTE);
        return zoom == null ? 0L : zoom.getCurrentValue();
    }

    /** Stops the stream and releases the camera. */
    synchronized void close() {
        // Recording and RTSP stop before the recorder is released, because both take their frames
        // from this stream. The manager is released last.
        stopRecording();
        stopRtsp();
        if (recorder != null) recorder.release();
        thermal.detach();
        if (manager != null) manager.release();
        recorder = null;
        streamer = null;
        device = null;
        manager = null;
        // currentFormat is not cleared, so the last mode and the stored settings remain for the
        // next open.
        owliftDevice = false;
        // Cleared so that a capture left unfinished by the old camera does not block stills on the
        // next one.
        pictureInProgress = false;
    }

    // ── stream values read by CameraRecorder ─────────────────────────────────

    UvcStreamer.VideoMode getCurrentFormat() {
        return currentFormat;
    }

    void setCurrentFormat(UvcStreamer.VideoMode format) {
        currentFormat = format;
    }

    /** The mode of the current format and size whose frame interval is nearest the target. */
    UvcStreamer.VideoMode selectBestFormat(List<UvcStreamer.VideoMode> modes, int targetInterval100ns) {
        // Only modes with the current payload and size compete. Ties keep the earlier mode because
        // the comparison is strict. Returns null when no mode matches. Example: target 333333 (30
        // fps) against 333333 and 666666 picks 333333.
        UvcStreamer.VideoMode best = null;
        for (UvcStreamer.VideoMode m : modes) {
            if (m.getFormat() != currentFormat.getFormat() || m.getWidth() != currentFormat.getWidth()
                    || m.getHeight() != currentFormat.getHeight()) continue;
            if (best == null || Math.abs(m.getFrameInterval() - targetInterval100ns)
                    < Math.abs(best.getFrameInterval() - targetInterval100ns)) best = m;
        }
        return best;
    }

    int getFrameRate() {
        return frameRate;
    }

    int getFormatWidth() {
        return currentFormat.getWidth();
    }

    int getFormatHeight() {
        return currentFormat.getHeight();
    }

    int getEncodeWidth() {
        return currentFormat.getWidth();
    }

    int getEncodeHeight() {
        return currentFormat.getHeight();
    }

    /** The image size: the thermal sensor's size comes without the thermal mode's status rows. */
    int getPreviewWidth() {
        return owliftDevice ? thermal.getFrameSize().x : currentFormat.getWidth();
    }

    int getPreviewHeight() {
        return owliftDevice ? thermal.getFrameSize().y : currentFormat.getHeight();
    }

    boolean isFullHdFormat() {
        return currentFormat.getHeight() == 1080;
    }

    boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    boolean isFlipVertical() {
        return flipVertical;
    }

    /** Frames are decoded to RGB565 for the preview. */
    boolean isDecodeEnabled() {
        return true;
    }

    /** Frame-rate divisor from the mode's rate to the chosen frame rate; 0 or 1 keeps the camera's rate. */
    int getFrameRateDivisor() {
        int interval = currentFormat.getFrameInterval();
        // Integer division. An interval of 333333 (30 fps) with frameRate 15 gives 30 / 15 = 2.
        // With frameRate 20 it gives 1, and with 60 it gives 0, which keeps the camera's rate.
        // frameRate is never 0, because applyOtherSettings keeps only positive values.
        return interval <= 0 ? 0 : 10000000 / interval / frameRate;
    }

    /** One camera; two side by side is not set up here. */
    boolean isStereoEnabled() {
        return false;
    }

    // The thermal stream's device handle and capture timeout: the thermal camera's handle and its
    // calibration (the colouring) for the current decode type.
    long getThermalHandle() {
        return thermal.getHandle();
    }

    long getThermalCalibration() {
        return thermal.getCalibration();
    }

    /** Re-applies the thermal marker and decode settings before streaming; the centre by default. */
    void restoreMarkAndColor() {
        if (markX < 0) {
            Point size = thermal.getFrameSize();
            // Example: a 160 x 120 sensor frame is marked at (80, 60). markY is always set
            // together with markX, so only markX is tested.
            markX = size.x / 2;
            markY = size.y / 2;
        }
        thermal.setMarkPosition(markX, markY);
        thermal.setDecodeType(decodeType);
    }

    // ── per-frame hooks, on the stream thread ────────────────────────────────

    FpsCounter getFpsCounter() {
        return fpsCounter;
    }

    void incrementFrameCount() {
        frameCount++;
    }

    /** Frames are dropped while there is no screen to show them. */
    boolean isHostMissing() {
        // Copied to a local because the UI thread may clear the host at any time.
        CameraCallbacks h = host;
        return h == null || h.isFinishing();
    }

    /** A frame of camera {@code mode} when two cameras are shown. */
    void onFrameReady(UvcStreamer.FrameBuffer frame, int mode) {
        CameraCallbacks h = host;
        if (h != null) h.onDeviceEvent(frame, mode);
    }

    /** The stream's buffer goes back to its pool after the callback: the preview gets a copy. */
    byte[] transformFrame(byte[] data) {
        return data.clone();
    }

    /**
     * Draws the thermal labels and date stamp into the processed frame, which then goes to the
     * preview, and moves the thermal camera on to its next frame.
     */
    void onFrameData(UvcStreamer.FrameBuffer frame, byte[] processed) {
        Point size = thermal.getFrameSize();
        // The labels are drawn at sensor size. The result is copied over the start of the
        // processed frame. A null result leaves the frame as it was, and finishDecoder runs in
        // either case.
        byte[] labelled = thermal.process(processed, size.x, size.y, size.x, size.y);
        if (labelled != null) System.arraycopy(labelled, 0, processed, 0, labelled.length);
        thermal.finishDecoder();
    }

    /** A frame ready for the preview. */
    void onEncodedFrame(byte[] frame) {
        CameraCallbacks h = host;
        // The preview gets the frame even when feeding RTSP fails.
        if (h != null) h.writeData(frame);
        // This is the same lock that startRtsp and stopRtsp take, so a frame is never fed to a
        // streamer that is being started or stopped.
        synchronized (rtspStreamer) {
            try {
                if (rtspStreaming) rtspStreamer.feedFrame(frame);
            } catch (UsbException e) {
                logError(e.getMessage(), e);
            }
        }
    }

    // ── stills ───────────────────────────────────────────────────────────────

    /** Captures a still from the stream; it is saved by the recorder's still callback. */
    void takePicture() {
        CameraRecorder r;
        // Only the flag is set under the lock; the capture itself runs outside it. A tap while a
        // capture is pending is ignored without a message.
        synchronized (this) {
            r = recorder;
            if (r == null) {
                showMessage(RD.string("fail_takepicture"));
                return;
            }
            if (pictureInProgress) return;
            pictureInProgress = true;
        }
        try {
            // The flag is cleared later by saveMediaFile, by a failure, or by close.
            r.captureStill();
        } catch (UsbException e) {
            resetPictureFlag();
            reportError(e);
        }
    }

    void setPictureSaved(boolean saved) {
        pictureSaved = saved;
    }

    void resetPictureFlag() {
        pictureInProgress = false;
    }

    /** Saves a w x h RGB565 still as JPEG. */
    void savePicture(int w, int h, byte[] frame) {
        // frame must hold at least 2 * w * h bytes, each pixel little-endian RGB565.
        int[] colors = new int[w * h];
        for (int i = 0; i < colors.length; i++) {
            int p = (frame[2 * i] & 0xff) | (frame[2 * i + 1] & 0xff) << 8;
            // Every channel is moved to the top of its byte, and the low bits stay zero. For
            // example, p = 0xF81F gives 0xFFF800F8, and white 0xFFFF gives 0xFFF8FCF8.
            colors[i] = 0xff000000 | (p & 0xf800) << 8 | (p & 0x07e0) << 5 | (p & 0x001f) << 3;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale. The name has
        // one-second resolution.
        String name = "usbcamera" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        saveMediaFile(name, "jpg", "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE,
                jpeg.toByteArray(), "DCIM/usbcamera");
    }

    /**
     * Writes a still or video to external storage under relativePath and tells the media scanner.
     *
     * @throws IllegalStateException with no context to save with
     */
    void saveMediaFile(String baseName, String ext, String mimeType, int mediaType, byte[] data,
                       String relativePath) {
        // The scanner and the messages both need a context.
        if (context == null) throw new IllegalStateException("no context");
        File dir = new File(STORAGE_ROOT, relativePath);
        File file = new File(dir, baseName + "." + ext);
        try {
            // The folder is created on first use. A failure ends the capture with a message and no
            // scan.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
        } catch (IOException e) {
            logError(e.getMessage(), e);
            // Cleared so that the next still can be taken after a failed write.
            resetPictureFlag();
            showMessage(RD.string("fail_create_file_for_takepicture"));
            return;
        }
        MediaScannerConnection.scanFile(context, new String[] {file.getPath()}, new String[] {mimeType}, null);
        setPictureSaved(true);
        resetPictureFlag();
        // Only a still gets the finished message.
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            showMessage(RD.string("finish_takepicture"));
        }
    }

    // ── recording state ──────────────────────────────────────────────────────

    boolean isRecording() {
        return recording;
    }

    /** Recording on or off: from the menu, the overlay menu and the camera's record button. */
    synchronized void setRecording(boolean newState) {
        // Asking for the state already in effect does nothing. The method is synchronized with
        // close and restartStream.
        if (newState == recording) return;
        if (newState) {
            startRecording();
        } else {
            stopRecording();
            showMessage(RD.string("stop_recording"));
        }
    }

    // The recorder takes the USB microphone's packets; its listener only logs input errors.
    private final UsbAudioStream.Listener usbMicListener = new UsbAudioStream.Listener() {
        @Override
        public void onError(Throwable error) {
            logError(error.getMessage(), error);
        }

        @Override
        public void onData(UsbAudioStream.Packet packet) {
        }
    };

    /** Records the stream with sound into SAVE_ROOT_PATH/usbcameraYYYYMMDD_HHMMSS.MP4. */
    private void startRecording() {
        String name = "usbcamera" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File file = new File(SAVE_ROOT_PATH, name + ".MP4");
        try {
            // With the monitor held, a non-null streamer means device is set too; startStream and
            // close set and clear both.
            if (streamer == null) throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IOException("cannot create " + file.getParent());
            }
            UsbAudioStream usbMic = null;
            // There is no break, so the last audio stream found is used.
            for (UsbStream s : device.getStreams()) {
                if (s instanceof UsbAudioStream) usbMic = (UsbAudioStream) s;
            }
            if (usbMic != null) {
                // Input runs until the camera is closed; a later recording takes it up again.
                if (!usbMic.isInputActive()) usbMic.startInput(usbMic.getSampleRate(), usbMicListener);
                mp4Recorder = new UsbRecorder(streamer, usbMic);
            } else {
                audioRecorder = new AudioRecorder();
                audioRecorder.startRecording(SAMPLE_RATE, CHANNELS, PCM_16BIT, null);
                mp4Recorder = new UsbRecorder(streamer, audioRecorder);
            }
            mp4Recorder.setAudioEnabled(true);
            mp4Recorder.setOutputPath(file.getPath());
            mp4Recorder.start();
        } catch (UsbException | IOException | IllegalStateException e) {
            // stopRecording releases whatever was built before the failure. recordFile is still
            // null at this point, so nothing is scanned and the service is not touched.
            logError(e.getMessage(), e);
            stopRecording();
            showMessage(RD.string("fail_save_file"));
            return;
        }
        // Set only after start succeeded; stopRecording scans only files from a started recording.
        recordFile = file;
        recording = true;
        showMessage(RD.string("start_recording"));
    }

    /** Ends the recording, if any, and the background service that kept it going. */
    private synchronized void stopRecording() {
        // The MP4 recorder stops before its audio source is released.
        if (mp4Recorder != null) mp4Recorder.stop();
        if (audioRecorder != null) audioRecorder.release();
        mp4Recorder = null;
        audioRecorder = null;
        recording = false;
        // The service stopped here is the one MainActivity.onStop starts while recording.
        if (recordFile != null) {
            MediaScannerConnection.scanFile(context, new String[] {recordFile.getPath()}, new String[] {"video/mp4"}, null);
            recordFile = null;
            context.stopService(new Intent(context, MainService.class));
        }
    }

    // ── RTSP live stream ─────────────────────────────────────────────────────

    /** The live stream, whose port, bit rate and sound the rtsp settings set before startRtsp. */
    UsbRtspStreamer getRtspStreamer() {
        return rtspStreamer;
    }

    boolean isRtspStreaming() {
        return rtspStreaming;
    }

    /** Serves the preview frames (current format, encode size) over RTSP. */
    synchronized void startRtsp() {
        // The error's name is shown when no camera is open.
        if (streamer == null) {
            showMessage(UsbError.NO_DEVICE_FOUND.toString(), Toast.LENGTH_LONG);
            return;
        }
        try {
            // The locks are always taken in the order this, then rtspStreamer, both here and in
            // stopRtsp. onEncodedFrame takes only rtspStreamer.
            synchronized (rtspStreamer) {
                rtspStreaming = rtspStreamer.start(context, currentFormat, getEncodeWidth(), getEncodeHeight(), getEncodeWidth());
            }
            showMessage(RD.string("menu_live_on_message"));
        } catch (IllegalStateException e) {
            // The device has no H.264 encoder that takes YUV 4:2:0.
            logError(e.getMessage(), e);
            showMessage(e.getMessage(), Toast.LENGTH_LONG);
        }
    }

    synchronized void stopRtsp() {
        synchronized (rtspStreamer) {
            // Returns without a message when nothing is streaming, so close() shows no "live off".
            if (!rtspStreaming) return;
            rtspStreaming = false;
            rtspStreamer.stop();
        }
        showMessage(RD.string("menu_live_off"));
    }

    /** Refreshes the host's menu and overlay after a state change. */
    void notifyReady() {
        // Posted, so it can be called from any thread.
        uiHandler.post(() -> {
            if (host != null) host.onConnected();
        });
    }
}
