/*
 * JUnit tests of EnumerableSet64 and Enumerable.values. They cover lookups, iteration order and
 * removal, bulk operations that mix two enum classes, equality, cloning and serialization. Color
 * and Size are small enums, and Wide is a hand-made value whose ordinal 64 the set refuses.
 */
package com.fenvetro.enumerable;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class EnumerableSet64Test {

    enum Color implements Enumerable<Color> {
        RED, GREEN, BLUE, BLACK;

        public Class<Color> uclass() {
            return Color.class;
        }
    }

    enum Size implements Enumerable<Size> {
        S, M;

        public Class<Size> uclass() {
            return Size.class;
        }
    }

    /**
     * Its fixed ordinal 64 makes add throw IllegalArgumentException, while contains just answers
     * false.
     */
    static final class Wide implements Enumerable<Wide> {
        public int ordinal() {
            return 64;
        }

        public String name() {
            return "WIDE";
        }

        public Class<Wide> uclass() {
            return Wide.class;
        }
    }

    @Test
    void addRemoveContainsAndFind() {
        // The repeated RED is stored once, so the size is 2.
        EnumerableSet<Color> set = EnumerableSet64.of(Color.RED, Color.BLUE, Color.RED);
        assertEquals(2, set.size());
        assertTrue(set.add(Color.GREEN));
        assertFalse(set.add(Color.GREEN));
        assertTrue(set.remove(Color.RED));
        assertFalse(set.remove(Color.RED));
        // A Size value in a Color set makes remove and contains answer false rather than throw.
        assertFalse(set.remove(Size.S));
        assertTrue(set.contains(Color.BLUE));
        assertFalse(set.contains(Color.RED));
        assertFalse(set.contains(Size.M));
        assertEquals(Color.class, set.uclass());

        // BLUE has ordinal 2 and is in the set. RED, ordinal 0, was removed, so the default form
        // returns BLACK and the plain form throws. Ordinal 9 is outside Color.
        assertEquals(Color.BLUE, set.findByOrdinal(2));
        assertEquals(Color.GREEN, set.findByName("GREEN"));
        assertEquals(Color.BLACK, set.findByOrdinal(0, Color.BLACK));
        assertEquals(Color.BLACK, set.findByName("RED", Color.BLACK));
        assertEquals(Color.BLUE, set.findByName("BLUE", Color.BLACK));
        assertThrows(EnumerableNotFoundException.class, () -> set.findByOrdinal(0));
        assertThrows(EnumerableNotFoundException.class, () -> set.findByOrdinal(9));
        assertThrows(EnumerableNotFoundException.class, () -> set.findByName("RED"));

        EnumerableSet<Color> empty = EnumerableSet64.emptySet();
        assertNull(empty.uclass());
        // emptySet() is the very instance Enumerable.values(null) returns: its uclass is null and
        // it refuses add.
        assertSame(Enumerable.values(null), empty);
        assertThrows(UnsupportedOperationException.class, () -> empty.add(Color.RED));
        // A fresh empty set throws for a missing name but returns the default for a missing
        // ordinal, just as a filled set does.
        assertThrows(EnumerableNotFoundException.class, () -> new EnumerableSet64<Color>().findByName("RED"));
        assertEquals(Color.RED, new EnumerableSet64<Color>().findByOrdinal(0, Color.RED));

        // values(Color.class) lists the constants in ordinal order, and the same cached instance
        // comes back on every call.
        assertEquals(List.of(Color.values()), new ArrayList<>(Enumerable.values(Color.class)));
        assertSame(Enumerable.values(Color.class), Enumerable.values(Color.class));

        EnumerableSet64<Wide> wide = new EnumerableSet64<>();
        assertThrows(IllegalArgumentException.class, () -> wide.add(new Wide()));
        assertFalse(wide.contains(new Wide()));
    }

    @Test
    void iterationInOrderWithRemovalAndConcurrentChange() {
        EnumerableSet64<Color> set = new EnumerableSet64<>(Arrays.asList(Color.BLACK, Color.RED, Color.BLUE));
        // The values are inserted as BLACK, RED, BLUE but iterated by ordinal: RED 0, BLUE 2,
        // BLACK 3.
        assertEquals(List.of(Color.RED, Color.BLUE, Color.BLACK), new ArrayList<>(set));

        Iterator<Color> it = set.iterator();
        // remove before next, and a second remove after one next, throw IllegalStateException.
        assertThrows(IllegalStateException.class, it::remove);
        it.next();
        it.remove();
        assertThrows(IllegalStateException.class, it::remove);
        assertEquals(Color.BLUE, it.next());
        assertEquals(EnumerableSet64.of(Color.BLUE, Color.BLACK), set);

        // A removal through the iterator leaves it usable, but an add through the set makes its
        // next call throw.
        set.add(Color.GREEN);
        assertThrows(ConcurrentModificationException.class, it::next);

        Iterator<Color> all = set.iterator();
        while (all.hasNext()) {
            all.next();
            all.remove();
        }
        assertTrue(set.isEmpty());
        // Emptying the set resets uclass to null.
        assertNull(set.uclass());
    }

    @Test
    void bulkOperations() {
        EnumerableSet64<Color> set = new EnumerableSet64<>(Color.RED);
        // addAll answers true only when something new went in. GREEN again, or an empty set, gives
        // false.
        assertTrue(set.addAll(EnumerableSet64.of(Color.GREEN, Color.BLUE)));
        assertFalse(set.addAll(EnumerableSet64.of(Color.GREEN)));
        assertFalse(set.addAll(new EnumerableSet64<Color>()));
        assertTrue(set.addAll(List.of(Color.BLACK)));
        assertEquals(4, set.size());
        assertTrue(set.containsAll(EnumerableSet64.of(Color.RED, Color.BLACK)));
        assertTrue(set.containsAll(Set.of(Color.RED, Color.BLACK)));
        // A foreign element makes containsAll false. An empty Size set is contained in any set,
        // but a non-empty one is not.
        assertFalse(set.containsAll(Set.of(Color.RED, Size.S)));
        assertTrue(set.containsAll(new EnumerableSet64<Size>()));
        assertFalse(set.containsAll(EnumerableSet64.of(Size.S)));

        assertTrue(set.removeAll(EnumerableSet64.of(Color.RED)));
        assertFalse(set.removeAll(EnumerableSet64.of(Size.S)));
        assertTrue(set.removeAll(List.of(Color.GREEN, Size.M)));
        assertEquals(EnumerableSet64.of(Color.BLUE, Color.BLACK), set);

        assertFalse(set.retainAll(EnumerableSet64.of(Color.BLUE, Color.BLACK, Color.RED)));
        // retainAll keeps only BLUE here, and then retaining only Size.S empties the set.
        assertTrue(set.retainAll(List.of(Color.BLUE, Size.S)));
        assertEquals(EnumerableSet64.of(Color.BLUE), set);
        assertTrue(set.retainAll(EnumerableSet64.of(Size.S)));
        assertTrue(set.isEmpty());

        EnumerableSet64<Color> colors = new EnumerableSet64<>(Color.RED);
        Set<Size> sizes = EnumerableSet64.of(Size.S);
        // Through raw types, a non-empty Color set refuses Size values with ClassCastException.
        // Once cleared, it accepts them and its uclass becomes Size.class.
        assertThrows(ClassCastException.class, () -> colors.addAll((Set) sizes));
        assertThrows(ClassCastException.class, () -> ((Set) colors).add(Size.M));
        EnumerableSet64<Color> cleared = new EnumerableSet64<>(Color.RED);
        cleared.clear();
        assertTrue(((Set) cleared).addAll(sizes));
        assertEquals(Size.class, cleared.uclass());
    }

    @Test
    void equalsHashCodeToStringCloneAndSerialization() throws Exception {
        EnumerableSet64<Color> set = new EnumerableSet64<>(new Object[] {Color.GREEN, Color.BLACK});
        Set<Color> plain = new HashSet<>(List.of(Color.GREEN, Color.BLACK));
        // Equality and hashCode follow the Set contract against a HashSet in both directions. Two
        // empty sets of different classes are equal.
        assertEquals(plain, set);
        assertEquals(set, plain);
        assertEquals(plain.hashCode(), set.hashCode());
        assertNotEquals(EnumerableSet64.of(Size.S), EnumerableSet64.of(Color.RED));
        assertEquals(new EnumerableSet64<Size>(), new EnumerableSet64<Color>());
        assertEquals("[GREEN, BLACK]", set.toString());
        assertEquals("[]", new EnumerableSet64<Color>().toString());
        assertArrayEquals(new Object[] {Color.GREEN, Color.BLACK}, set.toArray());
        // When the target array is larger, the elements come first and a null follows the last
        // one.
        Color[] array = set.toArray(new Color[3]);
        assertArrayEquals(new Color[] {Color.GREEN, Color.BLACK, null}, array);

        // The clone is independent: adding RED to it leaves the original with two elements.
        EnumerableSet64<Color> clone = set.clone();
        clone.add(Color.RED);
        assertEquals(2, set.size());
        assertFalse(set.contains(Color.RED));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(set);
        }
        // A round trip through Java serialization gives an equal set that still finds values by
        // name.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(set, read);
        assertEquals(Color.BLACK, ((EnumerableSet64<?>) read).findByName("BLACK"));
    }
}
