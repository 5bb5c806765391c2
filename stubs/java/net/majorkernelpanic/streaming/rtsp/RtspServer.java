package net.majorkernelpanic.streaming.rtsp;

// Stands in for libstreaming's RtspServer, of which UsbRtspStreamer uses only the server listener type b;
// the server itself is c.

public class RtspServer {
	/* a: the server failed (0 = the port could not be bound, 1 = a stream could not be started);
	   b: 0 = a client started streaming, 1 = a client stopped. */
	public interface b {
		void a(c server, Exception ex, int error);
		void b(c server, int message);
	}
}
