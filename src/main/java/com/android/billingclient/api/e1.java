/*
 * Turns the integer result code and optional Bundle of a launch-external-link request into a
 * BillingResult for the listener. Code 0 goes straight to the listener. Any other code is first
 * reported through a static BillingClientImpl method, which report looks up by name and invokes.
 */
package com.android.billingclient.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzjl;
import com.google.android.gms.internal.play_billing.zzjs;
import com.google.android.gms.internal.play_billing.zzjz;

import java.util.Objects;

// Receives the launch-external-link result, logs failures and passes the result on.
final class e1 extends ResultReceiver {
    final BillingClientImpl r;
    final LaunchExternalLinkResponseListener q;

    e1(BillingClientImpl client, Handler handler, LaunchExternalLinkResponseListener listener) {
        super(handler);
        this.q = listener;
        // A null client makes the constructor throw NullPointerException, even though q is already
        // assigned.
        Objects.requireNonNull(client);
        this.r = client;
    }

    @Override
    public final void onReceiveResult(int resultCode, @Nullable Bundle bundle) {
        BillingResult.Builder newBuilder = BillingResult.newBuilder();
        newBuilder.setResponseCode(resultCode);
        if (resultCode != 0) {
            // With no Bundle there is no debug message or reason code, so fixed values go to zzan
            // together with the listener, and the method returns before the listener call below.
            if (bundle == null) {
                report("zzan", new Class<?>[] {BillingClientImpl.class, LaunchExternalLinkResponseListener.class,
                        BillingResult.class, zzjs.class, Exception.class}, this.r, this.q, zzdh.zzh, zzjs.zzbF, null);
                return;
            }
            newBuilder.setDebugMessage(zzc.zzj(bundle, "BillingClient"));
            int reasonCode = bundle.getInt("INTERNAL_LOG_ERROR_REASON");
            BillingClientImpl client = this.r;
            // getInt yields 0 when the key is absent, so a Bundle without
            // INTERNAL_LOG_ERROR_REASON falls back to zzjs.zzw; a nonzero value such as 5 goes
            // through zzjs.zzb(5).
            zzjs reason = reasonCode != 0 ? zzjs.zzb(reasonCode) : zzjs.zzw;
            report("zzaq", new Class<?>[] {BillingClientImpl.class, zzjl.class}, client, M1.b(reason, 37, newBuilder.build(),
                    bundle.getString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS"), zzjz.zza));
        }
        // Reached on success and on failures that came with a Bundle; a failed result keeps its
        // code and the debug message set above.
        this.q.onLaunchExternalLinkResponse(newBuilder.build());
    }

    // BillingClientImpl reports and logs through synthetic accessors, which source cannot name, so
    // they are called reflectively.
    private static void report(String name, Class<?>[] types, Object... args) {
        try {
            BillingClientImpl.class.getDeclaredMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // Lookup or invocation failures surface as an unchecked IllegalStateException thrown
            // out of onReceiveResult.
            throw new IllegalStateException(e);
        }
    }
}
