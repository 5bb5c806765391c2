package telvezo.usb;

/**
 *  Interface for classes providing information about the format
 *  of a stream of audio data.
 */
public interface AudioParams
{
	/**
	 * Implementations decide what each value means; the getters are not cross-checked here.
	 */
	int getSampleRate();
    int getBytesPerSample();
    int getChannelCount();
    int getAudioFormat();
}
