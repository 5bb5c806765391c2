/*
 * Declares the operations a host object offers to the USB camera code: posting handler messages,
 * toasts and dialogs, writing data, sizing the preview, switching the stream, connection, frame
 * and error notifications, and Android context access.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Message;

import telvezo.usb.UsbException;
import telvezo.usb.UvcStreamer;

public interface CameraCallbacks {
  void sendMessage(Message message);

  void showMessage(String message, int duration);

  void dismissDialog();

  void writeData(byte[] data);

  void setPreviewRect(int x, int y, int width, int height);

  void setStreamEnabled(boolean enabled) throws UsbException;

  void startStreaming();

  void stopStreaming();

  void onConnected();

  void onDeviceEvent(UvcStreamer.FrameBuffer frameBuffer, int status);

  void onError(Throwable error);

  Context getContext();

  ContextWrapper getContextWrapper();

  boolean isFinishing();
}
