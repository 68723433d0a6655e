/*
 * Test handler that attaches itself to the named java.util.logging logger when built. It keeps
 * every record published to it until close() detaches it. Use it in try-with-resources so it
 * doesn't stay on the logger.
 */
package com.fenvetro;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Collects what a java.util.logging logger writes while it is open.
 */
public class LogCapture extends Handler implements AutoCloseable {
    /**
     * A copy-on-write list lets a test read the records while logging threads still add to them.
     */
    public final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private final Logger logger;

    public LogCapture(String name) {
        logger = Logger.getLogger(name);
        logger.addHandler(this);
    }

    public List<String> messages() {
        // These are the raw record messages, with any parameters not substituted.
        return records.stream().map(LogRecord::getMessage).collect(Collectors.toList());
    }

    @Override
    public void publish(LogRecord record) {
        records.add(record);
    }

    @Override
    public void flush() {}

    @Override
    public void close() {
        logger.removeHandler(this);
    }
}
