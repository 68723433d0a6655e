/*
 * Tests LazyCache as a size-bounded, time-limited cache whose entries are reached through getEntry
 * and listed newest first by getEntries. Items are added by setting a value on the returned entry.
 * The tests cover eviction of the oldest entry past the size limit, expiry after the entry life,
 * removal, shrinking and argument checks.
 */
package com.fenvetro.util;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class LazyCacheTest {

    private static List<Object> keys(LazyCache<String, Integer> cache) {
        return Arrays.stream(cache.getEntries()).map(e -> e.getKey()).collect(Collectors.toList());
    }

    private static void put(LazyCache<String, Integer> cache, String key, int value) {
        // getEntry returns an entry even for an unknown key, so writing its value is how an item
        // is added.
        cache.getEntry(key).setValue(value);
    }

    @Test
    void oldestEvictedPastMaxSize() {
        LazyCache<String, Integer> cache = new LazyCache<>(3, 60_000);
        put(cache, "a", 1);
        put(cache, "b", 2);
        put(cache, "c", 3);
        // Rewriting a makes it the newest and leaves b the oldest, so adding d evicts b rather
        // than a.
        put(cache, "a", 10); // a is now the newest
        put(cache, "d", 4);
        assertEquals(List.of("d", "a", "c"), keys(cache));
        assertEquals(10, cache.getEntry("a").getValue());
        assertNull(cache.getEntry("b").getValue());
        assertEquals(3, cache.size());
    }

    @Test
    void manyEntriesGrowTheTable() {
        LazyCache<String, Integer> cache = new LazyCache<>(100, 60_000);
        for (int i = 0; i < 100; i++)
            put(cache, "k" + i, i);
        for (int i = 0; i < 100; i++)
            assertEquals(i, cache.getEntry("k" + i).getValue());
        assertEquals(100, cache.size());
    }

    @Test
    void entriesExpireAfterTheirLife() throws InterruptedException {
        LazyCache<String, Integer> cache = new LazyCache<>(10, 50);
        put(cache, "a", 1);
        cache.getEntry("empty");
        // 120 ms is well past the 50 ms life, so both the entry with a value and the one never
        // given a value are gone.
        Thread.sleep(120);
        assertEquals(0, cache.getEntries().length);
        assertNull(cache.getEntry("a").getValue());
    }

    @Test
    void removeAndShrink() {
        LazyCache<String, Integer> cache = new LazyCache<>(5, 60_000);
        for (String key : new String[] {"a", "b", "c", "d", "e"})
            put(cache, key, 1);
        cache.removeEntry("c");
        cache.removeEntry("missing");
        assertEquals(List.of("e", "d", "b", "a"), keys(cache));
        // Shrinking to 2 keeps the two newest keys, e and d.
        cache.setMaxSize(2);
        assertEquals(List.of("e", "d"), keys(cache));
        assertEquals(2, cache.getMaxSize());
        cache.clear();
        assertEquals(0, cache.size());
        assertThrows(IllegalArgumentException.class, () -> cache.setMaxSize(0));
        assertThrows(IllegalArgumentException.class, () -> new LazyCache<String, Integer>(0, 1000));
        assertThrows(IllegalArgumentException.class, () -> new LazyCache<String, Integer>(1, 0));
    }
}
