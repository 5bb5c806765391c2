package net.majorkernelpanic.streaming.video;

// Stands in for libstreaming's VideoQuality, as the libstreaming copy that UsbRtspStreamer uses has it.

public class VideoQuality {
	public final int resX;
	public final int resY;
	public final int framerate;
	public final int bitrate;

	public VideoQuality(int resX, int resY, int framerate, int bitrate) {
		this.resX = resX;
		this.resY = resY;
		this.framerate = framerate;
		this.bitrate = bitrate;
	}
}
