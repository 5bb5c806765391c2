package telvezo.streaming;

/**
 * One pooled buffer of a Pipeline: the payload, its length in bytes, a time stamp and the extra
 * data a receiver read with it.
 */
class Frame {
    byte[] buffer;
    /**
     * Count of valid bytes at the start of buffer; the rest is left over from earlier use.
     */
    int length;
    long timestamp;
    byte[] extra;

    Frame(int size) {
        buffer = new byte[size];
    }

    byte[] getBuffer() {
        return buffer;
    }

    int getLength() {
        return length;
    }
}
