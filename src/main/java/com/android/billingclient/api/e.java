/*
 * Single-method callback that delivers a BillingResult for the alternative-billing-only
 * information dialog.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

@zzc
public interface e {

  void onAlternativeBillingOnlyInformationDialogResponse(@NonNull BillingResult billingResult);
}
