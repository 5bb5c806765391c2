/*
 * Tests VcpConnection with all four pipelines (video and audio in both directions) against
 * VcpServer on a loopback port. The pipelines are created before connect and reported errors go
 * into a queue that each test drains. Frames enqueued on the inputs travel through the server,
 * which records them, and come back through the outputs to the Sink objects. The tests cover the
 * round trip with audio conversion, shutdown by disconnect, and errors from a bad frame and from a
 * refused format.
 */
package telvezo.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import telvezo.streaming.stub.VcpServer;

/** VcpConnection with all four streams against the loopback VCP stand-in. */
public class VcpConnectionTest {
    /**
     * Records each delivered frame for the test thread; the fields are volatile because the
     * connection's writer threads set them.
     */
    static class Sink implements VideoSink {
        final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
        volatile long timeStamp;
        volatile boolean closed;

        public void open() {
        }

        public void close() {
            closed = true;
        }

        public void writeFrame(byte[] buffer, int length, long timeStamp, byte[] extra) {
            this.timeStamp = timeStamp;
            // Copies only length bytes, since the buffer may be larger than the frame.
            frames.add(Arrays.copyOf(buffer, length));
        }
    }

    /**
     * A fixed 64x48 H.264 source; the server reports its format as "H264 64 48".
     */
    static final VideoSource SOURCE = new VideoSource() {
        public String getEncoding() { return "H264"; }
        public int getWidth() { return 64; }
        public int getHeight() { return 48; }
    };

    private final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
    /**
     * Every error the connection reports goes into the errors queue, so a test can wait for one or
     * assert that none arrived.
     */
    private final VcpConnection connection = new VcpConnection(errors::add);
    private final Sink audioSink = new Sink(), videoSink = new Sink();
    private VcpServer server;
    private VideoInputStream videoIn;
    private AudioInputStream audioIn;
    private AudioOutputStream audioOut;
    private VideoOutputStream videoOut;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, read back with getPort; "stub-server" is the
        // name the connection should learn.
        server = new VcpServer("127.0.0.1", 0, "stub-server");
        videoIn = connection.createVideoInput(SOURCE, 4, 4096);
        audioIn = connection.createAudioInput(new AudioFormat(1, 2, 8000), 8, 640);
        audioOut = connection.createAudioOutput(8, 640, audioSink);
        videoOut = connection.createVideoOutput(4, 4096, videoSink);
    }

    @After
    public void tearDown() throws Exception {
        // disconnect comes before the server closes, so the client ends first.
        connection.disconnect();
        server.close();
    }

    @Test(timeout = 10000)
    public void streamsCarryAudioAndVideoBothWays() throws Exception {
        connection.connect("127.0.0.1", server.getPort(), 5000, "client-1");
        assertEquals("stub-server", connection.getServerName());

        // 20 ms of 16 kHz stereo: left sample n in frame n, right samples -1 (dropped).
        byte[] pcm = new byte[1280];
        byte[] expected = new byte[320];
        for (int n = 0; n < 320; n++) {
            pcm[4 * n] = (byte) n;
            pcm[4 * n + 1] = (byte) (n >> 8);
            // The right channel is set to -1 so that any mixing of it into the output would change
            // the expected values.
            pcm[4 * n + 2] = pcm[4 * n + 3] = -1;
        }
        for (int n = 0; n < 160; n++) {
            // The mono 8 kHz output keeps the left sample of every second input frame: output
            // sample 3 comes from frame 6, bytes 06 00.
            expected[2 * n] = (byte) (2 * n);
            expected[2 * n + 1] = (byte) (2 * n >> 8);
        }
        // Converts to the format audioIn was created with, 1 channel, 2 bytes, 8000 Hz, which the
        // server reports as "PCM 1 16 8000".
        AudioConverter converter = new AudioConverter(new AudioFormat(2, 2, 16000), 20, audioIn.getFormat());
        int length = converter.convert(pcm, pcm.length);
        audioIn.enqueue(converter.getOutput(), length);
        byte[] video = new byte[3000];
        for (int i = 0; i < video.length; i++) {
            // A pattern of i * 7 makes any reordered or missing byte show up in the comparison.
            video[i] = (byte) (i * 7);
        }
        // Wall-clock time before enqueue; the delivered timestamp must not be earlier.
        long before = System.currentTimeMillis();
        videoIn.enqueue(video, video.length);

        // The same frame must come back to the audio output's sink and be recorded by the server
        // as client-1's first audio frame.
        assertArrayEquals(expected, audioSink.frames.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(expected, server.getClient("client-1").audio.get(0));
        assertEquals("PCM 1 16 8000", server.getClient("client-1").audioFormat);
        assertEquals(1, audioOut.getChannels());
        assertEquals(2, audioOut.getSampleBytes());
        assertEquals(8000, audioOut.getSampleRate());

        assertArrayEquals(video, videoSink.frames.poll(5, TimeUnit.SECONDS));
        assertTrue(videoSink.timeStamp >= before);
        assertEquals("H264 64 48", server.getClient("client-1").videoFormat);
        assertEquals(64, videoOut.getWidth());
        assertEquals(48, videoOut.getHeight());
        // A non-blocking poll: no error may have been reported by this point.
        assertNull(errors.poll());
    }

    @Test(timeout = 10000)
    public void disconnectEndsEveryStream() throws Exception {
        connection.connect("127.0.0.1", server.getPort(), 5000, "client-1");
        // One server stream for each of the four pipelines.
        assertEquals(4, server.getOpenStreams());

        connection.disconnect();
        for (Pipeline stream : new Pipeline[] { videoIn, audioIn, audioOut, videoOut }) {
            assertFalse(stream.isRunning());
        }
        assertNull(connection.getServerName());
        // The sinks are closed by the receivers' writer threads, which end just after.
        while (!audioSink.closed || !videoSink.closed || server.getOpenStreams() > 0) {
            Thread.sleep(5);
        }
        // Our own close is not reported as an error.
        assertNull(errors.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 10000)
    public void badFrameLengthAndRefusedCommandReachTheListener() throws Exception {
        connection.connect("127.0.0.1", server.getPort(), 5000, "client-1");
        // An empty frame comes back with length 0 in its header.
        audioIn.enqueue(new byte[0], 0);
        assertEquals("Invalid frame size", errors.poll(5, TimeUnit.SECONDS).getMessage());
        // Waits until the audio output has stopped after that error.
        while (audioOut.isRunning()) {
            Thread.sleep(5);
        }

        VcpConnection refused = new VcpConnection(errors::add);
        refused.createVideoInput(SOURCE, 4, 4096);
        // A 3-channel format that the server refuses when the connection is set up.
        refused.createAudioInput(new AudioFormat(3, 2, 8000), 8, 640);
        try {
            refused.connect("127.0.0.1", server.getPort(), 5000, "client-2");
            // Reached only if connect returns normally; a refused command must throw IOException.
            fail();
        } catch (IOException e) {
            // The listener gets the server's refusal text, which names the command and the
            // rejected format.
            assertEquals("ERR AIN PCM 3 16 8000", errors.poll(5, TimeUnit.SECONDS).getMessage());
        } finally {
            refused.disconnect();
        }
    }
}
