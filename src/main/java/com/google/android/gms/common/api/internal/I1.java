package com.google.android.gms.common.api.internal;

import android.os.Bundle;

import java.util.Objects;

final class I1 implements Runnable {

    final LifecycleCallback q;
    final String r;
    final zzc s;

    I1(zzc tracker, LifecycleCallback callbacks, String bundleKey) {
        this.q = callbacks;
        this.r = bundleKey;
        this.s = Objects.requireNonNull(tracker);
    }

    @Override
    public final void run() {
        // Replays the callbacks for every stage the tracker has already reached.
        zzc tracker = this.s;
        // Stage is re-read before every check below, so stages are replayed in ascending order and
        // a stage reached while earlier callbacks ran is replayed too.
        int trackerStage = (int) get(tracker, "zzm");
        if (trackerStage > 0) {
            Bundle bundle;
            LifecycleCallback callbacks = this.q;
            // The saved bundle may be absent; callbacks then receive null rather than a lookup
            // under this key.
            if (get(tracker, "zzn") != null) {
                bundle = ((Bundle) get(tracker, "zzn")).getBundle(this.r);
            } else {
                bundle = null;
            }

            callbacks.onCreate(bundle);
        }

        if ((int) get(tracker, "zzm") >= 2) {
            this.q.onStart();
        }

        if ((int) get(tracker, "zzm") >= 3) {
            this.q.onResume();
        }

        if ((int) get(tracker, "zzm") >= 4) {
            this.q.onStop();
        }

        if ((int) get(tracker, "zzm") >= 5) {
            this.q.onDestroy();
        }

    }

    // zzc gives its stage and saved state only through synthetic accessors, which source cannot
    // name, so they are called reflectively.
    private static Object get(zzc tracker, String name) {
        try {
            return zzc.class.getDeclaredMethod(name).invoke(tracker);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
