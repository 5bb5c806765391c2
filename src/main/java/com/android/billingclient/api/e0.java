package com.android.billingclient.api;

import androidx.annotation.NonNull;

@zzv
public interface e0 {
  /**
   * Receives the details of the user's choice of alternative billing.
   */
  @zzc
  void userSelectedAlternativeBilling(@NonNull UserChoiceDetails userChoiceDetails);
}
