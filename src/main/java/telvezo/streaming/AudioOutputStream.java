/*
 * Receives incoming PCM audio. negotiate sends AOUT and parses a reply of the form "OK PCM
 * channels bits rate". It checks each value and then stores the format for the getters. readFrame
 * reads a 16-byte header and reports the payload length from its first four bytes. ReceiverStream
 * then reads that payload.
 */
package telvezo.streaming;

import java.io.IOException;

public class AudioOutputStream extends ReceiverStream {
    private int channels;
    private int sampleRate;
    private int sampleBytes;
    /**
     * One 16-byte header buffer is reused for every frame.
     */
    private byte[] buffer = new byte[16];

    AudioOutputStream(VcpConnection vcpConn, int queueSize, int maxFrameSize, FrameSink writer) {
        super(vcpConn, queueSize, maxFrameSize, writer);
    }

    @Override
    byte[] readFrame(int[] frameSize, long[] timeStamp) throws IOException {
        readFully(buffer, buffer.length);
        // Builds the length from little-endian bytes, for example 0x40, 0x01, 0, 0 gives 320.
        frameSize[0] = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8)
                | ((buffer[2] & 0xff) << 16) | ((buffer[3] & 0xff) << 24);
        // No extra data is returned and the timestamp holder is left as it is.
        return null;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSampleBytes() {
        return sampleBytes;
    }

    @Override
    void negotiate() throws IOException, InterruptedException {
        String response, token;
        Tokenizer tokenizer;
        int channels;
        int bitCount;
        int sampleRate;

        sendCommand("AOUT");

        response = readResponse();
        tokenizer = new Tokenizer(response);
        token = tokenizer.next();
        // If the first token is missing or is not OK, the whole reply becomes the exception
        // message.
        if (token == null || !token.equals("OK")) {
            throw new IOException(response);
        }
        if (!tokenizer.next().equals("PCM")) {
            throw new IOException("ENCODINGTYPE");
        }

        token = tokenizer.next();
        if (token == null) {
            throw new IOException("CHANNELS");
        }
        // A token that is not a number throws NumberFormatException, not IOException.
        channels = Integer.parseInt(token);
        switch (channels) {
        case 1:
        case 2:
            break;

        default:
            throw new IOException("CHANNELS");
        }

        token = tokenizer.next();
        if (token == null) {
            throw new IOException("BITCOUNT");
        }
        bitCount = Integer.parseInt(token);
        switch (bitCount) {
        case 8:
        case 16:
            break;

        default:
            throw new IOException("BITCOUNT");
        }

        token = tokenizer.next();
        if (token == null) {
            throw new IOException("FREQ");
        }
        sampleRate = Integer.parseInt(token);
        // The rate range is inclusive, so 8000 and 96000 are both accepted.
        if (sampleRate < 8000 || sampleRate > 96000) {
            throw new IOException("FREQ");
        }

        // Fields are set only after every check passes, so a failed negotiation keeps the old
        // values.
        this.channels = channels;
        // Bits become bytes, for example 16 gives 2.
        this.sampleBytes = bitCount / 8;
        this.sampleRate = sampleRate;
    }
}
