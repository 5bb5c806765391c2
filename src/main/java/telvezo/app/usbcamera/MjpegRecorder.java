/*
 * Records with the base engine and adds MJPEG still capture at 4000×3000, saving each still as a
 * JPEG through the controller. When the stream supports MJPEG, startRecording adds a status
 * listener that takes a picture. If the stream has a frame monitor, it also starts the monitor,
 * whose status events flip the controller's recording state. stopRecording stops the monitor after
 * the base stop, and captureStill clears the controller's saved flag before each request.
 */
package telvezo.app.usbcamera;

import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UsbException;
import telvezo.usb.UsbFrameMonitor;
import telvezo.usb.UvcStreamer;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Recorder that captures full-size MJPEG stills and, when the streamer has a
 * frame monitor, toggles recording from the monitor's status events.
 */
public class MjpegRecorder extends CameraRecorder {
    /**
     * Taken from the stream at construction and possibly null; each use checks for that.
     */
    private final UsbFrameMonitor monitor;

    public MjpegRecorder(UsbDeviceHandle device, UvcStreamer stream) {
        super(device, stream);
        this.monitor = stream.getMcsan362Unit();
    }

    @Override
    public void captureStill() throws UsbException {
        if (stream == null) return;
        CameraController.getInstance().setPictureSaved(false);
        stream.captureStill();
    }

    @Override
    public void configureStream(UvcStreamer.StreamFormat format) throws UsbException {
        // Does not call super, so setStillCaptureMode and SavePictureCallback are skipped and the
        // format argument is ignored; without MJPEG support nothing is configured.
        if (stream.isFormatSupported(UvcStreamer.StreamFormat.MJPEG)) {
            stream.configureStill(4000, 3000, 4000, 3000, false, new SaveImageCallback());
        }
    }

    @Override
    public boolean startRecording(int mode, int[] counter, boolean skipCallback) throws UsbException {
        if (stream.isFormatSupported(UvcStreamer.StreamFormat.MJPEG)) {
            stream.setStatusListener(new ReleaseListener());
        }
        // The base retry result is discarded and this always returns true; if the base start
        // throws, the monitor is never started.
        super.startRecording(mode, counter, skipCallback);
        if (monitor != null) {
            monitor.setListener(new ToggleListener());
            monitor.start();
        }
        return true;
    }

    @Override
    public void stopRecording() {
        super.stopRecording();
        if (monitor == null) return;
        // The monitor stops only after streaming has stopped.
        monitor.stop();
    }

    // ── inner listeners ──────────────────────────────────────────────────────

    private static class ReleaseListener implements UvcStreamer.StatusListener {
        @Override
        public void onError(Throwable t) {
            t.printStackTrace();
            CameraController.logDebug(t.getMessage());
        }

        @Override
        public void onStatus() {
            CameraController.getInstance().takePicture();
        }
    }

    /**
     * Flips the controller's recording state, not this recorder's own flag.
     */
    private static class ToggleListener implements UvcStreamer.StatusListener {
        @Override
        public void onError(Throwable t) {
            t.printStackTrace();
            CameraController.logDebug(t.getMessage());
        }

        @Override
        public void onStatus() {
            CameraController ctrl = CameraController.getInstance();
            ctrl.setRecording(!ctrl.isRecording());
            ctrl.notifyReady();
        }
    }

    class SaveImageCallback implements UvcStreamer.FrameCallback {
        @Override
        public void onError(Throwable t) {
            t.printStackTrace();
            CameraController.logDebug(t.getMessage());
            CameraController ctrl = CameraController.getInstance();
            ctrl.resetPictureFlag();
            ctrl.reportError(t);
        }

        @Override
        public void onFrame(UvcStreamer.FrameBuffer frame) throws UsbException {
            // Saves unless the stream is H.264 without pass-through; for example, H.264 with
            // pass-through still saves.
            if (!stream.isStreamH264() || stream.isPassThrough()) {
                try {
                    // The timestamp has one-second resolution, so two stills taken in the same
                    // second get the same name.
                    String name = "usbcamera"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                    // copyOf trims the buffer to the reported data length, so bytes past it are
                    // not written.
                    CameraController.getInstance().saveMediaFile(
                            name, "jpg", "image/jpeg", 1,
                            Arrays.copyOf(frame.getData(), frame.getDataLength()),
                            "DCIM/usbcamera");
                } catch (IllegalStateException e) {
                    CameraController.logDebug("err " + e.getMessage());
                    // Routes the failure through onError, which resets the picture flag and
                    // reports it.
                    onError(e);
                }
            }
        }
    }
}
