package com.fenvetro.util;

import java.time.Instant;

/**
 * Where the last recorded update of a collection happened: the thread, the time and the stack.
 */
class ConcurrentModificationExceptionDetectorState {

    /**
     * Thread name and time stand in the message, the stack of saveLastUpdate in the stack trace.
     * One volatile reference, so a reader sees all three of one update.
     */
    private volatile Throwable lastUpdate;

    void saveLastUpdate() {
        lastUpdate = new Throwable("Last update in thread \"" + Thread.currentThread().getName() +
            "\" at " + Instant.now());
    }

    @Override
    public String toString() {
        Throwable update = lastUpdate;
        if (update == null)
            return "No update recorded";
        StringBuilder sb = new StringBuilder(update.getMessage());
        for (StackTraceElement element : update.getStackTrace())
            sb.append("\n\tat ").append(element);
        return sb.toString();
    }
}
