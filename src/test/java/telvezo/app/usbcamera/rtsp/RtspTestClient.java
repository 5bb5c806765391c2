package telvezo.app.usbcamera.rtsp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A small RTSP client over TCP on 127.0.0.1 that reads RTP interleaved in the connection. */
public class RtspTestClient implements AutoCloseable {
	public final String url;
	private final Socket socket;
	private final DataInputStream in;
	private final OutputStream out;
	private int cseq;
	/**
	 * Stays null until a reply carries a Session header; after that every request sends it back.
	 */
	private String session;
	public String status;
	public Map<String, String> headers;
	public String body;

	public RtspTestClient(int port) throws IOException {
		url = "rtsp://127.0.0.1:" + port + "/";
		socket = new Socket("127.0.0.1", port);
		// A 20 s read timeout turns a silent server into an IOException instead of a hung test.
		socket.setSoTimeout(20000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	/** Sends a request and reads its answer, skipping interleaved packets before it; returns the status code. */
	public int request(String method, String target, String... extra) throws IOException {
		// CSeq is pre-incremented, so the first request sends 1.
		StringBuilder sb = new StringBuilder(method + " " + target + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
		if (session != null) sb.append("Session: ").append(session).append("\r\n");
		for (String header : extra) sb.append(header).append("\r\n");
		out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
		String line = readLine();
		// The server may already be streaming, so interleaved packets can arrive before the reply;
		// readLine has consumed the '$' and the channel byte, and the next two bytes give the
		// length to skip.
		while (line.startsWith("$")) {
			in.skipNBytes(in.readUnsignedShort());
			line = readLine();
		}
		status = line;
		headers = new HashMap<>();
		for (String h = readLine(); !h.isEmpty(); h = readLine()) {
			// Header names are lowercased so lookups such as "content-length" work whatever case
			// the server uses; a value keeps everything after the first colon, trimmed.
			headers.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
		}
		// A reply without Content-Length has an empty body; the exact byte count must be read so
		// the next read starts at a frame boundary.
		byte[] content = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		in.readFully(content);
		body = new String(content, StandardCharsets.UTF_8);
		// Parameters after ';' are dropped: "Session: ABC;timeout=60" stores "ABC".
		if (headers.containsKey("session")) session = headers.get("session").split(";")[0];
		// The code is the second space-separated token: "RTSP/1.0 200 OK" gives 200.
		return Integer.parseInt(status.split(" ")[1]);
	}

	private String readLine() throws IOException {
		int b = in.read();
		// A '$' is checked only as the first byte, which is where an interleaved frame can begin.
		if (b == '$') {
			// An interleaved packet: its channel byte is consumed here, its length by the caller.
			in.read();
			return "$";
		}
		StringBuilder line = new StringBuilder();
		// '\r' is dropped and '\n' ends the line; end of stream throws, so a closed connection
		// never returns a partial line.
		for (; b != '\n'; b = in.read()) {
			if (b == -1) throw new IOException("connection closed");
			if (b != '\r') line.append((char) b);
		}
		return line.toString();
	}

	/** Reads the next interleaved packet: returns {channel, rtp...} as channel in [0] and the packet after. */
	public byte[][] readPacket() throws IOException {
		int b = in.read();
		if (b != '$') throw new IOException("expected an interleaved packet, got " + b);
		int channel = in.read();
		// The 16-bit big-endian length that follows '$' and the channel byte gives the payload
		// size.
		byte[] packet = new byte[in.readUnsignedShort()];
		in.readFully(packet);
		return new byte[][] { { (byte) channel }, packet };
	}

	/** Reads video packets on channel 0 until an access unit with an IDR slice is complete; returns its NAL units. */
	public List<ByteBuffer> readKeyFrame() throws IOException {
		List<ByteBuffer> nals = new ArrayList<>();
		ByteArrayOutputStream fragment = null;
		while (true) {
			byte[][] p = readPacket();
			byte[] rtp = p[1];
			// Only channel 0 carries video RTP; packets on other channels are read and skipped.
			if (p[0][0] != 0) continue;
			// Checks RTP version 2 in the top two bits and payload type 96 in the low seven bits
			// of byte 1; the 12-byte header is assumed to have no CSRCs or extension.
			if ((rtp[0] & 0xC0) != 0x80 || (rtp[1] & 0x7F) != 96) throw new IOException("not RTP H.264");
			int type = rtp[12] & 0x1F;
			// Type 28 is an FU-A fragment: byte 12 is the FU indicator and byte 13 the FU header,
			// with start bit 0x80 and end bit 0x40.
			if (type == 28) {
				if ((rtp[13] & 0x80) != 0) {
					fragment = new ByteArrayOutputStream();
					// The NAL header is rebuilt from the indicator's F/NRI bits and the header's
					// type: 0x7C with 0x85 gives 0x60 | 0x05 = 0x65.
					fragment.write((rtp[12] & 0xE0) | (rtp[13] & 0x1F));
				}
				// Fragments seen before a start fragment are ignored because fragment is still
				// null.
				if (fragment != null) fragment.write(rtp, 14, rtp.length - 14);
				if ((rtp[13] & 0x40) != 0 && fragment != null) {
					nals.add(ByteBuffer.wrap(fragment.toByteArray()));
					fragment = null;
				}
			} else {
				// Any other type is taken as one whole NAL unit that follows the RTP header.
				nals.add(ByteBuffer.wrap(rtp, 12, rtp.length - 12).slice());
			}
			// The marker bit ends an access unit; it is returned only if one of its NAL units has
			// type 5, otherwise the collected units are discarded.
			if ((rtp[1] & 0x80) != 0) {
				for (ByteBuffer nal : nals) {
					if ((nal.get(0) & 0x1F) == 5) return nals;
				}
				nals.clear();
			}
		}
	}

	/** The SPS and PPS of the SDP's sprop-parameter-sets. */
	public static List<ByteBuffer> parameterSets(String sdp, int index) {
		// Only the first two comma-separated values after sprop-parameter-sets= are captured.
		Matcher m = Pattern.compile("sprop-parameter-sets=([^,;\\s]+),([^,;\\s]+)").matcher(sdp);
		if (!m.find()) throw new AssertionError("no sprop-parameter-sets in " + sdp);
		List<ByteBuffer> list = new ArrayList<>();
		// Returns a one-element list holding the set at index: 0 gives the first value, 1 the
		// second.
		list.add(ByteBuffer.wrap(Base64.getDecoder().decode(m.group(index + 1))));
		return list;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
