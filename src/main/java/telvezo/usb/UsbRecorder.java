package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * This class represents an object that records a UVC stream into a MP4 file.
 *
 * Video frames and audio samples from separate threads are synchronized and
 * sent to Android system's MediaCodec objects. The output from the codecs are
 * saved to an MP4 file via its muxer.<br>
 * <br>
 * A UvcStreamer/UsbAudioStream or AudioRecorder object pair is provided at the
 * class' constructor call. While this object is recording from the streamer,
 * the streamer cannot be used by another UsbRecorder.<br>
 * <br>
 * The recorder uses 3 separate threads for operation: the main thread
 * (executing UVC/audio API calls), a video thread for continuously polling the
 * video encoder for output and an audio thread for the same task. While
 * recording, the output from the encoders is handled continuously by these
 * threads.
 *
 * @see UvcStreamer
 * @see UsbAudioStream
 * @see AudioRecorder
 * @see UsbException
 * @see android.media.MediaCodec
 * @see android.media.MediaMuxer
 */
@SuppressLint("NewApi")
public final class UsbRecorder implements Recordable {
	/**
	 * Set true at the start of start() and false first thing in stop(); the encode threads,
	 * drainCodec and the frame callbacks all poll it to know when to quit.
	 */
	private boolean recording;
	private String outputPath;
	/**
	 * Only set in debug mode, from UsbJNI.createRecorder in the constructor; zero means no native
	 * session, and ensureNativeHandle rejects calls in that case.
	 */
	private long nativeHandle;
	private UvcStreamer source;
	private AudioSource audioSource; // AudioRecorder or UsbAudioStream

	private boolean nativeFileOpened;
	/**
	 * frameRateSetting of zero or less means "use the source's own rate"; frameIntervalMs is only
	 * computed when a positive rate was set.
	 */
	private int bitrate = 1000000, frameRateSetting, frameIntervalMs;
	private boolean paused;
	/**
	 * Wall-clock time in ms of the last accepted frame, used to drop frames arriving faster than
	 * frameIntervalMs.
	 */
	private long lastFrameMs = 0;
	private UsbLib.PixelFormat colorFormat = null;
	/**
	 * Highest audio timestamp written so far; a sample with an earlier timestamp is not written,
	 * which keeps muxer audio timestamps non-decreasing.
	 */
	private long lastAudioPtsUs = 0;

	// metadata for MediaCodec video encoder
	private int frameWidth, frameHeight, frameStride;
	private UsbLib.ColorConversion colorConversion;
	/**
	 * Holds one converted YUV 4:2:0 frame of width*height*3/2 bytes, e.g. 640x480 gives 460800
	 * bytes; it is reused for every frame.
	 */
	private byte[] yuvBuffer;

	private MediaCodec videoCodec, audioCodec;

	// defaults for MediaCodec audio
	private static final int DEFAULT_SAMPLE_RATE = 44100;
	private static final int CHANNEL_COUNT = 2;

	// AAC bitrates for UsbAudioStream and AudioRecorder sources
	private static final int USB_AUDIO_BITRATE = 59625;
	private static final int AUDIO_BITRATE = 128 * 1024;

	private static final int AAC_PROFILE = 1;
	private static final int DEQUEUE_TIMEOUT_US = 10000; // 10ms

	// audio/video synchronisation and muxing
	private static long startTimeUs;
	private static final Object VIDEO_LOCK = new Object();
	private static final Object AUDIO_LOCK = new Object();
	private static final Object MUXER_LOCK = new Object();
	/**
	 * Encode threads notify this lock when they see a stopping flag; stop() waits on it up to one
	 * second before releasing codecs.
	 */
	private static final Object DRAIN_LOCK = new Object();

	private MediaMuxer muxer;
	private MediaCodec.BufferInfo videoBufferInfo;
	private MediaCodec.BufferInfo audioBufferInfo;

	private boolean muxerStarted = false;
	/**
	 * Stay -1 until startMuxerIfReady adds the tracks; only then may samples be written.
	 */
	private int videoTrack = -1, audioTrack = -1;

	private String videoCodecName, audioCodecName;
	private MediaFormat videoInputFormat, audioInputFormat;
	private MediaFormat videoOutputFormat, audioOutputFormat;

	// video encoding thread
	private int pendingVideoFrames = 0;
	private boolean videoStopping = false;
	/**
	 * Output buffers dequeued before the muxer started; index and info lists are filled and
	 * drained together, so they must stay the same length and order.
	 */
	private LinkedList<Integer> pendingVideoIndices;
	private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;

	// audio encoding thread
	private int pendingAudioFrames = 0;
	private boolean audioStopping = false;
	private LinkedList<Integer> pendingAudioIndices;
	private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;

	private boolean codecStarted = false;

	/**
	 * Creates a recorder for a video stream and an optional audio source.
	 *
	 * @param streamer
	 *            UvcStreamer object used for a video stream
	 * @param audioSource
	 *            an AudioSource (extended by AudioRecorder or UsbAudioStream).
	 * @throws UsbException
	 *             Parameters of streamer or audioSource are not compatible
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	private UsbRecorder(UvcStreamer streamer, AudioSource audioSource) throws UsbException {
		// The video streamer is required; audio is optional and may be null.
		if (streamer == null)
			throw new IllegalArgumentException();

		this.source = streamer;

		// In debug mode recording goes entirely through the native handle, so the MediaCodec color
		// setup below is skipped.
		if (UsbLib.isDebugEnabled()) {
			long[] handle = new long[1];

			UsbJNI.createRecorder(handle, streamer.getNativeStream(), audioSource != null ? UsbJNI.getNativeHandle(audioSource) : 0, 0);
			nativeHandle = handle[0];
			return;
		}

		// Raw YUY2 frames are converted directly; every other path is treated as RGB565 unless the
		// streamer says it already outputs YUY2.
		if (!streamer.isDecodingNeeded() && (streamer.getStreamFormat() == UvcStreamer.StreamFormat.UNCOMPRESSED || streamer.getStreamFormat() == UvcStreamer.StreamFormat.MJPEG)) {
			setColorFormat(UsbLib.PixelFormat.YUY2);
			colorConversion = UsbLib.ColorConversion.YUY2_TO_YUV420P;
		} else {
			if (streamer.getOutputFormat() == UsbLib.PixelFormat.YUY2)
				setColorFormat(UsbLib.PixelFormat.YUY2);

			colorConversion = UsbLib.ColorConversion.RGB565_TO_YUV420P;
		}

		if (audioSource != null) {
			this.audioSource = audioSource;
		}
	}

	/**
	 * Instantiates a UsbRecorder object with a specified UvcStreamer and
	 * UsbAudioStream.
	 *
	 * @param streamer
	 *            UvcStreamer object used
	 * @param stream
	 *            UsbAudioStream object used
	 * @throws UsbException
	 *             Parameters of streamer or stream are not compatible
	 */
	public UsbRecorder(UvcStreamer streamer, UsbAudioStream stream) throws UsbException {
		this(streamer, (AudioSource) stream);
	}

	/**
	 * Instantiates a UsbRecorder object with a UvcStreamer instance.
	 *
	 * @param streamer
	 *            UvcStreamer object used
	 * @throws UsbException
	 *             when parameters of streamer are not compatible
	 */
	public UsbRecorder(UvcStreamer streamer) throws UsbException {
		this(streamer, (UsbAudioStream) null);
	}

	/**
	 * Instantiates a UsbRecorder object with a specified UvcStreamer and
	 * AudioRecorder.
	 *
	 * @param streamer
	 *            UvcStreamer object used
	 * @param recorder
	 *            AudioRecorder object used
	 * @throws UsbException
	 *             Parameters of streamer or recorder are not compatible
	 */
	public UsbRecorder(UvcStreamer streamer, AudioRecorder recorder) throws UsbException {
		this(streamer, (AudioSource) recorder);
	}

	private static long currentTimestampUs() {
		// Microseconds since start(); zero at the first call after start and growing monotonically
		// because nanoTime is monotonic.
		return System.nanoTime() / 1000 - startTimeUs;
	}

	/**
	 * Maps an encoder color format to the conversion that produces it from the current source
	 * format; returns false for formats this class cannot fill.
	 */
	private boolean setConversionForFormat(int format) {
		switch (format) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
			if (colorFormat == UsbLib.PixelFormat.YUY2)
				colorConversion = UsbLib.ColorConversion.YUY2_TO_YUV420SP;
			else
				colorConversion = UsbLib.ColorConversion.RGB565_TO_YUV420SP;

			return true;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			if (colorFormat == UsbLib.PixelFormat.YUY2)
				colorConversion = UsbLib.ColorConversion.YUY2_TO_YUV420P;
			else
				colorConversion = UsbLib.ColorConversion.RGB565_TO_YUV420P;

			return true;
		default:
			break;
		}

		return false;
	}

	/**
	 * Writes at most about eleven samples per call, then returns so the thread can go back to
	 * waiting for the next signal. A codec-config or empty buffer is released back to the codec
	 * and ends the call at once.
	 */
	private void drainCodec(MediaCodec currentCodec, MediaCodec.BufferInfo currentBufferInfo, boolean isAudio) throws UsbException {
		if (currentCodec == null)
			return;

		int count = 0;
		int outputBufferIdx;

		while (recording) {
			outputBufferIdx = currentCodec.dequeueOutputBuffer(currentBufferInfo, DEQUEUE_TIMEOUT_US);

			// No output yet: leave and wait for the next frame signal rather than spinning.
			if (outputBufferIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					break;
				}

				break;
			} else if (outputBufferIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				if (isAudio) {
					audioOutputFormat = currentCodec.getOutputFormat();
					audioInputFormat = currentCodec.getInputFormat();
				} else {
					videoOutputFormat = currentCodec.getOutputFormat();
					videoInputFormat = currentCodec.getInputFormat();
				}

				startMuxerIfReady();
			} else if (outputBufferIdx < 0) {
				Log.d("UsbLib", "error audio output. " + outputBufferIdx);
			} else { // a sample is ready
				if ((currentBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// config data is already provided to muxer
					currentBufferInfo.size = 0;
				}

				if (currentBufferInfo.size == 0) {
					currentCodec.releaseOutputBuffer(outputBufferIdx, false);
					return;
				}

				// Blocks the thread until the other track's format arrives and the muxer is
				// started; stop() also notifies this lock so a waiting thread wakes up.
				if (!muxerStarted) {
					synchronized (MUXER_LOCK) {
						try {
							if (!muxerStarted)
								MUXER_LOCK.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
				}

				if (isAudio)
					writeAudioSample(currentCodec, outputBufferIdx, currentBufferInfo);
				else
					writeVideoSample(currentCodec, outputBufferIdx, currentBufferInfo);

				if (count >= 10)
					break;

				count++;
				continue;
			}
		}
	}

	/**
	 * Picks the first color format the encoder lists that has a known conversion; the encoder's
	 * preference order decides the choice.
	 */
	private int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
		MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(mimeType);

		int colorFormat;
		for (int i = 0; i < caps.colorFormats.length; i++) {
			colorFormat = caps.colorFormats[i];

			if (setConversionForFormat(colorFormat))
				return colorFormat;
		}

		// fall back to the flexible YUV 4:2:0 format
		setConversionForFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// Used when no listed format matches; the conversion set just above produces semi-planar
		// data for this flexible format.
		return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
	}

	private void setColorFormat(UsbLib.PixelFormat format) {
		colorFormat = format;
	}

	/**
	 * The muxer can start only once every expected track has a format: video always, audio only
	 * when an audio source exists. Tracks must all be added before muxer.start().
	 */
	private synchronized void startMuxerIfReady() {
		if (muxer == null || muxerStarted) {
			return;
		}

		if (videoOutputFormat == null || (audioSource != null && audioOutputFormat == null)) {
			return;
		}

		videoTrack = muxer.addTrack(videoOutputFormat);
		if (audioSource != null) {
			audioTrack = muxer.addTrack(audioOutputFormat);
		}

		muxer.start();

		synchronized (MUXER_LOCK) {
			muxerStarted = true;
			MUXER_LOCK.notifyAll();
		}

		// Flushes samples held while the muxer was not running, video first and then audio, in the
		// order they were dequeued.
		MediaCodec.BufferInfo info;
		int index;

		while ((info = pendingVideoInfos.poll()) != null) {
			index = pendingVideoIndices.poll();
			writeVideoSample(videoCodec, index, info);
		}

		if (audioSource != null) {
			while ((info = pendingAudioInfos.poll()) != null) {
				index = pendingAudioIndices.poll();
				writeAudioSample(audioCodec, index, info);
			}
		}
	}

	/**
	 * Before the muxer starts, the buffer is kept unreleased in the pending lists; the codec can
	 * hold only a limited number of output buffers that way.
	 */
	private void writeVideoSample(MediaCodec currentCodec, int outputBufferIdx, MediaCodec.BufferInfo currentBufferInfo) {
		if (!muxerStarted) {
			if (pendingVideoInfos != null && pendingVideoIndices != null) {
				pendingVideoInfos.add(currentBufferInfo);
				pendingVideoIndices.add(outputBufferIdx);
			}

			return;
		}

		if ((currentBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			currentCodec.releaseOutputBuffer(outputBufferIdx, false);
			return;
		}

		ByteBuffer outputBuffer = currentCodec.getOutputBuffer(outputBufferIdx);
		if (currentBufferInfo.size != 0) {
			muxer.writeSampleData(videoTrack, outputBuffer, currentBufferInfo);
		}

		currentCodec.releaseOutputBuffer(outputBufferIdx, false);
	}

	private void writeAudioSample(MediaCodec currentCodec, int outputBufferIdx, MediaCodec.BufferInfo currentBufferInfo) {
		if (audioSource == null)
			return;

		if (!muxerStarted) {
			if (pendingAudioInfos != null && pendingAudioIndices != null) {
				pendingAudioInfos.add(currentBufferInfo);
				pendingAudioIndices.add(outputBufferIdx);
			}

			return;
		}

		ByteBuffer outputBuffer = currentCodec.getOutputBuffer(outputBufferIdx);

		if ((currentBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
			// config data is already provided to muxer
			currentCodec.releaseOutputBuffer(outputBufferIdx, false);
			return;
		}

		if (currentBufferInfo.size != 0) {
			// An out-of-order audio timestamp is clamped and the sample is dropped, since the
			// muxer requires non-decreasing timestamps per track.
			if (currentBufferInfo.presentationTimeUs < lastAudioPtsUs) {
				currentBufferInfo.presentationTimeUs = lastAudioPtsUs;
			} else {
				muxer.writeSampleData(audioTrack, outputBuffer, currentBufferInfo);
			}

			lastAudioPtsUs = currentBufferInfo.presentationTimeUs;
		}

		currentCodec.releaseOutputBuffer(outputBufferIdx, false);
	}

	/**
	 * A class that manages a continuous encoding thread for video.
	 */
	private class VideoEncodeTask implements Runnable {
		@Override
		public void run() {
			boolean hasIdleCall;

			while (recording) {
				synchronized (VIDEO_LOCK) {
					hasIdleCall = pendingVideoFrames > 0;

					if (hasIdleCall)
						pendingVideoFrames--;
				}

				// Checked before waiting so stop() is woken promptly; the notify here lets stop()
				// skip its full one-second wait.
				if (videoStopping) {
					synchronized (DRAIN_LOCK) {
						DRAIN_LOCK.notifyAll();
					}

					break;
				}

				if (!hasIdleCall) {
					synchronized (VIDEO_LOCK) {
						try {
							// stop() clears the flag before it notifies this lock.
							if (recording)
								VIDEO_LOCK.wait();
						} catch (InterruptedException e) {
							break;
						}
					}

					continue;
				}

				try {
					drainCodec(videoCodec, videoBufferInfo, false);
				} catch (UsbException e) {
					e.printStackTrace();
					break;
				}
			}

			if (videoStopping) {
				synchronized (DRAIN_LOCK) {
					DRAIN_LOCK.notifyAll();
				}
			}
		}
	}

	/**
	 * A class that manages a continuous encoding thread for audio.
	 */
	private class AudioEncodeTask implements Runnable {
		@Override
		public void run() {
			boolean hasIdleCall;

			while (recording) {
				synchronized (AUDIO_LOCK) {
					hasIdleCall = pendingAudioFrames > 0;

					if (hasIdleCall)
						pendingAudioFrames--;
				}

				if (audioStopping) {
					synchronized (DRAIN_LOCK) {
						DRAIN_LOCK.notifyAll();
					}

					break;
				}

				if (!hasIdleCall) {
					synchronized (AUDIO_LOCK) {
						try {
							// stop() clears the flag before it notifies this lock.
							if (recording)
								AUDIO_LOCK.wait();
						} catch (InterruptedException e) {
							break;
						}
					}

					continue;
				}

				try {
					drainCodec(audioCodec, audioBufferInfo, true);
				} catch (UsbException e) {
					e.printStackTrace();
					break;
				}
			}

			if (audioStopping) {
				synchronized (DRAIN_LOCK) {
					DRAIN_LOCK.notifyAll();
				}
			}
		}
	}

	/**
	 * Initializes MediaCodec and MediaMuxer instances.
	 *
	 * @throws IOException
	 *             cannot create/open an output MP4 file
	 * @throws UsbException
	 *             unsupported format was found
	 */
	private void prepareEncoders() throws IOException, UsbException {
		muxerStarted = false;
		lastAudioPtsUs = 0;
		videoTrack = -1;
		audioTrack = -1;
		videoOutputFormat = null;
		audioOutputFormat = null;
		videoInputFormat = null;
		audioInputFormat = null;

		muxer = createMuxer();

		setupVideoEncoder();

		if (audioSource != null) {
			setupAudioEncoder();
		}
	}

	private MediaMuxer createMuxer() throws IOException {
		return new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
	}

	/**
	 * Creates a video codec instance and sets up its parameters from the
	 * streaming device.
	 *
	 * @throws IOException
	 *             Could not setup codec for current device.
	 */
	private void setupVideoEncoder() throws IOException {
		pendingVideoIndices = new LinkedList<Integer>();
		pendingVideoInfos = new LinkedList<MediaCodec.BufferInfo>();

		final String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
		final MediaCodecInfo codecInfo = UsbLib.findEncoder(mimeType);

		videoCodec = MediaCodec.createByCodecName(codecInfo.getName());
		frameWidth = source.getOutputWidth();
		frameHeight = source.getOutputHeight();
		frameStride = source.getOutputStride();
		yuvBuffer = new byte[frameWidth * frameHeight * 3 / 2];

		MediaFormat format = MediaFormat.createVideoFormat(mimeType, frameWidth, frameHeight);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

		final int fps;
		if (frameRateSetting <= 0) {
			// With no rate set, the source's getFrameRate value is passed as the frame
			// rate unchanged.
			fps = source.getFrameRate();
		} else {
			// minimum interval between accepted frames, with a small margin
			frameIntervalMs = (1000 / frameRateSetting) - 3;
			fps = frameRateSetting;
		}

		format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, selectColorFormat(codecInfo, mimeType));
		// One key frame per second.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

		videoCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		videoBufferInfo = new MediaCodec.BufferInfo();
		videoCodecName = videoCodec.getName();
	}

	/**
	 * Creates an audio codec instance and sets up its parameters based on an
	 * AudioRecorder/UsbAudioStream instance.
	 *
	 * @throws IOException
	 *             could not setup codec for current device.
	 * @throws UsbException
	 *             no AAC encoder is available
	 */
	private void setupAudioEncoder() throws IOException, UsbException {
		final String mimeType = MediaFormat.MIMETYPE_AUDIO_AAC;
		final MediaCodecInfo codecInfo = UsbLib.findEncoder(mimeType);

		if (codecInfo == null) {
			throw new UsbException("Error: can not get audio codec info.");
		}

		int bitrate = -1;
		int sampleRate = DEFAULT_SAMPLE_RATE;
		int channelCount = CHANNEL_COUNT;
		int bufferSize = 0;

		if (audioSource instanceof AudioRecorder) {
			sampleRate = ((AudioRecorder) audioSource).getSampleRate();
			// For an AudioRecorder, the value of getChannelCount is used directly as the channel
			// count.
			channelCount = ((AudioRecorder) audioSource).getChannelCount();
			bufferSize = ((AudioRecorder) audioSource).getBufferSize();
			bitrate = AUDIO_BITRATE;
		} else if (audioSource instanceof UsbAudioStream) {
			sampleRate = ((UsbAudioStream) audioSource).getSampleRate();

			// Takes the channel config of the first input endpoint whose rate matches; if none
			// matches, stereo is kept.
			for (UsbAudioStream.FormatDescriptor f : ((UsbAudioStream) audioSource).getInputEndpoints()) {
				if (f.getSampleRate() == sampleRate) {
					channelCount = f.getChannelCount();
					break;
				}
			}

			bitrate = USB_AUDIO_BITRATE;
			bufferSize = ((UsbAudioStream) audioSource).getPacketSize();
		}

		// A negative size from the source is taken to mean audio has not been started.
		if (bufferSize < 0) {
			throw new IllegalStateException("Please start audio.");
		}

		audioCodec = MediaCodec.createByCodecName(codecInfo.getName());
		pendingAudioIndices = new LinkedList<Integer>();
		pendingAudioInfos = new LinkedList<MediaCodec.BufferInfo>();

		MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, AAC_PROFILE);
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);

		audioCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		audioBufferInfo = new MediaCodec.BufferInfo();
		audioCodecName = audioCodec.getName();
	}

	/**
	 * Gets the name of video MediaCodec used, which is valid after calling
	 * UsbRecorder.start() and before UsbRecorder.stop().
	 *
	 * @return name of video MediaCodec used, null if not recording
	 * @see getAudioCodecName()
	 */
	public String getVideoCodecName() {
		return this.videoCodecName;
	}

	/**
	 * Gets the name of audio MediaCodec used, which is valid after calling
	 * UsbRecorder.start() and before UsbRecorder.stop().
	 *
	 * @return name of audio MediagCodec used, null if not recording
	 * @see getVideoCodecName()
	 */
	public String getAudioCodecName() {
		return this.audioCodecName;
	}

	/**
	 * Gets the MediaFormat of video MediaCodec used, which is valid after calling
	 * UsbRecorder.start() and before UsbRecorder.stop().
	 *
	 * @return video MediaFormat used
	 * @see getAudioInputFormat()
	 */
	public MediaFormat getVideoInputFormat() {
		return this.videoInputFormat;
	}

	/**
	 * Gets the MediaFormat of audio MediaCodec used, which is valid after calling
	 * UsbRecorder.start() and before UsbRecorder.stop().
	 *
	 * @return audio MediaFormat used
	 * @see getVideoInputFormat()
	 */
	public MediaFormat getAudioInputFormat() {
		return this.audioInputFormat;
	}

	/**
	 * Gets the state of recording pause.
	 *
	 * @return <code>true</code> if recording is paused, <code>false</code>
	 *         otherwise.
	 */
	public boolean isPaused() {
		if (!recording)
			return false;

		return this.paused;
	}

	/**
	 * Set the output path of this recording. Should be an empty MP4 file that can
	 * be modifiable/writable.
	 *
	 * @param path
	 *            output path of the recorded stream.
	 * @throws UsbException
	 *             if the native handle does not exist or a file is already opened
	 *             when UsbLib.isDebugEnabled() returns true.
	 */
	public void setOutputPath(String path) throws UsbException {
		// Outside debug mode only the path is stored; the file is created when start() builds the
		// muxer.
		if (!UsbLib.isDebugEnabled()) {
			this.outputPath = path;
			return;
		}

		ensureNativeHandle();

		if (nativeFileOpened) {
			throw new UsbException(UsbError.FILE_ALREADY_OPENED);
		}

		UsbJNI.setOutputPath(nativeHandle, path);
		nativeFileOpened = true;
	}

	/**
	 * Temporarily halts the current recording.
	 *
	 * @return <code>true</code> if successful, <code>false</code> if not recording
	 *         or already paused.
	 */
	public boolean pause() {
		if (!recording)
			return false;

		if (paused) {
			return false;
		}

		paused = true;
		return true;
	}

	/**
	 * Resumes the current recording.
	 *
	 * @return <code>true</code> if successful, <code>false</code> if not recording
	 *         or already started.
	 */
	public boolean resume() {
		if (!recording)
			return false;

		if (!paused) {
			return false;
		}

		paused = false;
		return true;
	}

	/**
	 * Sets the bitrate of the current session. Cannot be performed on a recording
	 * session.
	 *
	 * @param bitrate
	 *            new bitrate to set for the recording
	 * @throws UsbException
	 *             invalid value passed or UVC device is currently recording or
	 *             native handle does not exist when UsbLib.isDebugEnabled() returns
	 *             true.
	 */
	public void setBitrate(int bitrate) throws UsbException {
		// Outside debug mode the value is stored unchecked and only used at the next start().
		if (!UsbLib.isDebugEnabled()) {
			this.bitrate = bitrate;
			return;
		}

		ensureNotRecording();

		if (bitrate <= 0) {
			throw new UsbException(UsbError.INVALID_VALUE);
		}

		UsbJNI.setZoom(nativeHandle, bitrate);
	}

	/**
	 * Sets the framerate of the current session. Cannot be performed on a recording
	 * session.
	 *
	 * @param frameRate
	 *            new frameRate to set for the recording
	 * @throws UsbException
	 *             invalid value passed or UVC device is currently recording or
	 *             native handle does not exist when UsbLib.isDebugEnabled() return
	 *             true.
	 */
	public void setFrameRate(int frameRate) throws UsbException {
		if (!UsbLib.isDebugEnabled()) {
			frameRateSetting = frameRate;
			return;
		}

		ensureNotRecording();

		// In debug mode the accepted range is 1 to 59.
		if (frameRate <= 0 || frameRate >= 60) {
			throw new UsbException(UsbError.INVALID_VALUE);
		}

		UsbJNI.setFrameRate(nativeHandle, frameRate);
	}

	/**
	 * Sets audio recording session's availability. Cannot be performed while on a
	 * recording session.
	 *
	 * @param enabled
	 *            true to enable audio, false otherwise
	 * @throws UsbException
	 *             UVC device is currently recording or native handle does not exist
	 *             when UsbLib.isDebugEnabled() returns true.
	 */
	public void setAudioEnabled(boolean enabled) throws UsbException {
		ensureNotRecording();
		source.setUseNativeOutput(!enabled);
	}

	private void ensureNativeHandle() throws UsbException {
		if (UsbLib.isDebugEnabled()) {
			if (nativeHandle == 0) {
				throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
			}
		}
	}

	private void ensureNotRecording() throws UsbException {
		ensureNativeHandle();

		if (recording) {
			throw new UsbException(UsbError.RECORDING_STARTED);
		}
	}

	/**
	 * Gets the value which indicates whether this recording is using UvcStreamer's
	 * stream or is currently encoding.
	 *
	 * @return <code>true</code> if there is an recording session, false otherwise.
	 */
	@Override
	public boolean isRecording() {
		return this.recording;
	}

	/**
	 * Starts a recording session.
	 *
	 * @throws UsbException
	 *             <li>File is not accessible/writable</li>
	 * <li>Current device is unrecognized/unsupported by MediaCodec.</li>
	 * <li>When UsbLib.isDebugEnabled() returns false: Unsupported output format of
	 * the streamer.</li>
	 * <li>When UsbLib.isDebugEnabled() returns true: Native handle has not been
	 * initialized or no output file has been opened.</li>
	 */
	public void start() throws UsbException {
		ensureNotRecording();

		// The sink is set before the checks below; each failure branch that throws must clear it
		// again.
		source.setFrameSink(this);

		if (UsbLib.isDebugEnabled()) {
			if (source.isStreamH264()) {
				source.setFrameSink(null);
				throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
			}

			if (!nativeFileOpened) {
				source.setFrameSink(null);
				throw new UsbException(UsbError.FILE_NOT_OPENED);
			}

			UsbJNI.startRecording(nativeHandle);
		} else {
			UsbLib.PixelFormat outFormat = source.getOutputFormat();

			// The streamer's output must be RGB565, unset, or the YUY2 format chosen in the
			// constructor; H.264 is accepted only in pass-through.
			boolean success = (outFormat == null || outFormat == UsbLib.PixelFormat.RGB565 || outFormat == colorFormat);

			if (source.isStreamH264() && !source.isPassThrough()) {
				success = false;
			}

			if (success) {
				try {
					prepareEncoders();
				} catch (IOException e) {
					// Releases whatever prepareEncoders already created before reporting the
					// failure.
					this.stop();
					throw new UsbException("start error", e);
				} catch (UsbException e) {
					this.stop();
					throw e;
				}

				videoCodec.start();

				if (audioSource != null) {
					if (audioSource instanceof UsbAudioStream) {
						((UsbAudioStream) audioSource).setSink(this);
					} else if (audioSource instanceof AudioRecorder) {
						((AudioRecorder) audioSource).setOutputSink(this);
					}

					audioCodec.start();
				}

				codecStarted = true;
			} else {
				source.setFrameSink(null);
				throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
			}
		}

		// The clock starts before the frames that recording lets in are stamped.
		startTimeUs = System.nanoTime() / 1000;
		// Must be set before the encode threads start, since their loops exit at once while it is
		// false.
		recording = true;
		paused = false;

		if (!UsbLib.isDebugEnabled()) {
			videoStopping = false;
			audioStopping = false;

			new Thread(new VideoEncodeTask()).start();

			if (audioSource != null) {
				new Thread(new AudioEncodeTask()).start();
			}
		}
	}

	/**
	 * Ends a recording session.
	 */
	public void stop() {
		// Cleared first so callbacks and drain loops stop taking new work before codecs are
		// released.
		recording = false;
		startTimeUs = 0;
		source.setFrameSink(null);

		if (audioSource != null) {
			if (audioSource instanceof UsbAudioStream) {
				((UsbAudioStream) audioSource).setSink(null);
			} else if (audioSource instanceof AudioRecorder) {
				((AudioRecorder) audioSource).setOutputSink(null);
			}
		}

		if (UsbLib.isDebugEnabled()) {
			if (nativeHandle != 0) {
				UsbJNI.releaseRecorder(nativeHandle);
				nativeHandle = 0;
			}
		} else {
			// stopping video saving
			if (videoCodec != null) {
				// Tells the video thread to exit, then waits for its notify or one second before
				// tearing down the codec.
				videoStopping = true;

				synchronized (DRAIN_LOCK) {
					try {
						DRAIN_LOCK.wait(1000);
					} catch (InterruptedException e) {
						// proceeds to stop
					}
				}

				pendingVideoIndices = null;
				pendingVideoInfos = null;
				videoTrack = -1;
				pendingVideoFrames = 0;
				videoOutputFormat = null;
				videoInputFormat = null;
				videoCodecName = null;

				// release the encoder, and wake the thread if it is idle waiting for a frame signal
				synchronized (VIDEO_LOCK) {
					VIDEO_LOCK.notifyAll();
					try {
						if (codecStarted) {
							videoCodec.stop();
						}
					} catch (IllegalStateException e) {
						// already stopped
					}

					videoCodec.release();
					videoCodec = null;
					yuvBuffer = null;
				}
			}

			// stopping audio saving
			if (audioCodec != null) {
				audioStopping = true;

				synchronized (DRAIN_LOCK) {
					try {
						DRAIN_LOCK.wait(1000);
					} catch (InterruptedException e) {
						// proceeds to stop
					}
				}

				pendingAudioIndices = null;
				pendingAudioInfos = null;
				audioTrack = -1;
				pendingAudioFrames = 0;
				audioOutputFormat = null;
				audioInputFormat = null;
				audioCodecName = null;

				// release the encoder, and wake the thread if it is idle waiting for a frame signal
				synchronized (AUDIO_LOCK) {
					AUDIO_LOCK.notifyAll();
					try {
						if (codecStarted) {
							audioCodec.stop();
						}
					} catch (IllegalStateException e) {
						// already stopped
					}

					audioCodec.release();
					audioCodec = null;
					audioBufferInfo = null;
				}
			}

			codecStarted = false;

			// The muxer is stopped only if it was started, and is always released; the notify wakes
			// any thread still waiting in drainCodec.
			if (muxer != null) {
				try {
					if (muxerStarted) {
						muxer.stop();
					}
					muxer.release();
				} catch (Throwable e) {
					e.printStackTrace();
				}

				muxerStarted = false;
				synchronized (MUXER_LOCK) {
					MUXER_LOCK.notifyAll();
				}

				muxer = null;
			}
		}
	}

	/**
	 * Returns whether recording continues. A length of zero or less queues an empty
	 * end-of-stream buffer instead of frame data. Gives up on the frame after about a dozen
	 * attempts with no free input buffer.
	 */
	protected boolean encodeVideoFrame(final byte[] buffer, int length) throws UsbException {
		if (videoStopping) {
			synchronized (DRAIN_LOCK) {
				DRAIN_LOCK.notifyAll();
			}

			return false;
		}

		if (frameRateSetting > 0) {
			if ((System.currentTimeMillis() - lastFrameMs) < frameIntervalMs) {
				return recording;
			} else {
				lastFrameMs = System.currentTimeMillis();
			}
		}

		if (paused) {
			return recording;
		}

		int inputBufferIdx;
		int ct = 0;

		while (recording) {
			inputBufferIdx = videoCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);

			if (inputBufferIdx >= 0) {
				long pts = currentTimestampUs();
				ByteBuffer inputBuffer = videoCodec.getInputBuffer(inputBufferIdx);
				inputBuffer.clear();

				if (buffer != null && length > 0) {
					UsbLib.convertSimple(colorConversion, frameWidth, frameHeight, frameStride, buffer, frameWidth, yuvBuffer);
					inputBuffer.put(yuvBuffer);
				}

				if (length <= 0) { // no frame data: signal end of stream
					videoCodec.queueInputBuffer(inputBufferIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					videoCodec.queueInputBuffer(inputBufferIdx, 0, yuvBuffer.length, pts, 0);
				}

				break;
			} else {
				if (ct > 10) {
					break;
				}
			}

			ct++;
		}

		return recording;
	}

	/**
	 * Counts one frame for the video thread to drain; while paused nothing is counted.
	 */
	protected boolean signalVideoFrame() {
		if (paused) {
			return recording;
		}

		synchronized (VIDEO_LOCK) {
			if (!recording)
				return false;

			pendingVideoFrames++;
			VIDEO_LOCK.notifyAll();
		}

		return true;
	}

	/**
	 * Unlike video, this retries without limit until an input buffer is free or recording stops. A
	 * bufflen of zero or less queues end of stream.
	 */
	protected boolean encodeAudioFrame(final byte[] buffer, int bufflen) {
		if (audioStopping) {
			synchronized (DRAIN_LOCK) {
				DRAIN_LOCK.notifyAll();
			}

			return false;
		}

		if (paused) {
			return recording;
		}

		int inputBufferIdx;

		while (recording) {
			inputBufferIdx = audioCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);

			if (inputBufferIdx >= 0) {
				long pts = currentTimestampUs();
				ByteBuffer inputBuffer = audioCodec.getInputBuffer(inputBufferIdx);
				inputBuffer.clear();

				if (buffer != null) {
					inputBuffer.put(buffer);
				}

				if (bufflen <= 0) {
					audioCodec.queueInputBuffer(inputBufferIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					audioCodec.queueInputBuffer(inputBufferIdx, 0, bufflen, pts, 0);
				}

				break;
			}
		}

		return recording;
	}

	protected boolean signalAudioFrame() {
		if (paused) {
			return recording;
		}

		synchronized (AUDIO_LOCK) {
			if (!recording)
				return false;

			pendingAudioFrames++;
			AUDIO_LOCK.notifyAll();
		}

		return true;
	}

	/**
	 * Switches to a new UvcStreamer object. While recording, the new streamer
	 * must match the output parameters of the current one.
	 *
	 * @param newSource
	 *            new UvcStreamer object to be used by this recorder
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	public boolean switchSource(UvcStreamer newSource) {
		// Switching is only supported outside debug mode.
		if (newSource == null) {
			return false;
		} else if (UsbLib.isDebugEnabled()) {
			return false;
		}

		if ((source.isDecodingNeeded() != newSource.isDecodingNeeded()) ||
				(source.getStreamFormat() != newSource.getStreamFormat()) ||
				(source.getOutputFormat() != newSource.getOutputFormat())) {
			return false;
		}

		// When idle, matching stream and output formats are enough; while recording, geometry,
		// stride, frame timing and native-output mode must match too, since the encoder is already
		// set up for them.
		if (!recording) {
			source = newSource;
			return true;
		} else if ((source.isUseNativeOutput() != newSource.isUseNativeOutput()) ||
				(source.getOutputWidth() != newSource.getOutputWidth()) ||
				(source.getOutputHeight() != newSource.getOutputHeight()) ||
				(source.getOutputStride() != newSource.getOutputStride()) ||
				(source.getFrameRate() != newSource.getFrameRate())) {
			return false;
		}

		// The old source is detached before the new one is attached so only one streamer feeds
		// frames at a time.
		source.setFrameSink(null);
		newSource.setFrameSink(this);
		source = newSource;
		return true;
	}

	@Override
	protected void finalize() {
		if (nativeHandle == 0) {
			return;
		}

		this.nativeHandle = 0;
	}
}
