package com.android.billingclient.api;

import java.util.concurrent.Callable;

/**
 * Runs the worker once and returns null, so a Future for it only signals completion.
 */
public final class f1 implements Callable {
    public final zzbz a;

    public f1(zzbz worker) {
        this.a = worker;
    }

    @Override
    public final Object call() throws Exception {
        // The worker is a synthetic accessor of zzbz, which source cannot name, so it is called
        // reflectively.
        zzbz.class.getMethod("zza", zzbz.class).invoke(null, this.a);
        return null;
    }
}
