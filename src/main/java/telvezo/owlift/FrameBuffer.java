/*
 * Holds a width by height grid of two-byte little-endian samples. A sample is read as a double:
 * the raw value divided by a scale, times a gamma factor. The factor is cached in gamma, either by
 * setGamma or lazily on first read. The scale starts at 100 and can come from a CameraDevice
 * through setInfo.
 */
package telvezo.owlift;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FrameBuffer {
  private int width;
  private int height;
  private byte[] pixels = null;
  private double gamma = -1;
  private static double defaultGamma = 1;
  private CameraDevice info = null;
  private int scale = 100;

  public FrameBuffer(int width, int height) {
    this.width = width;
    this.height = height;
    pixels = new byte[width * height * 2];
  }

  public static double normalizeGamma(double value) {
    if (value <= 0 || value > 1) {
      value = defaultGamma;
    }
    return computeGammaCorrection(value);
  }

  private static double computeGammaCorrection(final double gamma) {
      // The factor is 1 divided by the fourth root of gamma, rounded half up to three places: 1
      // gives 1.0, and 0.5 gives 1 / 0.8409 = 1.189.
      return new BigDecimal(1.0).divide(new BigDecimal(Double.toString(Math.pow(gamma, 0.25))), 3, RoundingMode.HALF_UP)
              .doubleValue();
  }

  private double readSample(int width, int height, byte[] pixels, int pX, int pY, double pGamma) {
      if (pixels == null) {
          return 0;
      }
      // Each sample takes two bytes in row-major order: with width 4, sample (2, 1) starts at 1 *
      // 8 + 2 * 2 = 12.
      int offset = (pY * (width * 2)) + (pX * 2);
      if (offset > width * height * 2 || offset < 0 || pixels.length < offset + 2) {
          return 0;
      }
      if (pGamma <= 0) {
          if (gamma == -1) {
              gamma = computeGammaCorrection(defaultGamma);
          }
          pGamma = gamma;
      }
      // The low byte comes first, and the 0xff00 mask drops the sign bits, so bytes 0x34, 0x92
      // give 0x9234 rather than a negative value.
      int raw = (pixels[offset] & 0xff) | ((pixels[offset + 1] << 8) & 0xff00);
      int divisor = scale;
      // A zero scale is refreshed from the device and cached; if that is also zero, 100 is used
      // for this read only.
      if (divisor == 0) {
        if (info != null) {
          divisor = info.getScale();
          scale = divisor;
        }
        if (scale == 0) {
          divisor = 100;
        }
      }
      // The fraction is kept: 250 / 100 gives 2.5 before the gamma multiply.
      return (double) raw / divisor * pGamma;
  }

  public double getSample(int pX, int pY) {
    if (pX < width && pY < height && pX >= 0 && pY >= 0 && pixels != null) {
      return readSample(width, height, pixels, pX, pY, gamma);
    }
    return 0;
  }

  public double getSampleWithGamma(int pX, int pY, double pGamma) {
    if (pX < width && pY < height && pX >= 0 && pY >= 0 && pixels != null) {
      return readSample(width, height, pixels, pX, pY, pGamma);
    }
    return 0;
  }

  byte[] getPixels() {
    return pixels;
  }

  public void setGamma(double value) {
    if (value <= 0 || value > 1) {
      value = defaultGamma;
    }
    gamma = computeGammaCorrection(value);
  }

  public void setInfo(CameraDevice info) {
    this.info = info;
    if (info != null) {
      this.scale = info.getScale();
    }
  }
}
