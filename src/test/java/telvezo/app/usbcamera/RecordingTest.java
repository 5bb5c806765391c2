/*
 * Runs the app on a simulated USB camera and checks that MP4 recording, started from the menu and
 * stopped by the menu, the camera's button, a stream error or unplugging, writes both video and
 * sound. Fake AVC and AAC encoders are registered with Robolectric's codec list before launch, and
 * each output sample is a fixed ASCII mark, so finding both marks in the saved file shows that
 * both tracks reached the muxer. Each test calls launch first, and tearDown clears the
 * CameraController singleton so the next test's application gets a new one. Later tests drive
 * UsbRecorder and AudioRecorder directly to check a second recording session and the microphone
 * source choice.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.host.DeviceHost;
import telvezo.usb.AudioRecorder;
import telvezo.usb.SimulatedCamera;
import telvezo.usb.UsbDeviceManager;
import telvezo.usb.UsbRecorder;

/** MP4 recording with sound: menu, camera record button, background service, stream errors. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class})
public class RecordingTest {
  // Both marks are 5 ASCII bytes, which fits the 64-byte output buffers given in addEncoder.
  private static final String VIDEO_MARK = "VIDEO";
  private static final String AUDIO_MARK = "AUDIO";

  // Robolectric creates a new Application per test, so it is read when each test instance is
  // built.
  private final Application app = RuntimeEnvironment.getApplication();
  private final DeviceHost host = new DeviceHost();
  // Stays null until launch runs, which tells tearDown whether the host needs finishing.
  private CameraController controller;

  /** An AVC and an AAC encoder; each output sample is its mark, which the muxer writes to the file. */
  private static void registerEncoders() {
    // The input buffer holds one 1920x1080 YUV 4:2:0 frame: 1920 * 1080 * 3 / 2 = 3,110,400 bytes.
    addEncoder("test.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
        1920 * 1080 * 3 / 2, VIDEO_MARK);
    // 64 * 1024 = 65,536 bytes per audio input buffer.
    addEncoder("test.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
        64 * 1024, AUDIO_MARK);
  }

  // Registers the encoder twice: in ShadowMediaCodecList so that a lookup by format and
  // capabilities finds it, and in ShadowMediaCodec so that the created codec has buffers and
  // behaviour.
  private static void addEncoder(String name, MediaFormat format, int inputSize, String mark) {
    MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format)
        .setIsEncoder(true);
    // Only the video encoder advertises a colour format; the semi-planar YUV 4:2:0 layout matches
    // the input buffer size above.
    if (mark.equals(VIDEO_MARK)) {
      caps.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar});
    }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName(name)
        .setIsEncoder(true)
        .setCapabilities(caps.build())
        .build());
    // The 64 is the output buffer size; the converter ignores the input and writes the mark, so
    // each encoded sample holds just that text.
    ShadowMediaCodec.addEncoder(name, new ShadowMediaCodec.CodecConfig(inputSize, 64,
        (in, out) -> out.put(mark.getBytes(StandardCharsets.US_ASCII))));
  }

  /** Plugs a camera with a record button (the frame monitor extension unit) in and runs the app. */
  private void launch(boolean withUsbMicrophone) {
    // Encoders must be registered before the camera is plugged in and the app launched, so they
    // are already listed when the recorder picks its codecs.
    registerEncoders();
    SimulatedCamera.plugIn(SimulatedCamera.VID_EXTENSIONS, SimulatedCamera.PID_MONITOR, withUsbMicrophone);
    host.launch();
    // Waits up to 5000 ms for preview frames; the controller is read only after the camera is
    // streaming.
    assertTrue(host.waitForFrames(5000));
    controller = CameraController.getInstance();
  }

  @After
  public void tearDown() {
    // Without this guard, a test that never launched would finish a host that never started.
    if (controller != null) host.finish();
    // A new controller for the next test's application.
    ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
  }

  /** menu_video, as from the start command; recording goes on for the given time. */
  private void video(long millis) {
    // The same item starts and stops recording; the tests call this once to start and again with 0
    // ms to stop.
    host.selectMenuItem("menu_video");
    host.runFor(millis);
  }

  @Test
  public void menuVideoRecordsStreamAndSoundIntoMp4() throws Exception {
    launch(false);
    video(1500);
    assertTrue(controller.isRecording());
    // The second selection toggles recording off.
    video(0);
    assertFalse(controller.isRecording());
    assertEquals(app.getString(RD.string("stop_recording")), ShadowToast.getTextOfLatestToast());

    // The filter matches only the upper-case ".MP4" suffix; listFiles returns null if the folder
    // does not exist, which assertNotNull catches.
    File[] files = new File(CameraController.SAVE_ROOT_PATH).listFiles((dir, name) -> name.endsWith(".MP4"));
    assertNotNull(files);
    assertEquals(1, files.length);
    // The name must be "usbcamera", then an 8-digit group, an underscore, a 6-digit group and
    // ".MP4".
    assertTrue(files[0].getName(), files[0].getName().matches("usbcamera\\d{8}_\\d{6}\\.MP4"));
    // The container bytes are decoded as US-ASCII only so that the marks can be found with
    // contains.
    String written = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII);
    assertTrue("video samples", written.contains(VIDEO_MARK));
    assertTrue("audio samples", written.contains(AUDIO_MARK));
  }

  @Test
  public void backgroundRecordingRunsTheServiceWithItsNotification() throws Exception {
    launch(false);
    video(200);
    // Drains every stop already recorded, so the getNextStoppedService call further down can only
    // see a stop caused by the camera button.
    while (shadowOf(app).getNextStoppedService() != null) {
    }
    // The host keeps its ActivityController in a private field, read here by reflection to move
    // the activity through its lifecycle.
    ActivityController<MainActivity> activity = ReflectionHelpers.getField(host, "activity");
    // Pausing and stopping the activity while recording is what must start MainService, checked
    // next.
    activity.pause().stop();

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MainService.class.getName(), started.getComponent().getClassName());
    // Robolectric does not run a started service by itself, so it is built from the recorded
    // intent and given onCreate and onStartCommand with flags 0 and start id 1.
    MainService service = Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals(app.getString(RD.string("notify_recording_title")),
        notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(app.getString(RD.string("notify_recording_msg")),
        notification.extras.getString(Notification.EXTRA_TEXT));

    // The camera's record button stops the recording, and the service with it.
    UsbDeviceManager.getInstance(app).scanDevices().get(0).setDeviceProperty("button", "record");
    // Polls for at most 40 * 100 ms = 4 s and stops early once recording ends.
    for (int i = 0; i < 40 && controller.isRecording(); i++) {
      host.runFor(100);
    }
    assertFalse(controller.isRecording());
    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(MainService.class.getName(), stopped.getComponent().getClassName());
    // Returns the activity to the resumed state before tearDown finishes the host.
    activity.start().resume();
  }

  @Test
  public void transferErrorStopsRecordingAndTellsTheUser() throws Exception {
    launch(false);
    video(200);
    // The result is passed as a string resource id, and the toast text asserted below is that
    // string.
    controller.handleResult(RD.string("transfer_error"));
    // Runs the work posted by handleResult so that the stop and the toast take effect before the
    // asserts.
    DeviceHost.idle();
    assertFalse(controller.isRecording());
    assertEquals(app.getString(RD.string("transfer_error")), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void unpluggingTheCameraStopsRecordingAndTheMenuShowsNoCamera() {
    launch(false);
    video(200);
    // Unplugs the device the UsbManager reports, which is the only camera plugged in by launch.
    DeviceHost.unplug(app.getSystemService(UsbManager.class).getDeviceList().values().iterator().next());
    host.runFor(200);
    assertFalse(controller.isRecording());
    MainActivity activity = host.getActivity();
    // Once recording stops, the video item must no longer offer "stop video".
    assertNotEquals(app.getString(RD.string("stop_video")), activity.getVideoItem().getTitle().toString());
    assertFalse(activity.isMenuItemVisible(RD.id("menu_settings")));
  }

  @Test
  public void aCameraWithUsbMicrophoneGivesTheSound() throws Exception {
    // The phone's microphone gives nothing: the sound can only come from the camera's UsbAudioStream.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        return 0;
      }
    });
    launch(true);
    video(1000);
    assertTrue(controller.isRecording());
    video(0);

    File[] files = new File(CameraController.SAVE_ROOT_PATH).listFiles((dir, name) -> name.endsWith(".MP4"));
    String written = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII);
    assertTrue("audio samples", written.contains(AUDIO_MARK));
  }

  @Test
  public void anEncoderWithEmptyOutputsAndNoKnownColorFormatStillGetsTheFrames() throws Exception {
    launch(false);
    // Flexible YUV only; the first 12 outputs are empty. Keeps each frame's last chroma byte, of
    // the grey ramp's corner, which is 128 when the RGB565 frame is converted as RGB565.
    int[] frames = {0}, chroma = {-1};
    // Clears the codecs registered by launch so that the AVC encoder with only flexible YUV is the
    // one found; the AAC encoder is added back since sound is still recorded.
    ShadowMediaCodecList.reset();
    addEncoder("test.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
        64 * 1024, AUDIO_MARK);
    // COLOR_FormatYUV420Flexible is the only colour format offered, so the recorder cannot match
    // the semi-planar format used in the other tests.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.flexible").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)).setIsEncoder(true)
            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
        .build());
    // One-element arrays let the lambda update its counters; chroma starts at -1, so an encoder
    // that never gets a frame fails the final assertEquals.
    ShadowMediaCodec.addEncoder("test.avc.flexible", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 64,
        (in, out) -> {
          // Masking with 0xff reads the last byte of the input frame as unsigned, 0 to 255.
          chroma[0] = in.get(in.limit() - 1) & 0xff;
          // Post-increment compares the old count, so calls 0 through 11 give the 12 empty outputs
          // and the 13th call on writes the mark.
          if (frames[0]++ >= 12) out.put(VIDEO_MARK.getBytes(StandardCharsets.US_ASCII));
        }));
    video(1500);
    video(0);

    File[] files = new File(CameraController.SAVE_ROOT_PATH).listFiles((dir, name) -> name.endsWith(".MP4"));
    String written = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII);
    assertTrue("video samples after the empty ones", written.contains(VIDEO_MARK));
    // The delta of 2 accepts any value from 126 to 130.
    assertEquals(128, chroma[0], 2);
  }

  @Test
  public void aRecorderStartedAgainWritesTheSoundOfItsSecondSession() throws Exception {
    launch(false);
    // A microphone that gives a chunk each 10 ms, as a real one does.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        return sizeInBytes;
      }
    });
    AudioRecorder microphone = new AudioRecorder();
    microphone.startRecording(44100, 2, 2, null);
    // The recorder is built directly around the controller's streamer and this microphone, outside
    // the app's menu path.
    UsbRecorder recorder = new UsbRecorder(controller.getStreamer(), microphone);
    File second = new File(app.getCacheDir(), "second.mp4");
    recorder.setOutputPath(new File(app.getCacheDir(), "first.mp4").getPath());
    recorder.start();
    host.runFor(1500);
    // Paused first, so that no frame or sound chunk is being encoded when stop() releases the codecs.
    recorder.pause();
    host.runFor(200);
    // Stops the first session into first.mp4; the same recorder and microphone are then reused
    // with a new output path.
    recorder.stop();
    recorder.setOutputPath(second.getPath());
    recorder.start();
    host.runFor(800);
    recorder.stop();
    microphone.release();
    // Only the second file is checked: the AUDIO mark there shows the restarted session encoded
    // and muxed sound.
    assertTrue(new String(Files.readAllBytes(second.toPath()), StandardCharsets.US_ASCII).contains(AUDIO_MARK));
  }

  @Test
  public void theMicrophoneRecordsFromTheCallSourceItIsSetTo() throws Exception {
    // A concurrent set lets the provider add sources from any thread without corrupting the set.
    Set<Integer> sources = ConcurrentHashMap.newKeySet();
    // The provider records the audio source of each AudioRecord created and gives it a source that
    // uses the default behaviour.
    ShadowAudioRecord.setSourceProvider(record -> {
      sources.add(record.getAudioSource());
      return new ShadowAudioRecord.AudioRecordSource() {};
    });
    AudioRecorder recorder = new AudioRecorder();
    recorder.setVoiceCommunication(true);
    recorder.startRecording(44100, 2, 2, null);
    recorder.release();
    // Set equality checks that VOICE_COMMUNICATION was the only source used.
    assertEquals(Set.of(MediaRecorder.AudioSource.VOICE_COMMUNICATION), sources);
    sources.clear();
    // Voice communication is turned off first, so that setDownlink alone decides the next source.
    recorder.setVoiceCommunication(false);
    recorder.setDownlink(true);
    recorder.startRecording(44100, 2, 2, null);
    recorder.release();
    assertEquals(Set.of(MediaRecorder.AudioSource.VOICE_DOWNLINK), sources);
  }
}
