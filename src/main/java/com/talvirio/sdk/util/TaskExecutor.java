/*
 * Holds two static thread pools and exposes the background one as a plain Executor through a
 * singleton.
 */
package com.talvirio.sdk.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's worker threads: a growing pool for independent background work (network probes,
 * link resolution, the GAID lookup) and one serial thread for work that must run in order.
 */
public class TaskExecutor implements Executor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    /**
     * A cached pool adds a thread for each concurrent task and reuses idle ones, so a long
     * blocking task does not delay others.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(threads("telnono-bg"));

    /**
     * A single thread draining one queue is what keeps tasks in submission order.
     */
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(threads("telnono-serial"));

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public static ExecutorService getBackgroundExecutor() {
        return BACKGROUND;
    }

    /**
     * Tasks run one at a time, in the order they were submitted.
     */
    public static ExecutorService getSerialExecutor() {
        return SERIAL;
    }

    @Override
    public void execute(Runnable task) {
        // Executing through the singleton is the same as submitting to the background pool.
        BACKGROUND.execute(task);
    }

    private static ThreadFactory threads(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
                // Daemon threads do not keep the JVM alive at exit; names come out as
                // telnono-bg-1, telnono-bg-2 and so on.
                t.setDaemon(true);
                return t;
            }
        };
    }
}
