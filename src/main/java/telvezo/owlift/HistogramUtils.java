/*
 * Static native helpers: one returns an int array sized and filled natively for a decode type, and
 * the other hands two image buffers, their sizes and a channel count of 3 to native code.
 */
package telvezo.owlift;

import telvezo.owlift.OwliftUtils.DecodeType;

public class HistogramUtils {
    private static int channelCount = 3;

    public static int[] createHistogram(DecodeType type) {
        int[] hist = new int[OwliftUsbJNI.getArrayLength(type.getCode())];
        OwliftUsbJNI.fillArray(type.getCode(), hist);
        return hist;
    }

    public static int transform(int inW, int inH, int outW, int outH, byte[] inImg, byte[] outImg) {
        return OwliftUsbJNI.processImage(inW, inH, outW, outH, channelCount, inImg, inImg.length, outImg, outImg.length);
    }
}
