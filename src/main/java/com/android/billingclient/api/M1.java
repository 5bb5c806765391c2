package com.android.billingclient.api;

import androidx.annotation.Nullable;
import com.google.android.gms.internal.play_billing.Q;
import com.google.android.gms.internal.play_billing.d0;
import com.google.android.gms.internal.play_billing.f4;
import com.google.android.gms.internal.play_billing.h4;
import com.google.android.gms.internal.play_billing.j4;
import com.google.android.gms.internal.play_billing.l4;
import com.google.android.gms.internal.play_billing.m4;
import com.google.android.gms.internal.play_billing.o4;
import com.google.android.gms.internal.play_billing.q4;
import com.google.android.gms.internal.play_billing.v4;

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
          Q.c(exception.getMessage());
      int limitField = d0.a_4;
      // Caps the text at 40 characters; a 55-character "IllegalStateException:..." string comes
      // back as its first 40.
      if (info.length() > 40) {
        return info.substring(0, 40);
      } else {
        return info;
      }
    } catch (Throwable e) {
      d0.o("BillingLogger", "Unable to get truncated exception info", e);
      return null;
    }
  }

  /**
   * Builds a logging payload from the given result and optional details.
   *
   * @return the payload, or null if it could not be created.
   */
  @Nullable
  public static h4 b(@Nullable o4 purchaseInfo, int responseCode,
                     w result,
                     @Nullable String debugInfo, v4 action) {
    try {
      m4 details = q4.F();
      details.u(result.c());
      details.q(result.a());
      // A zero value from result.b() is left out of the payload rather than written.
      if (result.b() != 0) {
        details.s(result.b());
      }
      if (purchaseInfo != null) {
        details.t(purchaseInfo);
      }
      if (debugInfo != null) {
        details.p(debugInfo);
      }
      f4 builder = h4.H();
      builder.q(details);
      builder.u(responseCode);
      // The unspecified action is never set, so the field stays at its default.
      if (!action.equals(v4.BROADCAST_ACTION_UNSPECIFIED)) {
        builder.p(action);
      }
      return (h4) builder.h();
    } catch (Throwable e) {
      d0.o("BillingLogger", "Unable to create logging payload", e);
      return null;
    }
  }

  /**
   * Builds a status logging payload.
   *
   * @return the payload, or null if it could not be created.
   */
  @Nullable
  public static l4 c(int responseCode, v4 action) {
    try {
      j4 status = l4.F();
      status.t(responseCode);
      if (!action.equals(v4.BROADCAST_ACTION_UNSPECIFIED)) {
        status.p(action);
      }
      return (l4) status.h();
    } catch (Exception e) {
      d0.o("BillingLogger", "Unable to create logging payload", e);
      return null;
    }
  }
}
