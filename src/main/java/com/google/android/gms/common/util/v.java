package com.google.android.gms.common.util;

import androidx.annotation.O;

/** Encapsulates a predicate check on an object, similar to {@link java.util.function.Predicate}. */
@com.google.android.gms.common.annotation.a
public interface v<T> {
  /**
   * Returns whether the given object passes the check.
   */
  @com.google.android.gms.common.annotation.a
  boolean apply(@O T object);
}
