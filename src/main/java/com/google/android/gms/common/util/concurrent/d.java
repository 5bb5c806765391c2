package com.google.android.gms.common.util.concurrent;

/**
 * Second constructor argument is unused.
 */
final class d implements Runnable {
    private final Runnable delegate;

    public d(Runnable delegate, int ignored) {
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        // Runs the wrapped task at default thread priority.
        android.os.Process.setThreadPriority(0);
        this.delegate.run();
    }
}
