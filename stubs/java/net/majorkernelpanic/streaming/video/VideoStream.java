package net.majorkernelpanic.streaming.video;

// Stands in for libstreaming's VideoStream as changed in the libstreaming copy that UsbRtspStreamer uses,
// with an encoder listener and frames pushed in, for H.264. It takes the YUV 4:2:0 frames pushed with feedFrame,
// encodes them to H.264 with jcodec on its own thread and hands them on as RTP packets (RFC 6184: single
// NAL unit packets, FU-A above MAX_PAYLOAD bytes, the marker bit on the last packet of a frame).

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class VideoStream {
	/* The encoder's events; b, c, d and f are not sent here. */
	public interface EncoderListener {
		/* The encoder has stopped and takes no more frames. */
		void onEncoderStopped(VideoStream encoder);
		void b(VideoStream encoder);
		void c(VideoStream encoder);
		void d(VideoStream encoder);
		/* The encoder has started and takes frames. */
		void onEncoderStarted(VideoStream encoder);
		void f(VideoStream encoder);
	}

	/* Receives each RTP packet of the stream. */
	public interface PacketSink {
		void send(byte[] packet, int length);
	}

	public static final int PAYLOAD_TYPE = 96;
	private static final int MAX_PAYLOAD = 1400;
	private final int width;
	private final int height;
	private final boolean planar;
	private final H264Encoder encoder;
	private final Picture picture;
	private final ByteBuffer out;
	private final byte[] frame;
	private final byte[] packet = new byte[12 + MAX_PAYLOAD];
	private final PacketSink sink;
	private final int ssrc = new Random().nextInt();
	private final long startNanos = System.nanoTime();
	private int sequence;
	private long timestamp;
	private boolean keyFrameRequested;
	private boolean pending;
	private boolean running;

	/* colorFormat is the layout of the pushed frames: the planar formats are I420, any other is
	   semi-planar (Y, then interleaved U and V), as UsbRtspStreamer converts them. */
	public VideoStream(VideoQuality quality, int colorFormat, PacketSink sink) {
		width = quality.resX;
		height = quality.resY;
		planar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
				|| colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
		this.sink = sink;
		int framerate = Math.max(1, quality.framerate);
		int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
		encoder = new H264Encoder(new H264FixedRateControl(Math.max(1, quality.bitrate / framerate / macroblocks)));
		// A key frame (with SPS and PPS) each second at the full frame rate.
		encoder.setKeyInterval(framerate);
		picture = Picture.create(width, height, ColorSpace.YUV420J);
		// Twice the raw frame: even a frame of noise fits.
		out = ByteBuffer.allocate(width * height * 3);
		frame = new byte[width * height * 3 / 2];
	}

	/* Takes one YUV 4:2:0 frame. A frame pushed while the one before is still waiting is dropped. */
	public void feedFrame(byte[] data, int length) {
		synchronized (this) {
			if (!running || pending) return;
			System.arraycopy(data, 0, frame, 0, Math.min(length, frame.length));
			// RTP video runs on a 90 kHz clock.
			timestamp = (System.nanoTime() - startNanos) * 9 / 100000;
			pending = true;
			notifyAll();
		}
	}

	public synchronized void start() {
		running = true;
		Thread worker = new Thread(this::encodeLoop, "H264Encoder");
		worker.setDaemon(true);
		worker.start();
	}

	public synchronized void stop() {
		running = false;
		notifyAll();
	}

	/* Makes the next frame a key frame, for a client that joins the stream. */
	public synchronized void requestKeyFrame() {
		keyFrameRequested = true;
	}

	/* The SPS and PPS NAL units (without start codes) of the stream of this quality, for the SDP. */
	public static byte[][] parameterSets(VideoQuality quality) {
		VideoStream probe = new VideoStream(quality, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, null);
		ByteBuffer data = probe.encoder.encodeFrame(probe.picture, probe.out).getData();
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		byte[][] sets = new byte[2][];
		for (int[] nal : nalUnits(bytes, bytes.length)) {
			int type = bytes[nal[0]] & 0x1F;
			if (type == 7 || type == 8) sets[type - 7] = java.util.Arrays.copyOfRange(bytes, nal[0], nal[1]);
		}
		return sets;
	}

	/* Writes a 12-byte RTP header (version 2, no padding, extension or CSRC). */
	public static void header(byte[] p, int payloadType, boolean marker, int sequence, long timestamp, int ssrc) {
		p[0] = (byte) 0x80;
		p[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
		p[2] = (byte) (sequence >> 8);
		p[3] = (byte) sequence;
		for (int k = 0; k < 4; k++) {
			p[4 + k] = (byte) (timestamp >> (24 - 8 * k));
			p[8 + k] = (byte) (ssrc >> (24 - 8 * k));
		}
	}

	private void encodeLoop() {
		byte[] bytes = new byte[out.capacity()];
		while (true) {
			long frameTime;
			boolean keyFrame;
			synchronized (this) {
				while (running && !pending) {
					try {
						wait();
					} catch (InterruptedException ex) {
						return;
					}
				}
				if (!running) return;
				frameTime = timestamp;
				keyFrame = keyFrameRequested;
				keyFrameRequested = false;
				toPicture();
				pending = false;
			}
			out.clear();
			ByteBuffer data = keyFrame ? encoder.encodeIDRFrame(picture, out) : encoder.encodeFrame(picture, out).getData();
			int length = data.remaining();
			data.get(bytes, 0, length);
			List<int[]> nals = nalUnits(bytes, length);
			for (int n = 0; n < nals.size(); n++) {
				packetize(bytes, nals.get(n)[0], nals.get(n)[1], n == nals.size() - 1, frameTime);
			}
		}
	}

	/* jcodec keeps 8-bit samples as signed bytes (value - 128). */
	private void toPicture() {
		byte[] y = picture.getPlaneData(0);
		byte[] u = picture.getPlaneData(1);
		byte[] v = picture.getPlaneData(2);
		int lumaSize = width * height;
		int chromaSize = lumaSize / 4;
		for (int k = 0; k < lumaSize; k++) y[k] = (byte) (frame[k] - 128);
		for (int k = 0; k < chromaSize; k++) {
			u[k] = (byte) (frame[planar ? lumaSize + k : lumaSize + 2 * k] - 128);
			v[k] = (byte) (frame[planar ? lumaSize + chromaSize + k : lumaSize + 2 * k + 1] - 128);
		}
	}

	/* Start and end offsets of the NAL units in an Annex B byte stream. */
	private static List<int[]> nalUnits(byte[] b, int length) {
		List<int[]> nals = new ArrayList<>();
		int start = -1;
		for (int k = 0; k + 2 < length; k++) {
			if (b[k] == 0 && b[k + 1] == 0 && b[k + 2] == 1) {
				if (start >= 0) nals.add(new int[] { start, trimZeros(b, start, k) });
				start = k + 3;
				k += 2;
			}
		}
		if (start >= 0) nals.add(new int[] { start, trimZeros(b, start, length) });
		return nals;
	}

	private static int trimZeros(byte[] b, int start, int end) {
		while (end > start && b[end - 1] == 0) end--;
		return end;
	}

	private void packetize(byte[] b, int start, int end, boolean lastOfFrame, long frameTime) {
		if (end - start <= MAX_PAYLOAD) {
			System.arraycopy(b, start, packet, 12, end - start);
			send(lastOfFrame, frameTime, 12 + end - start);
			return;
		}
		// FU-A: indicator with the NAL's F and NRI bits and type 28, header with start/end bits and the type.
		packet[12] = (byte) ((b[start] & 0xE0) | 28);
		for (int pos = start + 1; pos < end; ) {
			int size = Math.min(MAX_PAYLOAD - 2, end - pos);
			boolean last = pos + size == end;
			packet[13] = (byte) ((pos == start + 1 ? 0x80 : 0) | (last ? 0x40 : 0) | (b[start] & 0x1F));
			System.arraycopy(b, pos, packet, 14, size);
			send(lastOfFrame && last, frameTime, 14 + size);
			pos += size;
		}
	}

	private void send(boolean marker, long frameTime, int length) {
		header(packet, PAYLOAD_TYPE, marker, sequence++, frameTime, ssrc);
		sink.send(packet, length);
	}
}
