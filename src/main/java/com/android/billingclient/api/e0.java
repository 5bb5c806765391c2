package com.android.billingclient.api;

import androidx.annotation.NonNull;

@zzv
public interface e0 {
  /**
   * Receives a non-null external link result.
   */
  @zzc
  void a(@NonNull UserChoiceDetails externalLinkResult);
}
