package com.android.billingclient.api;

import androidx.annotation.NonNull;

@i1
public interface e {

  /**
   * Receives a non-null billing result when the operation completes.
   */
  void a(@NonNull w billingResult);
}
