/*
 * Callback interface receiving the BillingResult of an acknowledge-purchase request.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface c {

  void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
