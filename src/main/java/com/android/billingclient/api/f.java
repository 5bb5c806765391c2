/*
 * Parses a JSON string once, at construction, and exposes its externalTransactionToken value.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

@zzc
@com.google.android.gms.common.annotation.KeepForSdk
public final class f {
  private final String a;

  f(String serializedStringObject) throws JSONException {
    JSONObject object = new JSONObject(serializedStringObject);
    // Malformed JSON throws JSONException, but a missing key does not, because optString returns
    // its default.
    this.a = object.optString("externalTransactionToken");
  }

  @NonNull
  public String getExternalTransactionToken() {
    return a;
  }
}
