/*
 * Runs a UVC video streaming interface on top of the native UsbJNI layer. It reads video modes and
 * control units from native byte buffers through ByteBufferWrapper, and exposes the controls as
 * UnitControl objects. startStreaming sets up a fixed set of FrameBuffer objects that cycle
 * between two bounded queues. A reader thread fills buffers from captureQueue: DecodeThread reads
 * whole frames, or ReadThread plus FrameReceiver decode H.264 through VideoDecoder. DeliverThread
 * hands each filled buffer to the FrameCallback, optionally feeds the recorder, and returns it to
 * captureQueue. loadUnits must run before control lookups, and startStreaming and configureStill
 * must both run before captureStill.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodecInfo;

import telvezo.usb.UsbLib.ColorConversion;
import telvezo.usb.UsbLib.PixelFormat;
import telvezo.usb.VideoDecoder.ColorFormat;
import telvezo.usb.VideoDecoder.FrameListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Class UvcStreamer represents USB video class streaming interface.
 */
public final class UvcStreamer extends UsbStream {
	
	/**
	 * The Interface FrameCallback.
	 */
	public interface FrameCallback {

		/**
		 * On a frame is received.
		 *
		 * @param buffer the buffer
		 * @throws UsbException the USB exception
		 */
		void onFrame(FrameBuffer buffer) throws UsbException;

		/**
		 * On an error occurs.
		 *
		 * @param e the error
		 */
		void onError(Throwable e);
	}
	
	/**
	 * The Interface StatusListener.
	 */
	public interface StatusListener {

		/**
		 * On an error occurs.
		 *
		 * @param e the exception
		 */
		void onError(Throwable e);

		/**
		 * On a status frame is received.
		 */
		void onStatus();
	}

	/**
	 * The Interface ControlSelector.
	 */
	public interface ControlSelector {
		/**
		 * UnitControl.describe prints a selector through toString, so RawControl prints its number
		 * and the enums print their constant name.
		 */
		@Override
		String toString();
	}

	/**
	 * The Class RawControl represents raw interface of UVC control.
	 */
	public static final class RawControl implements ControlSelector {

		/**
		 * Holds the raw selector code from a control record; used for extension units and for
		 * camera or processing codes that no enum constant matches.
		 */
		private int value;

		private RawControl(int value) {
			super();
			this.value = value;
		}

		/**
		 * Gets control value.
		 *
		 * @return the value
		 */
		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return Integer.toString(value);
		}

	}

	/**
	 * The Enum CameraTerminalControl.
	 */
	public static enum CameraTerminalControl implements ControlSelector {

		/**
		 * These codes are matched against the control byte of each control record by fromCode
		 * inside createControlSelector.
		 */
		SCANNING_MODE(1), AUTO_EXPOSURE_MODE(2), AUTO_EXPOSURE_PRIORITY(3), EXPOSURE_TIME_ABSOLUTE(
				4), EXPOSURE_TIME_RELATIVE(5), FOCUS_ABSOLUTE(6), FOCUS_RELATIVE(
				7), FOCUS_AUTO(8), IRIS_ABSOLUTE(9), IRIS_RELATIVE(10), ZOOM_ABSOLUTE(
				11), ZOOM_RELATIVE(12), PAN_TILT_ABSOLUTE(13), PAN_TILT_RELATIVE(
				14), ROLL_ABSOLUTE(15), ROLL_RELATIVE(16), PRIVACY(17);

		/**
		 * Linear search over the constants; null when no code matches, and createControlSelector
		 * then falls back to a RawControl.
		 */
		private static CameraTerminalControl fromCode(int i) {
			for (CameraTerminalControl f : CameraTerminalControl.values()) {
				if (f.getCode() == i) {
					return f;
				}
			}
			return null;
		}

		private int code;

		private CameraTerminalControl(int c) {
			this.code = c;
		}

		private int getCode() {
			return code;
		}

	}

	/**
	 * The Enum ProcessingControl.
	 */
	public static enum ProcessingControl implements ControlSelector {

		/**
		 * Codes matched against the control byte of processing-unit control records; unmatched
		 * codes become RawControl selectors.
		 */
		BACKLIGHT_COMPENSATION(1), BRIGHTNESS(2), CONTRAST(3), GAIN(4), POWER_LINE_FREQUENCY(
				5), HUE(6), SATURATION(7), SHARPNESS(8), GAMMA(9), WHITE_BALANCE_TEMPERATURE(
				10), WHITE_BALANCE_TEMPERATURE_AUTO(11), WHITE_BALANCE_COMPONENT(
				12), WHITE_BALANCE_COMPONENT_AUTO(13), DIGITAL_MULTIPLIER(14), DIGITAL_MULTIPLIER_LIMIT(
				15), HUE_AUTO(16);

		/**
		 * Returns null for an unmatched code, like the other fromCode lookups in this class.
		 */
		private static ProcessingControl fromCode(int i) {
			for (ProcessingControl f : ProcessingControl.values()) {
				if (f.getCode() == i) {
					return f;
				}
			}
			return null;
		}

		private int code;

		private ProcessingControl(int c) {
			this.code = c;
		}

		private int getCode() {
			return code;
		}
	}

	/**
	 * The Enum StreamFormat.
	 */
	public static enum StreamFormat {

		/**
		 * The code is read as the first byte of each mode record and sent back to the native layer
		 * through getCode when streaming or configuring stills.
		 */
		UNCOMPRESSED(1), MJPEG(2), H264(3);

		/**
		 * Returns null for an unknown code, so a parsed VideoMode may carry a null format, which
		 * startStreaming rejects with IllegalArgumentException.
		 */
		static StreamFormat fromCode(int i) {
			for (StreamFormat f : StreamFormat.values()) {
				if (f.getCode() == i) {
					return f;
				}
			}
			return null;
		}

		private int code;

		private StreamFormat(int c) {
			this.code = c;
		}

		int getCode() {
			return code;
		}
	}

	/**
	 * The Class ProbeCache.
	 */
	private final class ProbeCache {
		/**
		 * Each Boolean works as a tri-state: null means the native layer has not been asked yet,
		 * and isFormatSupported or hasStillCapability fill it on first use.
		 */
		private Boolean formatSupported;
		private Boolean stillSupported;
	}

	/**
	 * The Enum StreamPixelFormat.
	 */
	public static enum StreamPixelFormat {

		/**
		 * fromCode returns null for codes outside this list, and startStreaming rejects a mode
		 * whose subtype is null.
		 */
		UNKNOWN(0),
		YUY2(1),

		UYVY(2),

		RGB565(3),

		GRAY8(4),

		GRAY10(5),

		I420(6),

		VSFR(7),

		Y16(8),

		/**
		 * startStreamingWithClock applies its capture timeout only when the mode's subtype is
		 * UNKNOWN or USER_UE.
		 */
		USER_UE(100);

		static StreamPixelFormat fromCode(int i) {
			for (StreamPixelFormat f : StreamPixelFormat.values()) {
				if (f.getCode() == i) {
					return f;
				}
			}
			return null;
		}

		private int code;

		private StreamPixelFormat(int c) {
			this.code = c;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Type codes come from the type byte of each unit record; createControlSelector picks how to
	 * map control codes from this type.
	 */
	public enum UnitType {
		InputTerminal(2), ProcessingUnit(5), ExtensionUnit(6);

		private static UnitType fromCode(int i) {
			for (UnitType f : UnitType.values()) {
				if (f.getCode() == i) {
					return f;
				}
			}
			return null;
		}

		private int code;

		private UnitType(int c) {
			this.code = c;
		}

		private int getCode() {
			return code;
		}
	}

	/**
	 * Used when talking to GainController; getConversionGain and setConversionGain translate it
	 * constant by constant to and from the public ConversionGain.
	 */
	public enum SensorGain {
		CONVERSIONGAIN_LOW(0), CONVERSIONGAIN_HIGH(1), CONVERSIONGAIN_NONE(2);

		private int code;

		private SensorGain(int c) {
			this.code = c;
		}

		int getCode() {
			return code;
		}
	}

	/**
	 * The public counterpart of SensorGain; CONVERSIONGAIN_NONE is returned whenever there is no
	 * W225 unit.
	 */
	public enum ConversionGain {
		CONVERSIONGAIN_LOW(0), CONVERSIONGAIN_HIGH(1), CONVERSIONGAIN_NONE(2);

		private int code;

		private ConversionGain(int c) {
			this.code = c;
		}

		int getCode() {
			return code;
		}
	}

	/**
	 * Records which object loadUnits stored in vendorExtension; each vendor getter casts that
	 * object only when this tag matches, and returns null otherwise.
	 */
	private enum ExtensionType {
		UVCFUNC_EXTERNAL_NONE,
		UVCFUNC_EXTERNAL_FCB,
		UVCFUNC_EXTERNAL_MCSW225,
		UVCFUNC_EXTERNAL_MCSE291,
		UVCFUNC_EXTERNAL_MCSXA412,
		UVCFUNC_EXTERNAL_MCSAN362
	}

	public static final class VideoMode {

		/**
		 * Equality covers format, subtype, width, height and frame interval only; H.264 flags and
		 * frame rates are ignored, which is what listFilteredModes relies on when it matches
		 * against native modes. A non-VideoMode argument falls back to identity.
		 */
		@Override
		public boolean equals(Object o) {
			if (!(o instanceof VideoMode))
				return super.equals(o);
			VideoMode a = (VideoMode) o;
			return a.format == format && a.subtype == subtype
					&& a.width == width && a.height == height
					&& a.frameInterval == frameInterval;
		}

		private int frameInterval;
		private StreamFormat format;
		private StreamPixelFormat subtype;
		/**
		 * Filled only for H.264 records on UVC 1.5 devices; copy does not carry them over.
		 */
		private byte constraintFlags, levelIdc;
		private short h264Flags;
		private int minFrameRate, maxFrameRate;
		private int width, height;

		/**
		 * startStreaming keeps this copy as currentMode; every field except levelIdc and
		 * constraintFlags is carried over.
		 */
		private VideoMode copy() {
			return new VideoMode(format, subtype, width, height, frameInterval,
					h264Flags, maxFrameRate, minFrameRate);
		}

		public int getHeight() {
			return height;
		}

		public int getFrameInterval() {
			return frameInterval;
		}

		public int getMinFrameRate() {
			return minFrameRate;
		}

		public int getMaxFrameRate() {
			return maxFrameRate;
		}

		public StreamFormat getFormat() {
			return format;
		}

		/**
		 * Reports the flags only for H.264 modes and 0 for any other format, whatever was parsed.
		 */
		public short getH264Flags() {
			return format == StreamFormat.H264 ? h264Flags : 0;
		}

		public StreamPixelFormat getSubtype() {
			return subtype;
		}

		public int getWidth() {
			return width;
		}

		/**
		 * Omits subtype and frame interval, so two different modes can print the same text.
		 */
		public String toString() {
			return format + "/" + width + "x" + height;
		}

		/**
		 * Reads one mode record in this order: format byte, subtype byte, level and constraint
		 * bytes (H.264 on UVC 1.5 only), width and height shorts, then flags short and max and min
		 * rate ints (same condition), and finally the frame interval int.
		 */
		private VideoMode(ByteBufferWrapper buf, int uvcVersion) {
			// The UNKNOWN default is overwritten on the next lines, so a subtype code with no
			// match leaves subtype null.
			this.subtype = StreamPixelFormat.UNKNOWN;
			this.h264Flags = 0;
			this.format = StreamFormat.fromCode(buf.readByte());
			this.subtype = StreamPixelFormat.fromCode(buf.readByte());
			// Reading the extra fields depends on the version exactly equalling UVC_VERSION_1_5,
			// so any other version reads the shorter record layout.
			if (format == StreamFormat.H264
					&& uvcVersion == UVC_VERSION_1_5) {
				this.levelIdc = buf.readByte();
				this.constraintFlags = buf.readByte();
			}
			this.width = buf.readShort();
			this.height = buf.readShort();
			if (format == StreamFormat.H264
					&& uvcVersion == UVC_VERSION_1_5) {
				this.h264Flags = buf.readShort();
				this.maxFrameRate = buf.readInt();
				this.minFrameRate = buf.readInt();
			}
			this.frameInterval = buf.readInt();
		}

		/**
		 * Builds a mode with an UNKNOWN subtype and zero H.264 flags and rates.
		 */
		public VideoMode(StreamFormat format, int width, int height,
				int frameInterval) {
			this(format, StreamPixelFormat.UNKNOWN, width, height,
					frameInterval);
		}

		public VideoMode(StreamFormat format, StreamPixelFormat subtype,
				int width, int height, int frameInterval) {
			this(format, subtype, width, height, frameInterval, (short) 0, 0, 0);
		}

		/**
		 * The second argument becomes subtype, and the rates are taken with the maximum before the
		 * minimum.
		 */
		public VideoMode(StreamFormat format,
				StreamPixelFormat stream_uncompressed_format, int width,
				int height, int frameInterval, short h264_flags,
				int maxFrameRate, int minFrameRate) {
			super();
			this.subtype = StreamPixelFormat.UNKNOWN;
			this.h264Flags = 0;
			this.format = format;
			this.subtype = stream_uncompressed_format;
			this.width = width;
			this.height = height;
			this.frameInterval = frameInterval;
			this.h264Flags = h264_flags;
			this.maxFrameRate = maxFrameRate;
			this.minFrameRate = minFrameRate;
		}

	}

	/**
	 * An inner class: its conversion reads the enclosing streamer's currentMode, streamWidth and
	 * still geometry, so it is only meaningful while that streamer is configured.
	 */
	public final class FrameBuffer {

		/**
		 * Chooses geometry by frame kind. Stream frames need needsDecoding and use the current
		 * mode size with streamWidth as the stride. Still frames need stillIsDecoded and use the
		 * still size. Conversion is always from RGB565 to the requested output, and a pair with no
		 * ColorConversion throws UNSUPPORTED_OPERATION. A non-null buffer receives the converted
		 * image; otherwise the native call receives length and timestamp.
		 */
		private void convertAndStore(PixelFormat output, byte[] buffer,
				int length, long timestamp) throws UsbException {
			if (currentMode == null)
				throw new IllegalStateException();
			// A null buffer is accepted only with a non-zero timestamp; convertFromBytes(output,
			// null) passes timestamp 0 and is therefore rejected here.
			if (output == null
					|| (buffer == null && timestamp == 0))
				throw new IllegalArgumentException();
			int w, h, stride;
			if (streamFrame) {
				if (!needsDecoding)
					throw new IllegalStateException();
				w = currentMode.width;
				h = currentMode.height;
				stride = streamWidth;
			} else {
				if (!stillIsDecoded)
					throw new IllegalStateException();
				w = stillWidth;
				h = stillHeight;
				// For stills, the buffer width is used as the stride.
				stride = stillBufferWidth;
			}
			ColorConversion c = ColorConversion.fromFormats(
					PixelFormat.RGB565, output);
			if (c == null)
				throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
			if (buffer != null)
				UsbLib.convertSimple(c, w, h, stride, data, w, buffer);
			else
				UsbLib.convertWithTimestamp(c, w, h, stride, data, w, length,
						timestamp);
		}

		/**
		 * Number of valid bytes in data, set by whichever thread fills the buffer; data itself may
		 * be larger.
		 */
		private int dataLength;
		private byte[] data;
		private boolean streamFrame;
		/**
		 * Stays -1 unless DecodeThread sets it, which happens only while timestampEnabled is true.
		 */
		private long timestamp = -1;

		private void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * Passes a null buffer, so timestamp must be non-zero or convertAndStore throws
		 * IllegalArgumentException.
		 */
		public void convertFromRaw(PixelFormat output, int length,
				long timestamp) throws UsbException {
			convertAndStore(output, null, length, timestamp);
		}

		public void convertFromBytes(PixelFormat output, byte[] buffer)
				throws UsbException {
			convertAndStore(output, buffer, 0, 0);
		}

		public byte[] getData() {
			return data;
		}

		public int getDataLength() {
			return dataLength;
		}

		public long getTimestamp() {
			return timestamp;
		}

		private FrameBuffer(boolean streaming, int width, int height) {
			this(streaming, width, height, null);
		}

		/**
		 * Sizes data by output format. YUV420SP and YVU420SP get width*height*3/2, BMP24 gets a
		 * 54-byte header plus (width*3 + width%4) per row, and anything else, including null, gets
		 * width*height*2. For 640x480 these give 460800, 921654 and 614400 bytes respectively.
		 */
		private FrameBuffer(boolean streaming, int width, int height,
				PixelFormat format) {
			int formatSize = 0;
			if (format != null) {
				switch (format) {
				case YUV420SP:
				case YVU420SP:
					formatSize = i420FrameSize(width, height);
					break;
				case BMP24:
					formatSize = 54 + (width * 3 + width % 4) * height;
					break;
				}
			}
			this.data = new byte[formatSize == 0 ? yuy2FrameSize(width, height)
					: formatSize];
			this.streamFrame = streaming;
		}

		/**
		 * Every listed format gets two bytes per pixel of the mode size, e.g. 1280x720 gives
		 * 1843200 bytes.
		 */
		private FrameBuffer(boolean streaming, VideoMode mode) {
			int bufsize = 0;
			switch (mode.format) {
			case MJPEG:
			case H264:
			case UNCOMPRESSED:
				bufsize = UvcStreamer.yuy2FrameSize(mode.width, mode.height);
			}
			this.data = new byte[bufsize];
			this.streamFrame = streaming;
		}
	}

	public final class ControlUnit {

		/**
		 * Called by stop for each unit before the unit list is dropped; it zeroes unitId and
		 * empties the control list.
		 */
		private void clearControls() {
			unitId = 0;
			controls.removeAll(controls);
		}

		/**
		 * Builds the unit type name, followed by ':' and the formatted GUID for extension units,
		 * then each control's describe text in parentheses.
		 */
		public String describe() {
			StringBuilder ret = new StringBuilder(1024);
			if (guid == null)
				ret.append(type.toString());
			else
				ret.append(type.toString() + ":" + UsbLib.formatGuid(guid));
			for (UnitControl c : controls) {
				ret.append("(");
				ret.append(c.describe());
				ret.append(")");
			}
			return ret.toString();
		}

		/**
		 * Compares by identity. Enum selectors match their single constant, but a RawControl
		 * matches only the very instance stored in this unit.
		 */
		public UnitControl findControl(ControlSelector c) {
			if (c == null)
				return null;
			for (UnitControl k : controls)
				if (k.control == c)
					return k;
			return null;
		}

		/**
		 * Sent to the native layer together with a control's selector on every get and set
		 * request.
		 */
		private long unitId;
		private List<UnitControl> controls;
		private byte[] guid;
		private UnitType type;

		/**
		 * Each unit record holds the unit id long, the type byte, a 16-byte GUID (always read, kept
		 * only for extension units), a control count short, and then that many control records.
		 */
		private ControlUnit(ByteBufferWrapper buf) {
			byte[] tempGuid = new byte[16];
			unitId = buf.readLong();
			type = UnitType.fromCode(buf.readByte());
			buf.readBytes(tempGuid);
			// guid stays null for input terminals and processing units; describe uses that to
			// decide whether to print a GUID.
			if (type == UnitType.ExtensionUnit) {
				guid = tempGuid;
			}
			int controlCount = buf.readShort();
			// The list is filled in record order, and each UnitControl consumes its own bytes from
			// the shared buffer, so the reads must stay in this sequence.
			controls = new ArrayList<UnitControl>(controlCount);
			for (int i = 0; i < controlCount; i++) {
				controls.add(new UnitControl(this, buf));
			}
		}

		public List<UnitControl> getControls() {
			return controls;
		}

		public byte[] getGuid() {
			return guid;
		}

		public UnitType getType() {
			return type;
		}

	}

	/**
	 * A plain value holder. getFcbControls returns an array of these, and they are filled only
	 * through the protected setters; reset zeroes all five values.
	 */
	public class ControlRange {

		private int current, minimum, step, maximum, defaultValue;

		public void reset() {
			current = minimum = step = maximum = defaultValue = 0;
		}

		public int getCurrent() {
			return current;
		}

		public int getDefaultValue() {
			return defaultValue;
		}

		public int getMinimum() {
			return minimum;
		}

		public int getMaximum() {
			return maximum;
		}

		public int getStep() {
			return step;
		}

		protected void setCurrent(int current) {
			this.current = current;
		}

		protected void setDefaultValue(int defaultValue) {
			this.defaultValue = defaultValue;
		}

		protected void setMinimum(int minimum) {
			this.minimum = minimum;
		}

		protected void setMaximum(int maximum) {
			this.maximum = maximum;
		}

		protected void setStep(int step) {
			this.step = step;
		}
	}

	public final class UnitControl {

		private ControlUnit unit;
		/**
		 * Minimum, maximum, step and default come from the control record. currentValue starts at
		 * 0 and changes only through fetchCurrentValue or writeValue.
		 */
		private long selector, currentValue, maximum, minimum, stepValue,
				defaultValue;
		private ControlSelector control;
		/**
		 * capabilityBits is tested against the CAPABILITY_* masks and refreshed by
		 * queryCapabilities after a related control is written.
		 */
		private int capabilityBits, dataSize;
		/**
		 * Up to two selectors whose capability bits are re-read after every writeValue on this
		 * control; null when the record names none.
		 */
		private ControlSelector[] subControls;

		/**
		 * The native call writes the info into a one-element array, which replaces the stored
		 * capability bits.
		 */
		private void queryCapabilities() throws UsbException {
			int[] temp = new int[1];
			UsbJNI.getControlInfo(getNativeStream(), unit.unitId,
					selector, temp);
			capabilityBits = temp[0];
		}

		/**
		 * Prints the selector followed by data size, capability bits and default value in hex with
		 * an H suffix, e.g. BRIGHTNESS with size 2, bits 3 and default 128 gives "BRIGHTNESS 2H 3H
		 * 80H".
		 */
		public String describe() {
			return String.format("%s %XH %XH %XH", control.toString(), dataSize,
					capabilityBits, defaultValue);
		}

		public ControlSelector[] getSubControls() {
			return subControls;
		}

		public ControlSelector getControl() {
			return control;
		}

		public long getCurrentValue() {
			return currentValue;
		}

		public long getDefaultValue() {
			return defaultValue;
		}

		public long getMaximum() {
			return maximum;
		}

		public long getMinimum() {
			return minimum;
		}

		public long getStepValue() {
			return stepValue;
		}

		public int getDataSize() {
			return dataSize;
		}

		public boolean isAutoCapable() {
			return (capabilityBits & CAPABILITY_DEF) != 0;
		}

		public boolean isDefaultCapable() {
			return (capabilityBits & CAPABILITY_RES) != 0;
		}

		public boolean isMaxCapable() {
			return (capabilityBits & CAPABILITY_MAX) != 0;
		}

		/**
		 * Bit 0x1 allows reads and 0x2 allows writes; capability bits 3 make both this and
		 * isSettable true, which supportsGetAndSet requires.
		 */
		public boolean isGettable() {
			return (capabilityBits & CAPABILITY_GET) != 0;
		}

		public boolean isSettable() {
			return (capabilityBits & CAPABILITY_SET) != 0;
		}

		/**
		 * Refused with CAPTURING_STARTED while a still capture thread exists; otherwise it reads
		 * the value from the device and caches it in currentValue.
		 */
		public long fetchCurrentValue() throws UsbException {
			if (stillThread != null)
				throw new UsbException(UsbError.CAPTURING_STARTED);
			long[] temp = new long[1];
			UsbJNI.getControlValue(getNativeStream(), unit.unitId,
					selector, temp);
			currentValue = temp[0];
			return currentValue;
		}

		/**
		 * Like fetchCurrentValue, this is refused while a still capture runs; the native call
		 * fills up to length bytes of data.
		 */
		public void readRaw(byte[] data, int length) throws UsbException {
			if (stillThread != null)
				throw new UsbException(UsbError.CAPTURING_STARTED);
			UsbJNI.getControlRaw(getNativeStream(), unit.unitId,
					selector, data, length);
		}

		/**
		 * Writes to the device first. If that throws, neither the sub-controls nor currentValue
		 * change. Sub-controls that the unit does not contain are skipped.
		 */
		public void writeValue(long value) throws UsbException {
			UsbJNI.setControlValue(getNativeStream(), unit.unitId,
					selector, value);
			if (subControls != null)
				for (ControlSelector s : subControls) {
					UnitControl c = unit.findControl(s);
					if (c != null)
						c.queryCapabilities();
				}
			currentValue = value;
		}

		/**
		 * Unlike writeValue, this leaves currentValue and the sub-control capabilities as they
		 * are.
		 */
		public void writeRaw(byte[] data, int length) throws UsbException {
			UsbJNI.setControlRaw(getNativeStream(), unit.unitId, selector,
					data, length);
		}

		/**
		 * Record layout: selector long, control byte, data size short, capability byte, then
		 * minimum, maximum, step and default through readLongRaw, one skipped byte, and two
		 * sub-control bytes.
		 */
		private UnitControl(ControlUnit parent, ByteBufferWrapper buf) {
			this.unit = parent;
			selector = buf.readLong();
			control = createControlSelector(parent, buf.readByte());
			dataSize = buf.readShort();
			capabilityBits = buf.readByte();
			minimum = buf.readLongRaw();
			maximum = buf.readLongRaw();
			stepValue = buf.readLongRaw();
			defaultValue = buf.readLongRaw();
			buf.readByte();
			byte sub1 = buf.readByte(), sub2 = buf.readByte();
			// Sub-control bytes are signed, so only codes 1 to 127 count. The second is used only
			// when the first is present, e.g. sub1=3 and sub2=0 give a one-element array.
			if (sub1 > 0) {
				subControls = new ControlSelector[sub2 > 0 ? 2 : 1];
				subControls[0] = createControlSelector(parent, sub1);
				if (sub2 > 0)
					subControls[1] = createControlSelector(parent, sub2);
			}
		}

	}

	/** The Constant CAPTURE_QUEUE_SIZE. */
	private final static int CAPTURE_QUEUE_SIZE = 2;

	/** The Constant VID_MCSW225. */
	private static final int VID_MCSW225 = 0x2588;

	/** The Constant PID_MCSW225. */
	private static final int PID_MCSW225 = 0xF111;

	/** The Constant VID_MCSE291. */
	private static final int VID_MCSE291 = 0x2588;

	/** The Constant PID_MCSE291. */
	private static final int PID_MCSE291 = 0xF200;

	/** The Constant VID_MCSXA412. */
	private static final int VID_MCSXA412 = 0x2588;

	/** The Constant PID_MCSXA412. */
	private static final int PID_MCSXA412 = 0xF300;

	/** The Constant VID_MCSXA412_ALT. */
	private static final int VID_MCSXA412_ALT = 0x296B;

	/** The Constant PID_MCSXA412_A. */
	private static final int PID_MCSXA412_A = 0x3922;

	/** The Constant PID_MCSXA412_B. */
	private static final int PID_MCSXA412_B = 0x3920;

	/** The Constant PID_MCSXA412_C. */
	private static final int PID_MCSXA412_C = 0x395B;

	/** The Constant VID_MCSAN362. */
	private static final int VID_MCSAN362 = 0x2588;

	/** The Constant PID_MCSAN362. */
	private static final int PID_MCSAN362 = 0xF500;

	private static final int UVC_VERSION_1_0 = 0x100;
	private static final int UVC_VERSION_1_1 = 0x110;
	private static final int UVC_VERSION_1_5 = 0x150;
	/**
	 * Bit masks tested against UnitControl.capabilityBits by the is*Capable, isGettable and
	 * isSettable methods.
	 */
	private static final int CAPABILITY_SET = 0x2;
	private static final int CAPABILITY_GET = 0x1;
	private static final int CAPABILITY_MAX = 0x4;
	private static final int CAPABILITY_RES = 0x8;
	private static final int CAPABILITY_DEF = 0x10;

	/**
	 * Cleared by stopStreaming, so a sink has to be set again for each stream; feedDecoder casts
	 * it to UsbRecorder.
	 */
	private Recordable frameSink;

	private VideoDecoder decoder;

	/**
	 * Both queues are created per start with capacity bufferCount. Buffers move from captureQueue
	 * to the reader, then to deliverQueue and DeliverThread, and back to captureQueue.
	 */
	private ArrayBlockingQueue<FrameBuffer> captureQueue, deliverQueue;
	/**
	 * needsDecoding is set on every start. useNativeOutput chooses whether the reader side or
	 * DeliverThread feeds the recorder. deliverEnabled only gates the callback; buffers are
	 * recycled either way.
	 */
	private boolean needsDecoding = true, useNativeOutput = true, deliverEnabled = true;
	private boolean horizontalFlip = false, verticalFlip = false;

	/**
	 * Held for the whole of startStreaming and stopStreaming so that a start and a teardown never
	 * interleave.
	 */
	private Object streamLock = new Object();

	/**
	 * The requested output size, which may be raised to the decoder's stride and slice height for
	 * H.264 decoding.
	 */
	private int streamWidth, streamHeight;

	private Thread readerThread, deliverThread, statusThread;

	private boolean streaming, stillIsDecoded;
	private byte[] readBuffer;
	private FrameBuffer stillFrame;
	private FrameCallback streamCallback, stillCallback;
	/**
	 * bufferCount starts at CAPTURE_QUEUE_SIZE (2). frameRateDivisor starts at 1, but
	 * setFrameRateDivisor stores the given value minus one.
	 */
	private int stillWidth, stillHeight, stillBufferHeight, stillBufferWidth,
			bufferCount = CAPTURE_QUEUE_SIZE, frameRateDivisor = 1;
	/**
	 * Used by the getOutput* methods only when useNativeOutput is false and the value is positive;
	 * zero means no override.
	 */
	int overrideWidth = 0, overrideHeight = 0, overrideStride = 0;
	/**
	 * Zero means the minimum output size is the streamed mode's own size.
	 */
	private int forcedWidth, forcedHeight;
	private VideoMode currentMode;
	private List<ControlUnit> controlUnits;
	/**
	 * Zero means not yet fetched from the native layer.
	 */
	private int cachedUvcVersion;
	/**
	 * Found lazily by type and cached once found.
	 */
	private ControlUnit processingUnit, inputTerminal;
	private StreamPixelFormat cachedPixelFormat;

	private Map<StreamFormat, ProbeCache> capabilityCache = new HashMap<StreamFormat, ProbeCache>(
			2);

	/**
	 * colorFormat 0 means no MediaCodec color format has been chosen. extraBufferCount is how many
	 * larger replacement buffers FrameReceiver may still allocate after the decoder grows.
	 */
	private int colorFormat = 0, extraBufferCount = 0;
	private PixelFormat outputFormat = null;
	/**
	 * The instance setting read by FrameReceiver and the recording paths; startStreaming also uses
	 * a local of the same name for the native call.
	 */
	private boolean passThrough = true;
	private Releasable vendorExtension = null;
	private ExtensionType extensionType = ExtensionType.UVCFUNC_EXTERNAL_NONE;
	/**
	 * Non-null while a still capture runs; control reads and a second captureStill are refused
	 * meanwhile.
	 */
	private Thread stillThread;
	/**
	 * Created by StillCaptureThread for H.264 stills; FrameReceiver copies a frame into stillFrame
	 * and notifies on it when it is present.
	 */
	private Object stillMonitor = null;
	private boolean stillDone = false;
	private StatusListener statusListener = null;
	private boolean timestampEnabled = false;

	UvcStreamer(UsbDeviceHandle deviceHandle, int interfaceId) {
		super(deviceHandle, interfaceId);
	}

	/**
	 * Lazily adds an empty ProbeCache per format, so later probes for the same format reuse the
	 * cached answers.
	 */
	private ProbeCache getOrCreateCapability(StreamFormat format) {
		ProbeCache ret = this.capabilityCache.get(format);
		if (ret == null) {
			ret = new ProbeCache();
			capabilityCache.put(format, ret);
		}
		return ret;
	}

	/**
	 * Returns the first unit of the given type. It iterates controlUnits, so loadUnits must have
	 * run first.
	 */
	private ControlUnit findUnitByType(UnitType type) {
		for (ControlUnit u : controlUnits) {
			if (u.getType() == type)
				return u;
		}
		return null;
	}

	private int getCurrentWidth() {
		return currentMode == null ? 0 : currentMode.getWidth();
	}

	/**
	 * Camera and processing codes with no matching enum constant map to a RawControl of the code,
	 * which findControl never matches to an enum selector.
	 */
	private ControlSelector createControlSelector(ControlUnit u, int c) {
		switch (u.type) {
		case ExtensionUnit:
			return new RawControl(c);
		case InputTerminal:
			if (CameraTerminalControl.fromCode(c) == null)
				return new RawControl(c);
			return CameraTerminalControl.fromCode(c);
		case ProcessingUnit:
			if (ProcessingControl.fromCode(c) == null)
				return new RawControl(c);
			return ProcessingControl.fromCode(c);
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * False when the unit or the control is missing, or when either the get or the set capability
	 * bit is clear.
	 */
	private boolean supportsGetAndSet(ControlUnit u, ControlSelector c) {
		UnitControl i = findControl(u, c);
		if (i == null)
			return false;
		return i.isGettable() && i.isSettable();
	}

	private boolean isH264Mode(VideoMode v) {
		return v.getFormat() == StreamFormat.H264;
	}

	/**
	 * 1.5 bytes per pixel, e.g. 640x480 gives 460800.
	 */
	private static int i420FrameSize(int w, int h) {
		return w * h * 3 / 2;
	}

	/**
	 * Two bytes per pixel, e.g. 640x480 gives 614400.
	 */
	private static int yuy2FrameSize(int w, int h) {
		return w * h * 2;
	}

	private UnitControl findControl(ControlUnit u, ControlSelector c) {
		return u == null || c == null ? null : u.findControl(c);
	}

	/**
	 * A missing control throws UNSUPPORTED_OPERATION and any non-zero value counts as on. The read
	 * goes through fetchCurrentValue, so it fails while a still capture is running.
	 */
	private boolean queryControlEnabled(ControlUnit u, ControlSelector c)
			throws UsbException {
		UnitControl i = findControl(u, c);
		if (i == null) {
			throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
		}
		return i.fetchCurrentValue() != 0;
	}

	private void pushFrameToDecoder(FrameBuffer frame) throws UsbException {
		feedDecoder(frame.getData(), frame.getDataLength());
	}

	/**
	 * Does nothing when there is no sink, and the sink must be a UsbRecorder since it is cast. A
	 * codec IllegalStateException is reported through the stream callback as CANNOT_USE_CODEC
	 * instead of being thrown.
	 */
	private void feedDecoder(byte[] buffer, int length) throws UsbException {
		UsbRecorder recorder = (UsbRecorder) frameSink;
		if (recorder == null)
			return;
		try {
			if (recorder.encodeVideoFrame(buffer, length)) {
				recorder.signalVideoFrame();
			}
		} catch (IllegalStateException e) {
			streamCallback.onError(new UsbException(UsbError.CANNOT_USE_CODEC));
		}
	}

	/**
	 * Booleans are written as 1 or 0 through writeValue, so dependent sub-controls are re-queried
	 * as well.
	 */
	private void setControlBoolean(ControlUnit u, ControlSelector c, boolean v)
			throws UsbException {
		UnitControl i = findControl(u, c);
		if (i == null) {
			throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
		}
		i.writeValue(v ? 1 : 0);
	}

	private int getCurrentHeight() {
		return currentMode == null ? 0 : currentMode.getHeight();
	}

	protected int getCurrentMaxFrameRate() {
		return currentMode == null ? 0 : currentMode.getMaxFrameRate();
	}

	/**
	 * Sets the decoder output color format.
	 * 
	 * @param output
	 *            {@link MediaCodecInfo.CodecCapabilities#colorFormats}
	 */
	@SuppressLint("NewApi")
	public void setColorFormat(int output) throws UsbException {
		// Accepts only a value listed in the decoder's codec capabilities; the stored value is
		// applied to the VideoDecoder at the next H.264 decoding start.
		MediaCodecInfo.CodecCapabilities c = VideoDecoder
				.getCodecCapabilities();
		for (int i = 0; i < c.colorFormats.length; i++)
			if (c.colorFormats[i] == output) {
				colorFormat = output;
				return;
			}
		throw new UsbException(UsbError.INVALID_VALUE,
				"The color format is not supported.");
	}

	/**
	 * Null when not streaming, which also makes isFormatSupported in startStreaming's status check
	 * see the just-set mode.
	 */
	protected StreamFormat getStreamFormat() {
		if (!streaming)
			return null;
		return currentMode.format;
	}

	void setSaturation(int value) {
		UsbJNI.setSaturation(getNativeStream(), value);
	}

	/**
	 * A missing unit is not cached, so each call searches again until one is found.
	 */
	public ControlUnit getProcessingUnit() {
		if (this.processingUnit == null) {
			this.processingUnit = findUnitByType(UnitType.ProcessingUnit);
			if (processingUnit == null)
				return null;
		}
		return processingUnit;
	}

	void setNativeValues(int[] values) {
		UsbJNI.setLut(getNativeStream(), values);
	}

	protected short getCurrentH264Flags() {
		return currentMode == null ? 0 : currentMode.getH264Flags();
	}

	/**
	 * Sets the minimum capture size; zero means the size of the streamed mode.
	 */
	public void setMinimumCaptureSize(int width, int height) {
		forcedWidth = width;
		forcedHeight = height;
	}

	/**
	 * Sets the output geometry. Negative width or height is ignored.
	 */
	public void setOutputGeometry(int width, int height, int stride) {
		// With debug enabled the geometry goes straight to the native layer and the override
		// fields stay unchanged.
		if (width >= 0 && height >= 0) {
			if (UsbLib.isDebugEnabled()) {
				UsbJNI.setOutputGeometry(getNativeStream(), width, height, stride);
				return;
			}
			overrideWidth = width;
			overrideHeight = height;
			overrideStride = stride;
		}
	}

	boolean isUseNativeOutput() {
		return useNativeOutput;
	}

	public void setDeliverEnabled(boolean enabled) {
		deliverEnabled = enabled;
	}

	protected int getOutputHeight() {
		if (!useNativeOutput && overrideHeight > 0)
			return overrideHeight;
		return getCurrentHeight();
	}

	/**
	 * Sends the format's value, or 0 for null, to the native layer, and stores it; FrameBuffers
	 * allocated at the next decoding start are sized from it.
	 */
	public void setOutputFormat(UsbLib.PixelFormat format) throws UsbException {
		UsbJNI.setZoom(getNativeStream(), format != null ? format.getValue() : 0);
		outputFormat = format;
	}

	protected int getOutputWidth() {
		if (!useNativeOutput && overrideWidth > 0)
			return overrideWidth;
		return getCurrentWidth();
	}

	/**
	 * Lists all filtered modes.
	 * 
	 * @return the list
	 * @throws UsbException
	 *             the USB exception
	 */
	public List<VideoMode> listFilteredModes() throws UsbException {
		// Reads a count followed by that many mode records from a 1000-byte buffer. Only modes
		// that are equal to some native mode are kept, so the result is a subset of
		// listNativeModes.
		ByteBufferWrapper buf = new ByteBufferWrapper(1000);
		UsbJNI.readFilteredModes(getNativeStream(), buf.array());
		int modeCount = buf.readShort();
		List<VideoMode> ret = new ArrayList<VideoMode>(modeCount);
		List<VideoMode> nativeModes = listNativeModes();
		for (int i = 0; i < modeCount; i++) {
			// The UVC version is passed on, because extra H.264 fields are read only when it
			// equals UVC_VERSION_1_5.
			VideoMode mode = new VideoMode(buf, getUvcVersion());
			for (int j = 0; j < nativeModes.size(); j++)
				if (mode.equals(nativeModes.get(j))) {
					ret.add(mode);
					break;
				}
		}
		return ret;
	}

	public void setBaudRate(int baudRate) {
		UsbJNI.setBaudRate(getNativeStream(), baudRate);
	}

	/**
	 * Lists all video modes including non-native.
	 * 
	 * @return the list
	 * @throws UsbException
	 *             the USB exception
	 */
	public List<VideoMode> listAllModes() throws UsbException {
		// The buffer holds groups, each a short count followed by that many records, ending at a
		// zero short. For example, counts 2 and 1 and then 0 yield three modes.
		List<VideoMode> ret = new ArrayList<VideoMode>();
		ByteBufferWrapper buf = new ByteBufferWrapper(4000);
		UsbJNI.readAllModes(getNativeStream(), buf.array());
		while (buf.peekShort() != 0) {
			int subTypeNr = buf.readShort();
			for (int i = 0; i < subTypeNr; i++) {
				ret.add(new VideoMode(buf, getUvcVersion()));
			}
		}
		return ret;
	}

	/**
	 * Enabling requires the format to be supported. The call is refused while a still frame is
	 * allocated, and it overrides the cached still capability that hasStillCapability would
	 * otherwise derive.
	 */
	public void setStillCaptureMode(StreamFormat f, boolean value)
			throws UsbException {
		if (value && !isFormatSupported(f))
			throw new UsbException(UsbError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
		if (stillFrame != null)
			throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
		ProbeCache stub = getOrCreateCapability(f);
		stub.stillSupported = value;
		stillFrame = null;
	}

	/**
	 * Requires a started stream, since currentMode supplies the format. Without still capability
	 * the size must match the streamed mode exactly, and H.264 forces decode off before the values
	 * are sent and stored.
	 */
	public void configureStill(int width, int height, int bufferWidth,
			int bufferHeight, boolean decode, FrameCallback callback)
			throws UsbException {
		if (currentMode == null)
			throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
		boolean compressed = hasStillCapability(currentMode.format);
		// For formats without still capability, the still size must equal the streaming mode size.
		// H.264 stills are never decoded.
		if (compressed || (currentMode.width == width && currentMode.height == height)) {
			if (isH264Mode(currentMode))
				decode = false;
			UsbJNI.configureStill(getNativeStream(),
					currentMode.format.getCode(), width, height,
					bufferWidth, bufferHeight, decode, compressed);
			stillBufferWidth = bufferWidth;
			stillWidth = width;
			stillHeight = height;
			stillBufferHeight = bufferHeight;
			stillCallback = callback;
			stillIsDecoded = decode;
		} else
			throw new UsbException(UsbError.INVALID_VALUE);
	}

	protected int getStreamHeight() {
		return streamHeight;
	}

	public void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	protected int getOutputStride() {
		if (!useNativeOutput && overrideStride > 0)
			return overrideStride;
		return streamWidth;
	}

	public void setTimestampEnabled(boolean enabled) {
		timestampEnabled = enabled;
		UsbJNI.setTimestampEnabled(getNativeStream(), enabled);
	}

	public StreamPixelFormat getPixelFormat() {
		if (!streaming)
			return StreamPixelFormat.UNKNOWN;
		if (cachedPixelFormat == null) {
			cachedPixelFormat = StreamPixelFormat.fromCode(UsbJNI
					.getStreamPixelFormat(getNativeStream()));
		}
		return cachedPixelFormat;
	}

	public void setCaptureTimeout(long t) {
		UsbJNI.setHandle(getNativeStream(), t);
	}

	void setFrameSink(Recordable r) {
		this.frameSink = r;
	}

	public List<ControlUnit> getControlUnits() {
		return controlUnits;
	}

	/**
	 * Starts the stream.
	 * 
	 * @param mode
	 *            The video mode to start with.
	 * @param w
	 *            The output width.
	 * @param h
	 *            The output height.
	 * @param shouldDecodeData
	 *            Whether the frames are decoded.
	 * @param callback
	 *            Receives the frames.
	 * @throws UsbException
	 *             the USB exception
	 */
	public void startStreaming(VideoMode mode, int w, int h,
			boolean shouldDecodeData, FrameCallback callback)
			throws UsbException {
		synchronized (streamLock) {
			if (streaming)
				throw new UsbException(UsbError.STREAMING_STARTED);
			if (callback == null || mode == null || mode.format == null
					|| mode.subtype == null)
				throw new IllegalArgumentException();
			// The forced minimum falls back to the mode size only when it is unset, for this call
			// alone, so a later start with another mode is not held to this one's size.
			int minWidth = forcedWidth == 0 ? mode.width : forcedWidth;
			int minHeight = forcedHeight == 0 ? mode.height : forcedHeight;
			// With no forced size and a 640x480 mode, w=320 throws; after
			// setMinimumCaptureSize(320, 240) the same call is accepted.
			if (w < minWidth || h < minHeight)
				throw new IllegalArgumentException();
			// New queues on every start, so setBufferCount takes effect only at the next start.
			captureQueue = new ArrayBlockingQueue<FrameBuffer>(bufferCount);
			deliverQueue = new ArrayBlockingQueue<FrameBuffer>(bufferCount);
			needsDecoding = shouldDecodeData;
			// The native layer gets false for H.264 and shouldDecodeData otherwise; this local is
			// later reassigned from the instance field before the decoder is built.
			boolean passThrough = isH264Mode(mode) ? false : shouldDecodeData;
			UsbJNI.startStreaming(getNativeStream(), mode.format.getCode(),
					mode.subtype.getCode(), mode.width, mode.height, w, h,
					mode.frameInterval, passThrough);
			this.streamWidth = w;
			this.streamHeight = h;
			this.currentMode = mode.copy();
			this.streamCallback = callback;
			this.streaming = true;
			// DecodeThread reads whole frames natively unless this is H.264 with decoding. In that
			// case ReadThread feeds compressed chunks to VideoDecoder, and FrameReceiver fills the
			// buffers.
			if (!isH264Mode(mode) || !shouldDecodeData) {
				this.readerThread = new DecodeThread();
			} else {
				this.readerThread = new ReadThread();
				// One fifth of a YUY2 frame, e.g. 1920x1080 gives 829440 bytes per compressed
				// read.
				this.readBuffer = new byte[yuy2FrameSize(mode.width, mode.height) / 5];
				FrameReceiver fm = new FrameReceiver(mode.width, mode.height,
						streamWidth, streamHeight,
						passThrough = UvcStreamer.this.passThrough);
				this.decoder = new VideoDecoder(this, fm, passThrough);
				try {
					if (colorFormat != 0)
						this.decoder.setColorFormat(colorFormat);
					this.decoder.start();
					// The decoder may output larger planes than requested, e.g. a 1088 slice
					// height for 1080 rows. The stream size is raised so the buffers allocated
					// below hold a whole decoded frame.
					int stride = decoder.getStride(), sliceHeight = decoder
							.getSliceHeight();
					if (stride > streamWidth)
						streamWidth = stride;
					if (sliceHeight > streamHeight)
						streamHeight = sliceHeight;
					fm.updateTargetSize(streamWidth, streamHeight);
				} catch (IOException e) {
					// streaming is already true here, so stopStreaming tears down the queues and
					// the decoder before the error is rethrown.
					stopStreaming();
					throw new UsbException(UsbError.ERROR_DECODE,
							"Decoder start error.", e);
				}
			}
			// Decoding streams size their buffers from the output format at the stream size; raw
			// streams size them as YUY2 of the mode.
			for (int i = 0; i < bufferCount; i++) {
				if (shouldDecodeData)
					captureQueue.add(new FrameBuffer(true, streamWidth,
							streamHeight, outputFormat));
				else
					captureQueue.add(new FrameBuffer(true, mode));
			}
			readerThread.start();
			deliverThread = new DeliverThread();
			deliverThread.start();
			// The status thread starts only when the native layer reports status support and the
			// streamed format is supported. It returns at once if no listener was set before this
			// call.
			if (UsbJNI.isStatusSupported(getNativeStream()) && isFormatSupported(getStreamFormat())) {
				statusThread = new StatusThread();
				statusThread.start();
			}
		}
	}

	public UsbCameraControls getFcbUnit() {
		return vendorExtension != null
				&& extensionType == ExtensionType.UVCFUNC_EXTERNAL_FCB ? (UsbCameraControls) vendorExtension
				: null;
	}

	/**
	 * Starts streaming after applying the optional native parameters; a zero
	 * value leaves the respective parameter unchanged.
	 */
	public void startStreamingWithClock(VideoMode mode, int captureWidth,
			int captureHeight, boolean doDecoding, FrameCallback callback,
			long deviceHandle, long timeout) throws UsbException {
		// A zero timeout or device handle skips that step. The timeout is applied only for UNKNOWN
		// or USER_UE subtypes, and both steps come before the stream starts.
		if (timeout != 0) {
			StreamPixelFormat f = mode.getSubtype();
			if (f == StreamPixelFormat.UNKNOWN
					|| f == StreamPixelFormat.USER_UE)
				this.setCaptureTimeout(timeout);
		}
		if (deviceHandle != 0)
			UsbJNI.linkDevice(getNativeStream(), deviceHandle);
		this.startStreaming(mode, captureWidth, captureHeight, doDecoding,
				callback);
	}

	public UsbFrameMonitor getMcsan362Unit() {
		return vendorExtension != null
				&& extensionType == ExtensionType.UVCFUNC_EXTERNAL_MCSAN362 ? (UsbFrameMonitor) vendorExtension
				: null;
	}

	public void stopStreaming() {
		synchronized (streamLock) {
			// Clearing streaming first makes every worker loop exit within one 100 ms poll, and
			// makes their error handlers stay silent.
			this.streaming = false;
			this.frameSink = null;
			this.cachedPixelFormat = null;
			// The native buffer is flushed before the reader is interrupted and joined. The
			// decoder is stopped only after that join, so ReadThread is no longer queueing input.
			if (getNativeStream() != 0)
				UsbJNI.flushBuffer(getNativeStream());
			if (readerThread != null) {
				readerThread.interrupt();
				try {
					readerThread.join();
				} catch (InterruptedException e) {
				}
				readerThread = null;
			}
			if (decoder != null) {
				this.decoder.stop();
				this.decoder = null;
				this.readBuffer = null;
			}
			if (getNativeStream() != 0)
				UsbJNI.clearBuffer(getNativeStream());
			if (deliverThread != null) {
				deliverThread.interrupt();
				try {
					deliverThread.join();
				} catch (InterruptedException e) {
				}
				deliverThread = null;
			}
			if (stillThread != null) {
				stillThread.interrupt();
				try {
					stillThread.join();
				} catch (InterruptedException e) {
				}
				stillThread = null;
			}
			if (captureQueue != null) {
				// Removes the head on each pass until the queue is empty, dropping every pooled
				// buffer.
				while (captureQueue.iterator().hasNext())
					captureQueue.remove(captureQueue.iterator().next());
				captureQueue = null;
			}
			if (deliverQueue != null) {
				while (deliverQueue.iterator().hasNext())
					deliverQueue.remove(deliverQueue.iterator().next());
				deliverQueue = null;
			}
			streamCallback = null;
			if (statusThread != null) {
				statusThread.interrupt();
				try {
					statusThread.join();
				} catch (InterruptedException e) {
				}
				statusThread = null;
			}
			// The listener is cleared on every stop, so setStatusListener must be called again
			// before the next start.
			statusListener = null;
		}
	}

	public HdrController getMcsE291Unit() {
		return vendorExtension != null
				&& extensionType == ExtensionType.UVCFUNC_EXTERNAL_MCSE291 ? (HdrController) vendorExtension
				: null;
	}

	public GainController getMcsW225Unit() {
		return vendorExtension != null
				&& extensionType == ExtensionType.UVCFUNC_EXTERNAL_MCSW225 ? (GainController) vendorExtension
				: null;
	}

	public GimbalController getMcsXa412Unit() {
		return vendorExtension != null
				&& extensionType == ExtensionType.UVCFUNC_EXTERNAL_MCSXA412 ? (GimbalController) vendorExtension
				: null;
	}

	/**
	 * A native answer of 0 is not cached, so it would be fetched again on each call.
	 */
	public int getUvcVersion() {
		if (cachedUvcVersion == 0)
			cachedUvcVersion = UsbJNI.getUvcVersion(getNativeStream());
		return cachedUvcVersion;
	}

	public boolean isAutoFocusSupported() {
		return this.supportsGetAndSet(getInputTerminal(),
				CameraTerminalControl.FOCUS_AUTO);
	}

	/**
	 * Ends the stream, empties and drops all control units, releases and forgets any vendor
	 * extension, then releases the stream itself.
	 */
	@Override
	void stop() {
		this.stopStreaming();
		if (controlUnits != null) {
			for (int i = 0; i < controlUnits.size(); i++) {
				controlUnits.get(i).clearControls();
			}
			controlUnits.removeAll(controlUnits);
			controlUnits = null;
		}
		if (vendorExtension != null) {
			vendorExtension.release();
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_NONE;
			vendorExtension = null;
		}
		release();
	}

	public boolean hasFcbExtension() {
		return getFcbUnit() != null;
	}

	/**
	 * Returns whether or not the image is flipped horizontally.
	 */
	public boolean isHorizontalFlip() {
		return horizontalFlip;
	}

	/**
	 * Requires a running stream, no capture in progress, and a prior configureStill. The frame
	 * buffer is allocated before the still-support check below.
	 */
	public void captureStill() throws UsbException {
		if (!streaming)
			throw new UsbException(UsbError.STREAMING_NOT_STARTED);
		if (stillThread != null)
			throw new UsbException(UsbError.CAPTURING_STARTED);
		if (stillWidth == 0 || stillHeight == 0 || stillCallback == null)
			throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
		// For decoded stills, the buffer is sized from the buffer width and height, not from
		// stillWidth/stillHeight.
		if (stillIsDecoded)
			stillFrame = new FrameBuffer(false, stillBufferWidth, stillBufferHeight);
		else
			stillFrame = new FrameBuffer(false, new VideoMode(
					currentMode.format, stillWidth, stillHeight, 0));
		if (this.hasStillCapability(currentMode.format)
				&& !isFormatSupported(currentMode.format))
			throw new UsbException(UsbError.STILL_IMAGE_CAPTURE_NOT_SUPPORTED);
		stillThread = new StillCaptureThread();
		stillThread.start();
	}

	/**
	 * Returns whether or not the image is flipped vertically.
	 */
	public boolean isVerticalFlip() {
		return verticalFlip;
	}

	@Override
	public MediaType getMediaType() {
		return MediaType.VIDEO;
	}

	/**
	 * Like the other Fcb methods, this returns false or nothing when loadUnits installed no FCB
	 * extension.
	 */
	public boolean setFcbAutoExposure(boolean value) {
		if (!hasFcbExtension())
			return false;
		return this.getFcbUnit().setAutoExposure(value);
	}

	public boolean isPassThrough() {
		return passThrough;
	}

	public boolean setFcbAutoWhiteBalance(boolean value) {
		if (!hasFcbExtension())
			return false;
		return this.getFcbUnit().setAutoWhiteBalance(value);
	}

	public ControlRange[] getFcbControls() throws UsbException {
		if (!hasFcbExtension())
			return null;
		return this.getFcbUnit().getRanges();
	}

	/**
	 * Throws UNSUPPORTED_OPERATION when no stream is running, so the worker threads that call it
	 * report an error if streaming has ended.
	 */
	public boolean isStreamH264() throws UsbException {
		if (!streaming || currentMode == null)
			throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
		return isH264Mode(currentMode);
	}

	public int getFcbRangeCount() throws UsbException {
		if (!hasFcbExtension())
			return 0;
		return this.getFcbUnit().getRangeCount();
	}

	public boolean hasMcsE291Unit() {
		return this.getMcsE291Unit() != null;
	}

	@Override
	protected void loadUnits() throws UsbException {
		// Reads a count byte and then the unit records from a 10000-byte buffer. The count byte is
		// signed, so at most 127 units are read.
		ByteBufferWrapper buf = new ByteBufferWrapper(10000);
		UsbJNI.readControlUnits(getNativeStream(), buf.array());
		byte controlUnitCount = buf.readByte();
		this.controlUnits = new ArrayList<ControlUnit>(controlUnitCount);
		for (int i = 0; i < controlUnitCount; i++) {
			controlUnits.add(new ControlUnit(buf));
		}
		// The native FCB probe is checked first, then the vendor and product ids in order; the
		// first match decides the single vendorExtension.
		if (UsbJNI.hasFcb(getNativeStream())) {
			this.vendorExtension = new UsbCameraControls(this);
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_FCB;
		} else if (getDeviceHandle().getProductId() == PID_MCSW225
				&& getDeviceHandle().getVendorId() == VID_MCSW225) {
			this.vendorExtension = new GainController(this);
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_MCSW225;
		} else if (getDeviceHandle().getProductId() == PID_MCSE291
				&& getDeviceHandle().getVendorId() == VID_MCSE291) {
			this.vendorExtension = new HdrController(this);
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_MCSE291;
		} else if ((getDeviceHandle().getProductId() == PID_MCSXA412 && getDeviceHandle()
				.getVendorId() == VID_MCSXA412)
				|| (getDeviceHandle().getVendorId() == VID_MCSXA412_ALT && (getDeviceHandle()
						.getProductId() == PID_MCSXA412_A
						|| getDeviceHandle().getProductId() == PID_MCSXA412_B || getDeviceHandle()
						.getProductId() == PID_MCSXA412_C))) {
			// For this device the startup settings are applied right away, while units are loaded.
			this.vendorExtension = new GimbalController(this);
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_MCSXA412;
			((GimbalController) this.vendorExtension).applyStartupSettings();
		} else if (getDeviceHandle().getProductId() == PID_MCSAN362
				&& getDeviceHandle().getVendorId() == VID_MCSAN362) {
			this.vendorExtension = new UsbFrameMonitor(this);
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_MCSAN362;
		} else
			this.extensionType = ExtensionType.UVCFUNC_EXTERNAL_NONE;
	}

	public boolean setFcbPosition(int x, int y) {
		if (!hasFcbExtension())
			return false;
		return this.getFcbUnit().setPosition(x, y);
	}

	public boolean hasMcsW225Unit() {
		return this.getMcsW225Unit() != null;
	}

	public void setFcbAutoFocus(boolean value) throws UsbException {
		if (!hasFcbExtension())
			return;
		this.getFcbUnit().setAutoFocus(value);
	}

	public boolean hasMcsXa412Unit() {
		return this.getMcsXa412Unit() != null;
	}

	@Override
	protected void closeNative(long stream) {
		UsbJNI.closeVideoStream(stream);
	}

	public boolean isAutoFocusOn() throws UsbException {
		return queryControlEnabled(getInputTerminal(),
				CameraTerminalControl.FOCUS_AUTO);
	}

	public boolean isDeliverEnabled() {
		return deliverEnabled;
	}

	@Override
	protected void openNative(long[] nativeStreamHandle, long handle, int interfaceId)
			throws UsbException {
		UsbJNI.openVideoStream(nativeStreamHandle, handle, interfaceId);
	}

	/**
	 * Without an explicit setStillCaptureMode, still capability defaults to plain format support
	 * and is then cached.
	 */
	public boolean hasStillCapability(StreamFormat format) {
		ProbeCache c = getOrCreateCapability(format);
		if (c.stillSupported == null)
			c.stillSupported = isFormatSupported(format);
		return c.stillSupported;
	}

	/**
	 * Asks the native layer once per format and caches the answer in the ProbeCache.
	 */
	public boolean isFormatSupported(StreamFormat format) {
		ProbeCache s = getOrCreateCapability(format);
		if (s.formatSupported == null)
			s.formatSupported = UsbJNI.hasCapability(getNativeStream(),
					format.getCode());
		return s.formatSupported;
	}

	public ControlUnit getInputTerminal() {
		if (this.inputTerminal == null) {
			this.inputTerminal = findUnitByType(UnitType.InputTerminal);
			if (inputTerminal == null)
				return null;
		}
		return inputTerminal;
	}

	boolean isDecodingNeeded() {
		return needsDecoding;
	}

	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * Maps HIGH and LOW across; any other gain, and the lack of a W225 unit, both give
	 * CONVERSIONGAIN_NONE.
	 */
	public ConversionGain getConversionGain() {
		if (!hasMcsW225Unit())
			return ConversionGain.CONVERSIONGAIN_NONE;
		ConversionGain ret = ConversionGain.CONVERSIONGAIN_NONE;
		SensorGain h = getMcsW225Unit().getConversionGain();
		if (h == SensorGain.CONVERSIONGAIN_HIGH)
			ret = ConversionGain.CONVERSIONGAIN_HIGH;
		else if (h == SensorGain.CONVERSIONGAIN_LOW)
			ret = ConversionGain.CONVERSIONGAIN_LOW;
		return ret;
	}

	public int getBufferCount() {
		return bufferCount;
	}

	/**
	 * Lists all native video modes.
	 * 
	 * @return the list
	 */
	public List<VideoMode> listNativeModes() throws UsbException {
		List<VideoMode> ret = new ArrayList<VideoMode>();
		ByteBufferWrapper buf = new ByteBufferWrapper(4000);
		UsbJNI.readNativeModes(getNativeStream(), buf.array());
		int uvcVersion = getUvcVersion();
		// Same group layout as listAllModes; the UVC version is fetched once and reused for every
		// record.
		while (buf.peekShort() != 0) {
			int subTypeNr = buf.readShort();
			for (int i = 0; i < subTypeNr; i++) {
				ret.add(new VideoMode(buf, uvcVersion));
			}
		}
		return ret;
	}

	public void setAutoFocus(boolean value) throws UsbException {
		this.setControlBoolean(getInputTerminal(),
				CameraTerminalControl.FOCUS_AUTO, value);
	}

	protected int getCurrentFrameInterval() {
		return currentMode == null ? 0 : currentMode.getFrameInterval();
	}

	public int getFrameRateDivisor() {
		return frameRateDivisor;
	}

	public boolean setConversionGain(ConversionGain value) {
		if (!hasMcsW225Unit())
			return false;
		SensorGain target = SensorGain.CONVERSIONGAIN_NONE;
		if (value == ConversionGain.CONVERSIONGAIN_HIGH)
			target = SensorGain.CONVERSIONGAIN_HIGH;
		else if (value == ConversionGain.CONVERSIONGAIN_LOW)
			target = SensorGain.CONVERSIONGAIN_LOW;
		return this.getMcsW225Unit().setConversionGain(target);
	}

	/**
	 * Frames per second from an interval counted in 100 ns units, e.g. 333333 gives 30. It returns
	 * 10 when there is no mode or the interval is zero.
	 */
	protected int getFrameRate() {
		if (currentMode == null)
			return 10;
		int fi = currentMode.getFrameInterval();
		if (fi == 0)
			return 10;
		return 10000000 / fi;
	}

	void setWhiteBalance(int value) {
		UsbJNI.setWhiteBalance(getNativeStream(), value);
	}

	/**
	 * Returns the current color format of MediaCodec.
	 */
	public VideoDecoder.ColorFormat getCurrentColorFormat() {
		if (decoder != null)
			return decoder.getDetectedFormat();
		return VideoDecoder.colorFormatOf(colorFormat);
	}

	/**
	 * Sets the buffer size for capturing.
	 * 
	 * @param buffers
	 *            Have to be greater than 1.
	 */
	public void setBufferCount(int buffers) {
		// Values below 2 are rejected; the count applies at the next startStreaming.
		if (buffers < 2)
			throw new IllegalArgumentException();
		this.bufferCount = buffers;
	}

	/**
	 * Returns the width of the frame which was decoded by MediaCodec.
	 */
	public int getDecodedWidth() {
		return decoder == null ? 0 : decoder.getStride();
	}

	/**
	 * Sets whether or not the orientation of the image should be flipped
	 * horizontally.
	 */
	public void setHorizontalFlip(boolean horizontalFlip) {
		UsbJNI.setHorizontalFlip(getNativeStream(), horizontalFlip);
		this.horizontalFlip = horizontalFlip;
	}

	/**
	 * Returns the slice height of the frame which was decoded by MediaCodec.
	 */
	public int getDecodedHeight() {
		return decoder == null ? 0 : decoder.getSliceHeight();
	}

	/**
	 * Sets whether or not the orientation of the image should be flipped
	 * vertically.
	 */
	public void setVerticalFlip(boolean verticalFlip) {
		UsbJNI.setVerticalFlip(getNativeStream(), verticalFlip);
		this.verticalFlip = verticalFlip;
	}

	/**
	 * Set whether or not the data should be obtained from MediaCodec or the
	 * native frame. This property affects the frame that is passed to the
	 * {@link Recordable}.
	 */
	void setUseNativeOutput(boolean useNativeOutput) {
		// In debug mode the native layer is told as well; the field is stored in every case.
		if (UsbLib.isDebugEnabled()) {
			UsbJNI.setUseNativeOutput(getNativeStream(), useNativeOutput);
		}
		this.useNativeOutput = useNativeOutput;
	}

	/**
	 * Sets the frame rate divisor of the stream. The native stream and the
	 * stored value receive the given value minus one.
	 * 
	 * @param value
	 *            from 1 to 30
	 */
	public void setFrameRateDivisor(int value) {
		if (value <= 0 || value >= 31)
			throw new IllegalArgumentException();
		// For example, a value of 1 is sent and stored as 0, which getFrameRateDivisor then
		// returns.
		value -= 1;
		UsbJNI.setFrameRateDivisor(getNativeStream(), value);
		this.frameRateDivisor = value;
	}

	protected int getCurrentMinFrameRate() {
		return currentMode == null ? 0 : currentMode.getMinFrameRate();
	}

	public void setPassThrough(boolean passThrough) {
		this.passThrough = passThrough;
	}

	protected UsbLib.PixelFormat getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Receives decoded H.264 output from VideoDecoder and places each frame into a pooled
	 * FrameBuffer, either raw or scaled to the stream size.
	 */
	private class FrameReceiver implements FrameListener {

		private int sourceWidth, sourceHeight, targetWidth, targetHeight;
		private byte[] convertBuffer = null;
		private int pixelFormat = 0;
		private boolean passThrough;

		/**
		 * The conversion buffer is reallocated only when not passing through and the target grows;
		 * it holds width*height*3/2 bytes.
		 */
		private void updateTargetSize(int width, int height) {
			if (!passThrough && (width > targetWidth || height > targetHeight)) {
				convertBuffer = new byte[width * height * 3 / 2];
			}
			targetWidth = width;
			targetHeight = height;
		}

		@Override
		public void onFrame(ByteBuffer buffer, int length) {
			if (!streaming || buffer == null)
				return;
			// Waits for a free capture buffer in 100 ms polls so that a stop is noticed; one
			// decoded frame fills at most one buffer.
			for (;;) {
				if (!streaming) {
					break;
				}
				try {
					FrameBuffer f = captureQueue.poll(100, TimeUnit.MILLISECONDS);
					if (f == null)
						continue;
					// Clamps the copy to the buffer capacity, e.g. a 3110400-byte frame into a
					// 3000000-byte buffer copies 3000000 bytes.
					f.dataLength = length > f.data.length ? f.data.length
							: length;
					if (passThrough) {
						buffer.get(f.data, 0, f.dataLength);
					} else {
						// Decided once from the decoder's detected format: I420 maps to YUV420P,
						// and everything else maps to YUV420SP.
						if (pixelFormat == 0) {
							ColorFormat format = decoder.getDetectedFormat();
							if (format == ColorFormat.I420)
								pixelFormat = PixelFormat.YUV420P.getValue();
							else if (format == ColorFormat.NV21)
								pixelFormat = PixelFormat.YUV420SP.getValue();
							else
								pixelFormat = PixelFormat.YUV420SP.getValue();
						}
						int stride = decoder.getStride();
						int sliceHeight = decoder.getSliceHeight();
						// When the decoder's planes outgrow the target, the target is enlarged and
						// up to bufferCount larger replacement buffers become allowed.
						if (stride > targetWidth || sliceHeight > targetHeight) {
							updateTargetSize(stride, sliceHeight);
							extraBufferCount = getBufferCount();
						}
						// The replaced pooled buffer is dropped, so the pool keeps its size while
						// its members are swapped for larger ones.
						if (extraBufferCount > 0
								&& f.dataLength < stride * sliceHeight * 3 / 2) {
							f = new FrameBuffer(true, stride, sliceHeight,
									outputFormat);
							f.dataLength = length > f.data.length ? f.data.length
									: length;
							extraBufferCount--;
						}
						buffer.get(convertBuffer, 0, f.dataLength);
						UsbJNI.scaleDecodedFrame(pixelFormat, sourceWidth,
								sourceHeight, stride, sliceHeight,
								convertBuffer, targetWidth, targetHeight,
								f.data);
					}
					// Recording takes precedence: a pending still is served only from frames that
					// are not pushed to the recorder here.
					if (frameSink != null && !UsbLib.isDebugEnabled()
							&& useNativeOutput && needsDecoding
							&& frameSink.isRecording() && UvcStreamer.this.passThrough) {
						pushFrameToDecoder(f);
					} else if (stillFrame != null && stillMonitor != null
							&& !stillDone) {
						synchronized (stillMonitor) {
							ByteBuffer.wrap(f.data).get(stillFrame.data, 0,
									f.dataLength);
							stillDone = true;
							stillMonitor.notifyAll();
						}
					}
					deliverQueue.add(f);
					break;
				} catch (Throwable e) {
					// Errors reach the callback only while streaming and not for interrupts; the
					// frame is dropped and this call returns.
					if (streaming && !(e instanceof InterruptedException))
						streamCallback.onError(e);
					break;
				}
			}
		}

		private FrameReceiver(int sourceWidth, int sourceHeight,
				int targetWidth, int targetHeight, boolean passThrough) {
			super();
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
			this.targetWidth = targetWidth;
			this.targetHeight = targetHeight;
			this.passThrough = passThrough;
			// Without pass-through the frame is first copied into convertBuffer and then scaled
			// into the pooled buffer, so the buffer must hold a full 4:2:0 target frame.
			if (!passThrough) {
				convertBuffer = new byte[targetWidth * targetHeight * 3 / 2];
			}
		}
	}

	/**
	 * Hands filled buffers to the frame callback and, when useNativeOutput is false, to the
	 * recorder; then it returns each buffer to captureQueue. Any error ends the thread.
	 */
	private class DeliverThread extends Thread {

		@Override
		public void run() {
			for (;;) {
				if (!streaming)
					break;
				try {
					FrameBuffer buffer = deliverQueue.poll(100,
							TimeUnit.MILLISECONDS);
					if (buffer == null)
						continue;
					if (deliverEnabled)
						streamCallback.onFrame(buffer);
					Recordable l = frameSink;
					if (streaming && l != null && needsDecoding
							&& !useNativeOutput && l.isRecording()) {
						// Debug mode writes the frame to the native layer; otherwise it is
						// recorded unless the stream is H.264 with pass-through disabled.
						if (UsbLib.isDebugEnabled())
							UsbJNI.writeBuffer(getNativeStream(), buffer.data);
						else if (!isStreamH264() || passThrough)
							pushFrameToDecoder(buffer);
					}
					captureQueue.add(buffer);
				} catch (Throwable e) {
					if (streaming && !(e instanceof InterruptedException))
						streamCallback.onError(e);
					break;
				}
			}
		}
	}

	/**
	 * Fills capture buffers directly from the native stream and, when useNativeOutput is set,
	 * feeds the recorder before queueing the buffer for delivery.
	 */
	private class DecodeThread extends Thread {

		private byte[] decodeBuffer;

		@Override
		public void run() {
			for (;;) {
				if (!streaming)
					break;
				try {
					FrameBuffer buffer = captureQueue.poll(100,
							TimeUnit.MILLISECONDS);
					if (buffer == null)
						continue;
					buffer.dataLength = UsbJNI.readBuffer(
							getNativeStream(), buffer.data);
					if (timestampEnabled)
						buffer.setTimestamp(UsbJNI
								.getTimestamp(getNativeStream()));
					if (frameSink != null && !UsbLib.isDebugEnabled()
							&& useNativeOutput && frameSink.isRecording()) {
						// Reduces to decoding being enabled or the stream being uncompressed;
						// undecoded MJPEG takes the conversion branch instead.
						if (needsDecoding
								|| (!needsDecoding && getStreamFormat() == StreamFormat.UNCOMPRESSED)) {
							pushFrameToDecoder(buffer);
						} else if (!needsDecoding
								&& getStreamFormat() == StreamFormat.MJPEG) {
							int[] sizeBuffer = new int[1];
							// Created once per thread at two bytes per pixel of the current mode,
							// and reused for every MJPEG frame.
							if (decodeBuffer == null)
								decodeBuffer = new byte[getCurrentWidth()
										* getCurrentHeight() * 2];
							try {
								UsbLib.encodeFrame(getCurrentWidth(),
										getCurrentHeight(),
										buffer.getDataLength(),
										buffer.getData(), getCurrentWidth(),
										horizontalFlip, verticalFlip,
										decodeBuffer, PixelFormat.YUY2,
										sizeBuffer);
								// The whole YUY2 buffer is passed, whatever size the conversion
								// reported in sizeBuffer.
								feedDecoder(decodeBuffer, decodeBuffer.length);
							} catch (UsbException e) {
								streamCallback.onError(new UsbException(
										UsbError.ERROR_DECODE));
							}
						}
					}
					deliverQueue.add(buffer);
				} catch (Throwable e) {
					if (streaming && !(e instanceof InterruptedException))
						streamCallback.onError(e);
					break;
				}
			}
		}
	}

	/**
	 * Reads compressed chunks into readBuffer and queues them on the decoder without pacing; the
	 * decoded results come back through FrameReceiver.
	 */
	private class ReadThread extends Thread {
		@Override
		public void run() {
			for (;;) {
				if (!streaming)
					break;
				try {
					int length = UsbJNI.readBuffer(getNativeStream(),
							readBuffer);
					decoder.queueInput(readBuffer, length);
				} catch (Throwable e) {
					if (streaming && !(e instanceof InterruptedException))
						streamCallback.onError(e);
					break;
				}
			}
		}
	}

	/**
	 * Non-H.264 stills are read natively and delivered. H.264 stills wait up to 10 seconds for
	 * FrameReceiver to copy a decoded frame. The finally block clears the capture state so that
	 * captureStill can run again.
	 */
	private class StillCaptureThread extends Thread {
		@Override
		public void run() {
			try {
				if (!isStreamH264()) {
					stillFrame.dataLength = UsbJNI.readStill(
							getNativeStream(), stillFrame.data);
					stillCallback.onFrame(stillFrame);
				} else {
					synchronized (stillMonitor = new Object()) {
						stillDone = false;
						try {
							stillMonitor.wait(10000);
						} catch (InterruptedException e) {
						}
						// A timeout or interrupt leaves stillDone false and is reported as
						// DECODING_DISABLED.
						if (stillDone)
							stillCallback.onFrame(stillFrame);
						else
							stillCallback.onError(new UsbException(
									UsbError.DECODING_DISABLED));
					}
				}
			} catch (Throwable t) {
				stillCallback.onError(t);
			} finally {
				stillThread = null;
				stillFrame = null;
				stillMonitor = null;
			}
		}
	}

	/**
	 * Polls the native status count every 100 ms and calls onStatus once per pending status; the
	 * timed wait on a private monitor only serves as a pause.
	 */
	private class StatusThread extends Thread {
		@Override
		public void run() {
			// The listener is checked once at start, so one set after startStreaming is never
			// called for that stream.
			if (statusListener == null || !UsbJNI.isStatusSupported(getNativeStream()))
				return;
			Object monitor = new Object();
			try {
				while (streaming && statusListener != null) {
					int v = UsbJNI.getStatusCount(getNativeStream());
					if (v > 0)
						for (int i = 0; i < v; i++)
							statusListener.onStatus();
					synchronized (monitor) {
						try {
							monitor.wait(100);
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Throwable t) {
				if (statusListener != null)
					statusListener.onError(t);
			}
		}
	}
}
