/*
 * A daemon thread accepts connections and runs each as a Client on its own thread. play and
 * stopPlaying, under the server's lock, share one VideoStream and one recording thread among all
 * clients: they start with the first client that plays that track and stop when no client is
 * playing. Each packet is written to every playing client that set up that track. In libstreaming,
 * each connection builds its own Session instead.
 */
package net.majorkernelpanic.streaming.rtsp;

// Stands in for libstreaming's RtspServer as changed in the libstreaming copy that UsbRtspStreamer uses (a
// plain object that the app starts and stops): an RTSP/1.0 server (OPTIONS, DESCRIBE, SETUP, PLAY,
// TEARDOWN) that sends the stream set up in the SessionBuilder as RTP interleaved in the RTSP TCP
// connection: H.264 video (track 0) and, when the builder has audio, 16-bit PCM (L16, track 1) recorded
// with android.media.AudioRecord.

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.audio.AudioQuality;
import net.majorkernelpanic.streaming.video.VideoQuality;
import net.majorkernelpanic.streaming.video.VideoStream;

public class RtspServer {
	/* Port already in use. */
	public final static int ERROR_BIND_FAILED = 0;
	/* A stream could not be started. */
	public final static int ERROR_START_FAILED = 1;
	/* Streaming started. */
	public final static int MESSAGE_STREAMING_STARTED = 0;
	/* Streaming stopped. */
	public final static int MESSAGE_STREAMING_STOPPED = 1;

	public interface CallbackListener {
		void onError(RtspServer server, Exception ex, int error);
		void onMessage(RtspServer server, int message);
	}

	private static final int AUDIO_PAYLOAD_TYPE = 97;
	private final List<CallbackListener> listeners = new CopyOnWriteArrayList<>();
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private int port = 11039;
	private boolean enabled;
	private ServerSocket serverSocket;
	private VideoStream encoder;
	private VideoStream.EncoderListener encoderListener;
	private volatile Thread audioThread;

	public RtspServer() { }

	/* The port to listen on, taken at the next start. */
	public void setPort(int port) { this.port = port; }

	/* Whether start() starts the server. */
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	/* Adds a listener. */
	public void addCallbackListener(CallbackListener listener) { listeners.add(listener); }

	/* Removes a listener. */
	public void removeCallbackListener(CallbackListener listener) { listeners.remove(listener); }

	/* Starts listening; a port that cannot be bound is reported to the listeners as ERROR_BIND_FAILED. */
	public synchronized void start() {
		if (!enabled || serverSocket != null) return;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException ex) {
			for (CallbackListener listener : listeners) listener.onError(this, ex, ERROR_BIND_FAILED);
			return;
		}
		final ServerSocket socket = serverSocket;
		Thread acceptor = new Thread(() -> accept(socket), "RtspServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/* Stops listening and ends every session; the listeners hear of each stopped stream before it returns. */
	public void stop() {
		synchronized (this) {
			if (serverSocket == null) return;
			try {
				serverSocket.close();
			} catch (IOException ignored) {
			}
			serverSocket = null;
		}
		for (Client client : clients) client.close();
	}

	private void accept(ServerSocket socket) {
		while (true) {
			try {
				Client client = new Client(socket.accept());
				clients.add(client);
				Thread thread = new Thread(client, "RtspClient");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException ex) {
				return;
			}
		}
	}

	private void play(Client client) {
		VideoStream started = null;
		VideoStream.EncoderListener listener;
		synchronized (this) {
			if (client.closed || client.playing) return;
			client.playing = true;
			SessionBuilder builder = SessionBuilder.getInstance();
			if (encoder == null && client.videoChannel >= 0) {
				encoder = started = new VideoStream(builder.getVideoQuality(), builder.getColorFormat(), this::sendVideo);
				encoderListener = builder.getEncoderListener();
				encoder.start();
			} else if (encoder != null && client.videoChannel >= 0) {
				// A client joining a running encoder asks for a key frame so it can start decoding
				// with the next frame.
				encoder.requestKeyFrame();
			}
			// Audio is sent uncompressed as L16, whereas libstreaming's audio streams encode AAC
			// or AMR-NB.
			if (audioThread == null && client.audioChannel >= 0 && builder.getAudioQuality() != null) {
				AudioQuality quality = builder.getAudioQuality();
				int source = builder.getAudioSource();
				audioThread = new Thread(() -> recordAudio(quality, source), "RtspAudio");
				audioThread.setDaemon(true);
				audioThread.start();
			}
			listener = encoderListener;
		}
		for (CallbackListener l : listeners) l.onMessage(this, MESSAGE_STREAMING_STARTED);
		if (started != null && listener != null) listener.onEncoderStarted(started);
	}

	private void stopPlaying(Client client) {
		VideoStream stopped = null;
		VideoStream.EncoderListener listener;
		synchronized (this) {
			clients.remove(client);
			if (!client.playing) return;
			client.playing = false;
			boolean anyPlaying = false;
			for (Client other : clients) anyPlaying |= other.playing;
			if (!anyPlaying) {
				stopped = encoder;
				encoder = null;
				// Clearing audioThread ends recordAudio's loop, which runs only while it is the
				// current thread; the thread is not joined.
				audioThread = null;
			}
			listener = encoderListener;
		}
		if (stopped != null) {
			stopped.stop();
			if (listener != null) listener.onEncoderStopped(stopped);
		}
		for (CallbackListener l : listeners) l.onMessage(this, MESSAGE_STREAMING_STOPPED);
	}

	private void sendVideo(byte[] packet, int length) {
		for (Client client : clients) {
			if (client.playing && client.videoChannel >= 0) client.send(client.videoChannel, packet, length);
		}
	}

	/* Records 10 ms chunks and sends them as L16 (16-bit big-endian PCM) on the audio channel. */
	private void recordAudio(AudioQuality quality, int source) {
		int chunk = quality.samplingRate / 100 * 2 * quality.channels;
		int channelMask = quality.channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		byte[] packet = new byte[12 + chunk];
		int ssrc = new Random().nextInt();
		int sequence = 0;
		long samples = 0;
		AudioRecord recorder = null;
		try {
			int minSize = AudioRecord.getMinBufferSize(quality.samplingRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
			recorder = new AudioRecord(source, quality.samplingRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, Math.max(4 * chunk, minSize));
			recorder.startRecording();
			long start = System.nanoTime();
			while (audioThread == Thread.currentThread()) {
				int length = recorder.read(packet, 12, chunk);
				if (length < 0) throw new IOException("AudioRecord.read failed: " + length);
				for (int k = 12; k + 1 < 12 + length; k += 2) {
					byte low = packet[k];
					packet[k] = packet[k + 1];
					packet[k + 1] = low;
				}
				VideoStream.header(packet, AUDIO_PAYLOAD_TYPE, false, sequence++, samples, ssrc);
				samples += length / (2 * quality.channels);
				for (Client client : clients) {
					if (client.playing && client.audioChannel >= 0) client.send(client.audioChannel, packet, 12 + length);
				}
				// Keeps to the sample clock where the source does not block.
				long wait = start + samples * 1000000000L / quality.samplingRate - System.nanoTime();
				if (wait > 0) Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
		} catch (Exception ex) {
			for (CallbackListener listener : listeners) listener.onError(this, ex, ERROR_START_FAILED);
		} finally {
			if (recorder != null) recorder.release();
		}
	}

	private class Client implements Runnable {
		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		private final String session = Integer.toHexString(new Random().nextInt() & 0x7FFFFFFF);
		private volatile int videoChannel = -1;
		private volatile int audioChannel = -1;
		private volatile boolean playing;
		private volatile boolean closed;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
		}

		@Override
		public void run() {
			try {
				while (request()) { }
			} catch (IOException ignored) {
			} finally {
				close();
			}
		}

		void close() {
			synchronized (this) {
				if (closed) return;
				closed = true;
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			stopPlaying(this);
		}

		/* Sends one RTP packet interleaved on the channel ('$', channel, 16-bit length, packet). */
		void send(int channel, byte[] packet, int length) {
			try {
				synchronized (out) {
					out.write(new byte[] { '$', (byte) channel, (byte) (length >> 8), (byte) length });
					out.write(packet, 0, length);
					out.flush();
				}
			} catch (IOException ex) {
				// The reading thread sees the closed socket and ends the session.
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		/* Reads and answers one request; false when the session ends. */
		private boolean request() throws IOException {
			String line = readLine();
			if (line == null) return false;
			if (line.isEmpty()) return true;
			String[] parts = line.split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String header = readLine(); header != null && !header.isEmpty(); header = readLine()) {
				int colon = header.indexOf(':');
				if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
			}
			if (headers.containsKey("content-length")) in.skipNBytes(Integer.parseInt(headers.get("content-length")));
			String url = parts.length > 1 ? parts[1] : "";
			StringBuilder reply = new StringBuilder();
			String status = "200 OK";
			String body = "";
			switch (parts[0]) {
			case "OPTIONS":
				reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n");
				break;
			case "DESCRIBE":
				body = describe();
				reply.append("Content-Base: ").append(url.endsWith("/") ? url : url + "/").append("\r\n");
				reply.append("Content-Type: application/sdp\r\n");
				break;
			case "SETUP":
				Matcher matcher = Pattern.compile("interleaved=(\\d+)").matcher(headers.getOrDefault("transport", ""));
				if (!matcher.find()) {
					status = "461 Unsupported Transport";
					break;
				}
				int channel = Integer.parseInt(matcher.group(1));
				if (url.endsWith("trackID=1")) audioChannel = channel;
				else videoChannel = channel;
				reply.append("Transport: RTP/AVP/TCP;unicast;interleaved=").append(channel).append('-').append(channel + 1).append("\r\n");
				reply.append("Session: ").append(session).append("\r\n");
				break;
			case "PLAY":
				reply.append("Session: ").append(session).append("\r\nRange: npt=0.000-\r\n");
				respond(headers.get("cseq"), status, reply, body);
				play(this);
				return true;
			case "TEARDOWN":
				reply.append("Session: ").append(session).append("\r\n");
				respond(headers.get("cseq"), status, reply, body);
				return false;
			default:
				status = "501 Not Implemented";
			}
			respond(headers.get("cseq"), status, reply, body);
			return true;
		}

		private void respond(String cseq, String status, StringBuilder headers, String body) throws IOException {
			byte[] content = body.getBytes(StandardCharsets.UTF_8);
			String head = "RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\nServer: RtspServer\r\n" + headers
					+ (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
			synchronized (out) {
				out.write(head.getBytes(StandardCharsets.UTF_8));
				out.write(content);
				out.flush();
			}
		}

		/* One line of a request without its line end; interleaved packets from the client (RTCP) are skipped. */
		private String readLine() throws IOException {
			int b = in.read();
			while (b == '$') {
				in.read();
				in.skipNBytes((in.read() << 8) | in.read());
				b = in.read();
			}
			if (b == -1) return null;
			StringBuilder line = new StringBuilder();
			for (; b != -1 && b != '\n'; b = in.read()) {
				if (b != '\r') line.append((char) b);
			}
			return line.toString();
		}

		private String describe() {
			SessionBuilder builder = SessionBuilder.getInstance();
			VideoQuality quality = builder.getVideoQuality();
			byte[][] sets = VideoStream.parameterSets(quality);
			String host = socket.getLocalAddress().getHostAddress();
			StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 " + host + "\r\ns=Unnamed\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n");
			sdp.append("m=video 0 RTP/AVP ").append(VideoStream.PAYLOAD_TYPE).append("\r\n");
			sdp.append("a=rtpmap:").append(VideoStream.PAYLOAD_TYPE).append(" H264/90000\r\n");
			sdp.append(String.format(Locale.ROOT, "a=fmtp:%d packetization-mode=1;profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s\r\n",
					VideoStream.PAYLOAD_TYPE, sets[0][1] & 0xFF, sets[0][2] & 0xFF, sets[0][3] & 0xFF,
					Base64.getEncoder().encodeToString(sets[0]), Base64.getEncoder().encodeToString(sets[1])));
			sdp.append("a=control:trackID=0\r\n");
			AudioQuality audio = builder.getAudioQuality();
			if (audio != null) {
				sdp.append("m=audio 0 RTP/AVP ").append(AUDIO_PAYLOAD_TYPE).append("\r\n");
				sdp.append("a=rtpmap:").append(AUDIO_PAYLOAD_TYPE).append(" L16/").append(audio.samplingRate).append('/').append(audio.channels).append("\r\n");
				sdp.append("a=control:trackID=1\r\n");
			}
			return sdp.toString();
		}
	}
}
