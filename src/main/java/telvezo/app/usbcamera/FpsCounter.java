package telvezo.app.usbcamera;

import java.util.Locale;

/**
 * FPS counter
 */
public class FpsCounter {
  // Number of frames that must be picked up per sample
  private static final int FRAMES_PER_SAMPLE = 15;
  // Value to be displayed
  private String fpsText = "-.-";
  // Current count
  private int frameCount;
  // Start time
  private long startTime;

  FpsCounter() {
  }

  /**
   * Get FPS value
   */
  public String getFpsText() {
    return fpsText;
  }

  /**
   * Count frames
   */
  public void countFrame() {
    if (startTime == 0) {
      startTime = System.currentTimeMillis();
      return;
    }
    // The first call only sets the start time; a sample covers that frame plus the next 16 calls.
    if (frameCount++ == FRAMES_PER_SAMPLE) {
      long diff = System.currentTimeMillis() - startTime;
      // For example, 16 frames counted over 800 ms gives 20.0.
      float fps = (diff == 0) ? 0.0f : (1000.0f * ((float) frameCount / diff));
      // The Japanese locale fixes the decimal point to a dot.
      fpsText = String.format(Locale.JAPAN, "%3.1f", fps);
      frameCount = 0;
      startTime = System.currentTimeMillis();
    }
  }

  /**
   * Reset count values
   */
  public void reset() {
    frameCount = 0;
    startTime = 0;
  }

}
