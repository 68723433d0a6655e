package com.fenvetro.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;

/**
 * Heap, garbage collection and CPU figures of the JVM at one moment.
 */
public class JvmStateSnapshot {
    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

    public final long time;
    public final boolean isCollectingCpuTimes;
    public MemoryUsage heap;
    /**
     * Summed over the JVM's garbage collectors; gc_time in milliseconds.
     */
    public long gc_count;
    public long gc_time;
    /**
     * Summed CPU time of the JVM's threads in milliseconds, filled by collectCpuTimes.
     */
    public long cpu_time;

    public JvmStateSnapshot(long time, boolean isCollectingCpuTimes) {
        this.time = time;
        this.isCollectingCpuTimes = isCollectingCpuTimes;
    }

    public void getHeap() {
        heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    }

    public void getGC() {
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // -1 means the figure is not available for that collector.
            gc_count += Math.max(gc.getCollectionCount(), 0);
            gc_time += Math.max(gc.getCollectionTime(), 0);
        }
    }

    /**
     * Fills cpu_time when collecting is on.
     * @return milliseconds the collecting took, 0 when off
     */
    public long collectCpuTimes() {
        if (!isCollectingCpuTimes)
            return 0;
        long start = System.currentTimeMillis();
        long nanos = 0;
        for (long id : THREAD_MX_BEAN.getAllThreadIds()) {
            // -1 for a thread that has ended meanwhile.
            nanos += Math.max(THREAD_MX_BEAN.getThreadCpuTime(id), 0);
        }
        cpu_time = nanos / 1_000_000;
        return System.currentTimeMillis() - start;
    }
}
