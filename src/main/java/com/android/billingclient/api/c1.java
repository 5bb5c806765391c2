package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.zzc;

// Hands the setup result to the client's listener.
public final class c1 implements Runnable {
    public final zzbv q;
    public final BillingResult r;

    public c1(zzbv clientHolder, BillingResult billingResult) {
        this.q = clientHolder;
        this.r = billingResult;
    }

    @Override
    public final void run() {
        zzbv clientHolder = this.q;
        BillingResult billingResult = this.r;
        // A throwing listener must not crash the thread that posted this task.
        try {
            // Any exception from the listener is caught and logged, so it never escapes this
            // runnable.
            // The holder's client and the client's listener are reached only through synthetic
            // members, which source cannot name, so they are read reflectively.
            Object client = zzbv.class.getDeclaredField("zzb").get(clientHolder);
            ((BillingClientStateListener) BillingClientImpl.class.getDeclaredMethod("zzj", BillingClientImpl.class)
                    .invoke(null, client)).onBillingSetupFinished(billingResult);
        } catch (Throwable th) {
            zzc.zzo("BillingClient", "Exception calling onBillingSetupFinished.", th);
        }
    }
}
