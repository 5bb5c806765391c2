/*
 * Package-private contract for asking an object whether it is currently recording.
 */
package telvezo.usb;

interface Recordable
{
	/**
	 * UsbRecorder returns its flag, set by start and cleared by stop.
	 */
	public boolean isRecording();
}
