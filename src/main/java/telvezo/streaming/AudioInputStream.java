/*
 * Sends outgoing PCM audio. negotiate announces the format with an AIN command and fails unless
 * the reply is OK. Before each queued frame, the sender writes a 16-byte header from encodeFrame
 * that holds the frame length and two gain bytes. The 30 passed to the superclass is its sleep
 * time when no frame is ready.
 */
package telvezo.streaming;

import java.io.IOException;

public class AudioInputStream extends SenderStream {
    private AudioFormat format;
    private byte[] header;

    AudioInputStream(VcpConnection vcpConn, AudioFormat format, int queueSize, int maxFrameSize) {
        super(vcpConn, queueSize, maxFrameSize, 30);

        this.format = format;
        // One header array is reused for every frame; bytes 6 to 15 are never set and stay zero.
        header = new byte[16];
    }

    /**
     * Gain grows with this stream's own queue depth, for example 3 queued frames give 60.
     */
    private byte computeInputGain() {
        int queueSize = getQueueSize();

        // 0 - 5 : silence to 100%
        // above 5 : full
        return queueSize <= 5 ? (byte) (queueSize * 20) : 100;
    }

    /**
     * Uses the connection's audio output queue, or 0 when there is no audio output.
     */
    private byte computeOutputGain() {
        int queueSize = getConnection().getAudioQueueSize();

        // 0 - 5 : silence to 100
        // above 5 : full
        return queueSize <= 5 ? (byte) (queueSize * 20) : 100;
    }

    @Override
    byte[] encodeFrame(Frame frame) {
        int length;

        length = frame.getLength();

        // Length goes in little-endian order, for example 320 gives 0x40, 0x01, 0, 0.
        header[0] = (byte) (length & 0x000000FF);
        header[1] = (byte) ((length >> 8) & 0x000000FF);
        header[2] = (byte) ((length >> 16) & 0x000000FF);
        header[3] = (byte) ((length >> 24) & 0x000000FF);
        header[4] = computeInputGain();
        header[5] = computeOutputGain();

        return header;
    }

    public AudioFormat getFormat() {
        return format;
    }

    @Override
    void negotiate() throws IOException, InterruptedException {
        String response;

        // For example, mono 2-byte 8 kHz sends "AIN PCM 1 16 8000".
        sendCommand("AIN PCM " + format.getChannels() + " " + format.getSampleBytes() * 8 + " "
                + format.getSampleRate());

        response = readResponse();
        if (!response.equals("OK")) {
            throw new IOException(response);
        }
    }
}
