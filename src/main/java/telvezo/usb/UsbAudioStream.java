/*
 * Drives a USB audio interface through native calls. It parses endpoint formats and feature-unit
 * volume controls from records the native layer writes into a little-endian buffer, and it runs
 * capture through two threads. startInput fills inputQueue with queueSize empty packets;
 * InputThread takes a free packet, fills it with readFrame, optionally feeds it to the recorder
 * sink and moves it to outputQueue, and OutputThread gives it to the listener and returns it to
 * inputQueue, so no packets are allocated while streaming. Output only starts native playback, and
 * data goes in through writeData. Stopping clears the active flags, stops native audio, joins the
 * threads and then releases native audio.
 */
package telvezo.usb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final
class UsbAudioStream extends UsbStream implements AudioSource
{
	/**
	 * Default and minimum number of packets circulating between the two queues.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 10;
	/**
	 * Size of every packet's data array.
	 */
	private static final int MAX_PACKET_SIZE = 16384;
	private static final int TYPE_INPUT = 0;
	private static final int TYPE_OUTPUT = 1;

	private ArrayBlockingQueue<Packet>   inputQueue;
	private ArrayBlockingQueue<Packet>   outputQueue;
	/**
	 * Parsed by loadUnits; the volume control lists are filled from the feature units in these
	 * lists.
	 */
	private List<UsbUnit> inputUnits, outputUnits;

	private List<UsbVolumeControl>  inputVolumeControls = new ArrayList<UsbVolumeControl>(3);
	private List<UsbVolumeControl>  outputVolumeControls = new ArrayList<UsbVolumeControl>(3);

	/**
	 * Loaded on first access through the getters, by loadDescriptors.
	 */
	ArrayList<FormatDescriptor>  inputEndpoints;
	ArrayList<FormatDescriptor>  outputEndpoints;

	private Recordable  sink;

	private Thread  inputThread, outputThread;

	/**
	 * Native sample rate, cached once it is nonzero by getSampleRate.
	 */
	private int  cachedRate;
	private int  inputSampleRate;
	private int  outputSampleRate;
	/**
	 * Last level passed to setVolume, -1 until set; setBypass reapplies it.
	 */
	private int  volumeLevel = -1;
	private int  queueSize = DEFAULT_QUEUE_SIZE;

	private boolean  inputActive;
	private boolean  outputActive;
	private boolean  muted;
	private boolean  bypass;

	private Listener listener;

	UsbAudioStream (UsbDeviceHandle device, int interfaceNumber)
	{
		super(device, interfaceNumber);
	}

	/**
	 * Turns a control code into its descriptor. Input terminals give null, and feature units give
	 * MUTE or VOLUME, or null for any other code. Any other unit type throws, and a null unit type
	 * makes the switch throw NullPointerException.
	 */
	private Descriptor
	resolveControl (UsbUnit unit, int code)
	{
		switch (unit.unitType)
		{
			case InputTerminal:
			{
				return null;
			}
			case FeatureUnit:
			{
				return ControlType.fromCode(code);
			}
			default:
			{
				throw new IllegalArgumentException();
			}
		}
	}

	private
	interface Descriptor
	{
		String  toString();
	}

	private
	enum UnitType
	{
		/**
		 * Unit type codes as read from the unit records; fromCode returns null for any other code.
		 */
		InputTerminal(2),
		FeatureUnit(6);
		private int code;

		UnitType(int codeValue)
		{
			this.code = codeValue;
		}

		static
		UnitType fromCode(int value)
		{
			for (final UnitType item : values())
			{
				if (item.code == value)
				{
					return item;
				}
			}
			return null;
		}
	}

	private
	enum ControlType implements Descriptor
	{
		MUTE(1),
		VOLUME(2);
		private int code;

		ControlType(int codeValue)
		{
			this.code = codeValue;
		}

		static
		ControlType fromCode(int value)
		{
			for (ControlType item : values())
			{
				if (item.code == value)
				{
					return item;
				}
			}
			return null;
		}
	}

	private
	void loadDescriptors() throws UsbException
	{
		// Record layout: one byte for each list count, then six bytes per descriptor, inputs
		// before outputs.
		final ByteBufferWrapper tempBuffer = new ByteBufferWrapper(10000);

		UsbJNI.readAudioEndpoints(getNativeStream(), tempBuffer.array());
		final byte totalInputs = tempBuffer.readByte();
		final byte totalOutputs = tempBuffer.readByte();
		inputEndpoints = new ArrayList<FormatDescriptor>(totalInputs);
		outputEndpoints = new ArrayList<FormatDescriptor>(totalOutputs);

		for (int inputIndex = 0; inputIndex < totalInputs; inputIndex++)
		{
			inputEndpoints.add(new FormatDescriptor(tempBuffer));
		}
		for (int outputIndex = 0; outputIndex < totalOutputs; outputIndex++)
		{
			outputEndpoints.add(new FormatDescriptor(tempBuffer));
		}
	}

	private
	void stopOutputThread()
	{
		// Acts only once neither direction is active; the interrupt wakes a blocked poll or put,
		// and join waits for the thread to end.
		if (outputThread != null && inputActive == false && outputActive == false)
		{
			outputThread.interrupt();
			try
			{
				outputThread.join();
			}
			catch (InterruptedException ignore){}
			outputThread = null;
		}
	}

	private
	void stopInput()
	{
		// Clearing the flag first lets both threads leave their loops and keeps them from
		// reporting the interrupt as an error.
		inputActive = false;
		inputSampleRate = 0;
		if (getNativeStream() != 0)
		{
			UsbJNI.stopAudio(getNativeStream(), TYPE_INPUT);
		}
		// The threads are joined before releaseAudio, so readFrame is no longer running when
		// native input is released.
		stopInputThread();
		if (getNativeStream() != 0)
		{
			UsbJNI.releaseAudio(getNativeStream(), TYPE_INPUT);
		}
		stopOutputThread();
	}

	private
	void stopOutput()
	{
		outputActive = false;
		if (getNativeStream() != 0)
		{
			UsbJNI.stopAudio(getNativeStream(), TYPE_OUTPUT);
		}
		// Also stops the capture threads, but only when input is already inactive.
		stopInputThread();
		if (getNativeStream() != 0)
		{
			UsbJNI.releaseAudio(getNativeStream(), TYPE_OUTPUT);
		}

		stopOutputThread();
		
		// Only the output rate is cleared; stopInput clears the input one.
		outputSampleRate = 0;
	}

	private
	void stopInputThread()
	{
		// Same rule as stopOutputThread: nothing happens while either direction is still active.
		if (inputThread != null && inputActive == false && outputActive == false)
		{
			inputThread.interrupt();
			try
			{
				inputThread.join();
			}
			catch (InterruptedException ignore){}
			inputThread = null;
		}
	}

	private
	FormatDescriptor  findEndpoint (int type) throws UsbException
	{
		final List<FormatDescriptor> list;
		if (type == TYPE_INPUT)
		{
			list = getInputEndpoints();
		}
		else
		{
			list = getOutputEndpoints();
		}
		if (list.isEmpty())
		{
			return null;
		}
		// Endpoints are matched by sample rate, since the stream keeps the active rate in
		// inputSampleRate and outputSampleRate.
		for (int index = 0; index < list.size(); index++)
		{
			final FormatDescriptor descriptor = list.get(index);
			final int sampleRate = descriptor.getSampleRate();
			if (type == TYPE_INPUT ? sampleRate == inputSampleRate : sampleRate == outputSampleRate)
			{
				return descriptor;
			}
		}
		return null;
	}

	private
	int getVolumeCode (FormatDescriptor descriptor) throws UsbException
	{
		// Raw level used when setVolume is given -1; 1-byte samples get one value and wider
		// samples another.
		if (descriptor.getBytesPerSample() == 1)
		{
			return 51;
		}
		return 13106;
	}

	private
	int  computeVolumeRaw(int value) throws UsbException
	{
		// Scaling needs the output endpoint at the active output rate; without one the result is
		// 0.
		final FormatDescriptor descriptor = findEndpoint(TYPE_OUTPUT);
		if (descriptor == null)
		{
			return 0;
		}
		if (value == -1)
		{
			return getVolumeCode(descriptor);
		}
		// Percent to raw: 50 gives 50*12800/10000 = 64 for 1-byte samples and 50*3276700/10000 =
		// 16383 otherwise; 100 gives 128 or 32767.
		if (descriptor.getBytesPerSample() == 1)
		{
			return value * 12_800 / 10_000;
		}
		return value * 3_276_700 / 10_000;
	}

	public
	int getInputVolume() throws UsbException
	{
		if (inputVolumeControls.isEmpty())
		{
			return 0;
		}
		// Reports the first input volume control as a percent of its range.
		return inputVolumeControls.get(0).getPercent();
	}

	public
	int getOutputVolume() throws UsbException
	{
		if (outputVolumeControls.isEmpty())
		{
			return 0;
		}
		return outputVolumeControls.get(0).getPercent();
	}

	public
	int  getSampleRate()
	{
		// A cached 0 means not yet read, so a native rate of 0 is queried again on the next call.
		if (cachedRate == 0)
		{
			cachedRate = UsbJNI.getSampleRate(getNativeStream());
		}
		return cachedRate;
	}

	public
	boolean  isBypass()
	{
		return bypass;
	}

	public
	boolean  isMuted()
	{
		return muted;
	}

	public
	boolean  isInputActive()
	{
		return inputActive;
	}

	public
	boolean  isOutputActive()
	{
		return outputActive;
	}

	public
	void writeData (byte[] chunk, int dataSize) throws UsbException
	{
		UsbJNI.writeFrame(getNativeStream(), chunk, dataSize);
	}

	public
	void setQueueSize (int value)
	{
		// Takes effect at the next startInput, which builds both queues with this capacity.
		if (value < DEFAULT_QUEUE_SIZE)
		{
			throw new IllegalArgumentException();
		}
		queueSize = value;
	}

	public
	void setBypass(boolean enabled)
	{
		// Native bypass changes first; then a stored level of 0 or more is sent again, with errors
		// ignored.
		UsbJNI.setBypass(getNativeStream(), enabled);
		bypass = enabled;
		if (0 <= volumeLevel)
		{
			try
			{
				setVolume(volumeLevel);
			}
			catch (UsbException ignore){}
		}
	}

	public
	void setVolume (int value) throws UsbException
	{
		// Clamps to 0..100 but lets -1 through, which asks for the default raw level.
		if (value > 100)
		{
			value = 100;
		}
		else if (value < -1)
		{
			value = 0;
		}
		// Stored before conversion, so setBypass can reapply it even if nothing is sent now.
		volumeLevel = value;
		int raw = computeVolumeRaw(value);
		// Nothing is sent when raw is 0, for example at level 0 or when no output endpoint matches
		// the active rate.
		if (raw <= 0)
		{
			return;
		}
		UsbJNI.setVolume(getNativeStream(), raw);
	}

	public
	void setMute (boolean muted)
	{
		UsbJNI.setMute(getNativeStream(), muted);
		this.muted = muted;
	}

	public
	void setInputVolume (int volume) throws UsbException
	{
		if (inputVolumeControls.isEmpty() == false)
		{
			// Each control converts the same percent to its own raw range and resolution.
			for (UsbVolumeControl  volumeControl : inputVolumeControls)
			{
				volumeControl.setCurrent(volumeControl.toRaw(volume));
			}
		}
	}

	public
	void setOutputVolume (int volume) throws UsbException
	{
		if (outputVolumeControls.isEmpty() == false)
		{
			for (UsbVolumeControl  volumeControl : outputVolumeControls)
			{
				volumeControl.setCurrent(volumeControl.toRaw(volume));
			}
		}
	}

	protected
	void setSink(Recordable recorder)
	{
		sink = recorder;
	}

	public
	void startInput (int sampleRate, Listener listener) throws UsbException
	{
		// Both threads call the listener without a null check.
		if (listener == null)
		{
			throw new IllegalArgumentException();
		}
		if (UsbLib.isSupported() == false)
		{
			throw new UsbException ("Unsupported Android version.");
		}

		// Fresh queues on each start; only inputQueue is filled, so the packets in both queues
		// together never exceed either queue's capacity.
		inputQueue = new ArrayBlockingQueue<Packet>(queueSize);
		outputQueue = new ArrayBlockingQueue<Packet>(queueSize);
		try
		{
			for (int i = 0; i < queueSize; i++)
			{
				this.inputQueue.put(new Packet(MAX_PACKET_SIZE));
			}
		}
		catch (InterruptedException e)
		{
			throw new UsbException (UsbError.INTERRUPTED);
		}
		// Native capture starts before the threads that read from it.
		UsbJNI.startAudio(getNativeStream(), TYPE_INPUT, sampleRate);
		this.listener = listener;
		inputActive = true;
		inputThread = new InputThread();
		inputThread.start();
		outputThread = new OutputThread();
		outputThread.start();
		// Set after the threads start; findEndpoint and getInputSampleRate read it.
		inputSampleRate = sampleRate;
	}

	public
	void startOutput (int sampleRate) throws UsbException
	{
			// Starts native playback only; no threads or queues are involved.
			UsbJNI.startAudio(getNativeStream(), TYPE_OUTPUT, sampleRate);
			outputActive = true;
			outputSampleRate = sampleRate;
	}

	@Override
	void stop()
	{
		// Input first, then output, each stopping native audio and joining threads before release
		// frees the stream.
		stopInput();
		stopOutput();
		release();
	}

	@Override
	public
	MediaType getMediaType()
	{
		return MediaType.AUDIO;
	}

	@Override
	protected
	void loadUnits() throws UsbException
	{
		final ByteBufferWrapper buffer = new ByteBufferWrapper(10000);
		// Record layout: input and output unit counts as bytes, then the units; each unit is an
		// 8-byte id, a type byte, 16 skipped bytes, a short control count and its controls.
		buffer.rewind();
		UsbJNI.readAudioUnits(getNativeStream(), buffer.array());
		final byte inputCount = buffer.readByte();
		final byte outputCount = buffer.readByte();
		inputUnits = new ArrayList<UsbUnit>(inputCount);
		outputUnits = new ArrayList<UsbUnit>(outputCount);
		for (int inputIndex = 0; inputIndex < inputCount; inputIndex++)
		{
			inputUnits.add(new UsbUnit(buffer));
		}
		for (int outputIndex = 0; outputIndex < outputCount; outputIndex++)
		{
			outputUnits.add(new UsbUnit(buffer));
		}

		for (UsbUnit unit : inputUnits)
		{
			// Only feature units contribute, and only their VOLUME controls; the lists are
			// appended to, not replaced.
			if (unit.getType().ordinal() != UnitType.FeatureUnit.ordinal())
			{
				continue;
			}
			for (UsbVolumeControl control : unit.controls)
			{
				if (control.getControlType() == ControlType.VOLUME)
				{
					inputVolumeControls.add(control);
				}
			}
		}
		for (UsbUnit unit : outputUnits)
		{
			if (unit.getType().ordinal() != UnitType.FeatureUnit.ordinal())
			{
				continue;
			}
			for (UsbVolumeControl control : unit.controls)
			{
				if (control.getControlType() == ControlType.VOLUME)
				{
					outputVolumeControls.add(control);
				}
			}
		}
		// Reads each control's current value from the device so getPercent has data.
		for (UsbVolumeControl control : inputVolumeControls)
		{
			control.refresh();
		}
		for (UsbVolumeControl control : outputVolumeControls)
		{
			control.refresh();
		}
	}

	@Override
	protected
	void closeNative(long nativeHandle)
	{
		UsbJNI.closeAudioStream(nativeHandle);
	}

	@Override
	protected
	void openNative(long[] outNativeStream, long nativeDevice, int interfaceNumber)
		 throws UsbException
	{
		UsbJNI.openAudioStream(outNativeStream, nativeDevice, interfaceNumber);
	}

	protected
	int getPacketSize()
	{
		return MAX_PACKET_SIZE;
	}

	public
	int getQueueSize()
	{
		return queueSize;
	}

	public
	List<FormatDescriptor> getInputEndpoints() throws UsbException
	{
		if (inputEndpoints == null)
		{
			loadDescriptors();
		}
		return inputEndpoints;
	}

	public
	List<FormatDescriptor> getOutputEndpoints() throws UsbException
	{
		if (outputEndpoints == null)
		{
			loadDescriptors();
		}
		return outputEndpoints;
	}

	protected
	int getInputSampleRate()
	{
		// Returns 0 while input is inactive, whatever rate was last used.
		if (inputActive == false)
		{
			return 0;
		}
		return inputSampleRate;
	}

	protected
	int getOutputSampleRate()
	{
		if (outputActive == false)
		{
			return 0;
		}
		return outputSampleRate;
	}

	public
	static final
	class FormatDescriptor implements AudioParams
	{
		private int  channels;
		private int  encoding;
		private int  bytesPerSample;
		private int  sampleRate;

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
			return channels;
		}

		@Override
		public
		int getAudioFormat()
		{
			return encoding;
		}

		public
		int  getBytesPerSecond()
		{
			// For example, 2 channels × 2 bytes × 48000 Hz = 192000, and times 640/1000 that gives
			// 122880.
			return channels * bytesPerSample * sampleRate * 640 / 1000;
		}
		FormatDescriptor(ByteBufferWrapper buffer)
		{
			// Always consumes six bytes so the next descriptor stays aligned; a rate of 0 leaves
			// encoding and bytesPerSample at 0.
			sampleRate = buffer.readInt();
			channels = buffer.readByte();
			final byte config = buffer.readByte();
			if (sampleRate == 0)
			{
				return;
			}
			encoding = UsbLib.toPcmEncoding(config);
			bytesPerSample = config;
		}
	}

	/**
	 * Reused capture buffer; length is the byte count readFrame returned for the latest fill.
	 */
	public static final
	class Packet
	{
		private byte[] data;
		private int length;

		public byte[]
		getData()
		{
			return data;
		}

		public int
		getLength()
		{
			return length;
		}

		private Packet(int size)
		{
			data = new byte[size];
			length = size;
		}
	}

	public
	interface Listener
	{
		void onError(Throwable error);

		/**
		 * Runs on OutputThread; the packet goes back to the free queue after this call, so it must
		 * not be kept afterwards.
		 */
		void onData (Packet packet) throws UsbException;
	}

	private
	class InputThread extends Thread
	{
		@Override
		public
		void run()
		{
			try
			{
				while (inputActive)
				{
					// The 100 ms timeout lets the loop recheck inputActive after a stop.
					final Packet packet = inputQueue.poll (100L, TimeUnit.MILLISECONDS);
					if (packet == null)
					{
						continue;
					}
					// The native read fills the packet in place and returns its length.
					packet.length = UsbJNI.readFrame(getNativeStream(), packet.data);
					if (sink != null)
					{
						// Outside debug mode each packet goes to the recorder's audio path before
						// it is passed on.
						if (UsbLib.isDebugEnabled() == false)
						{
							final UsbRecorder recorder = (UsbRecorder) sink;
							if (recorder.encodeAudioFrame (packet.getData(), packet.getLength()))
							{
								recorder.signalAudioFrame();
							}
						}
					}
					// Does not wait on a full queue, since the packets in circulation never exceed
					// its capacity.
					outputQueue.put(packet);
				}
			}
			catch (Throwable e)
			{
				// Errors raised after stop, and interruptions, are not reported.
				if (inputActive)
				{
					if (e instanceof InterruptedException == false)
					{
						listener.onError(e);
					}
				}
			}
		}
	}

	private
	class OutputThread extends Thread
	{
		@Override
		public
		void run()
		{
			try
			{
				// Also loops on inputActive, so it ends with capture, not with output.
				while (inputActive)
				{
					final Packet packet = outputQueue.poll (100L, TimeUnit.MILLISECONDS);
					if (packet == null)
					{
						continue;
					}
					listener.onData(packet);
					// Hands the packet back for InputThread to refill.
					inputQueue.put(packet);
				}
			}
			catch (Throwable e)
			{
				if (inputActive)
				{
					if (e instanceof InterruptedException == false)
					{
						listener.onError(e);
					}
				}
			}
		}
	}

	private
	final class UsbUnit
	{
		private long unitId;
		private UnitType unitType;
		private List<UsbVolumeControl> controls;

		@SuppressWarnings("unused")
		final
		String describe()
		{
			final StringBuilder stringBuilder = new StringBuilder (1024);
			stringBuilder.append (unitType.toString());
			for (UsbVolumeControl control : controls)
			{
				stringBuilder.append("(");
				stringBuilder.append(control.describe());
				stringBuilder.append(")");
			}
			return stringBuilder.toString();
		}

		@SuppressWarnings("unused")
		final
		UsbVolumeControl  findControl(Descriptor controlType)
		{
			for (UsbVolumeControl control : controls)
			{
				// Compares by identity, which works for the ControlType constants.
				if (control.controlType == controlType)
				{
					return control;
				}
			}
			return null;
		}

		final
		List<UsbVolumeControl> getControls()
		{
			return controls;
		}

		final
		UnitType getType()
		{
			return unitType;
		}

		private
		UsbUnit(ByteBufferWrapper buffer)
		{
			// Field order must match the native record; the 16 bytes after the type are skipped.
			unitId   = buffer.readLong();
			unitType = UnitType.fromCode (buffer.readByte());
			buffer.readBytes(new byte[16]);
			final int size = buffer.readShort();
			controls = new ArrayList<UsbVolumeControl>(size);
			for (int i = 0; i < size; i++)
			{
				controls.add(new UsbVolumeControl(this, buffer));
			}
		}
	}

	private
	final class UsbVolumeControl
	{
		private UsbUnit  unit;
		private long  controlId;
		private Descriptor  controlType;
		private int  channel;
		private long  minRaw;
		private long  maxRaw;
		private long  resolution;
		private int  index;
		private long  currentValue;

		String describe()
		{
			return String.format ("%s %XH", controlType.toString(), channel);
		}

		int  getIndex()
		{
			return index;
		}

		Descriptor getControlType()
		{
			return controlType;
		}

		long getCurrent()
		{
			return currentValue;
		}

		/**
		 * Truncates toward zero: min -100, max 100 and current 0 give 0.5, so 50. The end points
		 * are checked first, so min equal to max yields 0.
		 */
		int  getPercent()
		{
			if (currentValue == minRaw)
			{
				return 0;
			}
			else if (currentValue == maxRaw)
			{
				return 100;
			}
			final long range = maxRaw - minRaw;
			final double value = (double)(currentValue - minRaw) / range;
			return (int)(value * 100);
		}

		long  getMax()
		{
			return maxRaw;
		}

		long getMin()
		{
			return minRaw;
		}

		long getResolution()
		{
			return resolution;
		}

		int getChannel()
		{
			return channel;
		}

		long  refresh() throws UsbException
		{
			final long[] args = new long[1];
			UsbJNI.getAudioControlValue(getNativeStream(), unit.unitId, controlId, args);
			// Caches the device value, read through a one-element array, and returns it.
			return currentValue = args[0];
		}

		void setCurrent(long value) throws UsbException
		{
			UsbJNI.setAudioControlValue(getNativeStream(), unit.unitId, controlId, value);
			// The cache changes only after the native call returns without throwing.
			this.currentValue = value;
		}

		/**
		 * For example, min 0, max 255, resolution 4 and 50 percent give 127.5, which truncates to
		 * 127 and then rounds down to a multiple of 4, giving 124. A resolution of 0 makes the
		 * division throw ArithmeticException.
		 */
		long toRaw(int percent)
		{
			if (percent == 0)
			{
				return minRaw;
			}
			else if (percent == 100)
			{
				return maxRaw;
			}
			final long range = maxRaw - minRaw;
			final double partial = ((double) percent / 100);
			final double valueRaw = (partial * range) + minRaw;
			final long value = (long)valueRaw;
			return (value / resolution) * resolution;
		}

		private UsbVolumeControl(UsbUnit  unit, ByteBufferWrapper buffer)
		{
			this.unit = unit;

			// Each control record is 46 bytes: id, type code, channel, one skipped byte, min, max,
			// resolution, one skipped long, index and two skipped bytes.
			controlId = buffer.readLong();
			// Uses the owning unit's type, already parsed, to map the code.
			controlType = resolveControl(unit, buffer.readByte());
			channel = buffer.readByte();
			buffer.readByte();
			minRaw = buffer.readLongRaw();
			maxRaw = buffer.readLongRaw();
			resolution = buffer.readLongRaw();
			buffer.readLongRaw();
			index = buffer.readByte();
			buffer.readByte();
			buffer.readByte();
		}
	}
}
