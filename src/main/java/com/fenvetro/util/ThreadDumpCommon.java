/*
 * Collects per-method thread-state sample counts from ThreadInfo snapshots, and produces text
 * thread dumps for the MBean operations. process classifies each thread by its top frame against
 * THREAD_STATES, then records caller/callee pairs through incrementStat into the shared stats map;
 * addAll can merge another instance's map into it. The dump path runs from threadDump to one of
 * two snapshot modes, and both end in the private printThreadDumps, which sends lines to a
 * Destination. The String and HTML variants collect those lines first.
 */
package com.fenvetro.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Provides statistics about thread dumps.
 */
public class ThreadDumpCommon implements Serializable, ThreadDumpCommonMBean {

    /**
     * Kept as named constants so their positions in THREAD_STATES can be looked up below; the
     * array holds these same instances.
     */
    private static final ThreadState RUNNABLE = new ThreadState("runnable", "R:");
    private static final ThreadState WAITING = new ThreadState("waiting on condition", "s:");
    private static final ThreadState UNKNOWN = new ThreadState("unknown", "U:");
    private static final ThreadState BLOCKED = new ThreadState("waiting on monitor", "W:");

    /**
     * Thread stats, extended with socket operations and such
     */
    public static final ThreadState[] THREAD_STATES = {
        new ThreadState("java.net.PlainSocketImpl.socketAccept", "SA:"),
        new ThreadState("java.net.PlainDatagramSocketImpl.peek", "SP:"),
        new ThreadState("java.net.PlainDatagramSocketImpl.peekData", "SPD:"),
        new ThreadState("java.net.SocketInputStream.socketRead", "SR:"),
        new ThreadState("java.net.SocketOutputStream.socketWrite", "SW:"),
        new ThreadState("sun.nio.ch.ServerSocketChannelImpl.accept0", "Sa:"),
        new ThreadState("sun.nio.ch.PollArrayWrapper.poll0", "Sp:"),
        new ThreadState("sun.nio.ch.DevPollArrayWrapper.poll0", "Spd:"),
        new ThreadState("java.net.SocketInputStream.socketRead0", "Sr:"),
        new ThreadState("java.net.SocketOutputStream.socketWrite0", "Sw:"),
        RUNNABLE,
        new ThreadState("waiting for monitor entry", "E:"),
        BLOCKED,
        new ThreadState("in Object.wait()", "w:"),
        WAITING,
        new ThreadState("sleeping", "z:"),
        new ThreadState("suspended", "S:"),
        new ThreadState("TIMED_WAITING", "s_p:"),
        new ThreadState("WAITING", "w_p:"),
        new ThreadState("BLOCKED", "b_p:"),
        UNKNOWN
    };
    /**
     * indexOf compares with equals, which ThreadState does not override, so these find the shared
     * instances themselves. The array order fixes which slot each state uses in every count array,
     * and getState returns the first match, so reordering or inserting entries changes what each
     * stored count means.
     */
    public static final int RUNNABLE_INDEX = Arrays.asList(THREAD_STATES).indexOf(RUNNABLE);
    private static final int WAITING_INDEX = Arrays.asList(THREAD_STATES).indexOf(WAITING);
    private static final int UNKNOWN_INDEX = Arrays.asList(THREAD_STATES).indexOf(UNKNOWN);
    private static final int BLOCKED_INDEX = Arrays.asList(THREAD_STATES).indexOf(BLOCKED);

    /**
     * Chooses the mode for threadDump(Destination). The default is true, and parseBoolean treats
     * any value other than a case-insensitive "true" as false, which selects the legacy path.
     */
    private static final boolean THREAD_DUMP_ATOMIC = Boolean.parseBoolean(
        System.getProperty("threaddump.atomic.enable", "true"));


    /**
     * Pseudo-method key under which process counts the bottom frame of each sampled stack.
     */
    public static final String METHOD_ROOT = "<root>";

    /**
     * Inner-method key under which a method's samples are counted when it was itself the top
     * frame.
     */
    public static final String METHOD_THIS = "<this>";

    private static final long serialVersionUID = -8752701174632870105L;

    /**
     * SimpleDateFormat is not thread-safe, which is why formatTime is synchronized.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz");

    private static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();

    /**
     * Thread state matched by name, with its abbreviation
     */
    public static class ThreadState {
        public final String state;
        public final String abbreviation;   // short string representation of thread state (for mbeans)

        public ThreadState(String state, String abbreviation) {
            this.state = state;
            this.abbreviation = abbreviation;
        }
    }

    public static class InnerStats implements Serializable {
        /**
         * One slot per THREAD_STATES entry, indexed by the value getState returns.
         */
        public final int[] count = new int[THREAD_STATES.length];
        private static final long serialVersionUID = 5728029306841905315L;
        /**
         * -1 marks the sum as not yet computed; getTotal fills it on its first call and returns
         * the stored value after that. Example: counts 2, 3 and zeros give 5.
         */
        private transient int total = -1;
        public transient String name;

        public int getTotal() {
            if (total == -1) {
                total = 0;
                for (int c : count) {
                    total += c;
                }
            }
            return total;
        }
    }

    /**
     * Per-method record: count holds the method's own samples per state, and inner_stats splits
     * them by the frame seen just above it, or METHOD_THIS.
     */
    public static class Stats extends InnerStats {

        /** Sub-methods stats */
        public final HashMap<String, InnerStats> inner_stats = new HashMap<>();
        private static final long serialVersionUID = -8723253313343496722L;
    }

    /**
     * Keyed by class.method name, or METHOD_ROOT; incrementStat updates it only while holding this
     * map's lock.
     */
    public final HashMap<String, Stats> stats = new HashMap<>();

    public int dump_count;

    public void incrementStat(int thread_state, String inner_method, String method) {
        incrementStat(thread_state, inner_method, method, 1, 1);
    }

    /**
     * Creates missing Stats and InnerStats entries on demand, then adds method_amount to the
     * method's slot and inner_amount to the inner entry's slot for the same state. Locking on
     * stats makes concurrent process and addAll calls update the maps one at a time.
     */
    public void incrementStat(int thread_state, String inner_method, String method, int method_amount,
                              int inner_amount) {
        synchronized (stats) {
            Stats s = stats.get(method);
            if (s == null) {
                stats.put(method, s = new Stats());
            }
            s.count[thread_state] += method_amount;

            InnerStats is = s.inner_stats.get(inner_method);

            if (is == null) {
                s.inner_stats.put(inner_method, is = new InnerStats());
            }
            is.count[thread_state] += inner_amount;
        }
    }

    /**
     * The method-level count is passed with the first inner entry of that method only, so it is
     * added once, like each inner count.
     */
    public void addAll(ThreadDumpCommon stats) {
        // Merge statistics collected by the given instance
        dump_count += stats.dump_count;
        // Replays each source entry through incrementStat, so it uses the same locking and creates
        // entries on demand. Example: source method M with 4 runnable samples and inner entries A
        // (3) and B (1). The first inner entry visited, say A, adds 4 to M and 3 to A, and the
        // next adds 0 to M and 1 to B.
        for (Map.Entry<String, Stats> rootStat : stats.stats.entrySet()) {
            boolean first = true;
            for (Map.Entry<String, InnerStats> inner : rootStat.getValue().inner_stats.entrySet()) {
                for (int state = 0; state < THREAD_STATES.length; state++) {
                    int method_amount = first ? rootStat.getValue().count[state] : 0;
                    int inner_amount = inner.getValue().count[state];
                    if (method_amount > 0 || inner_amount > 0) {
                        String inner_method = inner.getKey();
                        String method = rootStat.getKey();
                        incrementStat(state, inner_method, method, method_amount, inner_amount);
                    }
                }
                first = false;
            }
        }
    }

    /**
     * Process statistics related to given thread dumps
     * @param threadInfos thread infos with corresponding stack traces
     */
    public void process(ThreadInfo[] threadInfos) {
        // Example for one thread whose stack, top first, is a.A.x, b.B.y, c.C.z. The state comes
        // from a.A.x, and a.A.x gets one sample under METHOD_THIS. b.B.y gets one under inner
        // a.A.x, c.C.z gets one under inner b.B.y, and METHOD_ROOT gets one under inner c.C.z.
        dump_count++;
        for (ThreadInfo entry : threadInfos) {
            StackTraceElement[] value = entry.getStackTrace();
            // A new set for each thread, so a recursive stack counts each caller/callee pair at
            // most once for that thread; the key is the two names joined with no separator.
            Set<String> already = new HashSet<>();
            // Threads without frames add no counts at all.
            if (value.length > 0) {
                StackTraceElement topElement = value[0];
                //determine the state of this frame via the inner-most method name
                int stateIndex = getState(topElement, entry.getThreadState());
                //increment the top-of-stack method sample count
                incrementStat(stateIndex, METHOD_THIS, getName(value[0]));

                for (int i = 1; i < value.length; i++) {
                    String inner = getName(value[i - 1]);
                    String method = getName(value[i]);
                    String packed = inner + method;
                    if (!already.contains(packed)) {
                        already.add(packed);
                        //increment the ancestor methods inclusive sample count
                        incrementStat(stateIndex, inner, method);
                    }
                }
                //increment the root-of-stack time bucket count
                incrementStat(stateIndex, getName(value[value.length - 1]), METHOD_ROOT);
            }
        }
    }

    /**
     * Tries a name match against the THREAD_STATES entries first. A thread whose top frame is
     * java.net.SocketInputStream.socketRead0 is therefore counted as Sr:, whatever its
     * Thread.State. Otherwise the JVM state decides: RUNNABLE, WAITING and BLOCKED map to their
     * entries. Any other state, including TIMED_WAITING or null, goes to UNKNOWN.
     */
    private static int getState(StackTraceElement topElement, Thread.State threadState) {
        //determine the state of the thread based on the top-most frame
        for (int i = 0; i < THREAD_STATES.length; i++) {
            ThreadState state = THREAD_STATES[i];
            if (state.state.equals(getName(topElement))) {
                return i;
            }
        }
        if (threadState == Thread.State.RUNNABLE) {
            return RUNNABLE_INDEX;
        }
        if (threadState == Thread.State.WAITING) {
            return WAITING_INDEX;
        }
        if (threadState == Thread.State.BLOCKED) {
            return BLOCKED_INDEX;
        }
        return UNKNOWN_INDEX;
    }

    /**
     * Gives null for null; otherwise the fully qualified class name and the method name joined by
     * a dot, the key format used throughout stats.
     */
    private static String getName(StackTraceElement stackTraceElement) {
        if (stackTraceElement == null) {
            return null;
        } return stackTraceElement.getClassName() + "." + stackTraceElement.getMethodName();
    }

    /**
     * Create single thread dump, writes it to stdout and return HTML representation for viewing in browser.
     */
    @Override
    public String oneThreadDumpHtmlAndStdOut() {
        // The dump is taken once, so stdout and the returned HTML show the same snapshot.
        String threadDump = threadDump();
        System.out.print(threadDump);
        return JmxTextUtil.multiLineHtml(threadDump);
    }

    /**
     * Create single thread dump and return HTML representation for viewing in browser
     */
    @Override
    public String oneThreadDumpHtmlOnly() {
        return JmxTextUtil.multiLineHtml(threadDump());
    }

    /**
     * Create several thread dumps with 1 second interval between them
     */
    @Override
    public void multipleThreadDumpsWithSecondGaps(int count) {
        // Runs on a separate thread named ThreadDumps, so the MBean call returns at once; each
        // dump goes to stdout and its HTML is discarded. The loop also sleeps after the last dump,
        // and a count of zero or less takes no dumps. An interrupt ends the loop by rethrowing as
        // RuntimeException on that thread.
        Runnable runnable = () -> {
            try {
                for (int i = 0; i < count; i++) {
                    oneThreadDumpHtmlAndStdOut();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };

        new Thread(runnable, "ThreadDumps").start();
    }

    /** Create multi-line thread dump */
    public static String threadDump() {
        StringBuilder builder = new StringBuilder();
        // Every line, including the blank separators, is followed by CRLF.
        threadDump(line -> builder.append(line).append("\r\n"));
        return builder.toString();
    }

    @FunctionalInterface
    public interface Destination {
        void addLine(String line);
    }

    /**
     * Print thread dump using specified destination.
     * Primary method to create thread dump
     */
    public static void threadDump(Destination destination) {
        threadDump(destination, THREAD_DUMP_ATOMIC);
    }

    public static void threadDump(Destination destination, boolean atomic) {
        long startTime = System.currentTimeMillis();
        // Atomic mode takes every thread's info and stack from one dumpAllThreads call, leaving
        // out locked monitors and synchronizers. Legacy mode reads stacks from
        // Thread.getAllStackTraces and thread infos in a second call, so the two come from
        // separate moments. Elapsed milliseconds go to Histogram under a key naming the mode.
        if (atomic) {
            // NOTE: monitors and synchronizers are not printed
            ThreadInfo[] tis = THREAD_MX_BEAN.dumpAllThreads(false, false);
            printThreadDumps(destination, tis, ThreadInfo::getStackTrace);
            Histogram.addValue("CreateThreadDump.atomic", System.currentTimeMillis() - startTime);
        } else {
            printThreadDumpsLegacy(destination, Thread.getAllStackTraces());
            Histogram.addValue("CreateThreadDump.legacy", System.currentTimeMillis() - startTime);
        }
    }

    /** Print multi-line thread dump using stack traces received from Thread.getAllStackTraces. */
    public static void printThreadDumpsLegacy(Destination destination, Map<Thread, StackTraceElement[]> traces) {
        List<Thread> threads = new ArrayList<>(traces.keySet());
        // Sorting by id fixes the printed order, since the map's key order is not specified.
        threads.sort(Comparator.comparingLong(Thread::getId));
        long[] thread_ids = new long[threads.size()];

        for (int i = 0; i < threads.size(); i++) {
            thread_ids[i] = threads.get(i).getId();
        }

        // getThreadInfo without a depth returns infos with no frames, and null for a thread no
        // longer alive. printThreadDumps skips nulls, and the frames come from traces through the
        // supplier.
        ThreadInfo[] infos = THREAD_MX_BEAN.getThreadInfo(thread_ids);

        printThreadDumps(destination, infos, createLegacyStackTraceSupplier(traces));
    }

    private static StackTraceSupplier createLegacyStackTraceSupplier(Map<Thread, StackTraceElement[]> traces) {
        // Re-keyed by thread id, because ThreadInfo carries an id rather than a Thread; an id with
        // no entry yields null, and that thread prints without frames.
        Map<Long, StackTraceElement[]> stackTraceByThreadId = new HashMap<>();
        traces.forEach((thread, stacktrace) -> stackTraceByThreadId.put(thread.getId(), stacktrace));
        return threadInfo -> stackTraceByThreadId.get(threadInfo.getThreadId());
    }

    /**
     * Print multi-line thread dump.
     * @param pw where thread dump is printed
     * @param traces stack traces
     * @param awt_thread thread whose current location is resolved
     * @return class and method of the first frame of awt_thread outside of Object.wait and Thread.sleep,
     * or null if not found
     */
    @Deprecated
    public static String printThreadDumps(PrintWriter pw, Map<Thread, StackTraceElement[]> traces,
        Thread awt_thread) {
        return AwtThreadLegacy.printThreadDumps(pw, traces, awt_thread);
    }

    /**
     * Print multi-line thread dump.
     * @param destination where thread dump is printed
     * @param infos list of thread info objects
     */
    public static void printThreadDumps(Destination destination, ThreadInfo[] infos) {
        printThreadDumps(destination, infos, ThreadInfo::getStackTrace);
    }

    /**
     * Writes a timestamp line, a JVM name and version line and a blank line. Then, for each
     * non-null info, it writes the formatThreadInfo header, one tab-prefixed "at" line per frame
     * and a blank line.
     */
    private static void printThreadDumps(
            Destination destination, ThreadInfo[] infos, StackTraceSupplier stackTraceSupplier)
    {
        String jvmDetails = String.format(
            "Full thread dump %s (%s %s):",
            System.getProperty("java.vm.name"),
            System.getProperty("java.vm.version"),
            System.getProperty("java.vm.info"));

        destination.addLine(formatTime(System.currentTimeMillis()));
        destination.addLine(jvmDetails);
        destination.addLine("");

        for (int i = 0; i < infos.length; i++) {
            ThreadInfo ti = infos[i];
            if (ti != null) {
                destination.addLine(formatThreadInfo(ti));
                StackTraceElement[] stackTrace = stackTraceSupplier.getStackTrace(ti);
                if (stackTrace != null) {
                    for (StackTraceElement line : stackTrace) {
                        destination.addLine("\tat " + line.toString());
                    }
                }
                destination.addLine("");
            }
        }
    }

    @FunctionalInterface
    private interface StackTraceSupplier {
        @Nullable
        StackTraceElement[] getStackTrace(ThreadInfo threadInfo);
    }

    /**
     * Lock details appear only when a lock name is reported, and the owner only when its id is
     * positive. Example: thread worker, id 12, BLOCKED on lock L held by main id 1 gives "worker"
     * id=12 BLOCKED  (lock=L owned by "main" id=1); without a lock the line ends in a space.
     */
    private static String formatThreadInfo(ThreadInfo ti) {
        String lock_owner = ti.getLockOwnerId() > 0 ? " owned by \"" + ti.getLockOwnerName() + "\" id=" + ti.getLockOwnerId() : "";
        String lock_info = ti.getLockName() != null ? " (lock=" + ti.getLockName() + lock_owner + ")" : "";
        return String.format(
            "\"%s\" id=%s %s %s",
            ti.getThreadName(),
            ti.getThreadId(),
            ti.getThreadState(),
            lock_info);
    }

    /**
     * Pairs a printed dump with the location of one chosen thread, found in that thread's stack.
     */
    private static class AwtThreadLegacy {
        @Deprecated
        public static String printThreadDumps(PrintWriter pw, Map<Thread, StackTraceElement[]> traces,
                                              Thread awt_thread)
        {
            // Flushes so the dump is written out before the location is worked out and returned.
            printThreadDumpsLegacy(pw::println, traces);
            pw.flush();
            return resolveAwtThreadLocationLegacy(traces, awt_thread);
        }

        public String printThreadDumps(PrintWriter pw, boolean full, long awtThreadId) {
            // When full is false, only the chosen thread is fetched, with its whole stack; a null
            // info for a thread that is not alive is skipped by resolveAwtThreadLocation.
            ThreadInfo[] tis = full
                ? THREAD_MX_BEAN.dumpAllThreads(false, false)
                : new ThreadInfo[] {THREAD_MX_BEAN.getThreadInfo(awtThreadId, Integer.MAX_VALUE)};
            ThreadDumpCommon.printThreadDumps(pw::println, tis);
            pw.flush();
            return resolveAwtThreadLocation(tis, awtThreadId);
        }

        private static String resolveAwtThreadLocation(ThreadInfo[] tis, long awtThreadId) {
            for (ThreadInfo ti : tis) {
                if (ti != null && ti.getThreadId() == awtThreadId) {
                    return resolveAwtThreadLocation(ti.getStackTrace());
                }
            }
            return null;
        }

        private static String resolveAwtThreadLocationLegacy(Map<Thread, StackTraceElement[]> traces, Thread awt_thread) {
            for (Map.Entry<Thread, StackTraceElement[]> threadEntry : traces.entrySet()) {
                if (threadEntry.getKey().getId() == awt_thread.getId()) {
                    return resolveAwtThreadLocation(threadEntry.getValue());
                }
            }
            return null;
        }

        /**
         * Returns the first class.method name, top frame first, that starts with neither
         * java.lang.Object.wait nor java.lang.Thread.sleep. It returns null for an empty stack or
         * one made only of such frames. Example: frames Object.wait, Object.wait, p.Q.run give
         * p.Q.run.
         */
        private static String resolveAwtThreadLocation(StackTraceElement[] stacktrace) {
            for (StackTraceElement line : stacktrace) {
                String s = line.getClassName() + "." + line.getMethodName();
                if (!s.startsWith("java.lang.Object.wait") &&
                    !s.startsWith("java.lang.Thread.sleep"))
                {
                    return s;
                }
            }
            return null;
        }
    }

    /** return readable time in format "yyyy-MM-dd HH:mm:ss.SSS zzz"*/
    public static synchronized String formatTime(long time) {
        return TIME_FORMAT.format(new Date(time));
    }

}
