package telvezo.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import telvezo.usb.UvcStreamer.StreamFormat;
import telvezo.usb.UvcStreamer.VideoMode;

@RunWith(RobolectricTestRunner.class)
public class UsbAudioStreamTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UsbDeviceManager manager;
	private UvcStreamer video;
	private UsbAudioStream audio;

	private void open() throws UsbException {
		SimulatedCamera.plugIn(0x1234, 0x5678, true);
		manager = UsbDeviceManager.getInstance(app);
		UsbDeviceHandle handle = manager.openDevice(app, 1000, list -> list.get(0));
		for (UsbStream s : handle.getStreams()) {
			if (s instanceof UvcStreamer)
				video = (UvcStreamer) s;
			else
				audio = (UsbAudioStream) s;
		}
		assertNotNull("no USB audio stream", audio);
	}

	/** Keeps the largest sample of each packet. */
	static class Peaks implements UsbAudioStream.Listener {
		final BlockingQueue<Integer> peaks = new ArrayBlockingQueue<Integer>(1000);
		volatile Throwable error;

		@Override
		public void onData(UsbAudioStream.Packet packet) {
			int peak = 0;
			for (int i = 0; i + 1 < packet.getLength(); i += 2)
				peak = Math.max(peak, Math.abs((short) ((packet.getData()[i] & 0xff) | packet.getData()[i + 1] << 8)));
			peaks.offer(peak);
		}

		@Override
		public void onError(Throwable e) {
			error = e;
		}
	}

	@After
	public void release() {
		if (manager != null)
			manager.release();
	}

	@Test
	public void deliversTheMicrophoneAtItsVolume() throws Exception {
		open();
		UsbAudioStream.FormatDescriptor in = audio.getInputEndpoints().get(0);
		assertEquals(48000, audio.getSampleRate());
		assertEquals(48000, in.getSampleRate());
		Peaks peaks = new Peaks();
		audio.startInput(48000, peaks);
		Integer loud = peaks.peaks.poll(5, TimeUnit.SECONDS);
		assertNotNull("no packet; error " + peaks.error, loud);
		assertTrue(loud > 8000);

		audio.setInputVolume(0);
		assertEquals(0, audio.getInputVolume());
		peaks.peaks.clear();
		int quiet = peaks.peaks.poll(5, TimeUnit.SECONDS);
		quiet = peaks.peaks.poll(5, TimeUnit.SECONDS);
		assertTrue(quiet + " vs " + loud, quiet < loud / 10); // 0 % is the volume's minimum, -24 dB
	}

	@Test
	public void aRecordingTakesItsSoundFromTheUsbAudioStream() throws Exception {
		AtomicLong audioBytes = new AtomicLong(), videoFrames = new AtomicLong();
		addEncoder("test.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, 640 * 480 * 3 / 2, (in, out) -> {
			videoFrames.incrementAndGet();
			out.put(new byte[16]);
		});
		addEncoder("test.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, 16384, (in, out) -> {
			audioBytes.addAndGet(in.remaining());
			out.put(new byte[16]);
		});
		open();
		VideoMode mode = null;
		for (VideoMode m : video.listNativeModes())
			if (m.getFormat() == StreamFormat.UNCOMPRESSED && m.getWidth() == 640)
				mode = m;
		video.startStreaming(mode, 640, 480, true, new UvcStreamerTest.Frames());
		Peaks peaks = new Peaks();
		audio.startInput(48000, peaks);
		UsbRecorder recorder = new UsbRecorder(video, audio);
		File file = File.createTempFile("uac", ".mp4");
		recorder.setOutputPath(file.getPath());
		recorder.start();
		Thread.sleep(1000);
		recorder.stop();
		assertTrue("error " + peaks.error, audioBytes.get() >= 48000 * 2 / 2);
		assertTrue(videoFrames.get() > 0);
	}

	private static void addEncoder(String name, String mime, int size, ShadowMediaCodec.CodecConfig.Codec codec) {
		MediaFormat format = mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 640, 480)
				: MediaFormat.createAudioFormat(mime, 48000, 1);
		MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
				.setMediaFormat(format).setIsEncoder(true);
		if (mime.startsWith("video"))
			caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
				.setCapabilities(caps.build()).build());
		ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(size, size, codec));
	}
}
