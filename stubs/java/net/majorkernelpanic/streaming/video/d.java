package net.majorkernelpanic.streaming.video;

// Stands in for the video quality (net.majorkernelpanic.streaming.video.d) of the modified libstreaming
// copy that UsbRtspStreamer uses.

public class d {
	public final int width;
	public final int height;
	public final int framerate;
	public final int bitrate;

	public d(int width, int height, int framerate, int bitrate) {
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		this.bitrate = bitrate;
	}
}
