/*
 * Converts chunks of 2-byte PCM audio into 8 kHz mono 2-byte PCM by keeping some 2-byte samples
 * and dropping the rest. The constructor checks both formats and picks a strategy from the source
 * sample rate. The public convert hands each chunk to that strategy. Every call writes from index
 * 0 of one shared output array and returns the byte count, so the caller must read getOutput
 * before the next call overwrites it.
 */
package telvezo.streaming;

public class AudioConverter {
    private interface Converter {
        public int convert(byte[] input, int len);
    }

    private class CopyConverter implements Converter {
        @Override
        public int convert(byte[] input, int len) {
            int src = 0, dst = 0;

            // Equal channel counts at 8 kHz need no change, so the bytes are copied as they are.
            if (sourceChannels == destChannels) {
                System.arraycopy(input, 0, output, 0, len);
                return len;
            }

            // Rounds down to whole 4-byte stereo frames; each pass keeps the first channel's
            // 2-byte sample and skips the second.
            len = len >> 2 << 2;
            while (src < len) {
                output[dst++] = input[src++];
                output[dst++] = input[src++];

                src += 2;
            }
            // Output is half the input, for example 322 bytes round to 320 and give 160.
            return len >> 1;
        }
    }

    private class DownsampleConverter implements Converter {
        @Override
        public int convert(byte[] input, int len) {
            int src = 0, dst = 0;

            // For mono at 16 kHz, every second 2-byte sample is kept, which halves the rate.
            if (sourceChannels == destChannels) {
                len = len >> 2 << 2;
                while (src < len) {
                    output[dst++] = input[src++];
                    output[dst++] = input[src++];

                    src += 2;
                }
                return len >> 1;
            }

            // Rounds down to 8 bytes, which is two stereo frames; only the first channel of the
            // first frame is kept.
            len = len >> 3 << 3;
            while (src < len) {
                output[dst++] = input[src++];
                output[dst++] = input[src++];

                src += 6;
            }
            // Output is a quarter of the input, for example 640 bytes give 160.
            return len >> 2;
        }
    }

    private Converter converter;
    private int sourceChannels;
    private int destChannels;
    private int outputSize;
    private int destFrameBytes;
    byte[] output;

    /**
     * Throws IllegalArgumentException unless the destination is 8000 Hz, mono and 2-byte, the
     * source has the same sample bytes, and the source rate is 8000 or 16000.
     */
    public AudioConverter(AudioFormat source, int durationMs, AudioFormat dest) {
        if (dest.getSampleRate() != 8000) {
            throw new IllegalArgumentException("Unsupported destination audio frequency");
        }
        if (dest.getChannels() != 1) {
            throw new IllegalArgumentException("Unsupported destination audio channels");
        }
        if (dest.getSampleBytes() != 2) {
            throw new IllegalArgumentException("Unsupported destination audio sub-sampling");
        }
        if (source.getSampleBytes() != dest.getSampleBytes()) {
            throw new IllegalArgumentException("Number of channel is different between source and destination");
        }

        switch (source.getSampleRate()) {
        case 8000:
            converter = new CopyConverter();
            break;

        case 16000:
            converter = new DownsampleConverter();
            break;

        default:
            throw new IllegalArgumentException("Unsupported source audio frequency");
        }

        sourceChannels = source.getChannels();
        destChannels = dest.getChannels();
        destFrameBytes = destChannels * dest.getSampleBytes();

        // Sized as destination bytes per second times duration. Example: 20 ms gives 8000*2*20/1000 = 320.
        outputSize = dest.getSampleRate() * destFrameBytes * durationMs / 1000;

        output = new byte[outputSize];
    }

    public byte[] getOutput() {
        return output;
    }

    public int getOutputSize() {
        return outputSize;
    }

    /**
     * Returns the number of bytes written to output, starting at index 0.
     */
    public int convert(byte[] input, int len) {
        return converter.convert(input, len);
    }
}
