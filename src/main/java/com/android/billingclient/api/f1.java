package com.android.billingclient.api;

import java.util.concurrent.Callable;

/**
 * Runs the worker once and returns null, so a Future for it only signals completion.
 */
public final class f1 implements Callable {
    public final h1 a;

    public f1(h1 worker) {
        this.a = worker;
    }

    @Override
    public final Object call() {
        h1.a(this.a);
        return null;
    }
}
