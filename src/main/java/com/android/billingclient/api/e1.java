package com.android.billingclient.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.d0;
import com.google.android.gms.internal.play_billing.o4;
import com.google.android.gms.internal.play_billing.v4;

import java.util.Objects;

// Receives the launch-external-link result, logs failures and passes the result on.
final class e1 extends ResultReceiver {
    final k r;
    final P q;

    e1(k client, Handler handler, P listener) {
        super(handler);
        this.q = listener;
        Objects.requireNonNull(client);
        this.r = client;
    }

    @Override
    public final void onReceiveResult(int i, @Nullable Bundle bundle) {
        w.a newBuilder = w.d();
        newBuilder.d(i);
        // A zero code skips logging and goes straight to the listener.
        if (i != 0) {
            // With a nonzero code and no bundle, the client reports through its own path, and this
            // listener is never called here.
            if (bundle == null) {
                k.O0(this.r, this.q, R1.h, o4.NULL_BUNDLE_IN_LAUNCH_EXTERNAL_LINK_RESULT_RECEIVER, null);
                return;
            }
            newBuilder.b(d0.j(bundle, "BillingClient"));
            int i2 = bundle.getInt("INTERNAL_LOG_ERROR_REASON");
            k client = this.r;
            // A missing or zero reason in the bundle falls back to "result received from Play".
            o4 reason = i2 != 0 ? o4.h(i2) : o4.BILLING_RESULT_RECEIVED_FROM_PHONESKY;
            k.R0(client, M1.b(reason, 37, newBuilder.a(), bundle.getString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS"), v4.BROADCAST_ACTION_UNSPECIFIED));
        }
        // Success and logged failures both end with exactly one listener call.
        this.q.a(newBuilder.a());
    }
}
