package com.google.android.gms.common.util.concurrent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** An implementation of {@link ThreadFactory} which offers the ability to set the thread name explicitly. */
@com.google.android.gms.common.annotation.KeepForSdk
public class c implements ThreadFactory {
    /**
     * Counter starts at 0, so the first threads are named "name[0]", "name[1]", and so on.
     */
    private final AtomicInteger counter = new AtomicInteger();
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();

    private final String name;

    /**
     * @param threadName the base name to use for the each thread created by this factory. Each thread will be created with
     *     the form of "[threadName][[counter]]" where the counter is increased by one each time a
     *     thread is created.
     */
    @com.google.android.gms.common.annotation.KeepForSdk
    public c(@NonNull String threadName) {
        Preconditions.checkNotNull(threadName, "Name must not be null");
        this.name = threadName;
    }

    @Override
    @NonNull
    public final Thread newThread(@NonNull Runnable runnable) {
        Thread newThread = defaultFactory.newThread(new d(runnable, 0));
        // Numbers are taken after thread creation, so a failed creation uses no number.
        int threadNumber = counter.getAndIncrement();
        newThread.setName(name + "[" + threadNumber + "]");
        return newThread;
    }
}
