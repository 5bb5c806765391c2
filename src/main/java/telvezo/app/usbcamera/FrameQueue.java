/*
 * Buffers camera frames as private copies, each with its length and timestamp, in a bounded FIFO;
 * producers call offerFrame and consumers call poll, which returns null when nothing is queued.
 */
package telvezo.app.usbcamera;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class FrameQueue {
  public static class Frame {
    private final byte[] data;
    private final int length;
    private final long timestamp;

    public byte[] getData() {
      return this.data;
    }

    public int getLength() {
      return this.length;
    }

    public long getTimestamp() {
      return this.timestamp;
    }

    private Frame(byte[] data, int length, long timestamp) {
      this.data = data;
      this.length = length;
      this.timestamp = timestamp;
    }
  }

  private final ArrayBlockingQueue<Frame> frames = new ArrayBlockingQueue<>(400);

  public FrameQueue() throws IOException {
  }

  public Frame poll() {
    return this.frames.poll();
  }

  /**
   * Copies the first length bytes so the caller may reuse its buffer; once 400 frames are queued,
   * add throws and this frame is dropped.
   */
  public void offerFrame(byte[] data, int length, long timestamp) {
    byte[] buf = new byte[length];
    System.arraycopy(data, 0, buf, 0, length);
    try {
      this.frames.add(new Frame(buf, length, timestamp));
    } catch (Exception e) {
    }
  }
}
