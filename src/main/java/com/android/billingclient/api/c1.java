package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.d0;

// Hands the setup result to the client's listener.
public final class c1 implements Runnable {
    public final d1 q;
    public final w r;

    public c1(d1 clientHolder, w billingResult) {
        this.q = clientHolder;
        this.r = billingResult;
    }

    @Override
    public final void run() {
        d1 clientHolder = this.q;
        w billingResult = this.r;
        // A throwing listener must not crash the thread that posted this task.
        try {
            // Any exception from the listener is caught and logged, so it never escapes this
            // runnable.
            k.T1(clientHolder.b).a(billingResult);
        } catch (Throwable th) {
            d0.o("BillingClient", "Exception calling onBillingSetupFinished.", th);
        }
    }
}
