/*
 * Receives video over the stream's socket. negotiate() asks the server for the stream's format and
 * stores it, and readFrame() decodes the fixed header that comes before each frame's payload. The
 * encoding, width and height getters hold values only once a negotiation has succeeded.
 */
package telvezo.streaming;

import java.io.IOException;

public class VideoOutputStream extends ReceiverStream {
    private String encoding;
    private int width;
    private int height;
    /**
     * Header scratch buffer, reused for every frame read.
     */
    private byte[] buffer = new byte[16];

    VideoOutputStream(VcpConnection vcpConn, int queueSize, int maxFrameSize, VideoSink sink) {
        super(vcpConn, queueSize, maxFrameSize, sink);
    }

    /**
     * Reads the 16-byte header: frame length in bytes 0-3 and the sender's time stamp in ms in
     * bytes 8-15, both little-endian; no extra data is returned.
     */
    @Override
    byte[] readFrame(int[] frameSize, long[] timeStamp) throws IOException {
        long time = 0;

        // Length is decoded little-endian, so bytes 10 27 00 00 hex give 0x2710 = 10000; bytes 4
        // to 7 are read but not used.
        readFully(buffer, buffer.length);
        frameSize[0] = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8)
                | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24);
        // Walking from byte 15 down to byte 8 puts byte 8 in the lowest position, so the stamp is
        // little-endian like the length.
        for (int i = 7; i >= 0; i--) {
            time = (time << 8) | (buffer[8 + i] & 0xff);
        }
        timeStamp[0] = time;
        return null;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Sends "VOUT"; the reply is "OK encoding width height", e.g. "OK H264 640 480".
     */
    @Override
    void negotiate() throws IOException, InterruptedException {
        String response, token;
        Tokenizer tokenizer;
        String encoding;
        int width;
        int height;

        sendCommand("VOUT");

        response = readResponse();
        tokenizer = new Tokenizer(response);
        token = tokenizer.next();
        if (token == null || !token.equals("OK")) {
            throw new IOException(response);
        }

        encoding = tokenizer.next();
        if (encoding == null) {
            throw new IOException("ENCODINGTYPE");
        }

        token = tokenizer.next();
        if (token == null || (width = Integer.parseInt(token)) <= 0) {
            throw new IOException("WIDTH");
        }

        token = tokenizer.next();
        if (token == null || (height = Integer.parseInt(token)) <= 0) {
            throw new IOException("HEIGHT");
        }

        // The fields are set only after every check has passed, so a bad reply leaves the earlier
        // values in place.
        this.encoding = encoding;
        this.width = width;
        this.height = height;
    }
}
