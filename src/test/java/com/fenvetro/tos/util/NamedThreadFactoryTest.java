/*
 * Checks that NamedThreadFactory names threads "name#n" counting from 0 and makes daemon threads
 * unless told otherwise. An exception escaping one of its threads is logged by MiscUtilities and
 * passed to the static extraAction hook.
 */
package com.fenvetro.tos.util;

import com.fenvetro.LogCapture;
import com.fenvetro.util.MiscUtilities;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import static org.junit.jupiter.api.Assertions.*;

class NamedThreadFactoryTest {

    @Test
    void uncaughtExceptionIsLoggedAndHandedToExtraAction() throws InterruptedException {
        List<Throwable> seen = new CopyOnWriteArrayList<>();
        // extraAction is static, so the finally block clears it and other tests are unaffected.
        MiscUtilities.extraAction = seen::add;
        try (LogCapture capture = new LogCapture(MiscUtilities.class.getName())) {
            RuntimeException boom = new RuntimeException("boom");
            Thread thread = new NamedThreadFactory("failing").newThread(() -> {
                throw boom;
            });
            thread.start();
            // join returns only after the uncaught-exception handler has run on the dying thread,
            // so seen and capture are complete.
            thread.join();
            assertEquals(List.of(boom), seen);
            // The record is matched by the very exception instance and by a message naming the
            // first thread, "failing#0".
            assertTrue(capture.records.stream().anyMatch(r -> r.getThrown() == boom
                && r.getMessage().startsWith("uncaughtException in Thread[failing#0")));
        } finally {
            MiscUtilities.extraAction = null;
        }
    }

    @Test
    void namesAndDaemonFlag() throws Exception {
        NamedThreadFactory factory = new NamedThreadFactory("pool");
        Thread first = factory.newThread(() -> {});
        Thread second = factory.newThread(() -> {});
        // Numbering is per factory and starts at 0.
        assertEquals("pool#0", first.getName());
        assertEquals("pool#1", second.getName());
        assertTrue(first.isDaemon());
        // The second constructor argument false turns off the daemon flag.
        assertFalse(new NamedThreadFactory("user", false).newThread(() -> {}).isDaemon());
        ExecutorService executor = NamedThreadFactory.createSingleThreadExecutor("single");
        try {
            // The single-thread executor runs its task on a thread named "single#0".
            assertEquals("single#0", executor.submit(() -> Thread.currentThread().getName()).get());
        } finally {
            executor.shutdown();
        }
    }
}
