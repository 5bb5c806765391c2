/*
 * Feeds compressed H.264 frames to an Android MediaCodec decoder and passes each decoded raw frame
 * to a listener as it becomes ready. start() builds the input format from the streamer's stride,
 * height and frame timing, and it must run before queueInput(). After stop() releases the codec,
 * queueInput() does nothing. The output layout is read at start and again whenever the codec
 * reports a format change, so the getters are current only once frames arrive.
 */
package telvezo.usb;

import java.io.IOException;
import java.nio.ByteBuffer;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

/**
 * Decodes the H.264 payload of a UvcStreamer with a MediaCodec "video/avc" decoder and hands each
 * decoded YUV420 frame to a FrameListener.
 */
@SuppressLint("NewApi")
public class VideoDecoder {

	public enum ColorFormat {
		I420, NV21, UNKNOWN
	}

	public interface FrameListener {
		void onFrame(ByteBuffer buffer, int length);
	}

	private static final long TIMEOUT_US = 10000;

	private final UvcStreamer streamer;
	private final FrameListener listener;
	private MediaCodec codec;
	private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	private int colorFormat;
	private int detectedColorFormat;
	private int stride, sliceHeight;
	private long frameCount;

	/**
	 * passThrough is the listener's concern: in that mode it takes the decoded bytes as they are.
	 */
	public VideoDecoder(UvcStreamer streamer, FrameListener listener,
			boolean passThrough) {
		this.streamer = streamer;
		this.listener = listener;
	}

	/**
	 * Returns the capabilities of the first "video/avc" decoder, or null when there is none.
	 */
	public static MediaCodecInfo.CodecCapabilities getCodecCapabilities() {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
				.getCodecInfos()) {
			if (info.isEncoder())
				continue;
			for (String type : info.getSupportedTypes())
				if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC))
					return info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
		}
		return null;
	}

	/**
	 * Planar YUV420 codes map to I420 and semi-planar ones to NV21; anything else, including 0, is
	 * UNKNOWN.
	 */
	public static ColorFormat colorFormatOf(int mediaCodecColorFormat) {
		switch (mediaCodecColorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			return ColorFormat.I420;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			return ColorFormat.NV21;
		default:
			return ColorFormat.UNKNOWN;
		}
	}

	/**
	 * Sets the color format asked of the decoder; 0 leaves the choice to the codec.
	 */
	public void setColorFormat(int colorFormat) {
		this.colorFormat = colorFormat;
	}

	public void start() throws IOException {
		// Width is the streamer's output stride, so the format describes rows of that length.
		int width = streamer.getOutputStride(), height = streamer.getStreamHeight();
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		int frameRate = streamer.getCurrentMaxFrameRate();
		// UVC frame intervals are in 100 ns units, so 333333 gives 10000000 / 333333 = 30 fps;
		// with neither value known, no rate is set.
		if (frameRate <= 0 && streamer.getCurrentFrameInterval() > 0)
			frameRate = 10000000 / streamer.getCurrentFrameInterval();
		if (frameRate > 0)
			format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		if (colorFormat != 0)
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		try {
			codec.configure(format, null, null, 0);
			codec.start();
		} catch (RuntimeException e) {
			// A codec that fails to configure or start is released and cleared here, so a later
			// queueInput() returns at once.
			codec.release();
			codec = null;
			throw new IOException(e);
		}
		stride = width;
		sliceHeight = height;
		detectedColorFormat = colorFormat;
		readOutputFormat(codec.getOutputFormat());
		frameCount = 0;
	}

	public int getStride() {
		return stride;
	}

	public int getSliceHeight() {
		return sliceHeight;
	}

	public ColorFormat getDetectedFormat() {
		return colorFormatOf(detectedColorFormat);
	}

	/**
	 * Queues one compressed frame and hands every decoded frame that is ready to the listener.
	 */
	public void queueInput(byte[] data, int length) {
		MediaCodec c = codec;
		if (c == null || length <= 0)
			return;
		int index = c.dequeueInputBuffer(TIMEOUT_US);
		if (index >= 0) {
			ByteBuffer in = c.getInputBuffer(index);
			in.clear();
			// Data longer than the input buffer is cut to the buffer's capacity.
			in.put(data, 0, Math.min(length, in.remaining()));
			int interval = streamer.getCurrentFrameInterval();
			// Presentation times are in µs: the 100 ns interval divided by 10, so 333333 gives
			// 33333 per frame; with no interval, 33333 µs is assumed.
			c.queueInputBuffer(index, 0, in.position(),
					frameCount++ * (interval > 0 ? interval / 10 : 33333), 0);
		}
		// Drains every output that is ready without waiting. Other status codes just loop again,
		// and only INFO_TRY_AGAIN_LATER ends the loop.
		for (;;) {
			int out = c.dequeueOutputBuffer(info, 0);
			if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				readOutputFormat(c.getOutputFormat());
			} else if (out >= 0) {
				ByteBuffer buffer = c.getOutputBuffer(out);
				if (buffer != null && info.size > 0) {
					// Position and limit frame just the decoded bytes; the buffer returns to the
					// codec as soon as onFrame returns.
					buffer.position(info.offset);
					buffer.limit(info.offset + info.size);
					listener.onFrame(buffer, info.size);
				}
				c.releaseOutputBuffer(out, false);
			} else if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			}
		}
	}

	public void stop() {
		MediaCodec c = codec;
		// The field is cleared first so queueInput() sees no codec from here on. An
		// IllegalStateException from stop() is ignored so that release() still runs.
		codec = null;
		if (c == null)
			return;
		try {
			c.stop();
		} catch (IllegalStateException e) {
		}
		c.release();
	}

	private void readOutputFormat(MediaFormat format) {
		if (format == null)
			return;
		if (format.containsKey(MediaFormat.KEY_COLOR_FORMAT))
			detectedColorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		if (format.containsKey(MediaFormat.KEY_STRIDE))
			stride = Math.max(stride, format.getInteger(MediaFormat.KEY_STRIDE));
		if (format.containsKey(MediaFormat.KEY_SLICE_HEIGHT))
			sliceHeight = Math.max(sliceHeight,
					format.getInteger(MediaFormat.KEY_SLICE_HEIGHT));
	}
}
