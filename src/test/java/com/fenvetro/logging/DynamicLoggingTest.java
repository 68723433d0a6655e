/*
 * Checks DynamicLogging output through LogCapture. Each message carries a "|seconds.millis|"
 * stamp, and a LoggingGroup's level gates info, warn, debug and trace while error still passes. A
 * depth step adds a leading space, and the group's level can be read and set over JMX. A plain
 * Logging instance drops debug output until debug is enabled.
 */
package com.fenvetro.logging;

import com.fenvetro.LogCapture;
import org.junit.jupiter.api.Test;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.stream.Collectors;
import javax.management.Attribute;
import javax.management.JMRuntimeException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import static org.junit.jupiter.api.Assertions.*;

class DynamicLoggingTest {
    /**
     * Pattern for the stamp: a pipe, whole seconds, a dot, exactly three millisecond digits and a
     * pipe.
     */
    private static final String STAMP = "\\|\\d+\\.\\d{3}\\|";

    /**
     * Fails on any captured message without a leading stamp, then strips the stamp so tests
     * compare message bodies.
     */
    private static List<String> unstamped(LogCapture capture) {
        return capture.messages().stream().map(m -> {
            assertTrue(m.matches(STAMP + ".*"), m);
            return m.replaceFirst(STAMP, "");
        }).collect(Collectors.toList());
    }

    @Test
    void groupLevelGatesInfoWarnAndTraceButNotError() {
        LoggingGroup group = new LoggingGroup("DynamicLoggingTest");
        DynamicLogging log = DynamicLogging.getLogger("test.levels", group);
        try (LogCapture capture = new LogCapture("test.levels")) {
            log.info("info %d", 1);
            log.warn("warn");
            log.trace("trace");
            log.error("error");
            group.changeLogLevel(LogLevel.WARN);
            log.info("info2");
            log.warn("warn2");
            group.changeLogLevel(LogLevel.DISABLED);
            log.warn("warn3");
            log.error("error3");
            group.changeLogLevel(LogLevel.TRACE);
            log.increaseDepth();
            log.debug("trace4");
            // At the default level info and warn pass but trace does not. At WARN "info2" is
            // dropped, and at DISABLED "warn3" is dropped while "error3" still passes. At TRACE
            // debug passes, and the one increaseDepth call prefixes a single space.
            assertEquals(List.of("info 1", "warn", "error", "warn2", "error3", " trace4"), unstamped(capture));
        }
    }

    @Test
    void stampPadsMilliseconds() throws InterruptedException {
        DynamicLogging log = DynamicLogging.getLogger("test.stamp");
        // The stamp counts from JVM start, so the wait is measured against that start time.
        long start = ManagementFactory.getRuntimeMXBean().getStartTime();
        // Wait for the first 50 ms of a second since JVM start, where padding shows.
        while ((System.currentTimeMillis() - start) % 1000 >= 50)
            Thread.sleep(1);
        try (LogCapture capture = new LogCapture("test.stamp")) {
            log.error("x");
            // Within the first 50 ms of a second the millisecond part is below 100, so it must be
            // zero-padded to three digits, for example "0" followed by two digits.
            assertTrue(capture.messages().get(0).matches("\\|\\d+\\.0\\d\\d\\|x"), capture.messages().get(0));
        }
    }

    @Test
    void levelReadAndChangedOverJmx() throws Exception {
        LoggingGroup group = new LoggingGroup("X");
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("X:type=DynamicLoggingJMX");
        // A group named "X" appears under "X:type=DynamicLoggingJMX" and starts at INFO.
        assertEquals("INFO", server.getAttribute(name, "LogLevel"));

        // The value is given as a number with surrounding spaces; " 3 " is accepted and selects
        // TRACE.
        server.setAttribute(name, new Attribute("LogLevel", " 3 "));
        assertEquals(LogLevel.TRACE, group.currentLogLevel());
        try (LogCapture capture = new LogCapture("test.jmx")) {
            DynamicLogging.getLogger("test.jmx", group).trace("traced");
            // The TRACE level set over JMX takes effect for loggers of that group.
            assertEquals(List.of("traced"), unstamped(capture));
        }

        // Out-of-range and non-numeric values reach the caller as the MBean server's
        // JMRuntimeException wrapping the original exception, and the level stays at TRACE.
        assertInstanceOf(IllegalArgumentException.class, assertThrows(JMRuntimeException.class,
            () -> server.setAttribute(name, new Attribute("LogLevel", "7"))).getCause());
        assertInstanceOf(NumberFormatException.class, assertThrows(JMRuntimeException.class,
            () -> server.setAttribute(name, new Attribute("LogLevel", "x"))).getCause());
        assertEquals(LogLevel.TRACE, group.currentLogLevel());
    }

    @Test
    void debugOfPlainLoggingNeedsItEnabled() {
        Logging log = Logging.getLogging(DynamicLoggingTest.class);
        try (LogCapture capture = new LogCapture(DynamicLoggingTest.class.getName())) {
            log.debug("hidden");
            log.configureDebugEnabled(true);
            RuntimeException e = new RuntimeException();
            log.debug("shown", e);
            // "hidden" is dropped because debug was off. Plain Logging adds no stamp, and the
            // throwable passed to debug is attached to the record.
            assertEquals(List.of("shown"), capture.messages());
            assertSame(e, capture.records.get(0).getThrown());
        }
    }
}
