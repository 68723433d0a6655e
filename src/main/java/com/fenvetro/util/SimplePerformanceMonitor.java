/*
 * Runs a daemon thread that, about once a second, takes a JVM snapshot of heap, GC and optionally
 * CPU times, and compares it with the snapshot from the previous pass. Every 60th pass it prints
 * that comparison and keeps it as currentMessage. Every pass after the first it reports a freeze
 * when too much time has passed since the previous pass. start() builds a new static instance and
 * its thread on each call and also starts FastFreezeMonitor. The volatile fields are written by
 * the monitor thread and read through the MBean getters from other threads.
 */
package com.fenvetro.util;

import com.fenvetro.logging.Logging;

public class SimplePerformanceMonitor implements Runnable, SimplePerformanceMonitorMBean {
    private static final Logging log = Logging.getLogging(SimplePerformanceMonitor.class);
    private static final String NAME = "SimplePerformanceMonitor";
    /**
     * Largest gap in milliseconds allowed between consecutive passes before a freeze is reported.
     */
    private static final long FREEZE_THRESHOLD = 60_000; // 1 minute

    private static SimplePerformanceMonitor instance;

    private volatile boolean isCollectingCpuTimes;
    /**
     * Holds the last value returned by collectCpuTimes; it stays -1 until the first pass gets that
     * far.
     */
    private volatile long timeToCollectCpuTimes = -1;

    private volatile String currentMessage;

    public static Object start() {
        return start(true);
    }

    public synchronized static SimplePerformanceMonitor start(boolean isCollectingCpuTimes) {
        log.info("Starting SimplePerformanceMonitor");
        instance = new SimplePerformanceMonitor(isCollectingCpuTimes);
        Thread thread = new Thread(instance, NAME);
        thread.setDaemon(true);
        thread.start();

        FastFreezeMonitor.start();
        return instance;
    }

    public static SimplePerformanceMonitor getInstance() {
        return instance;
    }

    private SimplePerformanceMonitor(boolean isCollectingCpuTimes) {
        this.isCollectingCpuTimes = isCollectingCpuTimes;
    }

    @Override
    public void run() {
        JvmStateSnapshot prev = null;
        int count = 0;
        long previousTime = 0;
        // Forever
        while (true) {
            try {
                // Run retrieval heap & GC statistics
                JvmStateSnapshot s = new JvmStateSnapshot(System.currentTimeMillis(), isCollectingCpuTimes);
                s.getHeap();
                s.getGC();
                timeToCollectCpuTimes = s.collectCpuTimes();

                // Log once per 60 iterations (about once a minute)
                if (prev != null && count % 60 == 0) {
                    currentMessage = SnapshotReport.getLogLine(prev, s);
                    System.out.println("JVM: " + currentMessage);
                }

                long now = System.currentTimeMillis();
                // On the first pass previousTime is 0, which skips the check. The gap covers the
                // sleep plus the snapshot work.
                checkForJvmFreeze(previousTime, now, FREEZE_THRESHOLD);
                previousTime = now;
                prev = s;
                count++;
            } catch (Throwable e) {
                log.error("Error", e);
            }
            // Sleep for one second
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                log.error("Stopping", e);
                return; // exits when interrupted
            }
        }
    }

    @Override
    public boolean isCollectingCpuTimes() {
        return isCollectingCpuTimes;
    }

    @Override
    public void setCollectingCpuTimes(boolean isCollectingCpuTimes) {
        this.isCollectingCpuTimes = isCollectingCpuTimes;
    }

    @Override
    public long getTimeToCollectCpuTimes() {
        return timeToCollectCpuTimes;
    }

    public String getCurrentMessage() {
        return currentMessage;
    }

    public static void checkForJvmFreeze(long previousTime, long now, long freezeThreshold) {
        // A zero previousTime means there has been no earlier pass to compare with.
        if (previousTime == 0)
            return;
        long timeDiff = now - previousTime;
        // Example: previousTime 1,000 and now 62,000 give 61,000 ms, which exceeds 60,000 and is
        // reported.
        if (timeDiff > freezeThreshold) {
            String msg = ThreadDumpCommon.formatTime(now) + ": JVM_FREEZE for " + timeDiff + "ms";
            System.out.println(msg);
            log.warn(msg);
        }
    }
}
