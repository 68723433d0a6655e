/*
 * A set of ints stored as the keys of an IntHashMap in which every value is the shared PRESENT
 * marker. Add, contains and remove go to the map's int methods. Iteration, size and clone come
 * from the map's key view and clone, so ordering and fail-fast behavior follow IntHashMap.
 */
package com.fenvetro.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

public class IntHashSet extends AbstractSet<Integer> implements IntSet, Cloneable, Serializable {

	private static final long serialVersionUID = 4328774909913756134L;
	private IntHashMap<Object> map;
    /**
     * remove checks the returned value by identity against PRESENT. readResolve maps a
     * deserialized marker back to this instance, so that check still holds after the set is read
     * from a stream.
     */
    private static final Object PRESENT = new Serializable() {
    	Object readResolve() throws ObjectStreamException {
    		return PRESENT;
    	}
    };

    public IntHashSet() {
        map = new IntHashMap<Object>();
    }

    public IntHashSet(int[] array) {
        map = new IntHashMap<Object>();
        // Duplicate values in the array collapse into one element.
        for (int o : array)
            add(o);
    }

    public IntHashSet(Collection<? extends Integer> c) {
        map = new IntHashMap<Object>();
        addAll(c);
    }

    public IntHashSet(int initialCapacity) {
        map = new IntHashMap<Object>(initialCapacity);
    }

    public Iterator<Integer> iterator() {
        return map.keySet().iterator();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public boolean contains(int o) {
        return map.containsKey(o);
    }

    public boolean add(Integer o) {
        return add(o.intValue());
    }

    public boolean add(int o) {
        // put returns null for a new key or for a removed one coming back, so true means the set
        // grew.
        return map.put(o, PRESENT) == null;
    }

    public void addAll(int[] array) {
        for (int a : array)
            add(a);
    }

    /**
     * Removes through the iterator, which tombstones the slot and resyncs mod_count, so the loop
     * doesn't throw ConcurrentModificationException; passing this set itself removes nothing.
     */
    public void intersect(IntHashSet set) {
        Iterator<Integer> iter = iterator();
        while (iter.hasNext()) {
            int o = iter.next();
            if (!set.contains(o))
                iter.remove();
        }
    }

    public boolean remove(Object o) {
        // A non-Integer argument gets null back from the map, so the result is false.
        return map.remove(o) == PRESENT;
    }

    public boolean remove(int o) {
        return map.remove(o) == PRESENT;
    }

    public void clear() {
        map.clear();
    }

    public IntHashSet clone() {
        try {
            IntHashSet newSet = (IntHashSet) super.clone();
            // Without a fresh map the copy would share storage with this set, because super.clone
            // copies the field reference.
            newSet.map = map.clone();

            return newSet;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Enumerates values and returns them as int array.
     *
     * @return array of values from the values set
     */
    public int[] values() {
        // Order follows the map's key walk, from high slots down, with 0 last.
        int[] result = new int[size()];
        int i = 0;
        for (int value : this) {
            result[i++] = value;
        }
        return result;
    }
}
