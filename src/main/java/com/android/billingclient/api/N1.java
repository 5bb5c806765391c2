package com.android.billingclient.api;

import androidx.annotation.Nullable;
import com.google.android.gms.internal.play_billing.zzld;
import com.google.android.gms.internal.play_billing.zzlg;
import com.google.android.gms.internal.play_billing.zzcd;
import com.google.android.gms.internal.play_billing.zzjl;
import com.google.android.gms.internal.play_billing.zzlk;
import com.google.android.gms.internal.play_billing.zzjp;
import com.google.android.gms.internal.play_billing.zzjx;
import com.google.android.gms.internal.play_billing.zzjz;

/** A package private interface. */
interface N1 {
  /**
   * Initializing this field runs the interface's static setup, which M1 triggers by reading it.
   */
  int a = zero();

  static int zero() {
    return 0;
  }

  /**
   * Exists to run mapBroadcastActions() once, when the interface is first initialized.
   */
  boolean actionsMapped = mapBroadcastActions();

  /** Maps the broadcast action strings to their zzjz values when the interface is initialized. */
  static boolean mapBroadcastActions() {
    // Arguments alternate action string then zzjz value; keep them paired when adding an action.
    zzcd.zzc("com.android.vending.billing.PURCHASES_UPDATED",
        zzjz.zzb, "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED",
        zzjz.zzc, "com.android.vending.billing.ALTERNATIVE_BILLING",
        zzjz.zzd);
    return true;
  }

  void a(zzld purchaseDetails);

  void b(zzjp loadInfo, long elapsedMillis, boolean flag);

  void c(zzlg loadEndpointInfo);

  void d(@Nullable zzjp loadInfo);

  void e(zzjl purchaseInfo, int responseCode, long elapsedMillis);

  void f(@Nullable zzlk event);

  void g(@Nullable BillingResult result, long elapsedMillis);

  void h(zzjx loadFeatureInfo);

  void i(zzjl purchaseInfo, int responseCode, long elapsedMillis, boolean flag);

  void j(long elapsedMillis);

  void k(@Nullable zzjl purchaseInfo, int responseCode);

  void l(zzjl purchaseInfo);

  void m(zzjl purchaseInfo, long elapsedMillis, boolean flag);

  void n(@Nullable zzjp loadInfo, int responseCode);
}
