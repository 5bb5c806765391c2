package com.android.billingclient.api;

import androidx.annotation.NonNull;

@Y2
public interface e0 {
  /**
   * Receives a non-null external link result.
   */
  @i1
  void a(@NonNull f0 externalLinkResult);
}
