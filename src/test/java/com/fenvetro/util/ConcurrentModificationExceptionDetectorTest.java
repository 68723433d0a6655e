/*
 * Checks the detector collections: when another thread's change breaks an iteration already in
 * progress, the next step throws IllegalStateException. Its message names the last writing thread
 * and the stack of that write, and its cause is the ConcurrentModificationException. Removal
 * through the iterator and plain iteration still behave as in the standard collections.
 */
package com.fenvetro.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConcurrentModificationExceptionDetectorTest {

    /**
     * Starts an iteration, makes the change from a thread of the given name, and checks what the
     * next step reports.
     */
    private static void assertReported(Iterable<Integer> view, Runnable change, String method) throws InterruptedException {
        // One next call puts the iterator mid-iteration before the change.
        Iterator<Integer> it = view.iterator();
        it.next();
        Thread writer = new Thread(change, "writer-" + method);
        writer.start();
        // join makes sure the change is complete before the iterator moves again.
        writer.join();
        IllegalStateException e = assertThrows(IllegalStateException.class, it::next);
        assertTrue(e.getMessage().startsWith("Last update in thread \"writer-" + method + "\" at "), e.getMessage());
        // The prefix and method join into the frame name, so "ArrayList.add" expects
        // "ConcurrentModificationExceptionDetectorArrayList.add(" in the recorded stack.
        assertTrue(e.getMessage().contains("\tat com.fenvetro.util.ConcurrentModificationExceptionDetector" + method + "("),
            e.getMessage());
        assertInstanceOf(ConcurrentModificationException.class, e.getCause());
    }

    @Test
    void changeDuringIterationNamesThreadAndMethod() throws InterruptedException {
        ConcurrentModificationExceptionDetectorArrayList<Integer> list = new ConcurrentModificationExceptionDetectorArrayList<>();
        list.add(1);
        list.add(2);
        assertReported(list, () -> list.add(3), "ArrayList.add");

        ConcurrentModificationExceptionDetectorHashSet<Integer> set = new ConcurrentModificationExceptionDetectorHashSet<>();
        set.add(1);
        set.add(2);
        assertReported(set, () -> set.remove(2), "HashSet.remove");

        ConcurrentModificationExceptionDetectorLinkedHashMap<Integer, Integer> map = new ConcurrentModificationExceptionDetectorLinkedHashMap<>();
        map.put(1, 1);
        map.put(2, 2);
        // A change to the map is also reported through its values view.
        assertReported(map.values(), () -> map.put(3, 3), "LinkedHashMap.put");
    }

    @Test
    void plainIterationAndRemovalStillWork() {
        ConcurrentModificationExceptionDetectorLinkedHashMap<Integer, Integer> map = new ConcurrentModificationExceptionDetectorLinkedHashMap<>();
        for (int i = 1; i <= 4; i++)
            map.put(i, i * 10);
        Iterator<Integer> it = map.values().iterator();
        List<Integer> seen = new ArrayList<>();
        while (it.hasNext()) {
            Integer value = it.next();
            seen.add(value);
            // 20 and 40 are removed through the iterator, which still sees all four values without
            // an exception.
            if (value % 20 == 0)
                it.remove();
        }
        assertEquals(List.of(10, 20, 30, 40), seen);
        // The map keeps 10 and 30 in insertion order, and its size drops to 2.
        assertEquals(List.of(10, 30), new ArrayList<>(map.values()));
        assertEquals(2, map.values().size());

        ConcurrentModificationExceptionDetectorArrayList<Integer> list = new ConcurrentModificationExceptionDetectorArrayList<>();
        list.add(1);
        list.add(2);
        Iterator<Integer> listIt = list.iterator();
        listIt.next();
        // Removing after the first next drops element 1, leaving only 2.
        listIt.remove();
        assertEquals(List.of(2), list);
    }
}
