package com.google.android.gms.common.util.concurrent;

import androidx.annotation.O;

import com.google.android.gms.common.internal.A;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An implementation of {@link ThreadFactory} which offers the ability to set the thread name
 * explicitly for each thread object that is created.
 */
@com.google.android.gms.common.annotation.a
public class b implements ThreadFactory {
    /**
     * The default factory sets daemon status and group; only the name is overridden afterward.
     */
    private final ThreadFactory b = Executors.defaultThreadFactory();

    private final String a;

    /**
     * @param threadName the exact name to use for the each thread created by this factory.
     */
    @com.google.android.gms.common.annotation.a
    public b(@O String threadName) {
        A.w(threadName, "Name must not be null");
        this.a = threadName;
    }

    @Override
    @O
    public final Thread newThread(@O Runnable runnable) {
        // Every thread from this factory gets the same name; wrapping resets priority to default
        // on start.
        Thread newThread = b.newThread(new d(runnable, 0));
        newThread.setName(a);
        return newThread;
    }
}
