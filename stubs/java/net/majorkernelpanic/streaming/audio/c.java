package net.majorkernelpanic.streaming.audio;

// Stands in for the audio quality (net.majorkernelpanic.streaming.audio.c) of the modified libstreaming
// copy that UsbRtspStreamer uses. The stand-in streams 16-bit PCM, so the bitrate is not used.

public class c {
	public final int samplingRate;
	public final int bitrate;
	public final int channels;

	public c(int samplingRate, int bitrate, int channels) {
		this.samplingRate = samplingRate;
		this.bitrate = bitrate;
		this.channels = channels;
	}
}
