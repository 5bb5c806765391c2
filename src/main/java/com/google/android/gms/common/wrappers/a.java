/*
 * Wraps one AttributionSource, which may be null. The constructor sets the final field and the
 * getter hands back that same reference unchanged.
 */
package com.google.android.gms.common.wrappers;

import android.content.AttributionSource;

import androidx.annotation.Nullable;

/**
 * Holds an optional {@link AttributionSource}.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public final class a {
  @Nullable private final AttributionSource attributionSource;

  @com.google.android.gms.common.annotation.KeepForSdk
  public a(@Nullable AttributionSource attributionSource) {
    this.attributionSource = attributionSource;
  }

  @Nullable
  @com.google.android.gms.common.annotation.KeepForSdk
  public AttributionSource getAttributionSource() {
    return this.attributionSource;
  }
}
