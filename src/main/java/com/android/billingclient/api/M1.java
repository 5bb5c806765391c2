package com.android.billingclient.api;

import androidx.annotation.Nullable;
import com.google.android.gms.internal.play_billing.zzbo;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzjj;
import com.google.android.gms.internal.play_billing.zzjl;
import com.google.android.gms.internal.play_billing.zzjn;
import com.google.android.gms.internal.play_billing.zzjp;
import com.google.android.gms.internal.play_billing.zzjq;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.android.gms.internal.play_billing.zzju;
import com.google.android.gms.internal.play_billing.zzjz;

/**
 * Creates the payloads used for billing logging.
 */
public final class M1 {
  public static final int a;

  static {
    a = 0;
    // Reading N1.a makes sure N1 is initialized.
    int ignored = N1.a;
  }

  /**
   * Returns the exception's class name and message, truncated to 40 characters, or null if the
   * exception is null or the information could not be built.
   */
  @Nullable
  public static String a(@Nullable Exception exception) {
    if (exception == null) {
      return null;
    }
    try {
      String info = exception.getClass().getSimpleName() + ":" +
          zzbo.zzc(exception.getMessage());
      int limitField = zzc.zza;
      // Caps the text at 40 characters; a 55-character "IllegalStateException:..." string comes
      // back as its first 40.
      if (info.length() > 40) {
        return info.substring(0, 40);
      } else {
        return info;
      }
    } catch (Throwable e) {
      zzc.zzo("BillingLogger", "Unable to get truncated exception info", e);
      return null;
    }
  }

  /**
   * Builds a logging payload from the given result and optional details.
   *
   * @return the payload, or null if it could not be created.
   */
  @Nullable
  public static zzjl b(@Nullable zzjs purchaseInfo, int responseCode,
                     BillingResult result,
                     @Nullable String debugInfo, zzjz action) {
    try {
      zzjq details = zzju.zza();
      details.zzp(result.getResponseCode());
      details.zzb(result.getDebugMessage());
      // A zero sub-response code is left out of the payload rather than written.
      if (result.getOnPurchasesUpdatedSubResponseCode() != 0) {
        details.zzd(result.getOnPurchasesUpdatedSubResponseCode());
      }
      if (purchaseInfo != null) {
        details.zze(purchaseInfo);
      }
      if (debugInfo != null) {
        details.zza(debugInfo);
      }
      zzjj builder = zzjl.zza();
      builder.zzb(details);
      builder.zzp(responseCode);
      // The unspecified action is never set, so the field stays at its default.
      if (!action.equals(zzjz.zza)) {
        builder.zza(action);
      }
      return (zzjl) builder.zzi();
    } catch (Throwable e) {
      zzc.zzo("BillingLogger", "Unable to create logging payload", e);
      return null;
    }
  }

  /**
   * Builds a status logging payload.
   *
   * @return the payload, or null if it could not be created.
   */
  @Nullable
  public static zzjp c(int responseCode, zzjz action) {
    try {
      zzjn status = zzjp.zza();
      status.zze(responseCode);
      if (!action.equals(zzjz.zza)) {
        status.zza(action);
      }
      return (zzjp) status.zzi();
    } catch (Exception e) {
      zzc.zzo("BillingLogger", "Unable to create logging payload", e);
      return null;
    }
  }
}
