package com.google.android.gms.common.wrappers;

import android.content.AttributionSource;

import androidx.annotation.Q;

/**
 * Holds an optional {@link AttributionSource}.
 */
@com.google.android.gms.common.annotation.a
public final class a {
  /**
   * May be null; no check is made either way.
   */
  @Q private final AttributionSource a;

  @com.google.android.gms.common.annotation.a
  public a(@Q AttributionSource attributionSource) {
    this.a = attributionSource;
  }

  @Q
  @com.google.android.gms.common.annotation.a
  public AttributionSource a() {
    return this.a;
  }
}
