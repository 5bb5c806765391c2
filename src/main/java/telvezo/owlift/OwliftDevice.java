package telvezo.owlift;

import telvezo.usb.UsbException;
import telvezo.usb.UsbRecorder;

public class OwliftDevice {

  private UsbRecorder device;

  /**
   * A null channel throws IllegalArgumentException; a null connection is passed on as null.
   */
  public OwliftDevice(VideoChannel mgr, OwliftConnection connection) throws OwliftException {
    if (mgr == null) {
      throw new IllegalArgumentException();
    }
    try {
      // Every UsbException from the recorder is rewrapped as OwliftException, here and in the
      // setters below.
      device = new UsbRecorder(mgr.getStream(), connection == null ? null : connection.getUsbConnection());
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  public OwliftDevice(VideoChannel mgr) throws OwliftException {
    this(mgr, null);
  }

  public boolean isOpen() {
    return device.isRecording();
  }

  public void setName(String path) throws OwliftException {
    try {
      device.setOutputPath(path);
    } catch (UsbException exception) {
      throw new OwliftException(exception);
    }
  }

  public void setFormat(int bitrate) throws OwliftException {
      try {
          device.setBitrate(bitrate);
      } catch (UsbException exception) {
          throw new OwliftException(exception);
      }
  }

  public void setSize(int frameRate) throws OwliftException {
      try {
          device.setFrameRate(frameRate);
      } catch (UsbException exception) {
          throw new OwliftException(exception);
      }
  }

  public void setStreaming(boolean enabled) throws OwliftException {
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
   * Not wrapped: stop() throws no checked exception.
   */
  public void stop() {
    device.stop();
    }
}
