package telvezo.app.usbcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import telvezo.owlift.CameraDevice;
import telvezo.owlift.FrameBuffer;
import telvezo.owlift.HistogramUtils;
import telvezo.owlift.OwliftDecoder;
import telvezo.owlift.OwliftUtils;
import telvezo.owlift.OwliftUtils.DecodeType;
import telvezo.usb.UsbDeviceHandle;
import telvezo.usb.UvcStreamer;
import telvezo.usb.UvcStreamer.StreamPixelFormat;

import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Thermal image renderer and thermographic measurement.
 * <p>Owns the owlift camera handle, decodes frames into a {@link FrameBuffer}, and draws hottest / coldest /
 * center-point temperature labels (plus an optional date/time stamp) onto the current camera preview.
 */
public class ThermalCamera {
    public static final int PALETTE_ID_A = 0x2588;
    public static final int PALETTE_ID_B = 0x2300;

    /** USB vendor id checked when a device is attached. */
    private static final int OWLIFT_VENDOR_ID = 0x09cb;
    /** USB product id checked when a device is attached. */
    private static final int OWLIFT_PRODUCT_ID = 0x4007;
    // Side length in pixels of the box drawn behind a temperature label
    private static final int DEFAULT_LABEL_SIZE = 50;
    private static final int DEFAULT_INSET = 5;
    static final int DEFAULT_MIN_TEMP = 0x70f2;
    static final int DEFAULT_MAX_TEMP = 0x7d72;
    static final int LIMIT_MIN = 0x6ab3;
    static final int LIMIT_MAX = 0x89f3;
    static final int UNIT_CELSIUS = 0;
    static final int UNIT_FAHRENHEIT = 1;
    static final int UNIT_KELVIN = 2;
    static final int SHOW_MAX = 0;
    static final int SHOW_MIN = 1;
    static final int SHOW_CENTER = 2;

    /** Integer scale factor applied to the preview when the attached device does not match the vendor/product ids. */
    private static final int MAGNIFY_FACTOR = 3;
    /** Attached camera (null while detached). */
    private CameraDevice camera = null;
    /** Decoder for the attached camera; null while detached. */
    private OwliftDecoder decoder = null;
    private final Paint textPaint;
    private final Paint labelBackground;
    private final Paint maxPaint;
    private final Paint centerPaint;
    private final Paint minPaint;
    private final Paint timestampPaint;
    private final Paint timestampBackground;
    private final int lineHeight;
    private final RectF timestampRect;
    /** Non-zero while the camera is attached; released back to zero on detach. */
    private long cameraHandle = 0;
    private boolean showMax;
    private boolean showMin;
    private boolean showCenter;
    private boolean timestampEnabled;
    private boolean owliftDevice;
    private int rangeMin = DEFAULT_MIN_TEMP;
    private int rangeMax = DEFAULT_MAX_TEMP;
    private int unit = UNIT_CELSIUS;
    private double gamma = 0.95;
    private int markX;
    private int markY;
    private int cachedBufferSize;
    private double gammaCorrection = FrameBuffer.normalizeGamma(gamma);
    private Point frameSize;
    private byte[] magnifyBuffer = null;
    private Canvas canvas = null;
    private Bitmap bitmap = null;
    private UvcStreamer streamer;
    private int magnifyFactor = 1;
    private FrameBuffer frameBuffer;
    private DecodeType pendingDecodeType = null;

    /**
     * Prepares the preview paints: label text, translucent label background, hot/cold/center marker swatches, and
     * the date/time stamp box sized to fit its two text lines.
     */
    public ThermalCamera() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(15);

        labelBackground = new Paint();
        labelBackground.setColor(Color.argb(128, 240, 240, 240));
        labelBackground.setAntiAlias(true);

        maxPaint = new Paint();
        maxPaint.setColor(0xffff6232);

        centerPaint = new Paint();
        centerPaint.setColor(0xffffffff);

        minPaint = new Paint();
        minPaint.setColor(0xffa76bdf);

        timestampPaint = new Paint();
        timestampPaint.setColor(Color.BLACK);
        timestampPaint.setTextSize(12);
        timestampPaint.setAntiAlias(true);

        timestampBackground = new Paint();
        timestampBackground.setColor(Color.argb(128, 240, 240, 240));
        timestampBackground.setAntiAlias(true);

        lineHeight = (int) (timestampPaint.getFontMetrics().descent - timestampPaint.getFontMetrics().ascent);
        int glyphHeight = (int) (timestampPaint.getFontMetrics().bottom - timestampPaint.getFontMetrics().top);
        float[] glyphWidths = new float[10];
        int glyphCount = timestampPaint.getTextWidths("MM/dd yyyy", glyphWidths);
        int glyphSum = 0;
        for (int i = 0; i < glyphCount; i++) {
            glyphSum += glyphWidths[i];
        }
        // The box is sized for the two stamp lines, offset by the inset margin.
        timestampRect = new RectF(DEFAULT_INSET, DEFAULT_INSET, glyphSum + 7, glyphHeight * 2 + 7);
    }

    /**
     * Draws the two-line date/time stamp (current date above current time) inside the inset timestamp box when the
     * stamp overlay is enabled.
     *
     * @param g preview canvas, or null when no frame is being rendered
     */
    private void drawTimestamp(Canvas g) {
        if (g == null || !timestampEnabled) {
            return;
        }
        Date now = new Date();
        DateFormat datePart = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        DateFormat timePart = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        g.drawRoundRect(timestampRect, 8, 8, timestampBackground);
        g.drawText(datePart.format(now), 7, lineHeight + DEFAULT_INSET, timestampPaint);
        g.drawText(timePart.format(now), 7, lineHeight * 2 + DEFAULT_INSET, timestampPaint);
    }

    /**
     * Draws one temperature label at the given sensor point: a rounded box around the magnified point, the formatted
     * temperature (or an over-range limit) and a small marker square. The box is shifted back inside the preview
     * when it would leave it.
     *
     * @param g              preview canvas being drawn into
     * @param frameWidth     sensor pixel columns in the thermal frame
     * @param frameHeight    sensor pixel rows in the thermal frame
     * @param x              sensor column (thermal-frame space) of the labeled point
     * @param y              sensor row (thermal-frame space) of the labeled point
     * @param t              sensor temperature in kelvin to label
     * @param colorSwatch    paint used to draw the small marker square identifying this label (hot / center / cold)
     */
    private void drawLabel(Canvas g, int frameWidth, int frameHeight, int x, int y, double t, Paint colorSwatch) {
        if (x < 0 || y < 0) {
            return;
        }
        int bufferSize = bufferSize();
        String text = null;
        // Above the measurable range a fixed limit in the configured unit is shown instead of a number.
        if (bufferSize == 100 && t > 655.15) {
            switch (unit) {
                case UNIT_CELSIUS:
                    text = ">382C";
                    break;
                case UNIT_FAHRENHEIT:
                    text = ">720F";
                    break;
                case UNIT_KELVIN:
                    text = ">655K";
                    break;
            }
        } else if (bufferSize == 10 && t > 710.1) {
            switch (unit) {
                case UNIT_CELSIUS:
                    text = ">437C";
                    break;
                case UNIT_FAHRENHEIT:
                    text = ">818F";
                    break;
                case UNIT_KELVIN:
                    text = ">710K";
                    break;
            }
        } else if (t > 0) {
            // Convert from kelvin to the configured unit for display.
            switch (unit) {
                case UNIT_CELSIUS:
                    // "%3.0f" rounds half up; for example 300.0 K gives 26.85, which prints as "27".
                    text = String.format(Locale.ENGLISH, "%3.0f", t - 273.15) + "\u00b0C";
                    break;
                case UNIT_FAHRENHEIT:
                    // For example 300.0 K gives (26.85 * 1.8) + 32 = 80.33, which prints as "80".
                    text = String.format(Locale.ENGLISH, "%3.0f", (t - 273.15) * 1.8 + 32) + "F";
                    break;
                case UNIT_KELVIN:
                    text = String.format(Locale.ENGLISH, "%3.0f", t) + "K";
                    break;
            }
        }
        if (text != null) {
            // Sensor coordinates are scaled into preview pixels. With magnifyFactor 3, sensor
            // point (10, 4) becomes (30, 12).
            int centerX = x * magnifyFactor;
            int centerY = y * magnifyFactor;
            // left, top, right, bottom of the label box
            int[] ltrb = new int[]{
                    centerX - DEFAULT_LABEL_SIZE / 2,
                    centerY - DEFAULT_LABEL_SIZE / 2,
                    centerX + DEFAULT_LABEL_SIZE / 2,
                    centerY + DEFAULT_LABEL_SIZE / 2};
            int parentHeight = frameHeight * magnifyFactor;
            int parentWidth = frameWidth * magnifyFactor;
            // A box that crosses an edge is moved, not shrunk, so it keeps its full 50 px size. A
            // box wider than the preview would still overflow on the far side.
            if (ltrb[0] < 0) {
                int dx = 0 - ltrb[0];
                ltrb[0] = 0;
                ltrb[2] += dx;
            } else if (parentWidth < ltrb[2]) {
                int dx = parentWidth - ltrb[2];
                ltrb[0] += dx;
                ltrb[2] = parentWidth;
            }
            if (ltrb[1] < 0) {
                int dy = 0 - ltrb[1];
                ltrb[1] = 0;
                ltrb[3] += dy;
            } else if (parentHeight < ltrb[3]) {
                int dy = parentHeight - ltrb[3];
                ltrb[1] += dy;
                ltrb[3] = parentHeight;
            }
            g.drawRoundRect(new RectF(ltrb[0], ltrb[1], ltrb[2], ltrb[3]), 10, 10, labelBackground);

            float[] textWidths = new float[text.length()];
            textPaint.getTextWidths(text, textWidths);
            int sum = 0;
            for (int i = 0; i < text.length(); i++) {
                // Widths are summed in hundredths, so the fractions are kept until the single
                // truncation below.
                sum += textWidths[i] * 100;
            }
            int textW = sum / 100;
            int textH = (int) (textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
            int textX, textY;
            textY = centerY - 4;
            // Text is centered on the point, except that it is pinned to the right edge when it
            // would pass it and to the left edge when centering would go negative.
            if (centerX + textW / 2 > parentWidth) {
                textX = parentWidth - textW;
            } else if (0 <= centerX - textW / 2) {
                textX = centerX - textW / 2;
            } else {
                textX = 0;
            }
            if (textY - textH < 0) {
                // keep the text below the top edge
                textY = centerY + textH;
            }
            g.drawText(text, textX, textY, textPaint);
            int mX = centerX - 2;
            // The 4 px marker is kept fully inside the preview when the point lies on or near an
            // edge.
            if (mX <= 0) {
                mX = 2;
            } else if (centerX + 2 > parentWidth) {
                mX = centerX - 4;
            }
            int mY = centerY - 2;
            if (mY > 0) {
                if (centerY + 2 > parentHeight) {
                    mY = parentHeight - 4;
                }
            } else {
                mY = 2;
            }
            // Marker square at the labeled point
            g.drawRect(new Rect(mX, mY, mX + 4, mY + 4), colorSwatch);
        }
    }

    /**
     * Scans the whole (gamma-corrected) frame once for whichever of the requested extremes are enabled - hottest
     * (max), coldest (min, skipping zero samples) and the tracked center point - and then has
     * {@link #drawLabel} label each one on the supplied canvas. Does nothing when no extreme is enabled or no frame
     * or canvas is available.
     *
     * @param frameBuffer latest decoded thermal frame
     * @param frameWidth  sensor pixel columns in the thermal frame
     * @param frameHeight sensor pixel rows in the thermal frame
     * @param canvas      preview canvas the labels are drawn onto
     */
    private void drawExtremes(FrameBuffer frameBuffer, int frameWidth, int frameHeight, Canvas canvas) {
        if (frameBuffer == null || (!showMax && !showMin && !showCenter) || canvas == null) {
            return;
        }

        // maxT starts at 0, so the hottest point is found only when some sample is above zero.
        // Otherwise maxX stays -1 and drawLabel skips that label.
        double maxT = 0;
        // minT starts at 1000, and zero samples are skipped, so the coldest label ignores empty
        // pixels. A frame that is all zero leaves minX at -1.
        double minT = 1000;
        int maxX = -1;
        int minX = -1;
        int maxY = -1;
        int minY = -1;

        if (showMax || showMin) {
            for (int y = 0; y < frameHeight; y++) {
                for (int x = 0; x < frameWidth; x++) {
                    double t = frameBuffer.getSampleWithGamma(x, y, gammaCorrection);
                    if (showMax && maxT < t) {
                        maxX = x;
                        maxY = y;
                        maxT = t;
                    }
                    if (showMin && minT > t && t != 0) {
                        minX = x;
                        minY = y;
                        minT = t;
                    }
                }
            }
        }
        if (showMax) {
            drawLabel(canvas, frameWidth, frameHeight, maxX, maxY, maxT, maxPaint);
        }
        if (showMin) {
            drawLabel(canvas, frameWidth, frameHeight, minX, minY, minT, minPaint);
        }
        if (showCenter) {
            // markX/markY are used exactly as set and are not range-checked against the frame
            // here.
            double t = frameBuffer.getSampleWithGamma(markX, markY, gammaCorrection);
            drawLabel(canvas, frameWidth, frameHeight, markX, markY, t, centerPaint);
        }
    }

    /**
     * Finds the video mode matching the device configuration by fixed format/size/frame-rate codes, returning null when none match.
     *
     * @param videoModes video modes supported by the UVC device
     * @return the matching video mode, or null
     */
    static UvcStreamer.VideoMode selectVideoMode(List<UvcStreamer.VideoMode> videoModes) {
        for (UvcStreamer.VideoMode vm : videoModes) {
            int height = vm.getHeight();
            int frameInterval = vm.getFrameInterval();
            StreamPixelFormat subtype = vm.getSubtype();

            // Any VSFR mode is accepted at once. Y16 modes must also match one of the two heights
            // and one of the two frame intervals. The first match in list order wins.
            if (subtype == StreamPixelFormat.VSFR) {
                return vm;
            } else if (subtype == StreamPixelFormat.Y16) {
                if ((height == 0x102 || height == 0x202)
                        && (frameInterval == 1111111 || frameInterval == 333333)) {
                    return vm;
                }
            }
        }
        return null;
    }

    /**
     * Reads the last drawn bitmap back out as a byte array.
     *
     * @param width  bitmap width in pixels
     * @param height bitmap height in pixels
     * @return the bitmap as width*height 16-bit pixels in a byte array, or null when nothing has been drawn yet
     */
    private byte[] snapshotBytes(int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Two bytes per pixel, matching the RGB_565 bitmap that drawToCanvas creates.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 2);
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Copies an RGB565 frame into the backing bitmap and draws it onto the canvas, allocating the bitmap and canvas
     * on first use. The returned canvas is what the stamp and temperature labels are later drawn into.
     *
     * @param pixels raw RGB565 frame bytes
     * @param width  frame width in pixels
     * @param height frame height in pixels
     * @return a canvas containing the rendered frame
     */
    private Canvas drawToCanvas(byte[] pixels, int width, int height) {
        // The bitmap is sized by the first call; later calls with other dimensions still reuse it.
        if (canvas == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            canvas = new Canvas(bitmap);
        }
        ByteBuffer buffer = ByteBuffer.wrap(pixels);
        bitmap.copyPixelsFromBuffer(buffer);
        Rect src = new Rect(0, 0, width, height);
        Rect dst = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, src, dst, null);
        return canvas;
    }

    /**
     * Returns the camera's buffer size value, caching it after the first query so repeated per-frame calls don't ask
     * the camera again.
     *
     * @return the cached value reported by the camera
     */
    private int bufferSize() {
        // Zero means "not yet queried"; attach and detach reset it to zero so a new camera is
        // asked again.
        if (cachedBufferSize != 0) {
            return cachedBufferSize;
        }
        cachedBufferSize = camera.getScale();
        return cachedBufferSize;
    }

    /**
     * Decodes the current frame into the reusable frame buffer, creating the buffer and seeding it with the camera
     * on first use.
     *
     * @param decoder active decoder, or null when no camera is attached
     * @param width   frame width in pixels
     * @param height  frame height in pixels
     * @return the frame buffer when decoding succeeded, or null when the decoder is absent or decode failed
     */
    private FrameBuffer ensureFrameBuffer(OwliftDecoder decoder, int width, int height) {
        if (decoder == null) {
            return null;
        }
        if (frameBuffer == null) {
            frameBuffer = new FrameBuffer(width, height);
            frameBuffer.setInfo(camera);
        }
        int result = decoder.decodeFrame(frameBuffer);
        if (result == 0) {
            return frameBuffer;
        }
        return null;
    }

    /**
     * Sets the lower edge of the temperature window used to map sensor values to colors.
     * Ignored when unchanged, clamped below the current max, and passed to the decoder when a camera is attached.
     *
     * @param minTemp lower edge of the temperature window
     */
    void setRangeMin(int minTemp) {
        if (minTemp == rangeMin) {
            return;
        }
        // The window is kept non-empty: min is forced to max - 1 when it would meet or pass max.
        if (rangeMax <= minTemp) {
            minTemp = rangeMax - 1;
        }
        rangeMin = minTemp;
        if (camera == null || decoder == null) {
            return;
        }
        decoder.setWindow(minTemp, getRangeMax());
    }

    /**
     * Applies a palette/decode type to the decoder, or defers it until the decoder exists (e.g. called before open).
     *
     * @param decodeType palette/decode type to apply
     */
    void setDecodeType(DecodeType decodeType) {
        // The value is held for attach, and reported by getDecodeType without a decoder.
        pendingDecodeType = decodeType;
        if (decoder == null) {
            return;
        }
        decoder.applyDecodeType(decodeType, streamer);
    }

    void setTimestampEnabled(boolean enabled) {
        timestampEnabled = enabled;
    }

    /**
     * Stores the display gamma and its precomputed correction used when sampling raw sensor values for labels.
     *
     * @param g display gamma exponent
     */
    void setGamma(double g) {
        gamma = g;
        gammaCorrection = FrameBuffer.normalizeGamma(g);
    }

    /**
     * Sets the tracked center-point marker position in sensor pixel coordinates.
     *
     * @param x sensor column of the marker
     * @param y sensor row of the marker
     */
    void setMarkPosition(int x, int y) {
        markX = x;
        markY = y;
    }

    /**
     * Enables or disables display of one extreme (max/min/center) on the thermal overlay.
     *
     * @param key   extreme selected by the ThermalCamera.SHOW_* constant
     * @param value true to show the extreme, false to hide it
     */
    void setShow(int key, boolean value) {
        switch (key) {
            case SHOW_MAX:
                showMax = value;
                break;
            case SHOW_MIN:
                showMin = value;
                break;
            case SHOW_CENTER:
                showCenter = value;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the temperature display unit (0 = Celsius, 1 = Fahrenheit, 2 = Kelvin).
     *
     * @param unit temperature display unit selected by ThermalCamera.UNIT_* constants
     */
    void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Attaches a thermal camera. No-op for a null device handle.
     *
     * @param device selected USB device handle, or null to ignore
     */
    void open(UsbDeviceHandle device) {
        if (device == null) {
            return;
        }
        attach(device);
    }

    /**
     * Stores the UVC streamer passed to the decoder when a decode type is applied.
     *
     * @param streamer currently streaming UVC device
     */
    void setStreamer(UvcStreamer streamer) {
        this.streamer = streamer;
    }

    /**
     * Opens and configures the camera for the given USB device: creates the camera handle and decoder,
     * applies the last temperature window and palette, invalidates the cached buffer size and frame buffer, and flags the device when its
     * vendor/product id match. No-op for a null device handle.
     *
     * @param device selected USB device handle, or null to ignore
     */
    void attach(UsbDeviceHandle device) {
        if (device == null) {
            return;
        }
        if (cameraHandle != 0) {
            camera.release();
        }
        camera = new CameraDevice();
        camera.setUsbDevice(device);
        cameraHandle = camera.open();
        decoder = new OwliftDecoder();
        decoder.setHandle(cameraHandle);
        decoder.setEnabled(true);
        decoder.setWindow(rangeMin, rangeMax);
        if (pendingDecodeType != null) {
            decoder.setDecodeType(pendingDecodeType);
        }
        cachedBufferSize = 0;
        frameBuffer = null;
        owliftDevice = device.getVendorId() == OWLIFT_VENDOR_ID && device.getProductId() == OWLIFT_PRODUCT_ID;
    }

    /**
     * Releases the camera handle if one is open and drops the camera and decoder references.
     */
    void detach() {
        if (cameraHandle != 0 && camera != null) {
            camera.release();
            decoder.setHandle(0);
            cameraHandle = 0;
        }
        decoder = null;
        camera = null;
        cachedBufferSize = 0;
    }

    /**
     * Calls finish on the decoder.
     *
     * @throws IllegalStateException when no decoder exists
     */
    void finishDecoder() {
        if (decoder == null) {
            throw new IllegalStateException();
        }
        decoder.finish();
    }

    /**
     * Queries the calibration value of the camera for the current decode type.
     *
     * @return the value reported for the camera
     */
    long getCalibration() {
        // Requires an attached camera, because decoder is dereferenced without a check.
        return OwliftUtils.getCalibration(camera, decoder.getDecodeType());
    }

    /**
     * Returns the configured upper edge of the temperature window.
     *
     * @return max temperature
     */
    int getRangeMax() {
        return this.rangeMax;
    }

    /**
     * Returns the configured lower edge of the temperature window.
     *
     * @return min temperature
     */
    int getRangeMin() {
        return this.rangeMin;
    }

    /**
     * Returns the active palette/decode type, or if no camera is attached yet, last decode type requested before attach (or the default linear AGC palette).
     *
     * @return current or pending palette/decode type
     */
    DecodeType getDecodeType() {
        if (decoder == null) {
            return pendingDecodeType != null ? pendingDecodeType : DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
        }
        return decoder.getDecodeType();
    }

    /**
     * Per-frame render pipeline: magnifies the frame when a magnify factor is set, then - only when an
     * extreme is enabled or the date/time stamp is on - draws the stamp and hot/cold/center temperature labels onto
     * the canvas and returns the redrawn frame via {@code snapshotBytes}. Otherwise the (possibly magnified) bytes
     * are returned unchanged.
     *
     * @param buffer          frame bytes
     * @param srcWidth        original frame width in pixels
     * @param srcHeight       original frame height in pixels
     * @param viewWidth       drawing area width in pixels
     * @param viewHeight      drawing area height in pixels
     * @return bytes for the frame to display, or null when magnification failed
     */
    byte[] process(byte[] buffer, int srcWidth, int srcHeight, int viewWidth, int viewHeight) {
        byte[] result = buffer;

        if (magnifyFactor > 1) {
            // Allocated once; later view-size or factor changes keep the first buffer.
            if (magnifyBuffer == null) {
                magnifyBuffer = new byte[viewWidth * viewHeight * 2 * magnifyFactor];
            }
            int sts = HistogramUtils.transform(srcWidth, srcHeight, viewWidth, viewHeight, buffer, magnifyBuffer);
            if (sts != 0) {
                CameraController.log("invalid magnify");
                return null;
            }
            result = magnifyBuffer;
        }

        // Pixels are redrawn only when an overlay is wanted; otherwise the bytes pass through
        // without a bitmap copy.
        if (showMax || showMin || showCenter || timestampEnabled) {
            Canvas g = drawToCanvas(result, viewWidth, viewHeight);
            FrameBuffer frameBuffer = ensureFrameBuffer(decoder, srcWidth, srcHeight);
            if (frameBuffer != null) {
                drawExtremes(frameBuffer, srcWidth, srcHeight, g);
            }
            drawTimestamp(g);
            byte[] snapshot = snapshotBytes(viewWidth, viewHeight);
            if (snapshot != null) {
                result = snapshot;
            }
        }
        return result;
    }

    /**
     * Returns the frame size computed in {@link #setVideoMode}.
     *
     * @return X is the width in pixels; Y is the height in pixels
     */
    Point getFrameSize() {
        return frameSize;
    }

    /**
     * Returns the display gamma exponent applied when reading sensor values.
     *
     * @return gamma exponent
     */
    double getGamma() {
        return gamma;
    }

    /**
     * Returns the camera mode.
     *
     * @return camera mode, or 0 when no camera is attached
     */
    int getCameraMode() {
        if (camera == null) {
            return 0;
        }
        return camera.getMode();
    }

    /**
     * Returns the raw camera handle, or zero when no camera is attached.
     *
     * @return native handle, or 0 when detached
     */
    long getHandle() {
        return cameraHandle;
    }

    /**
     * Returns the values reported by the open camera as a hex string.
     *
     * @return hex string built from the camera's int array joined with '-', or null when no camera is open
     */
    String getScaleText() {
        if (camera == null) {
            return null;
        }
        int[] scales = camera.getScales();
        if (scales != null && scales.length > 0) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < scales.length; i++) {
                if (i != 0) {
                    result.append("-");
                }
                result.append(String.format(Locale.JAPAN, "%04x", scales[i]));
            }
            return result.toString();
        }
        return null;
    }

    /**
     * Reports whether the given extreme (max/min/center) is currently shown.
     *
     * @param key extreme selected by the ThermalCamera.SHOW_* constant
     * @return true if that extreme is shown
     */
    boolean isShown(int key) {
        switch (key) {
            case SHOW_MAX:
                return showMax;
            case SHOW_MIN:
                return showMin;
            case SHOW_CENTER:
                return showCenter;
            default:
                return false;
        }
    }

    /**
     * Returns the configured temperature display unit.
     *
     * @return temperature unit selected by the ThermalCamera.UNIT_* constants
     */
    int getUnit() {
        return unit;
    }

    /**
     * Reports whether the date/time stamp overlay is enabled.
     *
     * @return true if the timestamp is drawn over the live view
     */
    boolean isTimestampEnabled() {
        return timestampEnabled;
    }

    /**
     * Applies a UVC video mode: records the frame size without the camera's flag rows. Matching devices get the
     * video mode passed to the camera; other devices are magnified in software and the size is scaled accordingly.
     *
     * @param videoMode selected UVC video mode
     */
    void setVideoMode(UvcStreamer.VideoMode videoMode) {
        Point src = new Point(videoMode.getWidth(), videoMode.getHeight());
        // The height reported by getFlags is subtracted, so frameSize excludes those rows. Requires
        // camera to be non-null, so attach must run first.
        Point thermalMode = new Point(src.x, src.y - camera.getFlags());
        frameBuffer = null;
        if (owliftDevice) {
            magnifyFactor = 1;
            frameSize = new Point(thermalMode.x, thermalMode.y);
            camera.configure(videoMode);
        } else {
            // Other devices are magnified in software.
            magnifyFactor = MAGNIFY_FACTOR;
            frameSize = new Point(thermalMode.x * magnifyFactor, thermalMode.y * magnifyFactor);
        }
    }

    /**
     * Sets the upper edge of the temperature window used to map sensor values to colors.
     * Clamped above the minimum when not greater than it; only takes effect when the value changes, and is passed
     * to the decoder when the camera is attached and a decoder exists.
     *
     * @param maxTemp upper edge of the temperature window
     */
    void setRangeMax(int maxTemp) {
        if (maxTemp == rangeMax) {
            return;
        }
        // The window is kept non-empty: max is forced to min + 1 when it would meet or pass min.
        if (maxTemp <= rangeMin) {
            maxTemp = rangeMin + 1;
        }
        rangeMax = maxTemp;
        if (camera == null || decoder == null) {
            return;
        }
        decoder.setWindow(getRangeMin(), rangeMax);
    }
}
