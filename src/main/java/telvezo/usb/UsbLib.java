/*
 * Gathers static helpers for the native USB library. Small switches map channel counts and sample
 * sizes to and from Android AudioFormat constants. Thin wrappers forward frame, stream and
 * conversion calls to UsbJNI, passing the numeric value of a PixelFormat or of a ColorConversion's
 * source and target. Some wrappers put one-element arrays in place of null or empty output arrays.
 * Other members cache whether the native library loaded, find a codec by type through
 * MediaCodecList, and write hex dumps and name=value lines to the debug log; those logging helpers
 * always return true.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

/**
 * Static helpers around the native USB library: value conversions,
 * native calls, hex dumps and logging.
 * 
 */
@SuppressLint("DefaultLocale")
public final class UsbLib {
	
    private static final String TAG = "UsbLib";
	
	/**
	 * Null until isSupported first runs; after that it keeps that first result for the life of the
	 * class.
	 */
	private static Boolean cachedFlag;

	/**
	 * 
	 * Maps 1 to 16 and 2 to 12; other values throw.
	 * 
	 */
	public static int toChannelInMask(int format) {
		// The format mappers are not inverses of one another except where noted; for example
		// fromChannelInMask reverses toChannelInMask (1 to 16 to 1, 2 to 12 to 2).
		switch(format) {
		case 1:
			return AudioFormat.CHANNEL_IN_MONO;
		case 2:
			return AudioFormat.CHANNEL_IN_STEREO;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * Maps 1 to 4 and 2 to 12; other values throw.
	 * 
	 */
	public static int toChannelOutMask(int format) {
		switch(format) {
		case 1:
			return AudioFormat.CHANNEL_OUT_MONO;
		case 2:
			return AudioFormat.CHANNEL_OUT_STEREO;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * Maps 4 to 1 and 12 to 2; other values throw.
	 * 
	 */
	public static int fromChannelOutMask(int format) {
		// This reverses toChannelOutMask: 4 maps back to 1 and 12 back to 2.
		switch(format) {
		case AudioFormat.CHANNEL_OUT_MONO:
			return 1;
		case AudioFormat.CHANNEL_OUT_STEREO:
			return 2;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * Maps 1 to 3 and 2 to 2; other values throw.
	 * 
	 */
	public static int toPcmEncoding(int format) {
		switch(format) {
		case 1:
			return AudioFormat.ENCODING_PCM_8BIT;
		case 2:
			return AudioFormat.ENCODING_PCM_16BIT;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * Maps 2 to 2 and 3 to 1; other values throw.
	 * 
	 */
	public static int fromPcmEncoding(int format) {
		// This reverses toPcmEncoding: 3 maps back to 1 and 2 stays 2.
		switch(format) {
		case AudioFormat.ENCODING_PCM_16BIT:
			return 2;
		case AudioFormat.ENCODING_PCM_8BIT:
			return 1;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * Maps 12 to 2 and 16 to 1; other values throw.
	 * 
	 */
	public static int fromChannelInMask(int format) {
		// 12 is also CHANNEL_OUT_STEREO, so this method and fromChannelOutMask both map 12 to 2.
		// Only this method accepts 16, and only fromChannelOutMask accepts 4.
		switch(format) {
		case AudioFormat.CHANNEL_IN_STEREO:
			return 2;
		case AudioFormat.CHANNEL_IN_MONO:
			return 1;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * 
	 * Get the USB handle number.
	 * 
	 */
	public static int getHandleId(UsbDeviceHandle handle) {
		// A null handle yields -1 instead of throwing.
		int id = -1;
		if (handle != null) {
			id = handle.getFileDescriptor();
		}
		return id;
	}

	public static void callNativeA(int timestamp, int streamId, int interfaceId, int depthLevel, long tokenId,
								   int requestId, int recipientId, int pollRate, byte[] payload) throws UsbException {
		UsbJNI.sendFrame(timestamp, streamId, interfaceId, depthLevel, tokenId, requestId, recipientId, pollRate, payload);
	}

	public static void callNativeB(int timestamp, int streamId, int interfaceId, int depthLevel, byte[] payload, int channelId,
								   int requestId, int recipientId, long tokenId) throws UsbException {
		UsbJNI.sendOutLong(timestamp, streamId, interfaceId, depthLevel, payload, channelId, requestId, recipientId, tokenId);
	}

	public static void callNativeC(int timestamp, int streamId, int interfaceId, int depthLevel, byte[] payload, int channelId,
								   int requestId, int recipientId, byte[] metadata) throws UsbException {
		UsbJNI.sendOut(timestamp, streamId, interfaceId, depthLevel, payload, channelId, requestId, recipientId, metadata);
	}

	public static void callNativeD(int timestamp, int streamId, int interfaceId, byte[] outputBuffer, PixelFormat pixelFormat, int endpointId,
								   boolean flipHorizontal, boolean flipVertical, byte[] palette, int[] outputFormats, int[] outputSizes) throws UsbException {
		// A null or empty array is replaced by a one-element array, so the native call always has
		// a slot to write into. The replacement is local, so the caller does not see what is
		// written into it.
		if (outputSizes == null || outputSizes.length <= 0) {
			outputSizes = new int[1];
		}
		if (outputFormats == null || outputFormats.length <= 0) {
			outputFormats = new int[1];
		}
		UsbJNI.receiveStream(timestamp, streamId, interfaceId, outputBuffer, endpointId, flipHorizontal,
				flipVertical, palette, outputFormats, outputSizes);
	}
	
	public static void probeNatives() {
		UsbJNI.probeNatives();
	}
	
	/**
	 * Check whether the library is available.
     *
	 */
	public static boolean isSupported() {
		// The first call asks UsbJNI.isLoaded once and caches the answer. Later calls return the
		// cached value without asking again.
		if (cachedFlag == null) {
			cachedFlag = UsbJNI.isLoaded();
		}
		return cachedFlag;
	}
	
    public static boolean isDebugEnabled() {
        return false;
    }

    static boolean logIfEnabled(ToggleState outState, String outMessage) {
        // A null state counts as enabled, so the message is still logged.
        if (outState == null || outState.isEnabled()) {
            Log.d(TAG, outMessage);
        }
        return true;
    }

    static boolean logError(String outMessage) {
        Log.e(TAG, outMessage);
        return true;
    }

    static boolean logErrorWithThrowable(String outMessage, Throwable outError) {
        Log.e(TAG, outMessage, outError);
        return true;
    }

    @SuppressLint("NewApi")
	protected static MediaCodecInfo findEncoder(String outType) {
		MediaCodecList outList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] outInfos = outList.getCodecInfos();
		// Scans codecs in list order and returns the first encoder listing the type, compared
		// ignoring case, so "video/avc" matches "VIDEO/AVC". Returns null when none matches.
		for(int i=0; i < outInfos.length; i++) {
			final MediaCodecInfo info = outInfos[i];
			if(!info.isEncoder()) {
				continue;
			}
			final String[] outTypes = info.getSupportedTypes();
			for(int j=0; j < outTypes.length; j++) {
				if (outTypes[j].equalsIgnoreCase(outType)) {
					return info;
				}
			}
		}
		return null;
	}

    @SuppressLint("NewApi")
	protected static MediaCodecInfo findDecoder(String outType) {
		MediaCodecList outList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
		MediaCodecInfo[] outInfos = outList.getCodecInfos();
		for(int i=0; i < outInfos.length; i++) {
			final MediaCodecInfo info = outInfos[i];
			// Same scan as findEncoder but skips encoders, so only decoders can match.
			if(info.isEncoder()) {
				continue;
			}
			final String[] outTypes = info.getSupportedTypes();
			for(int j=0; j < outTypes.length; j++) {
				if (outTypes[j].equalsIgnoreCase(outType)) {
					return info;
				}
			}
		}
		return null;
	}
	
	/**
	 * Each constant pairs a source and a target PixelFormat. The conversion wrappers below send
	 * both formats' numeric values to the native side.
	 */
	public enum ColorConversion {
        RGB565_TO_RGB565(PixelFormat.RGB565, PixelFormat.RGB565),
	    RGB565_TO_GRAY8(PixelFormat.RGB565, PixelFormat.GRAY8),
	    RGB565_TO_GRAY8_RED(PixelFormat.RGB565, PixelFormat.GRAY8_RED),
	    RGB565_TO_GRAY8_GREEN(PixelFormat.RGB565, PixelFormat.GRAY8_GREEN),
	    RGB565_TO_GRAY8_BLUE(PixelFormat.RGB565, PixelFormat.GRAY8_BLUE),
	    RGB565_TO_YUV420P(PixelFormat.RGB565, PixelFormat.YUV420P),
	    RGB565_TO_YUV420SP(PixelFormat.RGB565, PixelFormat.YUV420SP),
	    GRAY8_TO_RGB565(PixelFormat.GRAY8, PixelFormat.RGB565),
        YUV420P_TO_RGB565(PixelFormat.YUV420P, PixelFormat.RGB565),
        YUV420SP_TO_RGB565(PixelFormat.YUV420SP, PixelFormat.RGB565),
        YVU420SP_TO_RGB565(PixelFormat.YVU420SP, PixelFormat.RGB565),
        YUY2_TO_YUV420P(PixelFormat.YUY2, PixelFormat.YUV420P),
        YUY2_TO_YUV420SP(PixelFormat.YUY2, PixelFormat.YUV420SP);

		/**
		 * Get a value that can be passed to the convert functions. Only RGB565 and
		 * GRAY8 sources are looked up; other pairs give null.
		 */
		public static ColorConversion fromFormats(PixelFormat outSource, PixelFormat outTarget) {
			switch (outSource) {
			case RGB565:
				switch (outTarget) {
				case RGB565:
					return RGB565_TO_RGB565;
                case GRAY8:
                    return RGB565_TO_GRAY8;
                case GRAY8_RED:
                    return RGB565_TO_GRAY8_RED;
                case GRAY8_GREEN:
                    return RGB565_TO_GRAY8_GREEN;
                case GRAY8_BLUE:
                    return RGB565_TO_GRAY8_BLUE;
				case YUV420P:
					return RGB565_TO_YUV420P;
				case YUV420SP:
					return RGB565_TO_YUV420SP;
				// An unlisted RGB565 target falls through into the GRAY8 case. Its RGB565 test
				// cannot be true there, so it breaks and null is returned.
				default:
				}
			case GRAY8:
				if (outTarget == PixelFormat.RGB565) {
					return GRAY8_TO_RGB565;
				}
				break;

			default:
			}
			return null;
		}
        private PixelFormat source;

        private PixelFormat target;
        ColorConversion(PixelFormat outSource, PixelFormat outTarget) {
            source = outSource;
			target = outTarget;
		}
        PixelFormat getTarget() {
            return target;
        }
		PixelFormat getSource() {
            return source;
        }
	}

	public enum PixelFormat {
		/**
		 * 
		 * RGB color 16-bit format.
		 * 
		 */
		RGB565(1),
		/**
		 * 
		 * Grayscale 8-bit format.
		 * 
		 */
		GRAY8(10),
        GRAY8_RED(11),
        GRAY8_GREEN(12),
        GRAY8_BLUE(13),
		/**
		 * 
		 * Non-interleaved YUV 12-bit format.
		 * 
		 */
		YUV420P(20),
		/**
		 * 
		 * Interleaved YUV 12-bit format.
		 * 
		 */
		YUV420SP(21),
        YVU420SP(22),
		YUY2(23),
		JPEG(30),
		BMP24(31);
		
		private int value;

		private PixelFormat(int value) {
			this.value = value;
		}
		
		/**
		 * Scans values() in order; fromValue(21) gives YUV420SP, and fromValue(2) gives null
		 * because no constant has that number.
		 */
		static PixelFormat fromValue(int value) {
			for (PixelFormat e : values()) {
				if (e.value == value) {
					return e;
				}
			}
			return null;
		}
		int getValue() {
			return value;
		}
	}

	static boolean dumpInts(int[] outInts, int addr, int length) {
		StringBuilder builder = new StringBuilder(8192);
		builder.append(String.format("%04X: ", addr));
		int i;
		// Each log line holds four words and starts with the index of its first word as four hex
		// digits. With addr 0 and length 6, one line starts 0000 with words 0 to 3 and the next
		// starts 0004 with words 4 and 5.
		for (i = 0; i < length; i++) {
			// Reads outInts[addr] through outInts[addr + length - 1]; the array must reach that
			// far or indexing throws.
			builder.append(String.format("%08X ", outInts[i + addr]));
			if (i % 4 == 3) {
				Log.d(TAG, builder.toString());
				builder.delete(0, builder.length());
				builder.append(String.format("%04X: ", addr + i + 1));
			}
		}
		// Logs a partly filled last line. When length is a multiple of four, including zero, the
		// leftover prefix-only line is not logged.
		if (i % 4 != 0) {
            Log.d(TAG, builder.toString());
		}
		return true;
	}
	
	@SuppressLint("DefaultLocale")
	static String hex8(int value) {
		// Putting a zero in front and keeping the last two digits pads to two digits: 5 gives 05,
		// and -1 masks to 255 and gives FF.
		String hex = "0" + Integer.toHexString(0xFF & value);
		hex = hex.substring(hex.length() - 2, hex.length());
		return hex.toUpperCase();
	}
	
	@SuppressLint("DefaultLocale")
	static String hex16(int value) {
		// Pads the same way to four digits and keeps only the low 16 bits: 0xA gives 000A.
		String hex = "000" + Integer.toHexString(0xFFFF & value);
		hex = hex.substring(hex.length() - 4, hex.length());
		return hex.toUpperCase();
	}
	
	@SuppressLint("DefaultLocale")
	static String hex32(long value) {
		// Long.toHexString of a negative long has 16 digits, and only the last eight are kept, so
		// -1L gives FFFFFFFF.
		String hex = "0000000" + Long.toHexString(value);
		hex = hex.substring(hex.length() - 8, hex.length());
		return hex.toUpperCase();
	}

	static boolean dumpBytes(byte[] outBytes, int addr, int length) {
		StringBuilder builder = new StringBuilder(8192);
		builder.append(String.format("%04X: ", addr));
		int i;
		for (i = 0; i < length; i++) {
			// %02X on a byte adds 256 to a negative value, so -1 prints as FF.
			builder.append(String.format("%02X ", outBytes[i + addr]));
			// Sixteen bytes per line, with the same offset prefix and final-line rule as dumpInts.
			if (i % 16 == 15) {
				Log.d(TAG, builder.toString());
				builder.delete(0, builder.length());
				builder.append(String.format("%04X: ", addr + i + 1));
			}
		}
		if (i % 16 != 0) {
            Log.d(TAG, builder.toString());
		}
		return true;
	}

	/**
	 * Writes name=0xNN and a newline; the Indexed forms put [idx] after the name.
	 */
	static boolean appendHex8(StringBuilder builder, String name, int value) {
		builder.append(name);
		builder.append("=0x");
		builder.append(hex8(value));
		builder.append("\n");
		return true;
	}
	
	static boolean appendHex16(StringBuilder builder, String name, int value) {
		builder.append(name);
		builder.append("=0x");
		builder.append(hex16(value));
		builder.append("\n");
		return true;
	}
	
	static boolean appendHex8Indexed(StringBuilder builder, String name, int idx, int value) {
		builder.append(name);
		builder.append("[");
		builder.append(idx);
		builder.append("]=0x");
		builder.append(hex8(value));
		builder.append("\n");
		return true;
	}

	static boolean appendHex8Array(StringBuilder builder, String name, byte[] values) {
		for (int i = 0; i < values.length; i++) {
			// Bytes are sign-extended to int here, but hex8 masks them, so -128 is written as 80.
			appendHex8Indexed(builder, name, i, values[i]);
		}
		return true;
	}
	
	static boolean appendHex16Indexed(StringBuilder builder, String name, int idx, int value) {
		builder.append(name);
		builder.append("[");
		builder.append(idx);
		builder.append("]=0x");
		builder.append(hex16(value));
		builder.append("\n");
		return true;
	}
	
	static boolean appendHex32(StringBuilder builder, String name, long value) {
		builder.append(name);
		builder.append("=0x");
		builder.append(hex32(value));
		builder.append("\n");
		return true;
	}

	
	
	static boolean appendHex32Indexed(StringBuilder builder, String name, int idx, long value) {
		builder.append(name);
		builder.append("[");
		builder.append(idx);
		builder.append("]=0x");
		builder.append(hex32(value));
		builder.append("\n");
		return true;
	}
	
	static boolean appendHex32Array(StringBuilder builder, String name, long[] values) {
		for (int i = 0; i < values.length; i++) {
			appendHex32Indexed(builder, name, i, values[i]);
		}
		
		return true;
	}
	
	/**
	 * Turns the GUID into string format.
	 * 
	 */
	static String formatGuid(byte[] values) {
		// The first four bytes are written in reverse, the next two pairs each swapped, and the
		// last eight in order. Bytes with values 0x00 to 0x0F give
		// 03020100-0504-0706-0809-0A0B0C0D0E0F. At least 16 bytes are needed.
		return String.format("%02X%02X%02X%02X-%02X%02X-%02X%02X-%02X%02X-%02X%02X%02X%02X%02X%02X",
				values[3], values[2], values[1], values[0],
				values[5], values[4], values[7], values[6],
				values[8], values[9], values[10], values[11],
				values[12], values[13], values[14], values[15]);
	}
	
	static boolean appendGuid(StringBuilder value, String name, byte[] bb) {
		value.append(name);
		value.append("={");
		// Index arithmetic gives the same order as formatGuid: bb[3] down to bb[0], then bb[5],
		// bb[4] and bb[7], bb[6], then bb[8], bb[9], then bb[10] to bb[15], all inside braces.
		for (int i = 0; i < 4; i++) {
			value.append(hex8(bb[3 - i]));
		}
		value.append("-");
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				value.append(hex8(bb[5 + i * 2 - j]));
			}
			value.append("-");
		}
		for (int i = 0; i < 2; i++) {
			value.append(hex8(bb[8 + i]));
		}
		value.append("-");
		for (int i = 0; i < 6; i++) {
			value.append(hex8(bb[10 + i]));
		}
		value.append("}\n");
		return true;
	}
	
	@SuppressLint("Assert")
	static boolean logIntsLimit(int[] ints, int count) {
		// Logs a single "..." line only when count is 64 or more; the array contents are not
		// printed.
		if(count >= 64) {
			Log.d(TAG, "...");
		}
		return true;
	}
	
	@SuppressLint("Assert")
	static boolean logBytesLimit(byte[] bytes, int count) {
		// Same rule as logIntsLimit, for byte arrays.
		if(count >= 64) {
			Log.d(TAG, "...");
		}
		return true;
	}

	public static void sendVideoFrame(PixelFormat pixelFormat, int streamId, int interfaceId, int sourceFormat, int width, int height, int depthLevel, int requestId,
									 byte[] srcData, int offset, byte[] linePattern) throws UsbException {
		// Only the pixel format's numeric value reaches the native call.
		UsbJNI.sendVideoFrame(pixelFormat.getValue(), streamId, interfaceId, sourceFormat, width, height, depthLevel, requestId, srcData, offset, linePattern);
	}

	public static void processFrame(PixelFormat pixelFormat, int sliceX, int sliceY, int chunkId, int streamId, byte[] surfaceData, int outputMode, boolean centerQuad,
									boolean topHalf, byte[] descriptor, int[] startOffsets, int[] finalPositions) throws UsbException {
		// Same one-element replacement as callNativeD, and it is likewise not visible to the
		// caller.
		if (finalPositions == null || finalPositions.length <= 0) {
			finalPositions = new int[1];
		}
		if (startOffsets == null || startOffsets.length <= 0) {
			startOffsets = new int[1];
		}
		UsbJNI.sendFrameSet(pixelFormat.getValue(), sliceX, sliceY, chunkId, streamId, surfaceData, outputMode, centerQuad, topHalf, descriptor, startOffsets, finalPositions);
	}

	public static void convertWithConversion(ColorConversion target, int rowStride, int bufferSize, int planeIndex, int transformMode, long layerMask, int payloadLength, byte[] outputBuffer) throws UsbException {
		// The conversion is split into its source value, passed first, and its target value,
		// passed after layerMask.
		UsbJNI.sendInterrupt(target.getSource().getValue(), rowStride, bufferSize, planeIndex, transformMode, layerMask, target.getTarget().getValue(), payloadLength, outputBuffer);
	}

	public static void decodeFrame(int width, int height, int length, byte[] src, int dstStride, boolean flipHorizontal, boolean flipVertical, byte[] dst, int[] outLength) throws UsbException {
		// Only null is replaced here; an empty array is passed on unchanged, unlike in callNativeD
		// and processFrame.
		if (outLength == null) {
			outLength = new int[1];
		}
		UsbJNI.decodeFrame(width, height, length, src, dstStride, flipHorizontal, flipVertical, dst, outLength);
	}

	protected static void convertWithFlags(ColorConversion target, int rowStride, int bufferSize, int planeIndex, int transformMode, byte[] maskBuffer, int interlaceStart, int interlaceEnd, byte[] outputBuffer, boolean overlaySwapR, boolean overlaySwapB) throws UsbException {
		UsbJNI.sendStream(target.getSource().getValue(), rowStride, bufferSize, planeIndex, transformMode, maskBuffer, target.getTarget().getValue(), interlaceStart, interlaceEnd, outputBuffer, overlaySwapR, overlaySwapB);
	}

	public static void encodeFrame(int width, int height, int length, byte[] src, int dstStride, boolean flipHorizontal, boolean flipVertical, byte[] dst, PixelFormat pixelFormat, int[] outLength) throws UsbException {
		// As in decodeFrame, only a null outLength is replaced.
		if (outLength == null) {
			outLength = new int[1];
		}
		UsbJNI.encodeFrame(width, height, length, src, dstStride, flipHorizontal, flipVertical, dst, pixelFormat.getValue(), outLength);
	}

	public static void convertWithTimestamp(ColorConversion conversion, int width, int height, int stride, byte[] src, int dstStride, int length, long timestamp) throws UsbException {
		// Source and target values come from the conversion; RGB565_TO_GRAY8 passes 1 and 10.
		UsbJNI.convertWithTimestamp(conversion.getSource().getValue(), width, height, stride, src, conversion.getTarget().getValue(), dstStride, length, timestamp);
	}

	public static void convertSimple(ColorConversion conversion, int width, int height, int stride, byte[] src, int dstStride, byte[] dst) throws UsbException {
		UsbJNI.convert(conversion.getSource().getValue(), width, height, stride, src, conversion.getTarget().getValue(), dstStride, dst);
	}

}
