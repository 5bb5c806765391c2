package net.majorkernelpanic.streaming.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import net.majorkernelpanic.streaming.video.d;
import net.majorkernelpanic.streaming.video.e;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class RtspServerTest {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;
	private final List<String> events = new CopyOnWriteArrayList<>();
	private volatile e encoder;
	private volatile boolean pushing = true;
	private c server;
	private int port;

	private final e.i encoderListener = new e.i() {
		public void a(e enc) { encoder = null; events.add("gone"); }
		public void b(e enc) { }
		public void c(e enc) { }
		public void d(e enc) { }
		public void e(e enc) { encoder = enc; events.add("ready"); }
		public void f(e enc) { }
	};

	private final RtspServer.b serverListener = new RtspServer.b() {
		public void a(c s, Exception ex, int error) { events.add("error " + error); }
		public void b(c s, int message) { events.add("message " + message); }
	};

	@Before
	public void setUp() throws Exception {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setColorFormats(new int[] { 0x7F420888, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build())
				.build());
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		// A frame of noise in Y (so key frames need FU-A) with a flat colour in the interleaved U and V.
		byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
		new Random(1).nextBytes(frame);
		for (int k = WIDTH * HEIGHT; k < frame.length; k += 2) {
			frame[k] = 60;
			frame[k + 1] = (byte) 180;
		}
		Thread camera = new Thread(() -> {
			while (pushing) {
				e enc = encoder;
				if (enc != null) enc.J(frame, frame.length);
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					return;
				}
			}
		});
		camera.setDaemon(true);
		camera.start();
		server = new c();
		server.n(port);
		server.m(true);
		server.c(serverListener);
	}

	@After
	public void tearDown() {
		pushing = false;
		server.q();
	}

	private void configure(net.majorkernelpanic.streaming.audio.c audio) {
		net.majorkernelpanic.streaming.c.j().K(new d(WIDTH, HEIGHT, 15, 500000)).u(audio)
				.B(net.majorkernelpanic.streaming.c.s(net.majorkernelpanic.streaming.c.r("video/avc"), "video/avc")).C(encoderListener);
	}

	@Test
	public void streamsPushedFramesAsH264OverInterleavedRtp() throws Exception {
		configure(null);
		server.p();
		try (RtspTestClient client = new RtspTestClient(port)) {
			assertEquals(200, client.request("OPTIONS", client.url));
			assertTrue(client.headers.get("public").contains("DESCRIBE"));
			assertEquals(200, client.request("DESCRIBE", client.url, "Accept: application/sdp"));
			assertTrue(client.body, client.body.contains("a=rtpmap:96 H264/90000"));
			assertFalse(client.body.contains("m=audio"));
			String sdp = client.body;
			assertEquals(200, client.request("SETUP", client.url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
			assertEquals(200, client.request("PLAY", client.url));

			boolean[] fragmented = new boolean[1];
			List<ByteBuffer> nals = client.readKeyFrame(fragmented);
			assertTrue("a key frame larger than one packet goes as FU-A", fragmented[0]);
			H264Decoder decoder = new H264Decoder();
			decoder.addSps(RtspTestClient.parameterSets(sdp, 0));
			decoder.addPps(RtspTestClient.parameterSets(sdp, 1));
			Picture picture = decoder.decodeFrameFromNals(nals, Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J).getData());
			assertNotNull(picture);
			assertEquals(WIDTH, picture.getCroppedWidth());
			assertEquals(HEIGHT, picture.getCroppedHeight());
			// jcodec keeps samples minus 128: U 60 and V 180 come back as about -68 and 52.
			assertEquals(-68, picture.getPlaneData(1)[100], 4);
			assertEquals(52, picture.getPlaneData(2)[100], 4);
			assertEquals(List.of("message 0", "ready"), events);

			assertEquals(200, client.request("TEARDOWN", client.url));
		}
		assertEquals(List.of("message 0", "ready", "gone", "message 1"), events);
	}

	@Test
	public void stopEndsPlayingSessionsBeforeItReturns() throws Exception {
		configure(null);
		server.p();
		try (RtspTestClient client = new RtspTestClient(port)) {
			client.request("SETUP", client.url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
			client.request("PLAY", client.url);
			client.readPacket();
			server.q();
			assertEquals(List.of("message 0", "ready", "gone", "message 1"), events);
		}
	}

	@Test
	public void audioGoesAsL16OnItsChannel() throws Exception {
		configure(new net.majorkernelpanic.streaming.audio.c(48000, 48000, 2));
		server.p();
		try (RtspTestClient client = new RtspTestClient(port)) {
			client.request("DESCRIBE", client.url);
			assertTrue(client.body, client.body.contains("m=audio 0 RTP/AVP 97\r\na=rtpmap:97 L16/48000/2\r\na=control:trackID=1"));
			assertEquals(200, client.request("SETUP", client.url + "trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3"));
			client.request("PLAY", client.url);
			byte[][] packet = client.readPacket();
			assertEquals(2, packet[0][0]);
			assertEquals(97, packet[1][1] & 0x7F);
			// 10 ms of 48 kHz stereo 16-bit samples after the 12-byte header.
			assertEquals(12 + 1920, packet[1].length);
		}
	}
}
