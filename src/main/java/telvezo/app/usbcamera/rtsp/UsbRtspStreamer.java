package telvezo.app.usbcamera.rtsp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaRecorder;
import android.widget.Toast;

import telvezo.app.usbcamera.CameraController;
import telvezo.usb.UsbException;
import telvezo.usb.UsbLib;
import telvezo.usb.UvcStreamer;

import java.util.HashMap;

import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.rtsp.RtspServer;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

/**
 * Runs an RTSP server whose video comes from USB camera frames pushed through feedFrame, which
 * converts each frame into the encoder's YUV layout.
 */
public class UsbRtspStreamer {
	public final static int DEFAULT_PORT = 11039;
	public final static int MAX_BITRATE = 5000000;
	public final static int MIN_BITRATE = 100000;
	public final static int MAX_PORT = 65535;
	public final static int MIN_PORT = 1024;
	private VideoEncoderListener encoderListener;
	private RtspServerListener serverListener;
	private RtspServer rtspServer;
	private int width;
	private int height;
	private int stride;
	private int bitrate;
	private int port;
	private boolean audioEnabled;
	private UsbLib.ColorConversion conversionMode;
	private byte[] frameBuffer;

	/* Initializing UsbRtspStreamer instance. */
	public UsbRtspStreamer() {
		// Placeholder only; start replaces it with the layout the H.264 encoder reports.
		conversionMode = UsbLib.ColorConversion.RGB565_TO_YUV420P;
		frameBuffer = null;
		encoderListener = null;
		rtspServer = null;
		port = DEFAULT_PORT;
		audioEnabled = true;
		bitrate = 2000000;
	}

	/* Returns 1 when an attached device has an audio interface, otherwise 5. */
	private int getStreamType(final Context ctx) {
		boolean withAudio = false;
		UsbManager usbMgr = (UsbManager)ctx.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = usbMgr.getDeviceList();
		for (String name: devices.keySet()) {
			final UsbDevice device = devices.get(name);
			int count = device.getInterfaceCount();
			for (int idx = 0; idx < count; idx++) {
				UsbInterface intf = device.getInterface(idx);
				int intfClass = intf.getInterfaceClass();
				if (intfClass == UsbConstants.USB_CLASS_AUDIO) {
					withAudio = true;
					break;
				}
			}
			// Leaves the device loop at the first audio interface found on any attached device.
			if (withAudio) break;
		}
		return withAudio ? 1 : 5;
	}

	/**
	 * Retrieve the RTSP server port number.
	 * @return A port number.
	 */
	public int getPort() { return port; }

	/**
	 * Feed a frame data to encoder.
	 */
	public void feedFrame(final byte[] data) throws UsbException {
		UsbLib.ColorConversion cm = conversionMode;
		// Runs before the encoder check, so frameBuffer must exist; call only between a successful
		// start and stop.
		UsbLib.convertSimple(cm, width, height, stride, data, width, frameBuffer);
		VideoStream videoStream = null;
		if (encoderListener != null) {
			videoStream = encoderListener.getEncoder();
		}
		// Until the encoder listener has received an encoder, or after it has dropped it, the
		// converted frame is discarded.
		if (videoStream != null) {
			videoStream.feedFrame(frameBuffer, frameBuffer.length);
		}
	}

	/**
	 * Setting H.264 video encoder bitrate.
	 * @param bps Bitrate in bps.
	 */
	public void setBitrate(final int bps) {
		// Clamps into range, so 6000000 becomes 5000000 and 50000 becomes 100000. Takes effect at
		// the next start.
		bitrate = (bps > MAX_BITRATE) ? MAX_BITRATE: (bps < MIN_BITRATE) ? MIN_BITRATE: bps;
	}

	/**
	 * Setting the RTSP server port number.
	 * @param port Port number of the RTSP server.
	 */
	public void setPort(final int port) {
		// Keeps the port between 1024 and 65535, so 80 becomes 1024.
		this.port = (port > MAX_PORT) ? MAX_PORT: (port < MIN_PORT) ? MIN_PORT: port;
	}

	/**
	 * Setting whether the stream includes audio stream or not.
	 * @param enabled If the stream should include audio stream, set to true.
	 */
	public void setAudioEnabled(final boolean enabled) {
		audioEnabled = enabled;
	}

	/**
	 * Starting RTSP server.
	 * @param ctx Context of an activity.
	 * @return If RTSP server started successfully, return true.
	 */
	@SuppressLint("NewApi")
	public synchronized boolean start(final Context ctx, final UvcStreamer.VideoMode mode, final int width, final int height, final int stride) {
		// A null context or mode starts nothing and returns false without touching state.
		if (ctx != null && mode != null) {
			MediaCodecInfo info = SessionBuilder.selectCodec("video/avc");
			if (info == null) {
				throw new IllegalStateException("Color format is invalid.");
			}
			int colorFormat = SessionBuilder.selectColorFormat(info, "video/avc");
			// The conversion has to match the encoder's input layout. The planar formats map to
			// YUV420P, the semi-planar ones to YUV420SP, and any other format aborts start.
			switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
				conversionMode = UsbLib.ColorConversion.RGB565_TO_YUV420P;
				break;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
				conversionMode = UsbLib.ColorConversion.RGB565_TO_YUV420SP;
				break;
			default:
				throw new IllegalStateException("Color format is invalid");
			}

			this.width = width;
			this.height = height;
			this.stride = stride;
			// YUV 4:2:0 uses 12 bits per pixel, so 640x480 needs 460800 bytes.
			frameBuffer = new byte[width * height * 3 / 2];
			encoderListener = new VideoEncoderListener();
			// UVC frame intervals are in 100 ns units, so an interval of 333333 gives 30.
			int framePeriod = 10000000 / mode.getFrameInterval();

			VideoQuality videoQuality = new VideoQuality(this.width, this.height, framePeriod, bitrate);
			AudioQuality audioQuality = new AudioQuality(48000, 48000, 2);
			// With audio disabled the session gets no audio stream, so it streams no sound.
			int audioSource = audioEnabled ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.DEFAULT;

			SessionBuilder.getInstance()
					.y(6)
					.setVideoQuality(videoQuality)
					.setAudioQuality(audioEnabled ? audioQuality : null)
					.setColorFormat(colorFormat)
					.setEncoderListener(encoderListener)
					.setVideoEncoder(SessionBuilder.VIDEO_H264)
					.setAudioSource(audioSource)
					.v(getStreamType(ctx))
					.J(1);

			// A new server is created on every start; calling start twice without stop replaces
			// the reference to the earlier one.
			rtspServer = new RtspServer();
			rtspServer.setPort(this.port);
			rtspServer.setEnabled(true);
			serverListener = new RtspServerListener();
			rtspServer.addCallbackListener(serverListener);
			rtspServer.start();
			return true;
		}
		return false;
	}

	/**
	 * Stopping RTSP server.
	 */
	public synchronized void stop() {
		// rtspServer is null unless start succeeded, so stop must follow a successful start and is
		// not repeatable.
		rtspServer.stop();
		rtspServer.removeCallbackListener(serverListener);
		rtspServer = null;
		encoderListener = null;
		frameBuffer = null;
	}

	/**
	 * A nested class definition that implements listener
	 * of the video encoder.
	 */
	class VideoEncoderListener implements VideoStream.EncoderListener {
		private VideoStream encoder = null;

		public VideoEncoderListener() { }

		/* Drops the kept encoder. */
		@Override
		public void onEncoderStopped(VideoStream encoder) {
			// Clearing the encoder makes feedFrame drop frames instead of feeding an encoder that
			// is no longer active.
			this.encoder = null;
		}

		@Override
		public void b(VideoStream encoder) {}

		@Override
		public void c(VideoStream encoder) {}

		@Override
		public void d(VideoStream encoder) {}

		/* Keeps the encoder of this event. */
		@Override
		public void onEncoderStarted(VideoStream encoder) {
			this.encoder = encoder;
		}

		@Override
		public void f(VideoStream encoder) {}

		/**
		 * Retrieve the video encoder instance, that was associated to this object.
		 * @return A video encoder instance.
		 */
		public VideoStream getEncoder() { return encoder; }
	}

	/**
	 * An implementation class definition for listener of RTSP server events.
	 */
	private class RtspServerListener implements RtspServer.CallbackListener {

		/**
		 * Retrieves the event that RTSP server caused an error.
		 * @param rtspServer RTSP server instance that caused this error.
		 * @param ex An exception that was caused.
		 * @param error Error code.
		 */
		@Override
		public void onError(RtspServer rtspServer, Exception ex, int error) {
			// Errors are surfaced to the user as a long toast as well as logged.
			ex.printStackTrace();
			CameraController.getInstance().showMessage(ex.getMessage(), Toast.LENGTH_LONG);
		}

		/**
		 * Retrieves a message from RTSP server.
		 * @param rtspServer RTSP server instance that has sent this event.
		 * @param message Message id.
		 */
		@Override
		public void onMessage(RtspServer rtspServer, int message) {
			StringBuilder sb = new StringBuilder();
			switch (message) {
			case RtspServer.MESSAGE_STREAMING_STARTED:
				sb.append("RTSP Connected");
				break;
			case RtspServer.MESSAGE_STREAMING_STOPPED:
				sb.append("RTSP disconnected");
				break;
			default:
				sb.append("RTSP Message id = " + message);
				break;
			}
			CameraController.getInstance().showMessage(sb.toString(), Toast.LENGTH_LONG);
		}
	}
}
