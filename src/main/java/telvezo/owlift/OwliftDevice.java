/*
 * Wraps a UsbRecorder built from a VideoChannel's stream and, when one is given, an
 * OwliftConnection's AudioRecorder. Each call forwards to the recorder and rethrows UsbException
 * as OwliftException.
 */
package telvezo.owlift;

import telvezo.usb.UsbException;
import telvezo.usb.UsbRecorder;

public class OwliftDevice {

  private UsbRecorder device;

  public OwliftDevice(VideoChannel channel, OwliftConnection connection) throws OwliftException {
    // This check runs before the recorder is created, so a null channel fails with
    // IllegalArgumentException rather than an OwliftException.
    if (channel == null) {
      throw new IllegalArgumentException();
    }
    try {
      // A null connection passes a null AudioRecorder, which is what the one-argument constructor
      // does.
      device = new UsbRecorder(channel.getStream(), connection == null ? null : connection.getUsbConnection());
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  public OwliftDevice(VideoChannel channel) throws OwliftException {
    this(channel, null);
  }

  public boolean isRecording() {
    return device.isRecording();
  }

  public void setOutputPath(String path) throws OwliftException {
    try {
      device.setOutputPath(path);
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  public void setBitrate(int bitrate) throws OwliftException {
      try {
          device.setBitrate(bitrate);
      } catch (UsbException exception) {
          throw new OwliftException(exception);
      }
  }

  public void setFrameRate(int frameRate) throws OwliftException {
      try {
          device.setFrameRate(frameRate);
      } catch (UsbException exception) {
          throw new OwliftException(exception);
      }
  }

  public void setAudioEnabled(boolean enabled) throws OwliftException {
      try {
          device.setAudioEnabled(enabled);
      } catch (UsbException exception) {
        throw new OwliftException(exception);
      }
  }

  public void start() throws OwliftException{
    try {
      device.start();
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  /**
   * Unlike start, stop declares no exception and forwards straight to the recorder's stop.
   */
  public void stop() {
    device.stop();
    }
}
