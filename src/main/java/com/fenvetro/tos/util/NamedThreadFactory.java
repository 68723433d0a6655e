/*
 * Builds threads from the default factory but names them with a shared prefix and a sequence
 * number, and sets whether they are daemons.
 */
package com.fenvetro.tos.util;

import com.fenvetro.logging.Logging;
import com.fenvetro.util.MiscUtilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private static final Logging log = Logging.getLogging(NamedThreadFactory.class);

    static {
        // Runs once when the class loads, before any thread is created by this factory.
        MiscUtilities.setDefaultUncaughtExceptionHandler();
    }

    private final ThreadFactory defaultThreadFactory;
    /**
     * Per-factory counter starting at 0, so the threads are named "name#0", "name#1" and so on.
     */
    private final AtomicInteger threadNumber = new AtomicInteger();
    private final String name;
    private final boolean daemon;

    public NamedThreadFactory(String name) {
        // Defaults to daemon threads, which do not keep the JVM alive once the other threads end.
        this(name, true);
    }

    public NamedThreadFactory(String name, boolean daemon) {
        defaultThreadFactory = Executors.defaultThreadFactory();
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = defaultThreadFactory.newThread(r);
        // getAndIncrement keeps the numbers distinct even when threads are created concurrently.
        t.setName(name + "#" + threadNumber.getAndIncrement());
        t.setDaemon(daemon);
        return t;
    }

    public static ExecutorService createSingleThreadExecutor(String name) {
        // The executor's only thread is a daemon named "name#0" unless it has to be replaced.
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(name));
    }
}
