package telvezo.streaming;

import java.io.IOException;

public class VideoInputStream extends SenderStream {
    private VideoSource source;
    private byte[] header;

    VideoInputStream(VcpConnection vcpConn, VideoSource source, int queueSize, int maxFrameSize) {
        // Sender polls every 10 ms when its queue is empty.
        super(vcpConn, queueSize, maxFrameSize, 10);

        this.source = source;
        // Reused for every frame: bytes 4-7 stay zero, and each encodeFrame call overwrites the
        // array the last one returned.
        header = new byte[16];
    }

    /**
     * 16-byte header: frame length in bytes 0-3 and the enqueue time in ms in bytes 8-15, both
     * little-endian.
     */
    @Override
    byte[] encodeFrame(Frame frame) {
        int length = frame.getLength();

        for (int i = 0; i < 4; i++) {
            // Lowest byte first: length 0x00012345 gives 45 23 01 00.
            header[i] = (byte) ((length >> (8 * i)) & 0xFF);
        }
        for (int i = 0; i < 8; i++) {
            // Same order for the 64-bit time stamp, filling bytes 8-15.
            header[8 + i] = (byte) ((frame.timestamp >> (8 * i)) & 0xFF);
        }
        return header;
    }

    public VideoSource getSource() {
        return source;
    }

    @Override
    void negotiate() throws IOException, InterruptedException {
        String response;

        // e.g. "VIN H264 640 480"
        sendCommand("VIN " + source.getEncoding() + " " + source.getWidth() + " " + source.getHeight());

        response = readResponse();
        if (!response.equals("OK")) {
            throw new IOException(response);
        }
    }
}
