/*
 * Tests UsbRtspStreamer end to end through RtspTestClient against a real loopback socket, with
 * Robolectric's codec list supplying an H.264 encoder that advertises a single colour format. Each
 * test configures the streamer, starts it, talks RTSP to it, and stops it in a finally block so
 * the port is released. One test decodes a streamed key frame with jcodec to check chroma values,
 * one checks the SDP when audio is off, and one checks port clamping.
 */
package telvezo.app.usbcamera.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.net.ServerSocket;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import telvezo.usb.UvcStreamer;

@RunWith(RobolectricTestRunner.class)
public class UsbRtspStreamerTest {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The mode is uncompressed at the same 176x144 size that start passes as the output size.
	 */
	private final UvcStreamer.VideoMode mode = new UvcStreamer.VideoMode(UvcStreamer.StreamFormat.UNCOMPRESSED, WIDTH, HEIGHT, 666666);
	private final UsbRtspStreamer streamer = new UsbRtspStreamer();

	private static void addEncoder(int colorFormat) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setColorFormats(new int[] { colorFormat }).build())
				.build());
	}

	@Before
	public void setUp() throws Exception {
		// The device's H.264 encoder takes semi-planar YUV 4:2:0.
		addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		// Binding to port 0 yields a free port, which is released before the streamer binds it.
		try (ServerSocket probe = new ServerSocket(0)) {
			streamer.setPort(probe.getLocalPort());
		}
	}

	private void start() {
		assertTrue(streamer.start(ctx, mode, WIDTH, HEIGHT, WIDTH));
	}

	@Test
	public void streamWithAudioDisabledHasNoAudioTrack() throws Exception {
		streamer.setAudioEnabled(false);
		start();
		try (RtspTestClient client = new RtspTestClient(streamer.getPort())) {
			assertEquals(200, client.request("DESCRIBE", client.url));
			assertTrue(client.body.contains("m=video"));
			// The SDP body is passed as the failure message so a failing run shows what was
			// advertised.
			assertFalse(client.body, client.body.contains("m=audio"));
		} finally {
			streamer.stop();
		}
	}

	@Test
	public void packedPlanarEncoderGetsPlanarFrames() throws Exception {
		// Clears the semi-planar encoder from setUp so the packed-planar one is the only choice.
		ShadowMediaCodecList.reset();
		addEncoder(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
		start();
		// A red RGB565 frame: Cr far above Cb in every pixel.
		byte[] red = new byte[WIDTH * HEIGHT * 2];
		// Each pixel is little-endian, so the odd bytes are the high bytes; 0xf8 there gives
		// 0xF800, full red with no green or blue.
		for (int i = 1; i < red.length; i += 2) red[i] = (byte) 0xf8;
		Thread feeder = new Thread(() -> {
			// Frames keep coming every 20 ms until the interrupt makes sleep throw, which ends the
			// loop.
			try {
				while (true) {
					streamer.feedFrame(red);
					Thread.sleep(20);
				}
			} catch (Exception stopped) {
			}
		});
		try (RtspTestClient client = new RtspTestClient(streamer.getPort())) {
			assertEquals(200, client.request("DESCRIBE", client.url));
			String sdp = client.body;
			// Interleaved channels 0-1 match readKeyFrame, which reads video only on channel 0.
			assertEquals(200, client.request("SETUP", client.url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
			assertEquals(200, client.request("PLAY", client.url));
			// Feeding starts only after PLAY, so the first frames are sent to the playing client.
			feeder.start();
			H264Decoder decoder = new H264Decoder();
			// The decoder needs the SDP's parameter sets because readKeyFrame returns only the
			// access unit's own NAL units.
			decoder.addSps(RtspTestClient.parameterSets(sdp, 0));
			decoder.addPps(RtspTestClient.parameterSets(sdp, 1));
			Picture picture = decoder.decodeFrameFromNals(client.readKeyFrame(), Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J).getData());
			for (int k = 0; k < WIDTH / 2; k++) {
				// jcodec orders the planes Y, Cb, Cr; red must give Cr well above Cb along the
				// first chroma row, and swapped or interleaved chroma fails this check.
				assertTrue(k + "", picture.getPlaneData(2)[k] - picture.getPlaneData(1)[k] > 64);
			}
		} finally {
			// The feeder is interrupted and joined before stop so no feedFrame call overlaps the
			// shutdown.
			feeder.interrupt();
			feeder.join();
			streamer.stop();
		}
	}

	@Test
	public void portAboveTheRangeIsClampedToTheLastPort() throws Exception {
		// 70000 is beyond the last TCP port, 65535, and the client expects the streamer to listen
		// on 65535.
		streamer.setPort(70000);
		start();
		try (RtspTestClient client = new RtspTestClient(65535)) {
			assertEquals(200, client.request("OPTIONS", client.url));
		} finally {
			streamer.stop();
		}
	}
}
