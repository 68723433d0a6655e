/*
 * Builds a fixed-width log line comparing two JVM snapshots: used heap in kilobytes, the change in
 * GC count, GC time with its share of the interval, and optionally CPU time per processor.
 * DecimalFormat keeps mutable state, so the two methods that use the shared instances are
 * synchronized.
 */
package com.fenvetro.util;

import com.fenvetro.tos.qdext.DoubleFormat;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SnapshotReport {

    private static final DecimalFormat DF2 = new DecimalFormat("0.00%", new DecimalFormatSymbols(Locale.US));
    private static final DecimalFormat DF3 = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
    private static final String SPACES = "                                                                 ";

    public static String memoryFormat(long amount) {
        // Adding 512 rounds to the nearest kilobyte: 1,536 bytes gives 2K, and 1,535 gives 1K.
        return DoubleFormat.INTEGER_SEPARATORS.format((amount + 512) / 1024) + "K";
    }

    public static synchronized String formatPercent(double v) {
        return expand(DF2.format(v), 6);
    }

    public static synchronized String formatSeconds(long time) {
        return expand(DF3.format(time / 1000.), 6);
    }

    private static String expand(String s, int length) {
        // Left-pads with spaces up to length and leaves longer strings unchanged. For example,
        // "5.00%" becomes " 5.00%".
        return s.length() >= length ? s : SPACES.substring(0, length - s.length()) + s;
    }

    public static String getLogLine(JvmStateSnapshot prevS, JvmStateSnapshot curS) {
        // Clamped at 0 in case the current snapshot's time is not later than the previous one's.
        long duration = Math.max(curS.time - prevS.time, 0L);
        // Each cumulative CPU total is divided by the processor count before the difference is
        // taken. The percentage therefore reflects a share of all processors.
        int cpus = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
        return ThreadDumpCommon.formatTime(curS.time)
                        + " heap: " + expand(memoryFormat(curS.heap.getUsed()), 7)
                        + " gc: " + expand(String.valueOf(curS.gc_count - prevS.gc_count), 2)
                        + " " + formatTime(curS.gc_time, prevS.gc_time, duration)
                        + (curS.isCollectingCpuTimes ? (" cpu: " + formatTime(curS.cpu_time / cpus,
                        prevS.cpu_time / cpus, duration)) : "");
    }

    public static String formatTime(long time, long prev, long duration) {
        // A negative difference or a zero duration gives 0, and the divisor is at least 1.
        // Example: time 1,200, prev 1,000 and duration 1,000 give " 0.200 20.00%".
        long td = Math.max(duration > 0 ? (time - prev) : 0, 0);
        return formatSeconds(td) + " " + formatPercent(td / Math.max(duration, 1.));
    }
}
