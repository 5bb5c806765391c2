/*
 * Receives each incoming frame; open is called at start and close when writing ends.
 */
package telvezo.streaming;

import java.io.IOException;

public interface FrameSink {
    public void close();
    public void open() throws IOException;
    public void writeFrame(byte[] buffer, int length, long timeStamp, byte[] extra);
}
