/*
 * Starts and stops UVC streaming for one device and hands each frame to the CameraController
 * singleton. startRecording takes one of two start paths: a clock-based start when isOwliftCamera
 * is true, or format negotiation for every other camera. Either way it installs a RecordCallback,
 * or a FrameConvertCallback when skipCallback is set. The shared recording flag is set only after
 * the stream starts, and both frame callbacks drop frames while it is false. configureStream
 * registers SavePictureCallback so that captureStill can deliver stills, and release clears the
 * stream so later captures do nothing.
 */
package telvezo.app.usbcamera;

import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UsbError;
import telvezo.usb.UsbException;
import telvezo.usb.UsbLib;
import telvezo.usb.UsbUtil;
import telvezo.usb.UvcStreamer;

/**
 * Generic recording engine.  Callers pass a {@link UvcStreamer} directly and
 * the recorder starts streaming and hands the frames to {@link CameraController}.
 */
public class CameraRecorder {
    public static final int UNSET = -1;

    /**
     * Set by startRecording, cleared by stopRecording and by RecordCallback on a disconnect or
     * stopped error.
     */
    private boolean          recording;
    /**
     * The vendor and product IDs are copied from the handle once in the constructor, so setDevice
     * later does not change them; tryStartRecording compares them against the special device IDs.
     */
    private final int        vendorId;
    private final int        productId;
    /**
     * Protected so subclasses read it directly; it is null after release.
     */
    protected   UvcStreamer  stream;
    private     UsbDeviceHandle device;

    /** Submits a single still-capture request for the given streamer. */
    public void captureStill() throws UsbException {
        if (stream == null) return;
        stream.captureStill();
    }

    // ── inner callbacks ──────────────────────────────────────────────────────

    protected class RecordCallback implements UvcStreamer.FrameCallback {
        /**
         * In stereo mode the value is passed through to onFrameReady; otherwise it gates encoding,
         * so mode 0 or -1 encodes and mode 1 does not.
         */
        private final int mode;

        RecordCallback(int mode) {
            this.mode = mode;
        }

        @Override
        public void onError(Throwable t) {
            CameraController.logDebug("onException");
            // Stays 0 when the throwable is not a UsbException or its code matches none of the
            // three mapped errors, and 0 is still passed to handleResult.
            int errResId = 0;
            if (t instanceof UsbException) {
                UsbException ue = (UsbException) t;
                UsbError err = ue.getErrorCode();
                // Disconnect and stop both end recording quietly: they return before any logging
                // and before handleResult.
                if (err == UsbError.DEVICE_DISCONNECTED) {
                    recording = false;
                    return;
                }
                if (err == UsbError.STOPPED) {
                    recording = false;
                    return;
                }
                if (err == UsbError.ERROR_OUT_OF_PERIOD1) {
                    errResId = RD.string("trial_timeout");
                } else if (err == UsbError.USB_TRANSFER_ERROR) {
                    errResId = RD.string("transfer_error");
                } else if (err == UsbError.RECORD_SIZE_OVER) {
                    errResId = RD.string("stop_recording");
                }
                // Every other UsbException code is logged, including codes that map to no message.
                CameraController.logError(t.getMessage(), t);
            } else {
                CameraController.logError(t.getMessage(), t);
            }
            CameraController.getInstance().handleResult(errResId);
        }

        @Override
        public void onFrame(UvcStreamer.FrameBuffer frame) throws UsbException {
            if (!recording) return;
            CameraController ctrl = CameraController.getInstance();
            ctrl.getFpsCounter().countFrame();
            // Counting happens before the host check, so frames dropped while no host shows them
            // still advance both counters.
            ctrl.incrementFrameCount();
            if (ctrl.isHostMissing()) return;

            // The stereo path hands over the raw buffer untransformed; the mono path transforms
            // once and reuses the result for both consumers.
            if (ctrl.isStereoEnabled()) {
                ctrl.onFrameReady(frame, mode);
            } else {
                byte[] processed = ctrl.transformFrame(frame.getData());
                // For example, isOwliftCamera with mode 0 sends the processed bytes to both
                // onFrameData and onEncodedFrame, while mode 1 sends them only to onFrameData.
                if (CameraController.isOwliftCamera()) {
                    ctrl.onFrameData(frame, processed);
                }
                if (mode <= 0) {
                    ctrl.onEncodedFrame(processed);
                }
            }
        }
    }

    /**
     * Used when skipCallback is true and decodes each frame itself. Unlike RecordCallback, it
     * never clears the recording flag: a disconnect is logged and reported, and a stop reaches
     * handleResult with 0.
     */
    private class FrameConvertCallback implements UvcStreamer.FrameCallback {
        /**
         * Allocated on the first frame as encodeWidth × formatHeight × 3 bytes (1280 × 720 × 3 =
         * 2,764,800) and then reused, so a later size change does not resize it.
         */
        private byte[]   frameBuffer;
        /**
         * A one-element output array for decodeFrame; nothing here reads it.
         */
        private int[]    convertResult;

        @Override
        public void onError(Throwable t) {
            CameraController.logDebug("onException");
            int errResId = 0;
            if (t instanceof UsbException) {
                UsbException ue = (UsbException) t;
                // A STOPPED error skips the mapping and the logging but still falls through to
                // handleResult(0).
                if (ue.getErrorCode() != UsbError.STOPPED) {
                    if (ue.getErrorCode() == UsbError.ERROR_OUT_OF_PERIOD1) {
                        errResId = RD.string("trial_timeout");
                    } else if (ue.getErrorCode() == UsbError.USB_TRANSFER_ERROR) {
                        errResId = RD.string("transfer_error");
                    } else if (ue.getErrorCode() == UsbError.RECORD_SIZE_OVER) {
                        errResId = RD.string("stop_recording");
                    }
                    CameraController.logError(t.getMessage(), t);
                }
            } else {
                CameraController.logError(t.getMessage(), t);
            }
            CameraController.getInstance().handleResult(errResId);
        }

        @Override
        public void onFrame(UvcStreamer.FrameBuffer frame) {
            if (!recording) return;
            CameraController ctrl = CameraController.getInstance();
            ctrl.getFpsCounter().countFrame();
            ctrl.incrementFrameCount();

            if (frameBuffer == null) {
                frameBuffer   = new byte[ctrl.getEncodeWidth() * ctrl.getFormatHeight() * 3];
                convertResult = new int[1];
            }
            try {
                UsbLib.decodeFrame(
                        ctrl.getFormatWidth(), ctrl.getFormatHeight(),
                        frame.getDataLength(), frame.getData(),
                        ctrl.getEncodeWidth(),
                        ctrl.isFlipHorizontal(), ctrl.isFlipVertical(),
                        frameBuffer, convertResult);
            } catch (UsbException e) {
                // A failed decode drops the frame without reporting it, after both counters have
                // already advanced.
                return;
            }
            // The same buffer is overwritten by the next frame's decode.
            ctrl.onEncodedFrame(ctrl.transformFrame(frameBuffer));
        }
    }

    /**
     * Static, so it reads only controller state; the streamer calls it for frames requested
     * through captureStill.
     */
    static class SavePictureCallback implements UvcStreamer.FrameCallback {
        @Override
        public void onError(Throwable t) {
            CameraController ctrl = CameraController.getInstance();
            ctrl.resetPictureFlag();
            ctrl.reportError(t);
        }

        @Override
        public void onFrame(UvcStreamer.FrameBuffer frame) {
            CameraController ctrl = CameraController.getInstance();
            // The default still size is 1920×1080 in full-HD format, else 1280×720.
            int w = ctrl.isFullHdFormat() ? 1920 : 1280;
            int h = ctrl.isFullHdFormat() ? 1080 : 720;
            // isOwliftCamera is checked first, so it wins over isCellwatchBuild when both are
            // true.
            if (CameraController.isOwliftCamera()) {
                w = ctrl.getFormatWidth();
                // The thermal camera always saves stills 60 rows high at the current format width.
                h = 60;
            } else if (CameraController.isCellwatchBuild()) {
                w = ctrl.getFormatWidth();
                h = ctrl.getFormatHeight();
            }
            ctrl.savePicture(w, h, frame.getData());
        }
    }

    // ── constructor / accessors ──────────────────────────────────────────────

    public CameraRecorder(UsbDeviceHandle device, UvcStreamer stream) {
        // The device must be non-null, because its IDs are read right away.
        this.stream    = stream;
        this.device    = device;
        this.vendorId  = device.getVendorId();
        this.productId = device.getProductId();
    }

    public int     getProductId()  { return productId; }
    protected UsbDeviceHandle getDevice() { return device; }
    protected UvcStreamer     getStream() { return stream; }
    public int     getVendorId()  { return vendorId; }
    public boolean isRecording()  { return recording; }

    public void configureStream(UvcStreamer.StreamFormat format) throws UsbException {
        getStream().setStillCaptureMode(format, false);
        // The thermal camera keeps still-capture mode off but skips the still configuration and its
        // callback.
        if (CameraController.isOwliftCamera()) return;
        CameraController ctrl = CameraController.getInstance();
        int w = ctrl.isFullHdFormat() ? 1920 : 1280;
        int h = ctrl.isFullHdFormat() ? 1080 : 720;
        // Unlike SavePictureCallback, this applies the cellwatch override only outside full-HD
        // format, so a full-HD cellwatch build configures 1920×1080.
        if (!ctrl.isFullHdFormat() && CameraController.isCellwatchBuild()) {
            w = ctrl.getFormatWidth();
            h = ctrl.getFormatHeight();
        }
        getStream().configureStill(w, h, w, h, true, new SavePictureCallback());
    }

    /**
     * The cached vendorId and productId are not refreshed here.
     */
    protected void setDevice(UsbDeviceHandle device)  { this.device = device; }
    protected void setStream(UvcStreamer stream)      { this.stream  = stream; }

    // ── recording control ────────────────────────────────────────────────────

    private boolean tryStartRecording(UvcStreamer stream, int mode,
                                      int[] startCounter, boolean skipCallback)
            throws UsbException {
        // Negotiates a video mode, applies the divisors and starts streaming. It returns true only
        // in stereo mode on the first counted start: the counter going from 0 to 1 returns true,
        // and from 1 to 2 returns false.
        CameraController ctrl = CameraController.getInstance();
        UvcStreamer.VideoMode current = ctrl.getCurrentFormat();

        // Device 7263:16 gets a frame rate divisor of 2 above 640 px width or at long frame intervals
        if (getVendorId() == CameraController.SPECIAL_VENDOR_ID && getProductId() == CameraController.SPECIAL_PRODUCT_ID) {
            // 666666 is in 100 ns units, about 15 fps. The divisor may be overwritten further down
            // by the frame-rate divisor.
            if (ctrl.getFormatWidth() > 640 || current.getFrameInterval() > 666666) {
                stream.setFrameRateDivisor(2);
            }
        }

        // The interval is in 100 ns units, so 30 fps gives 10000000 / 30 = 333333. A frame rate of
        // 0 throws ArithmeticException.
        int   targetInterval = 10000000 / ctrl.getFrameRate();
        UvcStreamer.VideoMode best = ctrl.selectBestFormat(stream.listNativeModes(), targetInterval);
        // When no native mode fits, the controller's current format is kept.
        if (best != null) {
            ctrl.setCurrentFormat(best);
            current = best;
        }

        if (ctrl.isStereoEnabled()) {
            UsbUtil.setLevel(stream, 20);
            UsbUtil.setMode(stream, 30);
        }

        int divisor = ctrl.getFrameRateDivisor();
        // Only divisors from 2 to 30 are applied; other values leave any divisor set above in
        // place.
        if (divisor > 1 && divisor < 31) {
            stream.setFrameRateDivisor(divisor);
        }

        // skipCallback also turns off the decode flag passed to the streamer, because
        // FrameConvertCallback decodes itself.
        UvcStreamer.FrameCallback cb = skipCallback ? new FrameConvertCallback()
                                                     : new RecordCallback(mode);
        stream.startStreaming(current,
                ctrl.getEncodeWidth(), ctrl.getEncodeHeight(),
                !skipCallback && ctrl.isDecodeEnabled(),
                cb);

        // startCounter is owned by the caller, must have at least one element, and is incremented
        // in mono mode too.
        startCounter[0]++;
        return ctrl.isStereoEnabled() && startCounter[0] < 2;
    }

    private void startSimpleRecording(UvcStreamer stream, int mode, boolean skipCallback)
            throws UsbException {
        CameraController ctrl = CameraController.getInstance();
        // Unlike tryStartRecording, this path does no mode selection or divisor setup and streams
        // in whatever format the controller currently holds.
        ctrl.restoreMarkAndColor();
        stream.setOutputGeometry(ctrl.getPreviewWidth(), ctrl.getPreviewHeight(),
                               ctrl.getEncodeWidth());
        stream.startStreamingWithClock(
                ctrl.getCurrentFormat(),
                ctrl.getEncodeWidth(), ctrl.getEncodeHeight(),
                !skipCallback && ctrl.isDecodeEnabled(),
                skipCallback ? new FrameConvertCallback() : new RecordCallback(mode),
                ctrl.getThermalHandle(),
                ctrl.getThermalCalibration());
    }

    /**
     * If the start path throws, recording stays false. The returned value is the retry hint from
     * tryStartRecording, or always true for the thermal camera.
     */
    public boolean startRecording(int mode, int[] startCounter, boolean skipCallback)
            throws UsbException {
        boolean retrying;
        // The thermal camera always reports a retry and never touches startCounter.
        if (CameraController.isOwliftCamera()) {
            startSimpleRecording(stream, mode, skipCallback);
            retrying = true;
        } else {
            retrying = tryStartRecording(stream, mode, startCounter, skipCallback);
        }
        recording = true;
        return retrying;
    }

    public void stopRecording() {
        try {
            // Any exception from stopStreaming is caught and dropped, so recording is always false
            // afterwards.
            stream.stopStreaming();
        } catch (Exception ignored) {
        }
        recording = false;
    }

    public void release() {
        // Streaming is stopped only when recording is true.
        if (recording) stopRecording();
        // After release, captureStill returns early, but startRecording and stopRecording will throw
        // NullPointerException.
        stream = null;
    }
}
