/*
 * Wraps a named Logging instance so that warn, info and trace output is filtered by the current
 * level of a shared LoggingGroup, while errors are always written. Each call runs the message
 * through String.format when parameters are given, then puts the instance's indentation in front
 * of it. increaseDepth and decreaseDepth grow and shrink that indentation one space at a time. The
 * inner wrapper stamps every line with the seconds elapsed since JVM start. Static methods read
 * and change the GLOBAL group, and instance methods use the group given at creation.
 */
package com.fenvetro.logging;

import java.lang.management.ManagementFactory;

public class DynamicLogging {

    /**
     * JVM start time in epoch milliseconds, subtracted from the current time to get the elapsed
     * stamp.
     */
    private static final long STARTUP_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

    private static final String step = " ";

    /**
     * Used by LoggingGroup to report its MBean registration and every level change.
     */
    static final Logging GLOBAL_LOG = new LoggingWrapper(DynamicLogging.class.getName());

    private final Logging log;
    /**
     * Indentation put before each message; its length is the depth times the step length.
     */
    private final StringBuffer prefix = new StringBuffer();
    private final LoggingGroup group;

    private DynamicLogging(String name, LoggingGroup group) {
        this.group = group;
        log = new LoggingWrapper(name);
        // Debug output stays switched on at the wrapper; whether trace lines appear is decided by
        // the group level check in trace.
        log.configureDebugEnabled(true);
    }

    public static DynamicLogging getLogger(Class<?> clazz, LoggingGroup group) {
        return new DynamicLogging(clazz.getName(), group);
    }

    public static DynamicLogging getLogger(String name, LoggingGroup group) {
        return new DynamicLogging(name, group);
    }

    public static DynamicLogging getLogger(Class<?> clazz) {
        return getLogger(clazz, LoggingGroup.GLOBAL);
    }

    public static DynamicLogging getLogger(String name) {
        return getLogger(name, LoggingGroup.GLOBAL);
    }

    public void increaseDepth() {
        prefix.append(step);
    }

    /**
     * Must follow a matching increaseDepth, because at depth zero the new length would be negative
     * and setLength throws.
     */
    public void decreaseDepth() {
        prefix.setLength(prefix.length() - step.length());
    }

    /**
     * Not gated by the group level, so errors are written even when the group is DISABLED.
     */
    public void error(String message, Object... params) {
        log.error(formatMessage(message, params));
    }

    public void error(String message, Throwable exception, Object... params) {
        log.error(formatMessage(message, params), exception);
    }

    public void info(String message, Object... params) {
        // Level codes are ordered, so INFO lines pass at INFO or TRACE and are dropped at WARN or
        // DISABLED.
        if (group.currentLevel.getLogLevel() >= LogLevel.INFO.getLogLevel()) {
            log.info(formatMessage(message, params));
        }
    }

    public void info(String message, Throwable e, Object... params) {
        if (group.currentLevel.getLogLevel() >= LogLevel.INFO.getLogLevel()) {
            log.info(formatMessage(message, params), e);
        }
    }

    public void warn(String message, Object... params) {
        if (group.currentLevel.getLogLevel() >= LogLevel.WARN.getLogLevel()) {
            log.warn(formatMessage(message, params));
        }
    }

    public void warn(String message, Throwable e, Object... params) {
        if (group.currentLevel.getLogLevel() >= LogLevel.WARN.getLogLevel()) {
            log.warn(formatMessage(message, params), e);
        }
    }

    /**
     * Behaves exactly like trace, so the line is written only when the group level is TRACE.
     */
    public void debug(String message, Object... params) {
        trace(message, params);
    }

    public void trace(String message, Object... params) {
        if (isLoggingTraceEnabled()) {
            log.debug(formatMessage(message, params));
        }
    }

    public void trace(String message, Throwable e, Object... params) {
        if (isLoggingTraceEnabled()) {
            log.debug(formatMessage(message, params), e);
        }
    }

    /**
     * Logs the exception at error level and returns the same object, so it can be thrown in the
     * same statement.
     */
    public final RuntimeException log(RuntimeException e) {
        error(e.getMessage(), e);
        return e;
    }

    private String formatMessage(String message, Object... params) {
        // Without parameters the text skips String.format, so a literal '%' in it is kept as is.
        if (params.length > 0) {
            message = String.format(message, params);
        }
        if (prefix.length() > 0) {
            return prefix + message;
        } else {
            return message;
        }
    }

    public boolean debugLoggingEnabled() {
        return isLoggingTraceEnabled();
    }

    @Deprecated
    public static boolean debugEnabled() {
        return isTraceEnabled();
    }

    public boolean isLoggingTraceEnabled() {
        return currentLoggingLevel().getLogLevel() >= LogLevel.TRACE.getLogLevel();
    }

    public static boolean isTraceEnabled() {
        return LoggingGroup.GLOBAL.currentLogLevel().getLogLevel() >= LogLevel.TRACE.getLogLevel();
    }

    public void changeLoggingLevel(LogLevel level) {
        group.changeLogLevel(level);
    }

    public static void changeLogLevel(LogLevel level) {
        LoggingGroup.GLOBAL.changeLogLevel(level);
    }

    public LogLevel currentLoggingLevel() {
        return group.currentLogLevel();
    }

    public static LogLevel currentLogLevel() {
        return LoggingGroup.GLOBAL.currentLogLevel();
    }

    private static class LoggingWrapper extends Logging {

        protected LoggingWrapper(String name) {
            super(name);
        }

        /**
         * A message logged 12345 ms after JVM start is stamped "|12.345|msg", and one logged 12005
         * ms after it "|12.005|msg": the milliseconds always take three digits.
         */
        protected String decorateLogMessage(String msg) {
            StringBuilder b = new StringBuilder("|");
            appendSecondsFromStartupInGCformat(b);
            b.append('|');
            b.append(msg);
            return b.toString();
        }

        private static void appendSecondsFromStartupInGCformat(StringBuilder b) {
            // Elapsed milliseconds; for example 12005 is split into 12 whole seconds and a
            // remainder of 5, which is padded to "005".
            long ms = System.currentTimeMillis() - STARTUP_TIME;
            b.append(ms / 1000);
            b.append('.');
            b.append(String.format("%03d", ms % 1000));
        }
    }
}
