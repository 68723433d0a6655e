/*
 * Exercises JVM monitoring: snapshots of heap, GC and CPU time, the log line built from two of
 * them, the freeze check, the background monitor and the bit-length histogram. Printed output is
 * captured by swapping System.out for the length of one action and restoring it in finally.
 */
package com.fenvetro.util;

import com.fenvetro.histogram.Statistics;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class JvmMonitoringTest {

    private static JvmStateSnapshot snapshot(boolean collectingCpu) {
        JvmStateSnapshot snapshot = new JvmStateSnapshot(System.currentTimeMillis(), collectingCpu);
        snapshot.getHeap();
        snapshot.getGC();
        snapshot.collectCpuTimes();
        return snapshot;
    }

    private static String stdout(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    void logLineOfTwoSnapshots() throws InterruptedException {
        JvmStateSnapshot first = snapshot(true);
        long end = System.currentTimeMillis() + 100;
        // Spins for 100 ms to burn CPU time, then System.gc forces another collection, so both
        // counters must rise between the snapshots; the CPU check allows 50 for the spin.
        while (System.currentTimeMillis() < end)
            Math.sqrt(end);
        System.gc();
        JvmStateSnapshot second = snapshot(true);
        assertTrue(second.heap.getUsed() > 0);
        assertTrue(second.gc_count > first.gc_count);
        assertTrue(second.cpu_time >= first.cpu_time + 50, first.cpu_time + " -> " + second.cpu_time);
        String line = SnapshotReport.getLogLine(first, second);
        assertTrue(line.matches(".+ heap: +[\\d,]+K gc: +\\d+ +\\d+\\.\\d{3} +\\d+\\.\\d\\d% cpu: +\\d+\\.\\d{3} +\\d+\\.\\d\\d%"), line);
        assertFalse(SnapshotReport.getLogLine(snapshot(false), snapshot(false)).contains("cpu:"));
        assertEquals(0, new JvmStateSnapshot(0, false).collectCpuTimes());
        // 1250 minus 1000 is 250, printed as 0.250 and as 25.00% of the 1000 interval; a zero
        // interval prints zero for both fields.
        assertEquals(" 0.250 25.00%", SnapshotReport.formatTime(1250, 1000, 1000));
        assertEquals(" 0.000  0.00%", SnapshotReport.formatTime(1250, 1000, 0));
        // 1536 bytes is 1.5K and prints as 2K, so the value is rounded, not truncated.
        assertEquals("2K", SnapshotReport.memoryFormat(1536));
    }

    @Test
    void freezeReportedOnlyOverThreshold() {
        // 62500 minus 1000 is 61500, over the 60000 threshold; a gap of exactly 60000 stays
        // silent, and a zero first time prints nothing even for a gap over 100000.
        assertTrue(stdout(() -> SimplePerformanceMonitor.checkForJvmFreeze(1000, 62500, 60000))
            .contains(": JVM_FREEZE for 61500ms"));
        assertEquals("", stdout(() -> SimplePerformanceMonitor.checkForJvmFreeze(1000, 61000, 60000)));
        assertEquals("", stdout(() -> SimplePerformanceMonitor.checkForJvmFreeze(0, 100000, 60000)));
    }

    @Test
    void startRunsAndCpuCollectingSwitches() throws InterruptedException {
        SimplePerformanceMonitor monitor = SimplePerformanceMonitor.start(false);
        assertSame(monitor, SimplePerformanceMonitor.getInstance());
        long end = System.currentTimeMillis() + 5000;
        // The value only reaches 0 once the monitor has run, so the test polls for up to five
        // seconds.
        while (monitor.getTimeToCollectCpuTimes() != 0 && System.currentTimeMillis() < end)
            Thread.sleep(10);
        assertEquals(0, monitor.getTimeToCollectCpuTimes());
        assertFalse(monitor.isCollectingCpuTimes());
        monitor.setCollectingCpuTimes(true);
        assertTrue(monitor.isCollectingCpuTimes());
        assertTrue(Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
            .anyMatch("FastFreezeMonitor"::equals));
    }

    @Test
    void histogramBucketsByBitLength() {
        for (long value : new long[] {0, 1, 2, 3, 4, 7, 8, -5})
            Histogram.addValue("JvmMonitoringTest", value);
        Statistics recorded = Histogram.getStatistics().data.get("JvmMonitoringTest");
        // Values land by bit length: 0 and -5 in bucket 0, 1 in 1, 2 and 3 in 2, 4 and 7 in 3, 8
        // in 4. The total of 25 is the sum without -5, so a negative value is counted but adds
        // nothing.
        assertArrayEquals(new long[] {2, 1, 2, 2, 1}, Arrays.copyOf(recorded.histogram, 5));
        assertEquals(8, recorded.total_count);
        assertEquals(25, recorded.total_value);
        // The Statistics fetched earlier still holds 8, so getStatistics hands back a copy rather
        // than a live view.
        Histogram.addValue("JvmMonitoringTest", 1);
        assertEquals(8, recorded.total_count);
    }
}
