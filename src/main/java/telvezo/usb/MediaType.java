/*
 * Kinds of media a USB stream carries; UsbAudioStream reports AUDIO.
 */
package telvezo.usb;

public
enum MediaType
{
    AUDIO,
    VIDEO
}
