/*
 * Open-addressing map from int keys to values, held in parallel power-of-two arrays. A key's home
 * slot is the top bits of key * MAGIC, and collisions probe downward one slot at a time, wrapping
 * from slot 0 to the end. Since key 0 marks an unused slot, key 0 always sits in slot 0, with
 * DIRTY as its value when absent; removals also keep the key and store DIRTY. put counts each
 * newly used slot in dirty_size and rebuilds the arrays once that passes a limit derived from
 * shift. Views and serialization reuse the int methods and one shared iterator walk.
 */
package com.fenvetro.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Implements Map interface specialized for int keys. All methods with lower-case 'int' keys are much faster
 * comparing to the generic Map interface and should be preferred when performance matter.
 *
 * Efficient keys and values iterators and entry set are added.
 */
public class IntHashMap<T> extends AbstractMap<Integer, T> implements IntMap<T>, Cloneable, Serializable {
    /**
     * Multiplier for the home slot: the top (32 - shift) bits of the product, read with >>> shift,
     * always give an index inside the table.
     */
    private static final int MAGIC = -1268542259;
    /**
     * Shifted right by shift to give the largest allowed dirty_size: with shift 29 (8 slots) the
     * limit is 5, with shift 28 (16 slots) it is 10.
     */
    private static final int THRESHOLD = 0xAAAAAAAA;
    /**
     * Sentinel in values for a slot with no live entry, either slot 0 without key 0 or a removed
     * key; it is always compared by identity.
     */
    private static final Object DIRTY = new Object();

    /**
     * keys[i] == 0 means slot i has never been claimed, except slot 0, which is reserved for key
     * 0.
     */
    private transient int[] keys;
    private transient T[] values;
    /**
     * Table length is 1 << (32 - shift), so a smaller shift means a larger table.
     */
    private transient int shift;
    private transient int size;
    /**
     * Counts claimed slots plus slot 0; removals don't lower it, so tombstones count toward the
     * rehash limit.
     */
    private transient int dirty_size;
    /**
     * Bumped by clear, remove, iterator removal and any put that claims a new slot; iterators
     * compare it to fail fast.
     */
    private transient volatile int mod_count;

    public IntHashMap(int capacity) {
        initNew(capacity, 29);
    }

    private void initNew(int capacity, int new_shift) {
        // Capacity 9 gives 3*9+2 = 29, which has 27 leading zeros, so shift is 28 and the table
        // has 16 slots. Capacity 0 gives 31, which is capped by new_shift to 29 (8 slots). The cap
        // keeps rehash, clone and readObject from shrinking the table.
        shift = Math.min(Integer.numberOfLeadingZeros(3 * capacity + 2) + 1, new_shift);
        keys = new int[1 << (32 - shift)];
        values = (T[])new Object[1 << (32 - shift)];
        initEmpty();
    }

    public IntHashMap() {
        this(9);
    }

    public IntHashMap(Map<Integer, ? extends T> map) {
        this(map.size());
        putAll(map);
    }

    public void clear() {
        mod_count++;
        Arrays.fill(keys, 0);
        Arrays.fill(values, null); // need to gc elements
        initEmpty();
    }

    private void initEmpty() {
        // Slot 0 starts as "key 0 absent" and counts as used, so no other key is ever placed
        // there.
        values[0] = (T)DIRTY;
        size = 0;
        dirty_size = 1;
    }

    public IntHashMap<T> clone() {
        IntHashMap<T> result;
        try {
            // super.clone copies the array references; initNew below gives the copy its own arrays
            // before putAll refills them, so the two maps don't share storage.
            result = (IntHashMap<T>)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e);
        }
        result.initNew(size, shift);
        result.putAll(this);
        return result;
    }

    public int size() {
        return size;
    }

    public T get(int key) {
        int i = (key * MAGIC) >>> shift;
        for (;;) {
            if (keys[i] == key) { // works as key == 0 when positioned to zeroth freshly vacated cell
                T result = values[i];
                return result == DIRTY ? null : result;
            }
            // Slot 0 never ends a probe for another key, because its stored key is always 0; the
            // probe wraps to the last slot instead.
            if (i == 0) {
                i = keys.length - 1;
                continue;
            }
            // An unclaimed slot ends the search. Removed keys keep their key, so probes still walk
            // past them.
            if (keys[i] == 0)
                return null;
            i--;
        }
    }

    public T get(Object key) {
        if (!(key instanceof Integer))
            return null;
        return get(((Integer)key).intValue());
    }

    public boolean containsKey(int key) {
        int i = (key * MAGIC) >>> shift;
        for (;;) {
            if (keys[i] == key) // works as key == 0 when positioned to zeroth freshly vacated cell
                return values[i] != DIRTY;
            if (i == 0) {
                i = keys.length - 1;
                continue;
            }
            if (keys[i] == 0)
                return false;
            i--;
        }
    }

    public boolean containsKey(Object key) {
        if (!(key instanceof Integer))
            return false;
        return containsKey(((Integer)key).intValue());
    }

    public T put(int key, T value) {
        int i = (key * MAGIC) >>> shift;
        for (;;) {
            if (keys[i] == key) { // works as key == 0 when positioned to zeroth freshly vacated cell
                T old = values[i];
                values[i] = value;
                // The same key over a DIRTY value means a removed entry is coming back: size
                // grows, but dirty_size and mod_count stay the same because no new slot is used.
                if (old == DIRTY) {
                    size++;
                    return null;
                }
                return old;
            }
            if (i == 0) {
                i = keys.length - 1;
                continue;
            }
            // This is the first unclaimed slot on the probe path, so the key is stored here.
            if (keys[i] == 0) {
                mod_count++;
                keys[i] = key;
                values[i] = value;
                size++;
                dirty_size++;
                // Example: in an 8-slot table the fourth nonzero key raises dirty_size to 5, and
                // the fifth raises it to 6, past the limit of 5, which triggers rehash.
                if (dirty_size > (THRESHOLD >>> shift))
                    rehash();
                return null;
            }
            i--;
        }
    }

    public T put(Integer key, T value) {
        return put(key.intValue(), value);
    }

    public T remove(int key) {
        // mod_count is counted before the lookup, so removing a missing key still changes it.
        mod_count++;
        int i = (key * MAGIC) >>> shift;
        for (;;) {
            if (keys[i] == key) { // works as key == 0 when positioned to zeroth freshly vacated cell
                T old = values[i];
                if (old == DIRTY)
                    return null;
                // The key stays so later probes keep walking past this slot; the slot is reclaimed
                // only by rehash or by putting the same key again.
                values[i] = (T)DIRTY;
                size--;
                return old;
            }
            if (i == 0) {
                i = keys.length - 1;
                continue;
            }
            if (keys[i] == 0)
                return null;
            i--;
        }
    }

    public T remove(Object key) {
        if (!(key instanceof Integer))
            return null;
        return remove(((Integer)key).intValue());
    }

    private void rehash() {
        int[] old_keys = keys;
        T[] old_values = values;
        // Sizes the new table for live entries only and never smaller than now; tombstones are
        // dropped, so a table full of removals can be rebuilt at its current size.
        initNew(size, shift);
        // Slot 0 is handled apart because the loop below starts at 1, and its stored key is 0
        // whether key 0 is present or not.
        if (old_values[0] != DIRTY)
            put(0, old_values[0]);
        for (int i = 1; i < old_keys.length; i++) {
            int old_key = old_keys[i];
            T old_value = old_values[i];
            if (old_key != 0 && old_value != DIRTY)
                put(old_key, old_value);
        }
    }

    public Set<Map.Entry<Integer, T>> entrySet() {
        return new EntrySet<Map.Entry<Integer, T>>();
    }

    public Set<IntMapEntry<T>> intEntrySet() {
        return new EntrySet<IntMapEntry<T>>();
    }

    public Set<Integer> keySet() {
        return new Keys();
    }

    /**
     * Returns the backing array itself, including unclaimed slots (0) and removed keys; it is
     * replaced on rehash.
     */
    public int[] keys() {
        return keys;
    }

    public Collection<T> values() {
        return new Values();
    }

    // General stuff

    private class Entry implements IntMapEntry<T> {
        final int key;
        T value;

        private Entry(int key, T value) {
            this.key = key;
            this.value = value;
        }

        public int getIntKey() {
            return key;
        }

        public Integer getKey() {
            return key;
        }

        public T getValue() {
            return value;
        }

        /**
         * Updates this snapshot, writes the value through with put, and returns the value the map
         * held before.
         */
        public T setValue(T value) {
            this.value = value;
            return put(key, value);
        }

        /**
         * Follows the Map.Entry hash rule, since an Integer's hashCode is its int value.
         */
        public int hashCode() {
            return key ^ (value == null ? 0 : value.hashCode());
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof Map.Entry))
                return false;
            Map.Entry<?, ?> e = (Map.Entry<?, ?>)obj;
            return Integer.valueOf(key).equals(e.getKey()) && (value == null ? e.getValue() == null : value.equals(e.getValue()));
        }
    }

    private abstract class BaseIterator<X> implements Iterator<X> {
        /**
         * i is the slot of the next element, or -1 when done; prev_i is the slot last returned, or
         * keys.length when there is nothing to remove.
         */
        int i;
        int prev_i;
        int expected_mod_count;

        protected abstract X value();

        private BaseIterator() {
            // Starting past the end, initNext lands on the highest live slot, so iteration runs
            // from high slots down and ends with key 0.
            i = keys.length;
            expected_mod_count = mod_count;
            initNext();
        }

        private void initNext() {
            prev_i = i;
            // Example: with 8 slots and one live key in slot 5, the first call stops at 5; the
            // next call falls to 0, finds DIRTY there and sets i to -1.
            while (--i > 0 && (keys[i] == 0 || values[i] == DIRTY))
                ;
            if (i == 0 && values[0] == DIRTY)
                i--;
        }

        public boolean hasNext() {
            return i >= 0;
        }

        public X next() {
            // Checked before reading, so a change made elsewhere since the last sync, including a
            // rehash that swapped the arrays, throws here.
            if (mod_count != expected_mod_count)
                throw new ConcurrentModificationException();
            if (i < 0)
                throw new NoSuchElementException();
            X result = value();
            initNext();
            return result;
        }

        public void remove() {
            // prev_i equals keys.length before the first next() and after each remove, so removing
            // twice or too early throws.
            if (prev_i >= keys.length)
                throw new IllegalStateException();
            // Tombstones the slot in place, as remove(int) does, so the walk's positions stay
            // valid. mod_count is bumped and resynced, so only other iterators see the change.
            values[prev_i] = (T)DIRTY;
            size--;
            prev_i = keys.length;
            mod_count++;
            expected_mod_count = mod_count;
        }
    }

    private class EntrySet<E> extends AbstractSet<E> {
        public Iterator<E> iterator() {
            return new EntrySetIterator<E>();
        }

        public int size() {
            return size;
        }
    }

    private class EntrySetIterator<E> extends BaseIterator<E> {
        protected E value() {
            // Creates a new snapshot Entry on each call; its setValue writes back through put.
            return (E)new Entry(keys[i], values[i]);
        }
    }

    private class Values extends AbstractCollection<T> {
        public int size() {
            return size;
        }

        public Iterator<T> iterator() {
            return new ValuesIterator();
        }
    }

    private class ValuesIterator extends BaseIterator<T> {
        protected T value() {
            return values[i];
        }
    }

    private class Keys extends AbstractSet<Integer> {
        public int size() {
            return size;
        }

        public Iterator<Integer> iterator() {
            return new KeysIterator();
        }
    }

    private class KeysIterator extends BaseIterator<Integer> {
        protected Integer value() {
            return keys[i];
        }
    }

    /**
     * All instance fields are transient, so the stream carries size, shift and then the live
     * key/value pairs; DIRTY is never written because the iterator skips it.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        Iterator<IntMapEntry<T>> i = intEntrySet().iterator();
        s.defaultWriteObject();
        s.writeInt(size);
        s.writeInt(shift);
        while (i.hasNext()) {
            IntMapEntry<T> e = i.next();
            s.writeInt(e.getIntKey());
            s.writeObject(e.getValue());
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        int size = s.readInt();
        int shift = s.readInt();
        // Passing the saved shift as the cap gives a table at least as large as the one that was
        // written.
        initNew(size, shift);
        for (int i = 0; i < size; i++) {
            int key = s.readInt();
            T value = (T)s.readObject();
            put(key, value);
        }
    }

    // STATIC UTILITY METHODS

    @SuppressWarnings("unchecked")
    public static <X> IntHashMap<X>[] createAndInitMapArray(int size) {
        assert (size >= 0) : "array size should not be null";
        // Generic array creation is unchecked; each slot gets its own empty default map.
        IntHashMap<X>[] result = new IntHashMap[size];

        for (int i = 0; i < size; i++)
            result[i] = new IntHashMap<X>();

        return result;
    }
}
