package net.majorkernelpanic.streaming;

// Stands in for the session builder (net.majorkernelpanic.streaming.c) of the modified, minified
// libstreaming copy that UsbRtspStreamer uses: the settings of the RTSP stream and the choice of the
// device's H.264 encoder and its colour format. Only the members UsbRtspStreamer calls.

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import net.majorkernelpanic.streaming.video.d;
import net.majorkernelpanic.streaming.video.e;

public class c {
	private static final c instance = new c();
	private int contextMode;
	private d videoQuality;
	private net.majorkernelpanic.streaming.audio.c audioQuality;
	private int colorFormat;
	private e.i encoderListener;
	private int videoEncoder;
	private int audioSource;
	private int streamMode;
	private int flags;

	/* The one builder, read by the RTSP server when a client asks for the stream. */
	public static c j() { return instance; }

	public c y(int mode) { contextMode = mode; return this; }

	/* Video size, frame rate and bitrate of the stream. */
	public c K(d quality) { videoQuality = quality; return this; }

	/* Audio of the stream; null streams video only. */
	public c u(net.majorkernelpanic.streaming.audio.c quality) { audioQuality = quality; return this; }

	/* Layout of the YUV 4:2:0 frames pushed into the encoder (a COLOR_Format constant). */
	public c B(int format) { colorFormat = format; return this; }

	/* Told when the encoder of a stream is ready (e) and gone (a). */
	public c C(e.i listener) { encoderListener = listener; return this; }

	public c E(int encoder) { videoEncoder = encoder; return this; }

	/* The MediaRecorder.AudioSource recorded for the audio track. */
	public c t(int source) { audioSource = source; return this; }

	public c v(int mode) { streamMode = mode; return this; }

	public c J(int value) { flags = value; return this; }

	public d getVideoQuality() { return videoQuality; }

	public net.majorkernelpanic.streaming.audio.c getAudioQuality() { return audioQuality; }

	public int getColorFormat() { return colorFormat; }

	public e.i getEncoderListener() { return encoderListener; }

	public int getAudioSource() { return audioSource; }

	/* The first encoder in the device's codec list that takes the given type, or null. */
	public static MediaCodecInfo r(String mime) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) continue;
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mime)) return info;
			}
		}
		return null;
	}

	/* The first YUV 4:2:0 input format that the encoder lists for the type, or -1 when it lists none. */
	public static int s(MediaCodecInfo info, String mime) {
		for (int format : info.getCapabilitiesForType(mime).colorFormats) {
			switch (format) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				return format;
			}
		}
		return -1;
	}
}
