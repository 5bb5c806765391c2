/*
 * Single-method callback that delivers a BillingResult for alternative-billing-only availability.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

@zzc
public interface d {

  void onAlternativeBillingOnlyAvailabilityResponse(@NonNull BillingResult billingResult);
}
