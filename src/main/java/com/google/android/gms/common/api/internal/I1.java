package com.google.android.gms.common.api.internal;

import android.os.Bundle;

import java.util.Objects;

final class I1 implements Runnable {

    final m q;
    final String r;
    final J1 s;

    I1(J1 tracker, m callbacks, String bundleKey) {
        this.q = callbacks;
        this.r = bundleKey;
        this.s = Objects.requireNonNull(tracker);
    }

    @Override
    public final void run() {
        // Replays the callbacks for every stage the tracker has already reached.
        J1 tracker = this.s;
        // Stage is re-read before every check below, so stages are replayed in ascending order and
        // a stage reached while earlier callbacks ran is replayed too.
        int trackerStage = tracker.m();
        if (trackerStage > 0) {
            Bundle bundle;
            m callbacks = this.q;
            // The saved bundle may be absent; callbacks then receive null rather than a lookup
            // under this key.
            if (tracker.n() != null) {
                bundle = tracker.n().getBundle(this.r);
            } else {
                bundle = null;
            }

            callbacks.g(bundle);
        }

        if (tracker.m() >= 2) {
            this.q.k();
        }

        if (tracker.m() >= 3) {
            this.q.i();
        }

        if (tracker.m() >= 4) {
            this.q.l();
        }

        if (tracker.m() >= 5) {
            this.q.h();
        }

    }
}
