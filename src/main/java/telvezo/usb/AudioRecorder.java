/*
 * Captures audio from the Android microphone, voice-communication or downlink source on a
 * background thread and hands each chunk to a listener and then to a sink. The sink is native code
 * when UsbLib debug mode is on; otherwise it is deliverChunk, which feeds the output sink's audio
 * encoder. startRecording first runs a short probe recorder to learn the rate, channels and sample
 * size the platform really gives, and fails if no data arrives; startRecordingFast uses the
 * requested values as given. The voice-communication and downlink flags must be set before
 * starting, since each recorder reads them when it is built. release stops the thread and frees
 * the native handle.
 */
package telvezo.usb;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public
class AudioRecorder implements AudioSource, AudioParams
{
	/**
	 * Chunk size for reads outside debug mode; the recorder's own buffer is twice this.
	 */
	protected static final int  DEFAULT_BUFFER_SIZE = 1024;
	private static final int  STARTUP_POLL_LIMIT  = 25;
	/**
	 * Marks an unset buffer size or session id.
	 */
	private static final int  NOT_SET             = -1;

	/**
	 * Set by each start call from the platform minimum and reset by stopThread; in debug mode it
	 * is also the read chunk size.
	 */
	private int  bufferSize = NOT_SET;

	private boolean aecEnabled;
	/**
	 * Volatile because the record thread reads it in its loop while stopThread clears it from
	 * another thread.
	 */
	private volatile boolean recording;
	private boolean voiceCommunication = false;
	private boolean downlink;

	private int  sampleRate;
	private int  channelCount;
	private int  bytesPerSample;

	private RecordThread  recordThread;
	private RecordListener  listener;
	private Recordable  outputSink;
	/**
	 * Set once a read returns data; the probe thread writes it under a local lock, and the record
	 * thread writes it on its first chunk.
	 */
	private boolean hasData = false;

	/**
	 * Native recorder, created only in debug mode; 0 means none or already released.
	 */
	private long  nativeHandle;

	protected
	void setOutputSink(Recordable sink)
	{
		outputSink = sink;
	}

	@SuppressLint("NewApi")
	public
	void startRecording (int sampleRate, int channels, int bytesPerSample, RecordListener listener)
		 throws UsbException
	{
		if (UsbLib.isDebugEnabled())
		{
			if (nativeHandle == 0)
			{
				throw new IllegalStateException();
			}
		}

		// The minimum size comes from the requested rate and channels, always as 16-bit PCM,
		// whatever bytesPerSample is passed.
		bufferSize = AudioRecord.getMinBufferSize (sampleRate, UsbLib.toChannelInMask(channels), AudioFormat.ENCODING_PCM_16BIT);
		// Outside debug mode, a minimum above 25600 bytes is replaced by 51200; for example, 30000
		// becomes 51200, while 20000 stays as it is.
		if (UsbLib.isDebugEnabled() == false && 25600 < bufferSize)
		{
			bufferSize = 51200;
		}

		// Guards hasData between the probe thread and this caller.
		final Object lock = new Object();
		// Probe recorder, with the same source choice as RecordThread and room for two buffers.
		final AudioRecord recorder = new AudioRecord (
			 voiceCommunication ?
			 	MediaRecorder.AudioSource.VOICE_COMMUNICATION :
			 	downlink ?
			 		MediaRecorder.AudioSource.VOICE_DOWNLINK :
			 		MediaRecorder.AudioSource.MIC,
			 sampleRate,
			 UsbLib.toChannelInMask(channels),
			 AudioFormat.ENCODING_PCM_16BIT,
			 bufferSize * 2
		);

		hasData = false;
		// The probe thread starts the recorder and tries up to 20 non-blocking reads 10 ms apart;
		// if start fails it returns and hasData stays false.
		new Thread()
		{
			@Override
			public void run()
			{
				final byte[] buf = new byte[bufferSize];
				int size = 0;

				try
				{
					recorder.startRecording();
				}
				catch (Exception ignore)
				{
					return;
				}
				for (int poll = 0; poll < 20; poll++)
				{
					size = recorder.read (buf, 0, bufferSize, AudioRecord.READ_NON_BLOCKING);
					try
					{
						sleep(10);
					}
					catch (InterruptedException ignore){}
					if (0 < size)
					{
						break;
					}
				}

				if (0 < size)
				{
					synchronized (lock)
					{
						hasData = true;
					}
				}
			}
		}.start();

		// Waits at most about 200 ms (20 × 10 ms) for the probe to see data; an interrupt ends the
		// wait early.
		int pollCount = 0;
		for (; pollCount < 20; pollCount++)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ignore)
			{
				break;
			}
			synchronized (lock)
			{
				if (hasData)
				{
					break;
				}
			}
		}

		// Reads the values the platform actually applied before the recorder is released; they may
		// differ from the requested ones.
		final int finalSampleRate = recorder.getSampleRate();
		final int finalChannelCount = UsbLib.fromChannelInMask(recorder.getChannelConfiguration());
		final int finalBytesPerSample = UsbLib.fromPcmEncoding(recorder.getAudioFormat());
		// A recorder that failed to initialize cannot be stopped, only released.
		if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
		{
			recorder.stop();
		}
		recorder.release();

		// A probe without data fails the call before any field changes or the record thread
		// starts.
		synchronized (lock)
		{
			if (! hasData)
			{
				throw new UsbException ("The audio buffer can not read.");
			}
		}

		this.sampleRate = finalSampleRate;
		this.channelCount = finalChannelCount;
		this.bytesPerSample = finalBytesPerSample;
		// Native configuration gets the probed values, not the requested ones.
		if (UsbLib.isDebugEnabled())
		{
			UsbJNI.configureAudioRecorder(nativeHandle, bufferSize, finalSampleRate, finalChannelCount, finalBytesPerSample);
		}
		this.listener = listener;
		recording = true;

		recordThread = new RecordThread();
		recordThread.start();
	}

	@SuppressLint("NewApi")
	public
	void startRecordingFast (int sampleRate, int channels, int bytesPerSample, RecordListener listener)
		 throws UsbException
	{
		if (UsbLib.isDebugEnabled())
		{
			if (nativeHandle == 0)
			{
				throw new IllegalStateException();
			}
		}

		hasData = false;
		bufferSize = AudioRecord.getMinBufferSize (sampleRate, UsbLib.toChannelInMask(channels), AudioFormat.ENCODING_PCM_16BIT);
		if (UsbLib.isDebugEnabled() == false && 25600 < bufferSize)
		{
			bufferSize = 51200;
		}
		// The requested values are stored unchecked; bytesPerSample selects the encoding the
		// record thread asks for.
		this.sampleRate = sampleRate;
		this.channelCount = channels;
		this.bytesPerSample = bytesPerSample;
		if (UsbLib.isDebugEnabled())
		{
			UsbJNI.configureAudioRecorder(nativeHandle, bufferSize, sampleRate, channels, bytesPerSample);
		}
		this.listener = listener;
		recording = true;

		recordThread = new RecordThread();
		recordThread.start();

		// Waits up to 200 ms for the record thread's first chunk, but returns normally even if
		// none arrives.
		for (int poll = 0; poll < 20; poll++)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException ignore)
			{
				break;
			}
			if (hasData)
			{
				break;
			}
		}
	}

	@Override
	public
	int getSampleRate()
	{
		return sampleRate;
	}

	@Override
	public
	int getBytesPerSample()
	{
		return bytesPerSample;
	}

	@Override
	public
	int getChannelCount()
	{
		return channelCount;
	}

	@Override
	public
	int getAudioFormat()
	{
		// Maps the stored sample size to an encoding constant; RecordThread builds its recorder
		// with it.
		return UsbLib.toPcmEncoding(bytesPerSample);
	}

	public
	AudioRecorder() throws UsbException
	{
		// Only debug mode gets a native recorder, returned through the one-element array;
		// otherwise the handle stays 0.
		if (UsbLib.isDebugEnabled())
		{
			long[] ref = new long[1];
			UsbJNI.createAudioRecorder(ref);
			nativeHandle = ref[0];
		}
	}

	@Override
	protected
	void finalize()
	{
		// Frees the native handle if release was never called.
		releaseNative();
	}

	private
	void releaseNative()
	{
		if (nativeHandle != 0)
		{
			UsbJNI.releaseAudioRecorder(nativeHandle);
		}
		// Zeroing the handle turns a second call, such as release followed by finalize, into a
		// no-op.
		nativeHandle = 0;
	}

	private
	class RecordThread extends Thread
	{
		/**
		 * Published once the recorder is built and reset to NOT_SET after release;
		 * getAudioSessionId reads it from another thread.
		 */
		private int sessionId = NOT_SET;

		public
		int getSessionId()
		{
			return sessionId;
		}

		@Override
		public
		void run()
		{
			AudioRecord recorder = null;
			try
			{
				// Debug mode reads chunks of the platform minimum size into native code; otherwise
				// 1024-byte chunks go to deliverChunk.
				int chunkSize = bufferSize;

				ChunkSink sink;
				if (UsbLib.isDebugEnabled())
				{
					sink = new NativeSink();
				}
				else
				{
					sink = new DirectSink();
					chunkSize = DEFAULT_BUFFER_SIZE;
				}
				recorder = new AudioRecord (
				   voiceCommunication ?
				       MediaRecorder.AudioSource.VOICE_COMMUNICATION :
				       downlink ?
				           MediaRecorder.AudioSource.VOICE_DOWNLINK :
				           MediaRecorder.AudioSource.MIC,
				   sampleRate,
				   UsbLib.toChannelInMask(channelCount),
				   getAudioFormat(),
				   chunkSize * 2
				);
				// One buffer is reused for every read, so the listener and sink see its contents
				// only until the next read.
				AudioBuffer audioBuffer = new AudioBuffer(chunkSize);

				sessionId = recorder.getAudioSessionId();
				recorder.startRecording();
				while (recording)
				{
					// Blocking read; a zero or negative result leads to a 10 ms sleep and a retry.
					final int size = recorder.read (audioBuffer.data, 0, audioBuffer.data.length);
					if (0 < size)
					{
						// Records how many bytes of the reused array are valid for this chunk.
						audioBuffer.length = size;
						if (listener != null)
						{
							listener.onData(audioBuffer);
						}

						sink.write(audioBuffer, size);
						if (hasData == false)
						{
							hasData = true;
						}
					}
					else
					{
						sleep(10);
					}
				}
			}
			catch (Throwable e)
			{
				// Errors raised after stopThread cleared recording, and interruptions, are not
				// passed to the listener.
				if (recording)
				{
					if (listener != null)
					{
						if (e instanceof InterruptedException == false)
						{
							listener.onError(e);
						}
					}
				}
			}
			finally
			{
				if (recorder != null)
				{
					try
					{
						// Stop is only valid on an initialized recorder; release is needed in
						// either case.
						if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
						{
							recorder.stop();
						}
						recorder.release();
						sessionId = NOT_SET;
					}
					catch (Exception ignore){}
				}
			}
		}
	}

	public
	int getAudioSessionId()
	{
		int rc = NOT_SET;
		if (recordThread == null)
		{
			return rc;
		}
		// The session id exists only after the thread has built its recorder, so this polls up to
		// five times, 30 ms apart, and may still return NOT_SET.
		for (int i = 0; i < 5; i++)
		{
			rc = recordThread.getSessionId();
			if (rc != NOT_SET)
			{
				break;
			}
			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException ignore){}
		}
		return rc;
	}

	protected
	int getBufferSize()
	{
		return bufferSize;
	}

	private
	void stopThread()
	{
		// Clearing the flag first ends the loop and keeps the thread from reporting the interrupt
		// as an error.
		recording = false;
		bufferSize = NOT_SET;
		if (recordThread != null)
		{
			// The interrupt wakes a sleeping thread; join then waits for its finally block to
			// release the recorder.
			recordThread.interrupt();
			try
			{
				recordThread.join();
			}
			catch (Exception ignore){}
			recordThread = null;
		}
	}

	public
	void release()
	{
		stopThread();
		releaseNative();
	}

	public
	boolean isVoiceCommunication()
	{
		return voiceCommunication;
	}

	long
	getNativeHandle()
	{
		return nativeHandle;
	}

	public
	boolean isDownlink()
	{
		return downlink;
	}

	public
	boolean isAecEnabled()
	{
		return aecEnabled;
	}

	/**
	 * Passes a chunk to the output sink's audio encoder, which must be a UsbRecorder; when
	 * encodeAudioFrame returns true, signalAudioFrame follows.
	 */
	protected
	void deliverChunk(AudioBuffer audioBuffer, int size) throws UsbException, InterruptedException {
		if (outputSink != null) {
			try {
				final UsbRecorder sink = (UsbRecorder) outputSink;
				if (audioBuffer != null) {
					if (isAecEnabled()) {
						Arrays.fill(audioBuffer.data, (byte) 0);
						audioBuffer.length = size;
					}
					if (sink.encodeAudioFrame(audioBuffer.data, size)) {
						sink.signalAudioFrame();
					}
				}
			} catch (IllegalStateException ignore) {
				// A codec IllegalStateException is reported rather than thrown, so the record loop
				// keeps running.
				UsbException.report(new UsbException(UsbError.CANNOT_USE_CODEC));
			}
		}
	}

	public
	void setVoiceCommunication (boolean voiceCommunication)
	{
		this.voiceCommunication = voiceCommunication;
	}

	public
	void setAecEnabled (boolean aecEnabled)
	{
		// In debug mode the native recorder must exist before AEC can change; the flag is stored
		// only after the native call returns.
		if (UsbLib.isDebugEnabled())
		{
			if (nativeHandle == 0) throw new IllegalStateException();
			UsbJNI.setAecEnabled(nativeHandle, aecEnabled);
		}
		this.aecEnabled = aecEnabled;
	}

	public
	void setDownlink (boolean downlink)
	{
		this.downlink = downlink;
	}

	public
	interface RecordListener
	{
		void onError (Throwable error);
		/**
		 * Called on the record thread for each chunk before the chunk reaches the sink.
		 */
		void onData (AudioBuffer packet) throws UsbException;
	}

	private
	class DirectSink implements ChunkSink
	{
		@Override
		public
		void write (AudioBuffer buffer, int size) throws UsbException, InterruptedException
		{
			deliverChunk(buffer, size);
		}
	}

	/**
	 * Debug-mode sink that passes the raw bytes to the native recorder.
	 */
	private
	class NativeSink implements ChunkSink
	{
		@Override
		public
		void write (AudioBuffer buffer, int size) throws UsbException, InterruptedException
		{
			UsbJNI.writeAudio(nativeHandle, buffer.data, size);
		}
	}

	private
	interface ChunkSink
	{
		void write (AudioBuffer buffer, int size) throws UsbException, InterruptedException;
	}

	/**
	 * Reusable chunk holder; length is the number of valid bytes in data, set after each read.
	 */
	public static final
	class AudioBuffer
	{
		private byte[] data;
		private int length;

		public static
		AudioBuffer create(int size)
		{
			return new AudioBuffer(size);
		}

		public
		byte[] getData()
		{
			return data;
		}

		public
		int getLength()
		{
			return length;
		}

		private
		AudioBuffer(int size)
		{
			data = new byte[size];
			length = size;
		}
	}
}
