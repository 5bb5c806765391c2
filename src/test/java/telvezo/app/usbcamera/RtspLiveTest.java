/*
 * Exercises RTSP live streaming end to end: setUp plugs in a UVC camera, launches the app, picks a
 * free port, and starts the stream from the live menu item through its settings dialog. One test
 * acts as an RTSP client, negotiating DESCRIBE, SETUP and PLAY, decoding a key frame with JCodec
 * to check its size and chroma, counting further frames, then turning the stream off from the
 * menu. The other checks that closing the controller stops the server from listening. tearDown
 * clears the CameraController singleton so each test starts with a new controller.
 */
package telvezo.app.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.widget.TextView;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import telvezo.app.usbcamera.rtsp.RtspTestClient;
import telvezo.host.DeviceHost;

/** RTSP live streaming of the camera: the live menu item, its settings and the stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceHost.HostSurfaceView.class, DeviceHost.HostGLSurfaceView.class})
public class RtspLiveTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final DeviceHost host = new DeviceHost();
  private CameraController controller;
  // The free port found in setUp, typed into the dialog and used by the client.
  private int port;

  @Before
  public void setUp() throws Exception {
    DeviceHost.plugCamera("uvc");
    host.launch();
    // Waits up to 5000 ms for camera frames before streaming is started.
    assertTrue(host.waitForFrames(5000));
    controller = CameraController.getInstance();
    // Binding to port 0 makes the system pick a free port; the socket is closed at once so that
    // the app's server can bind to that port.
    try (ServerSocket probe = new ServerSocket(0)) {
      port = probe.getLocalPort();
    }
    // The live item asks for the settings; the stream starts on OK.
    host.selectMenuItem("menu_rtsp_live_on");
    // Lets the menu handler run so the settings dialog exists before it is read.
    DeviceHost.idle();
    ((TextView) ShadowDialog.getLatestDialog().findViewById(RD.id("edit_rtsp_port"))).setText(String.valueOf(port));
    // Pressing OK with the port set is what starts the server.
    host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
  }

  @After
  public void tearDown() {
    host.finish();
    ReflectionHelpers.setStaticField(CameraController.class, "instance", null);
  }

  @Test
  public void liveItemStreamsTheCameraOverRtspAndTurningItOffTellsTheUser() throws Exception {
    // setUp has already started streaming, so the latest toast is the one shown on start.
    assertEquals(app.getString(RD.string("menu_live_on_message")), ShadowToast.getTextOfLatestToast());
    try (RtspTestClient client = new RtspTestClient(port)) {
      assertEquals(200, client.request("DESCRIBE", client.url));
      String sdp = client.body;
      assertTrue(sdp, sdp.contains("m=video") && sdp.contains("H264"));
      // interleaved=0-1 sends RTP on channel 0 of the TCP connection, which the frame count below
      // relies on.
      assertEquals(200, client.request("SETUP", client.url + "trackID=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
      assertEquals(200, client.request("PLAY", client.url));

      // The test waits for a key frame so the picture can be decoded with no earlier frames.
      List<ByteBuffer> nals = client.readKeyFrame();
      H264Decoder decoder = new H264Decoder();
      // Index 0 gives the SPS and index 1 the PPS, both taken from the SDP; the decoder needs them
      // before any slice.
      decoder.addSps(RtspTestClient.parameterSets(sdp, 0));
      decoder.addPps(RtspTestClient.parameterSets(sdp, 1));
      int w = controller.getEncodeWidth(), h = controller.getEncodeHeight();
      // The output buffer is sized from the controller's encode size, and the cropped size must
      // match it exactly.
      Picture picture = decoder.decodeFrameFromNals(nals, Picture.create(w, h, ColorSpace.YUV420J).getData());
      assertEquals(w, picture.getCroppedWidth());
      assertEquals(h, picture.getCroppedHeight());
      // The encoder's colour format is kept: in a row of the bars, yellow, cyan, red and blue have Cb and Cr
      // far apart, which a wrong chroma layout mixes.
      int apart = 0;
      // k starts at chroma row h / 8, one quarter down the picture, since the chroma planes have
      // half the rows; the loop reads the w / 2 chroma samples of that row.
      for (int x = 0, k = h / 8 * picture.getPlaneWidth(1); x < w / 2; x++, k++) {
        // Plane 1 is Cb and plane 2 is Cr; a sample counts when they differ by more than 64.
        if (Math.abs(picture.getPlaneData(2)[k] - picture.getPlaneData(1)[k]) > 64) apart++;
      }
      // More than w / 8 of the w / 2 samples, that is over a quarter of the row, must have Cb and
      // Cr far apart.
      assertTrue(apart + " of " + w / 2, apart > w / 8);
      // Frames keep arriving: three more access units end (marker bit) on the video channel.
      for (int frames = 0; frames < 3; ) {
        byte[][] packet = client.readPacket();
        // Counts a frame only when the packet came on channel 0 and bit 0x80 of the second RTP
        // header byte, the marker bit, is set.
        if (packet[0][0] == 0 && (packet[1][1] & 0x80) != 0) frames++;
      }
      DeviceHost.idle();
      // Idling the main looper shows the connection toast, posted while the client was connected.
      assertTrue(ShadowToast.showedToast("RTSP Connected"));

      host.selectMenuItem("menu_live_off");
      DeviceHost.idle();
      assertFalse(controller.isRtspStreaming());
      assertEquals(app.getString(RD.string("menu_live_off")), ShadowToast.getTextOfLatestToast());
      // The menu toast is the latest, so the disconnect toast is checked with showedToast instead.
      assertTrue(ShadowToast.showedToast("RTSP disconnected"));
    }
  }

  @Test
  public void releasingTheCameraStopsTheServer() throws Exception {
    // setUp has already started the server, so streaming must be on before close.
    assertTrue(controller.isRtspStreaming());
    controller.close();
    assertFalse(controller.isRtspStreaming());
    // A successful connect means something still listens on the port, so the AssertionError is
    // thrown; only ConnectException passes.
    try (Socket socket = new Socket("127.0.0.1", port)) {
      throw new AssertionError("the server still listens");
    } catch (ConnectException expected) {
    }
  }
}
