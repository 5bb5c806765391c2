package com.android.billingclient.api;

import androidx.annotation.Nullable;
import com.google.android.gms.internal.play_billing.b5;
import com.google.android.gms.internal.play_billing.e5;
import com.google.android.gms.internal.play_billing.h0;
import com.google.android.gms.internal.play_billing.h4;
import com.google.android.gms.internal.play_billing.i5;
import com.google.android.gms.internal.play_billing.l4;
import com.google.android.gms.internal.play_billing.t4;
import com.google.android.gms.internal.play_billing.v4;

/** A package private interface. */
interface N1 {
  /**
   * Initializing this field runs the interface's static setup, which M1 triggers by reading it.
   */
  int a = begin$a();

  static int begin$a() {
    return 0;
  }

  /**
   * Exists to run begin$() once, when the interface is first initialized.
   */
  boolean begin$ = begin$();

  /** Maps the broadcast action strings to their v4 values when the interface is initialized. */
  static boolean begin$() {
    // Arguments alternate action string then v4 value; keep them paired when adding an action.
    h0.c("com.android.vending.billing.PURCHASES_UPDATED",
        v4.PURCHASES_UPDATED_ACTION, "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED",
        v4.LOCAL_PURCHASES_UPDATED_ACTION, "com.android.vending.billing.ALTERNATIVE_BILLING",
        v4.ALTERNATIVE_BILLING_ACTION);
    return true;
  }

  void a(b5 purchaseDetails);

  void b(l4 loadInfo, long elapsedMillis, boolean flag);

  void c(e5 loadEndpointInfo);

  void d(@Nullable l4 loadInfo);

  void e(h4 purchaseInfo, int responseCode, long elapsedMillis);

  void f(@Nullable i5 event);

  void g(@Nullable w result, long elapsedMillis);

  void h(t4 loadFeatureInfo);

  void i(h4 purchaseInfo, int responseCode, long elapsedMillis, boolean flag);

  void j(long elapsedMillis);

  void k(@Nullable h4 purchaseInfo, int responseCode);

  void l(h4 purchaseInfo);

  void m(h4 purchaseInfo, long elapsedMillis, boolean flag);

  void n(@Nullable l4 loadInfo, int responseCode);
}
