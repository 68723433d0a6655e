/*
 * Tests ThreadDumpCommon's text and HTML thread dumps, the merging of its per-method statistics,
 * the legacy location lookup and its time formatting under concurrent use. Helper threads block on
 * a latch so they sit at a known point in the dump, and each test releases or interrupts them in
 * finally.
 */
package com.fenvetro.util;

import com.fenvetro.histogram.Statistics;
import com.fenvetro.management.Management;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.*;

class ThreadDumpCommonTest {

    /**
     * Returns only after the new thread has started running, so it is present in any dump taken
     * next; the thread then waits on release.
     */
    private static Thread parked(String name, CountDownLatch release) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        Thread thread = new Thread(() -> {
            started.countDown();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        }, name);
        thread.start();
        started.await();
        return thread;
    }

    @Test
    void dumpHoldsHeaderAndThreadFramesAndIsRecorded() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        Thread thread = parked("dump-target", release);
        try {
            // The dump separates lines with CRLF; its first line holds a timestamp and its second
            // the thread dump banner.
            String[] lines = ThreadDumpCommon.threadDump().split("\r\n");
            assertTrue(lines[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} .+"), lines[0]);
            assertTrue(lines[1].startsWith("Full thread dump "), lines[1]);
            String header = "\"dump-target\" id=" + thread.getId() + " ";
            int at = 2;
            while (!lines[at].startsWith(header))
                at++;
            assertTrue(lines[at + 1].startsWith("\tat "), lines[at + 1]);
        } finally {
            release.countDown();
        }
        Statistics dumps = Histogram.getStatistics().data.get("CreateThreadDump.atomic");
        // The histogram is shared by the whole process, so the test asks only for at least one
        // recorded dump.
        assertTrue(dumps.total_count >= 1);
    }

    @Test
    void addAllIntoEmptyReproducesEveryCount() {
        ThreadDumpCommon source = new ThreadDumpCommon();
        source.process(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false));
        source.process(ManagementFactory.getThreadMXBean().dumpAllThreads(false, false));
        // Two dumps must leave at least two inner entries under the root, so the merge below has
        // nested counts to copy.
        assertTrue(source.stats.get(ThreadDumpCommon.METHOD_ROOT).inner_stats.size() >= 2);

        ThreadDumpCommon merged = new ThreadDumpCommon();
        merged.addAll(source);
        assertEquals(2, merged.dump_count);
        assertEquals(source.stats.keySet(), merged.stats.keySet());
        source.stats.forEach((method, stats) -> {
            ThreadDumpCommon.Stats copy = merged.stats.get(method);
            assertArrayEquals(stats.count, copy.count, method);
            assertEquals(stats.inner_stats.keySet(), copy.inner_stats.keySet());
            stats.inner_stats.forEach((inner, innerStats) ->
                assertArrayEquals(innerStats.count, copy.inner_stats.get(inner).count, method + " <- " + inner));
        });
    }

    @Test
    void htmlDumpOverJmx() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The name holds <, > and &, which the HTML output must escape as &lt;, &gt; and &amp;.
        parked("a<b>&c", release);
        try {
            ObjectName name = new ObjectName("ThreadDumpCommonTest:type=ThreadDumpCommon");
            Management.registerMBean(new ThreadDumpCommon(), null, name.toString());
            // The operation is invoked through the platform MBean server under the name the bean
            // was registered with, as a JMX client would call it.
            String html = (String) ManagementFactory.getPlatformMBeanServer()
                .invoke(name, "oneThreadDumpHtmlOnly", new Object[0], new String[0]);
            assertTrue(html.startsWith("<html>") && html.endsWith("</html>"));
            assertTrue(html.contains("<br>Full thread dump "));
            assertTrue(html.contains("\"a&lt;b&gt;&amp;c\" id="));
            // No raw newline may remain, since the lines are joined with <br>.
            assertFalse(html.contains("\n"));
        } finally {
            release.countDown();
        }
    }

    private static void sleepHere() {
        try {
            Thread.sleep(60_000);
        } catch (InterruptedException ignored) {
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    void legacyDumpGivesTheLocationOutsideSleep() throws InterruptedException {
        Thread sleeper = new Thread(ThreadDumpCommonTest::sleepHere, "sleeper");
        sleeper.start();
        try {
            // Waits until the thread is inside Thread.sleep, so the dump catches it there.
            while (sleeper.getState() != Thread.State.TIMED_WAITING)
                Thread.sleep(5);
            String location = ThreadDumpCommon.printThreadDumps(
                new PrintWriter(new StringWriter()), Thread.getAllStackTraces(), sleeper);
            // The location skips the sleep frames and names the first method outside them as class
            // name plus method.
            assertEquals(ThreadDumpCommonTest.class.getName() + ".sleepHere", location);
        } finally {
            sleeper.interrupt();
        }
    }

    @Test
    void formatTimeFromSeveralThreadsAtOnce() throws Exception {
        DateTimeFormatter expected = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS zzz")
            .withZone(ZoneId.systemDefault());
        long deadline = System.currentTimeMillis() + 1000;
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Future<?>> runs = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                // Workers start 400 days apart and step 3,600,007 ms, an hour plus 7 ms, so
                // seconds and milliseconds vary from call to call.
                long base = 1_220_000_000_000L + t * 86_400_000L * 400;
                runs.add(pool.submit(() -> {
                    for (long time = base; System.currentTimeMillis() < deadline; time += 3_600_007) {
                        // Each result is compared with a separate DateTimeFormatter of the same
                        // pattern in the default zone; run.get() below rethrows any failure from a
                        // worker.
                        assertEquals(expected.format(Instant.ofEpochMilli(time)), ThreadDumpCommon.formatTime(time));
                    }
                }));
            }
            for (Future<?> run : runs)
                run.get();
        } finally {
            pool.shutdownNow();
        }
    }
}
