/*
 * Checks IntHashMap and IntHashSet against HashMap and HashSet by running the same seeded random
 * operations on both and comparing each return value and lookup as it goes. Whole collections are
 * then compared, along with a clone and a serialized copy, before bulk edits through an iterator
 * and an intersection.
 */
package com.fenvetro.util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class IntHashMapTest {

    @SuppressWarnings("unchecked")
    static <T> T copy(T object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    void mapAgreesWithHashMap() throws Exception {
        Random random = new Random(42);
        IntHashMap<String> map = new IntHashMap<>();
        Map<Integer, String> expected = new HashMap<>();
        for (int i = 0; i < 20_000; i++) {
            // Keys span -300..300, so 20,000 steps revisit each of the 601 keys often, covering
            // replacement and removal of both present and absent keys.
            int key = random.nextInt(601) - 300;
            String value = "v" + i;
            if (random.nextInt(3) == 0)
                assertEquals(expected.remove(key), map.remove(key));
            else
                assertEquals(expected.put(key, value), map.put(key, value));
            assertEquals(expected.size(), map.size());
            assertEquals(expected.containsKey(key), map.containsKey(key));
            assertEquals(expected.get(key), map.get(key));
        }
        assertEquals(expected, map);
        // Equality is checked both ways, so a HashMap must also accept the IntHashMap as equal.
        assertEquals(map, expected);
        assertEquals(new HashSet<>(expected.values()), new HashSet<>(map.values()));

        IntHashMap<String> clone = map.clone();
        IntHashMap<String> read = copy(map);
        assertEquals(expected, clone);
        assertEquals(expected, read);
        clone.put(0, "changed");
        // The clone must not share storage with map, or the put on it would show up here.
        assertNotEquals(clone, map);

        // Even keys are dropped through the key iterator; key 0 is even, hence the final
        // containsKey(0) is false.
        for (Iterator<Integer> it = map.keySet().iterator(); it.hasNext(); )
            if (it.next() % 2 == 0)
                it.remove();
        expected.keySet().removeIf(key -> key % 2 == 0);
        assertEquals(expected, map);
        assertFalse(map.containsKey(0));
    }

    @Test
    void iteratorFailsAfterChange() {
        IntHashMap<String> map = new IntHashMap<>();
        map.put(1, "a");
        map.put(2, "b");
        Iterator<IntMapEntry<String>> it = map.intEntrySet().iterator();
        IntMapEntry<String> entry = it.next();
        entry.setValue("c");
        assertEquals("c", map.get(entry.getIntKey()));
        // Key 3 was never added, yet the iterator must throw afterwards, so even a remove that
        // finds nothing counts as a change.
        map.remove(3);
        assertThrows(ConcurrentModificationException.class, it::next);
        // A fresh iterator has returned nothing yet, so remove must throw.
        assertThrows(IllegalStateException.class, () -> map.keySet().iterator().remove());
    }

    @Test
    void setAgreesWithHashSet() throws Exception {
        Random random = new Random(7);
        IntHashSet set = new IntHashSet();
        Set<Integer> expected = new HashSet<>();
        for (int i = 0; i < 10_000; i++) {
            int value = random.nextInt(401) - 200;
            if (random.nextBoolean())
                assertEquals(expected.add(value), set.add(value));
            else
                assertEquals(expected.remove(value), set.remove(value));
            assertEquals(expected.contains(value), set.contains(value));
        }
        assertEquals(expected, set);
        assertEquals(expected.size(), set.values().length);
        assertEquals(expected, set.clone());
        assertEquals(expected, copy(set));
        // The copy holds the element that the original's iterator yields first, so removing it
        // returns true.
        assertTrue(copy(set).remove(set.iterator().next()));

        IntHashSet other = new IntHashSet(new int[] {0, -1, 5, 1000});
        IntHashSet intersection = set.clone();
        intersection.intersect(other);
        expected.retainAll(other);
        assertEquals(expected, intersection);
    }
}
