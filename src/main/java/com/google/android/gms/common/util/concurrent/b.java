package com.google.android.gms.common.util.concurrent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An implementation of {@link ThreadFactory} which offers the ability to set the thread name
 * explicitly for each thread object that is created.
 */
@com.google.android.gms.common.annotation.KeepForSdk
public class b implements ThreadFactory {
    /**
     * The default factory sets daemon status and group; only the name is overridden afterward.
     */
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    private final String name;

    /**
     * @param threadName the exact name to use for the each thread created by this factory.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    public b(@NonNull String threadName) {
        Preconditions.checkNotNull(threadName, "Name must not be null");
        this.name = threadName;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        // Every thread from this factory gets the same name; wrapping resets priority to default
        // on start.
        Thread newThread = defaultFactory.newThread(new d(runnable, 0));
        newThread.setName(name);
        return newThread;
    }
}
