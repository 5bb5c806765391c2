/*
 * Holds a PCM audio format: channel count, bytes per sample and sample rate in Hz, all fixed when
 * it is built.
 */
package telvezo.streaming;

public class AudioFormat {
    private int channels;
    private int sampleBytes;
    private int sampleRate;

    public AudioFormat(int channels, int sampleBytes, int sampleRate) {
        this.channels = channels;
        this.sampleBytes = sampleBytes;
        this.sampleRate = sampleRate;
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
    public String toString() {
        // Shows bits rather than bytes, for example (2, 2, 16000) gives "2ch/16bit/16000Hz".
        return channels + "ch/" + sampleBytes * 8 + "bit/" + sampleRate + "Hz";
    }
}
