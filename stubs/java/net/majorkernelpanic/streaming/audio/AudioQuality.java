package net.majorkernelpanic.streaming.audio;

// Stands in for libstreaming's AudioQuality, which the libstreaming copy that UsbRtspStreamer uses gives a
// channel count. The stand-in streams 16-bit PCM, so the bit rate is not used.

public class AudioQuality {
	public final int samplingRate;
	public final int bitRate;
	public final int channels;

	public AudioQuality(int samplingRate, int bitRate, int channels) {
		this.samplingRate = samplingRate;
		this.bitRate = bitRate;
		this.channels = channels;
	}
}
