package telvezo.app.usbcamera.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;

import telvezo.app.usbcamera.CameraControllerAccess;
import telvezo.usb.UvcStreamer;

@RunWith(RobolectricTestRunner.class)
public class UsbRtspStreamerTest {
	private static final int WIDTH = 176;
	private static final int HEIGHT = 144;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final UvcStreamer.VideoMode mode = new UvcStreamer.VideoMode(UvcStreamer.StreamFormat.UNCOMPRESSED, WIDTH, HEIGHT, 666666);
	private final UsbRtspStreamer streamer = new UsbRtspStreamer();
	private volatile boolean started;
	private Thread camera;

	@Before
	public void setUp() throws Exception {
		// The device's H.264 encoder takes semi-planar YUV 4:2:0.
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, "video/avc");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
						.setColorFormats(new int[] { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar }).build())
				.build());
		CameraControllerAccess.setContext(ctx);
		try (ServerSocket probe = new ServerSocket(0)) {
			streamer.setPort(probe.getLocalPort());
		}
		// The camera, fed as CameraController feeds it: RGB565 frames with noise in the top half (so key
		// frames need FU-A) and pure red in the bottom half.
		byte[] rgb565 = new byte[WIDTH * HEIGHT * 2];
		new Random(1).nextBytes(rgb565);
		for (int k = WIDTH * HEIGHT; k < rgb565.length; k += 2) {
			rgb565[k] = 0;
			rgb565[k + 1] = (byte) 0xF8;
		}
		camera = new Thread(() -> {
			while (!Thread.interrupted()) {
				try {
					if (started) streamer.feedFrame(rgb565);
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					return;
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		camera.start();
	}

	@After
	public void tearDown() throws Exception {
		camera.interrupt();
		camera.join();
	}

	private void start() {
		assertTrue(streamer.start(ctx, mode, WIDTH, HEIGHT, WIDTH));
		started = true;
	}

	@Test
	public void streamsCameraFramesToAnRtspClientAndStopTellsTheUser() throws Exception {
		start();
		try (RtspTestClient client = new RtspTestClient(streamer.getPort())) {
			assertEquals(200, client.request("DESCRIBE", client.url));
			String sdp = client.body;
			assertTrue(sdp, sdp.contains("m=audio"));
			assertEquals(200, client.request("SETUP", client.url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
			assertEquals(200, client.request("SETUP", client.url + "trackID=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3"));
			assertEquals(200, client.request("PLAY", client.url));

			boolean[] flags = new boolean[2];
			List<ByteBuffer> nals = client.readKeyFrame(flags);
			assertTrue("a key frame larger than one packet goes as FU-A", flags[0]);
			for (int n = 0; !flags[1] && n < 1000; n++) flags[1] = client.readPacket()[0][0] == 2;
			assertTrue("audio arrives on its channel", flags[1]);
			H264Decoder decoder = new H264Decoder();
			decoder.addSps(RtspTestClient.parameterSets(sdp, 0));
			decoder.addPps(RtspTestClient.parameterSets(sdp, 1));
			Picture picture = decoder.decodeFrameFromNals(nals, Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J).getData());
			assertEquals(WIDTH, picture.getCroppedWidth());
			assertEquals(HEIGHT, picture.getCroppedHeight());
			// Red (bottom half, chroma row 60 of 72): jcodec keeps samples minus 128; Cr is well above Cb.
			int red = 60 * WIDTH / 2 + 40;
			assertTrue(picture.getPlaneData(2)[red] - picture.getPlaneData(1)[red] > 100);
			ShadowLooper.idleMainLooper();
			assertEquals("RTSP Connected", ShadowToast.getTextOfLatestToast());

			streamer.stop();
			ShadowLooper.idleMainLooper();
			assertEquals("RTSP disconnected", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void streamWithAudioDisabledHasNoAudioTrack() throws Exception {
		streamer.setAudioEnabled(false);
		start();
		try (RtspTestClient client = new RtspTestClient(streamer.getPort())) {
			assertEquals(200, client.request("DESCRIBE", client.url));
			assertTrue(client.body.contains("m=video"));
			assertFalse(client.body, client.body.contains("m=audio"));
		} finally {
			streamer.stop();
		}
	}

	@Test
	public void portAboveTheRangeIsClampedToTheLastPort() throws Exception {
		streamer.setPort(70000);
		start();
		try (RtspTestClient client = new RtspTestClient(65535)) {
			assertEquals(200, client.request("OPTIONS", client.url));
		} finally {
			streamer.stop();
		}
	}
}
