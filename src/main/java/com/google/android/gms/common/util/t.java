package com.google.android.gms.common.util;

/**
 * Holds no members; it only cannot be instantiated.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class t {
  // Private constructor so that the class cannot be instantiated.
  private t() {}
}
