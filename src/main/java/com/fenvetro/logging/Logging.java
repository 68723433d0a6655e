package com.fenvetro.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named logger that writes to the console through java.util.logging. Every message passes
 * through decorateLogMessage before it is written. Debug lines are written only after
 * configureDebugEnabled(true) was called on this instance.
 */
public class Logging {
    /**
     * Shared by all loggers of this class and open to every level, so debug lines reach the
     * console as well.
     */
    private static final Handler CONSOLE = new ConsoleHandler();

    static {
        CONSOLE.setLevel(Level.ALL);
    }

    private final String name;
    private final Logger logger;
    private volatile boolean debugEnabled;

    protected Logging(String name) {
        this.name = name;
        logger = Logger.getLogger(name);
        // Loggers of the same name share one java.util.logging logger, which is set up once.
        synchronized (CONSOLE) {
            if (logger.getUseParentHandlers()) {
                logger.setUseParentHandlers(false);
                logger.addHandler(CONSOLE);
                logger.setLevel(Level.ALL);
            }
        }
    }

    public static Logging getLogging(Class<?> clazz) {
        return new Logging(clazz.getName());
    }

    protected String decorateLogMessage(String msg) {
        return msg;
    }

    public void configureDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void debug(String msg) {
        debug(msg, null);
    }

    public void debug(String msg, Throwable t) {
        if (debugEnabled)
            log(Level.FINE, msg, t);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void info(String msg, Throwable t) {
        log(Level.INFO, msg, t);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    private void log(Level level, String msg, Throwable t) {
        // The logger name stands as the source, so the console line tells who wrote it.
        logger.logp(level, name, null, decorateLogMessage(msg), t);
    }
}
