package telvezo.usb;

/**
 *  Interface for class which provides access to a stream of audio data.
 */
public interface AudioSource
{
}
