package com.android.billingclient.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Stands in for the Play Billing library's purchases-updated receiver, which the minified copy
 * c3 builds two of. The library's own receiver (zzy in billing 9.1.0) takes the library's manager
 * zzz, not the copy c3, so c3 cannot build it. This one registers and unregisters as c3 asks and
 * hands nothing on: purchases reach the app only through the real BillingClient.
 */
final class b3 extends BroadcastReceiver {
    private final boolean playBroadcast;
    private boolean registered;

    /** The first receiver of a manager takes Play's broadcast, the second the app's local ones. */
    b3(c3 manager, boolean playBroadcast) {
        this.playBroadcast = playBroadcast;
    }

    final synchronized void a(Context context, IntentFilter filter) {
        b(context, filter, null);
    }

    final synchronized void b(Context context, IntentFilter filter, String permission) {
        if (registered) {
            return;
        }
        // Play's broadcast comes from another app; the local ones only from this app.
        context.registerReceiver(this, filter, permission, null,
                playBroadcast ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        registered = true;
    }

    final synchronized void c(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
