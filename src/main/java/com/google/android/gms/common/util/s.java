package com.google.android.gms.common.util;

import androidx.annotation.NonNull;

/**
 * Utils to compute the hash of an array of bytes using the Murmur3_32 algorithm.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class s {
  private s() {}

  /**
   * Computes the Murmur3 32bit hash of a given array of bytes, with an offset and length
   * to consider only a subset of the array.
   */
  @com.google.android.gms.common.annotation.KeepForSdk
  public static int murmurhash3_x86_32(@NonNull byte[] data,
      final int offset, final int length, final int seed) {
    // Constants are defined by MurmurHash3 algortithm.
    final int mixConstant1 = 0xcc9e2d51;
    final int mixConstant2 = 0x1b873593;

    int hash = seed;

    // Length is masked to a multiple of four, so a length of 7 gives three whole blocks' worth
    // less one: 4 bytes here, 3 left for the tail.
    final int roundedEnd = offset + (length & 0xfffffffc);  // round down to 4 byte boundary
    for (int i = offset; i < roundedEnd; i += 4) {
      int block = (data[ i ] & 0xff)
          | ((data[ i + 1 ] & 0xff) << 8)
          | ((data[ i + 2 ] & 0xff) << 16)
          | (data[ i + 3 ] << 24);

      block *= mixConstant1;
      block = (block << 15) | (block >>> 17);
      block *= mixConstant2;

      hash ^= block;
      hash = (hash << 13) | (hash >>> 19);
      hash = hash * 5 + 0xe6546b64;
    }

    int block = 0;
    // Cases fall through on purpose so a tail of 3 bytes also takes the 2-byte and 1-byte steps.
    switch (length & 0x03) {
      case 3:
        block = (data[ roundedEnd + 2 ] & 0xff) << 16;
        // fall through
      case 2:
        block |= (data[ roundedEnd + 1 ] & 0xff) << 8;
        // fall through
      case 1:
        block |= (data[ roundedEnd ] & 0xff);
        block *= mixConstant1;
        block = (block << 15) | (block >>> 17);
        block *= mixConstant2;
        hash ^= block;
    }

    // Mixing in the length makes inputs that differ only by trailing zero bytes hash differently.
    hash ^= length;

    // Final avalanche; every step here is needed for output bits to depend on all input bits.
    hash ^= hash >>> 16;
    hash *= 0x85ebca6b;
    hash ^= hash >>> 13;
    hash *= 0xc2b2ae35;
    hash ^= hash >>> 16;

    return hash;
  }
}
