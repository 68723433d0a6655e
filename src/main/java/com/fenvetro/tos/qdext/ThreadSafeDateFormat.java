/*
 * Wraps a DateFormat so that each thread formats and parses with its own clone. The clone is made
 * lazily from the source format on that thread's first call.
 */
package com.fenvetro.tos.qdext;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A thread-safe date format implementation, just save date format in thread local and not worry about concurrency.
 */
@SuppressWarnings("deprecation")
public final class ThreadSafeDateFormat {

    private final ThreadLocal<DateFormat> formatHolder;

    public ThreadSafeDateFormat(final DateFormat sourceFormat) {
        formatHolder = new ThreadLocal<DateFormat>() {
            @Override
            protected DateFormat initialValue() {
                // The source format is only cloned and never used itself, so a change to it
                // reaches only those threads that have not cloned it yet.
                return (DateFormat)sourceFormat.clone();
            }
        };
    }

    public ThreadSafeDateFormat(String pattern) {
        this(new SimpleDateFormat(pattern));
    }

    public String format(Date date) {
        return formatHolder.get().format(date);
    }

    public Date parse(String source) throws ParseException {
        // Throws ParseException when the text does not fit this thread's format.
        return formatHolder.get().parse(source);
    }

    @Deprecated
    public DateFormat getFormat() {
        // Returns the calling thread's own instance, so changes to it stay in that thread.
        return formatHolder.get();
    }
}
