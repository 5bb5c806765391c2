package net.majorkernelpanic.streaming;

// Stands in for libstreaming's SessionBuilder, as changed in the libstreaming copy that UsbRtspStreamer
// uses: the settings of the RTSP stream and the choice of the device's H.264 encoder and its colour
// format. Only the members UsbRtspStreamer calls; y, v and J keep their short names, as their use does
// not show which settings they are.

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

public class SessionBuilder {
	/* Can be used with setVideoEncoder. */
	public final static int VIDEO_H264 = 1;

	private static final SessionBuilder instance = new SessionBuilder();
	private int contextMode;
	private VideoQuality videoQuality;
	private AudioQuality audioQuality;
	private int colorFormat;
	private VideoStream.EncoderListener encoderListener;
	private int videoEncoder;
	private int audioSource;
	private int streamMode;
	private int flags;

	/* The one builder, read by the RTSP server when a client asks for the stream. */
	public static SessionBuilder getInstance() { return instance; }

	public SessionBuilder y(int mode) { contextMode = mode; return this; }

	/* Video size, frame rate and bitrate of the stream. */
	public SessionBuilder setVideoQuality(VideoQuality quality) { videoQuality = quality; return this; }

	/* Audio of the stream; null streams video only. */
	public SessionBuilder setAudioQuality(AudioQuality quality) { audioQuality = quality; return this; }

	/* Layout of the YUV 4:2:0 frames pushed into the encoder (a COLOR_Format constant). */
	public SessionBuilder setColorFormat(int format) { colorFormat = format; return this; }

	/* Told when the encoder of a stream has started and when it has stopped. */
	public SessionBuilder setEncoderListener(VideoStream.EncoderListener listener) { encoderListener = listener; return this; }

	public SessionBuilder setVideoEncoder(int encoder) { videoEncoder = encoder; return this; }

	/* The MediaRecorder.AudioSource recorded for the audio track. */
	public SessionBuilder setAudioSource(int source) { audioSource = source; return this; }

	public SessionBuilder v(int mode) { streamMode = mode; return this; }

	public SessionBuilder J(int value) { flags = value; return this; }

	public VideoQuality getVideoQuality() { return videoQuality; }

	public AudioQuality getAudioQuality() { return audioQuality; }

	public int getColorFormat() { return colorFormat; }

	public VideoStream.EncoderListener getEncoderListener() { return encoderListener; }

	public int getAudioSource() { return audioSource; }

	/* The first encoder in the device's codec list that takes the given type, or null. */
	public static MediaCodecInfo selectCodec(String mime) {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
			if (!info.isEncoder()) continue;
			for (String type : info.getSupportedTypes()) {
				if (type.equalsIgnoreCase(mime)) return info;
			}
		}
		return null;
	}

	/* The first YUV 4:2:0 input format that the encoder lists for the type, or -1 when it lists none. */
	public static int selectColorFormat(MediaCodecInfo info, String mime) {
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
