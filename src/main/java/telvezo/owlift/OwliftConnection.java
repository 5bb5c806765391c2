/*
 * Wraps an AudioRecorder so callers see OwliftException instead of UsbException. startStream
 * stores the caller's listener and registers an inner callback that wraps each recorder buffer in
 * a Frame and forwards it. An OwliftException thrown back by the listener is turned into a
 * UsbException carrying the same error code. close releases the recorder, and getUsbConnection
 * lets OwliftDevice share it.
 */
package telvezo.owlift;

import telvezo.usb.AudioRecorder;
import telvezo.usb.UsbException;

public class OwliftConnection {

  private AudioRecorder connection;

  private Listener listener;

  public OwliftConnection() throws OwliftException {
    try {
      connection = new AudioRecorder();
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  public void close() {
    connection.release();
  }

  public int getChannelCount() {
    return connection.getChannelCount();
  }

  public int getAudioFormat() {
    return connection.getAudioFormat();
  }

  public int getSampleRate() {
    return connection.getSampleRate();
  }

  AudioRecorder getUsbConnection() {
    return connection;
  }

  public boolean isDownlink() {
    return connection.isDownlink();
  }

  public int getBytesPerSample() {
    return connection.getBytesPerSample();
  }

  public boolean isAecEnabled() {
    return connection.isAecEnabled();
  }

  public void setAecEnabled(boolean enabled) {
    connection.setAecEnabled(enabled);
  }

  public void setDownlink(boolean enabled) {
    connection.setDownlink(enabled);
  }

  public void startStream(final int sampleRate, final int channelConfig, final int audioFormat, Listener listener) throws OwliftException {
    try {
      // The listener is set before recording starts because the callback reads this field on every
      // event; a later startStream call also changes the listener that earlier callbacks reach.
      this.listener = listener;
      connection.startRecording(sampleRate, channelConfig, audioFormat, new InternalCallback());
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  private class InternalCallback implements AudioRecorder.RecordListener {
    @Override
    public void onError(Throwable error) {
      listener.onError(error);
    }

    @Override
    public void onData(AudioRecorder.AudioBuffer buffer) throws UsbException {
      // Frame keeps a reference to the recorder's buffer, so data and length are read from that
      // buffer when asked.
      Frame wrapper = new Frame(buffer);
      try {
        listener.onFrame(wrapper);
      } catch (OwliftException exception) {
        throw new UsbException(exception.getUsbError());
      }
    }
  }
  
  public static final class Frame {
    private AudioRecorder.AudioBuffer frame;

    private Frame(AudioRecorder.AudioBuffer frame) {
      this.frame = frame;
    }
    
    public byte[] getData() {
      return frame.getData();
    }
    
    public int getSize() {
      return frame.getLength();
    }
  }

  public interface Listener {
    public void onError(Throwable cause);
    public void onFrame(Frame frame) throws OwliftException;
  }
}
