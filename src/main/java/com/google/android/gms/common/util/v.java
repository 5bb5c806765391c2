package com.google.android.gms.common.util;

import androidx.annotation.NonNull;

/** Encapsulates a predicate check on an object, similar to {@link java.util.function.Predicate}. */
@com.google.android.gms.common.annotation.KeepForSdk
public interface v<T> {
  /**
   * Returns whether the given object passes the check.
   */
  @com.google.android.gms.common.annotation.KeepForSdk
  boolean apply(@NonNull T object);
}
