/*
 * Holds the purchase and alternative-billing listeners, a logger and a zzcf state object, and
 * drives two b3 helpers built around itself. The constructor creates f with true and g with false,
 * and passes this c3 to each. The package-level static accessors let code holding a c3 read its
 * private fields. i sets up both helpers with the stored Context and intent filters, h later calls
 * c on both with that same Context, and j replaces the zzcf value that g(c3) returns.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.zzcf;

final class c3 {
    private final Context a;
    private final b3 f;
    private final DeveloperProvidedBillingListener d;
    private final e0 c;
    private final PurchasesUpdatedListener b;
    private final b3 g;
    private final N1 e;
    private zzcf i;
    private boolean h;

    /**
     * billingSource is not stored. The zzcf state starts as zzcf.zzk() until j replaces it.
     */
    c3(Context context, PurchasesUpdatedListener purchasesUpdatedListener, e2 billingSource, e0 userChoiceBillingListener, DeveloperProvidedBillingListener developerProvidedBillingListener, N1 billingLogger) {
        this.i = zzcf.zzk();
        this.a = context;
        this.b = purchasesUpdatedListener;
        this.c = userChoiceBillingListener;
        this.d = developerProvidedBillingListener;
        this.e = billingLogger;
        this.f = new b3(this, true);
        this.g = new b3(this, false);
    }

    static N1 a(c3 manager) {
        return manager.e;
    }

    static DeveloperProvidedBillingListener b(c3 manager) {
        return manager.d;
    }

    static PurchasesUpdatedListener d(c3 manager) {
        return manager.b;
    }

    static e0 f(c3 manager) {
        return manager.c;
    }

    static zzcf g(c3 manager) {
        return manager.i;
    }

    @Nullable
    final DeveloperProvidedBillingListener c() {
        return this.d;
    }

    @Nullable
    final PurchasesUpdatedListener e() {
        return this.b;
    }

    final void h() {
        this.f.c(this.a);
        this.g.c(this.a);
    }

    // The purchases-updated receiver is registered with the Play broadcast permission when requested.
    final void i(boolean requirePermission) {
        IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        IntentFilter intentFilter2 = new IntentFilter("com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED");
        intentFilter2.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
        this.h = requirePermission;
        // g always gets the local-broadcast filter, which carries both the local purchases-updated
        // action and the alternative-billing action; only f's call depends on requirePermission.
        this.g.a(this.a, intentFilter2);
        if (this.h) {
            this.f.b(this.a, intentFilter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST");
        } else {
            this.f.a(this.a, intentFilter);
        }
    }

    final void j(zzcf state) {
        this.i = state;
    }
}
